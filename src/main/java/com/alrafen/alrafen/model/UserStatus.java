/*
 * Represents a mood status with a two-colour gradient, an angle and an opacity. ORMLite
 * annotations map it to the alrafen_status table, and the Data annotations map it to
 * content-provider paths. The column-name constants are shared by the field annotations,
 * getContentValues and PROJECTION, so each key is defined in one place. getGradientImage and
 * getRawGradientImage turn the hex colours, angle and opacity into a GradientDrawable; only the
 * first rounds the corners. Parcel writing and reading follow the same field order and must change
 * together.
 */
package com.alrafen.alrafen.model;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alrafen.ormcontentprovider.annotations.DefaultSortOrder;
import com.alrafen.ormcontentprovider.annotations.MimeType;
import com.alrafen.ormcontentprovider.annotations.UriPaths;
import com.alrafen.ormcontentprovider.model.Data;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DefaultSortOrder("_id ASC")
@MimeType(value = "alrafen.status")
@UriPaths({"status", "status/#"})
@DatabaseTable(tableName = "alrafen_status")
public class UserStatus extends Data implements Parcelable {
    public static final String ENTITY = "status";

    public static final String ID = "id";

    public static final String MOOD = "mood";

    public static final String START_COLOR = "start_color";

    public static final String END_COLOR = "end_color";

    public static final String ANGLE = "angle";

    public static final String OPACITY = "opacity";

    // Lists the six columns in the same order as the fields and the getContentValues keys.
    public static final String[] PROJECTION = new String[]{ID, MOOD, START_COLOR, END_COLOR, ANGLE, OPACITY};

    @DatabaseField(columnName = ID, canBeNull = false, unique = true)
    String id;

    @DatabaseField(columnName = MOOD)
    String mood;

    @DatabaseField(columnName = START_COLOR)
    String startColor;

    @DatabaseField(columnName = END_COLOR)
    String endColor;

    @DatabaseField(columnName = ANGLE, dataType = DataType.INTEGER)
    int angle;

    @DatabaseField(columnName = OPACITY, dataType = DataType.DOUBLE)
    double opacity;

    // Empty strings and -1 mark unset values; the -1 angle rounds to 0, which getOrientation maps
    // to RIGHT_LEFT.
    public UserStatus() {
        id = "";
        mood = "";
        startColor = "";
        endColor = "";
        angle = -1;
        opacity = -1;
    }

    // equals calls equals on each string field, so these strings are expected to be non-null.
    public UserStatus(String id, String mood, String startColor, String endColor, int angle, double opacity) {
        this.id = id;
        this.mood = mood;
        this.startColor = startColor;
        this.endColor = endColor;
        this.angle = angle;
        this.opacity = opacity;
    }

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ID, id);
        contentValues.put(MOOD, mood);
        contentValues.put(START_COLOR, startColor);
        contentValues.put(END_COLOR, endColor);
        contentValues.put(ANGLE, angle);
        contentValues.put(OPACITY, opacity);

        return contentValues;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return mood;
    }

    public GradientDrawable getGradientImage() {

        // Colours are stored without the leading '#', so "FF0000" becomes "#FF0000". An empty or
        // null colour falls back to white. Color.parseColor throws IllegalArgumentException for a
        // malformed value.
        String start = "#" + startColor;
        String end = "#" + endColor;
        if (TextUtils.isEmpty(startColor)) {
            start = "#FFFFFF";
        }
        if (TextUtils.isEmpty(endColor)) {
            end = "#FFFFFF";
        }

        GradientDrawable gradient = new GradientDrawable(getOrientation(), new int[]{
                Color.parseColor(start), Color.parseColor(end)});
        // Opacity is a fraction scaled to an alpha of 0..255; for example, 0.5 gives 127.5, which
        // truncates to 127.
        gradient.setAlpha((int) (opacity * 255));

        // Corner radius is given in pixels and is the only difference from getRawGradientImage.
        gradient.setCornerRadius(10);
        return gradient;
    }

    // Builds the same gradient as getGradientImage, with square corners.
    public GradientDrawable getRawGradientImage() {

        String start = "#" + startColor;
        String end = "#" + endColor;
        if (TextUtils.isEmpty(startColor)) {
            start = "#FFFFFF";
        }
        if (TextUtils.isEmpty(endColor)) {
            end = "#FFFFFF";
        }

        GradientDrawable gradient = new GradientDrawable(getOrientation(), new int[]{
                Color.parseColor(start), Color.parseColor(end)});
        gradient.setAlpha((int) (opacity * 255));
        return gradient;
    }


    public GradientDrawable.Orientation getOrientation() {
        GradientDrawable.Orientation orientation;

        // The angle is first snapped to a multiple of 45. For example, 100 rounds to 90 and gives
        // TOP_BOTTOM. Values of 0, 360 and anything not listed fall to RIGHT_LEFT.
        switch (roundAngle()) {
            case 45:
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 90:
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 135:
                orientation = GradientDrawable.Orientation.TL_BR;
                break;
            case 180:
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case 225:
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 270:
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case 315:
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
            default:
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
        }

        return orientation;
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

    // The nearest multiple of 45: 0..22 gives 0, 23..67 gives 45, 338..359 gives 360, and the
    // default -1 gives 0.
    public int roundAngle() {
        // Angles above 359 are not wrapped: 400 gives round(8.89) = 9, so 405, which
        // getOrientation treats as the default.
        return (int) (Math.round(angle / 45.0) * 45);
    }

    @Override
    public boolean equals(Object o) {
        // Any other type falls back to Data's equality check.
        if (!(o instanceof UserStatus)) {
            return super.equals(o);
        } else {
            UserStatus status = (UserStatus) o;
            // All six fields must match; opacity is compared exactly with == on doubles.
            return id.equals(status.getId())
                    && mood.equals(status.getText())
                    && startColor.equals(status.getStartColor())
                    && endColor.equals(status.getEndColor())
                    && angle == status.getAngle()
                    && opacity == status.getOpacity();
        }
    }

    // Reads the fields in exactly the order writeToParcel writes them; reordering either side
    // corrupts the values.
    protected UserStatus(Parcel in) {
        id = in.readString();
        mood = in.readString();
        startColor = in.readString();
        endColor = in.readString();
        angle = in.readInt();
        opacity = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(mood);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeInt(angle);
        dest.writeDouble(opacity);
    }

    // Android uses this to rebuild instances from a Parcel through the protected constructor.
    public static final Creator<UserStatus> CREATOR = new Creator<UserStatus>() {
        @Override
        public UserStatus createFromParcel(Parcel in) {
            return new UserStatus(in);
        }

        @Override
        public UserStatus[] newArray(int size) {
            return new UserStatus[size];
        }
    };
}
