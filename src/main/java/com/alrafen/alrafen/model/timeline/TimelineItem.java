/*
 * Models one timeline entry with its nested parts: a friend wrapper, the self user, profile info,
 * text, image, mood text, friend status, a message count and list, and a Status. Status carries
 * post data plus gradient settings (start and end colors, angle and opacity) from which
 * getGradientImage builds a GradientDrawable, asking getOrientation, which in turn uses
 * roundAngle, to turn the angle into one of eight directions. Only profileInfo and status have
 * setters here, and within Status only interested can change.
 */
package com.alrafen.alrafen.model.timeline;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.alrafen.alrafen.model.HashTag;
import com.alrafen.alrafen.model.Mention;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.ProfileInfo;
import com.alrafen.alrafen.model.User;

import java.util.ArrayList;

public class TimelineItem {

    /**
     * The Profile is reached through this wrapper rather than stored directly.
     */
    TimelineFriend friend;

    User self;
    public void setProfileInfo(ProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }

    ProfileInfo profileInfo;

    public User getSelf() {
        return self;
    }

    /**
     * Throws NullPointerException when friend is null; otherwise returns the wrapped Profile,
     * which may itself be null.
     */
    public Profile getFriend() {
        return friend.friend;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getMoodText() {
        return moodText;
    }

    public String getFriendStatus() {
        return friendStatus;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public ArrayList<TimelineMessage> getMessages() {
        return messages;
    }

    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }

    String text;
    String image;
    String moodText;
    String friendStatus;
    int messagesCount;
    ArrayList<TimelineMessage> messages;

    public static final String STATUS_PENDING = "pending";

    public boolean hasRecentActivity() {
        return hasRecentActivity;
    }

    boolean hasRecentActivity;


    /**
     * A Long here, while Status keeps its own dateSent as a String.
     */
    Long dateSent;

    public String getTimeAgo() {
        return timeAgo;
    }

    String timeAgo;


    public Long getDateSent() {
        return dateSent;
    }

    public Status getStatus() {
        return status;
    }

    Status status;

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Non-static inner class, like TimelineFriend and Status, so each instance needs an enclosing
     * TimelineItem.
     */
    public class TimelineMessage {

        public String getBody() {
            return body;
        }

        String body;



    }

    public class TimelineFriend {

        Profile friend;
    }



    public class Status {


        /**
         * dateSent and expires are Strings here, unlike the Long timestamps elsewhere.
         */
        String id, moodId,dateSent,expires,timeAgo,image;
        /**
         * Returns the moodText field, while getMoodText below returns the text field.
         */
        public String getMood() {
            return moodText;
        }

        public String getMoodText() {
            return text;
        }

        String moodText, text;

        /**
         * Two separate ints; only interested has a setter, and both default to 0.
         */
        int numberInterested, interested;

        ArrayList<String> freeFormNeighborhoods;
        ArrayList<String> cities;

        public String getId() {
            return id;
        }

        public String getMoodId() {
            return moodId;
        }

        public String getDateSent() {
            return dateSent;
        }

        public String getExpires() {
            return expires;
        }

        public String getTimeAgo() {
            return timeAgo;
        }

        public String getImage() {
            return image;
        }

        public int getNumberInterested() {
            return numberInterested;
        }

        public int getInterested() {
            return interested;
        }

        public void setInterested(int interested) {
            this.interested = interested;
        }

        public ArrayList<String> getFreeFormNeighborhoods() {
            return freeFormNeighborhoods;
        }

        public ArrayList<String> getCities() {
            return cities;
        }

        /**
         * Uses white for either color when it is null or empty, otherwise prefixes "#", e.g.
         * startColor "FF0000" becomes "#FF0000"; Color.parseColor throws IllegalArgumentException
         * for a string it cannot parse.
         */
        public GradientDrawable getGradientImage() {
            String firstColor ="#FFFFFF";
            String secondColor ="#FFFFFF";
            if (!TextUtils.isEmpty(startColor))
                firstColor = "#"+startColor;
            if (!TextUtils.isEmpty(endColor))
                secondColor = "#"+endColor;
            GradientDrawable gradient =
                    new GradientDrawable(getOrientation(),
                            new int[]{Color.parseColor(firstColor),Color.parseColor(secondColor)});

            // Scales opacity from 0..1 to 0..255 by truncation, e.g. 0.5 gives 127 and 1.0 gives
            // 255.
            gradient.setAlpha((int) (opacity*255));
            return gradient;
        }

        /**
         * Each 45-degree step moves the start point counterclockwise around the edges: right at 0,
         * then top-right, top, top-left, left, bottom-left and bottom, up to bottom-right at 315.
         * For example, 100 rounds to 90 and yields TOP_BOTTOM.
         */
        public GradientDrawable.Orientation getOrientation() {
            // Angle is snapped to a multiple of 45 degrees
            switch (roundAngle()){
                case 45:
                    return GradientDrawable.Orientation.TR_BL;
                case 90:
                    return GradientDrawable.Orientation.TOP_BOTTOM;
                case 135:
                    return GradientDrawable.Orientation.TL_BR;
                case 180:
                    return GradientDrawable.Orientation.LEFT_RIGHT;
                case 225:
                    return GradientDrawable.Orientation.BL_TR;
                case 270:
                    return GradientDrawable.Orientation.BOTTOM_TOP;
                case 315:
                    return GradientDrawable.Orientation.BR_TL;
            }
            // Reached for 0, 360 and any rounded value outside 45..315, including negatives, e.g.
            // -30 rounds to -45.
            return GradientDrawable.Orientation.RIGHT_LEFT;
        }


        public String getStartColor() {
            return startColor;
        }

        public String getEndColor() {
            return endColor;
        }

        public int getAngle() {
            return angle;
        }

        public double getOpacity() {
            return opacity;
        }

        /**
         * Hex digits without a leading "#", since getGradientImage prepends it.
         */
        String startColor,endColor;

        int angle;
        /**
         * Defaults to 0, which getGradientImage turns into alpha 0.
         */
        double opacity;

        /**
         * The nearest multiple of 45: 0 gives 0, 44 gives 45, 45 gives 45 and 338 gives 360.
         */
        public int roundAngle(){
            // Because angle is an int, the quotient never lands exactly on .5, so no ties occur:
            // 22 maps to 0 and 23 to 45.
            return (int) (Math.round(angle/45.0)*45.0);
        }

        public ArrayList<HashTag> getTags() {
            return tags;
        }

        ArrayList<HashTag> tags;

        public ArrayList<Mention> getMentions() {
            return mentions;
        }

        ArrayList<Mention> mentions;


    }

}
