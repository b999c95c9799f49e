/*
 * Represents a profile mention as a Mentionable item whose id also serves as its displayed and
 * suggested text. The display text depends on the mode: the full id, its first word, or nothing.
 * Only the id crosses a Parcel.
 */
package com.alrafen.alrafen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linkedin.android.spyglass.mentions.Mentionable;

public class Mention implements Mentionable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Mention createFromParcel(Parcel source) {
            return new Mention(source);
        }
        public Mention[] newArray(int size) {
            return new Mention[size];
        }
    };

    private String id;
    private  String type = "profile";
    private Integer[] indices = new Integer[2];

    /**
     * Replaces the default two-slot array with the caller's indices array, kept by reference.
     */
    public Mention(String id, Integer[] indices) {
        this.id = id;
        this.indices = indices;
    }
    /**
     * The field initializer still runs here, so an unparceled copy has a two-slot array of nulls.
     */
    public Mention(Parcel source) {
        this.id = source.readString();
    }

    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        String s;
        switch (mode) {
            case FULL: {
                s = id;
                break;
            }
            // For id "Ana Lee" this gives "Ana"; a single word such as "Ana" gives an empty
            // string, as does any mode other than FULL and PARTIAL.
            case PARTIAL: {
                String[] split = id.split(" ");
                s = split.length > 1 ? split[0] : "";
                break;
            }
            default: {
                s = "";
                break;
            }
        }
        return s;
    }

    @Override
    public MentionDeleteStyle getDeleteStyle() {
        return MentionDeleteStyle.PARTIAL_NAME_DELETE;
    }

    @Override
    public int getSuggestibleId() {
        return 0;
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return id;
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
