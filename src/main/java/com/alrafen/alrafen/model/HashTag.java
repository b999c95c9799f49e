/*
 * Represents a hashtag as a Mentionable item whose display and suggestion text is the lowercased
 * id after a hash sign. A two-slot array records where the tag starts and how long it is. Only the
 * id crosses a Parcel.
 */
package com.alrafen.alrafen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linkedin.android.spyglass.mentions.Mentionable;

public class HashTag implements Mentionable {

    /**
     * Rebuilds a tag through the Parcel constructor, so the copy gets a fresh index array with
     * both slots null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public HashTag createFromParcel(Parcel source) {
            return new HashTag(source);
        }
        public HashTag[] newArray(int size) {
            return new HashTag[size];
        }
    };

    private String id;
    private  String type = "tag";
    /**
     * Slot 0 holds the start index and slot 1 the length; both are null until the setters run.
     */
    private Integer[] indices = new Integer[2];

    public HashTag(String id) {
        this.id = id;
    }

    public HashTag(Parcel source) {
        this.id = source.readString();
    }

    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        return getFormated();
    }

    @Override
    public MentionDeleteStyle getDeleteStyle() {
        return MentionDeleteStyle.FULL_DELETE;
    }

    @Override
    public int getSuggestibleId() {
        return 0;
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return getFormated();
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }
    /**
     * Returns the whole two-slot array, the same one getIndices returns, not just the start.
     */
    public Integer[] getStartingIndex () {
        return indices;
    }

    public void setStartingIndex(int start) {
        indices[0] = start;
    }

    public void setTagLength(int length) {
        indices[1] =  length;
    }

    /**
     * For example, id "Summer" gives "#summer"; a null id throws NullPointerException.
     */
    public String getFormated() {
        return "#" + id.toLowerCase();
    }

    public Integer[] getIndices() {
        return indices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

}
