/*
 * Represents a person's profile details as a Mentionable: name, id, gender and a Cover holding
 * profile and cover image paths. Mention text comes from firstLast, and the suggestion id from the
 * numeric id. Parceling writes and reads five strings in the same fixed order.
 */
package com.alrafen.alrafen.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.linkedin.android.spyglass.mentions.Mentionable;

public class ProfileInfo implements Mentionable {

  /**
   * The parcel carries firstLast, id, gender and the cover's two images; an unparceled copy always
   * has a cover.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public ProfileInfo createFromParcel(Parcel source) {
      return new ProfileInfo(source);
    }

    public ProfileInfo[] newArray(int size) {
      return new ProfileInfo[size];
    }
  };

  String firstLast;
  String id;
  String gender;

  Cover cover;

  public class Cover {

    String profileImage;
    String coverImage;

    public String getProfileImage() {
      return profileImage;
    }
  }

  public String getFirstLast() {
    return firstLast;
  }

  /**
   * Both image getters read the cover directly, so they throw NullPointerException when cover is
   * null; unparceled copies always have one.
   */
  public String getProfileImage() {
    return cover.profileImage;
  }

  public String getCoverImage() {
    return cover.coverImage;
  }

  public String getProfileId() {
    return id;
  }

  public String getGender() {
    // A null or empty gender becomes "unknown".
    return !TextUtils.isEmpty(gender) ? gender : "unknown";
  }

  @Override
  public String getTextForDisplayMode(MentionDisplayMode mode) {
    String s;
    switch (mode) {
        case FULL: {
            s = firstLast;
            break;
        }
        // "Ana Lee" gives "Ana"; a one-word name gives an empty string, and a null firstLast
        // throws.
        case PARTIAL: {
            String[] split = firstLast.split(" ");
            s = split.length > 1 ? split[0] : "";
            break;
        }
        default: {
            s = "";
            break;
        }
    }
      return s;  }

  @Override
  public MentionDeleteStyle getDeleteStyle() {
      return MentionDeleteStyle.PARTIAL_NAME_DELETE;
  }

  @Override
  public int getSuggestibleId() {
      // Parses the id, so "42" gives 42, while a non-numeric or null id throws
      // NumberFormatException.
      return Integer.valueOf(id);
  }

  @Override
  public String getSuggestiblePrimaryText() {
      return firstLast;
  }

  @Override
  public int describeContents() {
      return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(firstLast);
      dest.writeString(id);
      dest.writeString(gender);
      // Writes null images when there is no cover; the reading constructor must take the strings
      // in exactly this order.
      dest.writeString(cover != null ? cover.profileImage : null);
      dest.writeString(cover != null ? cover.coverImage : null);
  }

  public ProfileInfo(Parcel source) {
      this.firstLast = source.readString();
      this.id = source.readString();
      this.gender = source.readString();
      this.cover = new Cover();
      this.cover.profileImage = source.readString();
      this.cover.coverImage = source.readString();
  }
}
