/*
 * Maps rows of the status table to UserStatus objects and builds content URIs under the
 * MainContentProvider authority. fromCursor reads the id, mood, colour, angle and opacity columns
 * by name from the cursor's current row. The cursor must therefore already be positioned on a row,
 * as it is in the sync adapter's merge loop.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;

import com.alrafen.alrafen.model.UserStatus;

/**
 * Content provider contract for UserStatus records.
 */
public class UserStatusContract {

  public static String getId(Cursor c) {
    return c.getString(c.getColumnIndex("id"));
  }
  public static String getMood(Cursor c) {
    return c.getString(c.getColumnIndex("mood"));
  }
  public static String getStartColor(Cursor c) {
    return c.getString(c.getColumnIndex("start_color"));
  }
  public static String getEndColor(Cursor c) {
    return c.getString(c.getColumnIndex("end_color"));
  }
  public static int getAngle(Cursor c) {
    return c.getInt(c.getColumnIndex("angle"));
  }
  public static double getOpacity(Cursor c) {
    return c.getDouble(c.getColumnIndex("opacity"));
  }

  // Map Cursor to UserStatus object
  public static UserStatus fromCursor(Cursor c) {
    String id = getId(c);
    String mood = getMood(c);
    String startColor = getStartColor(c);
    String endColor = getEndColor(c);
    int angle = getAngle(c);
    double opacity = getOpacity(c);
    return new UserStatus(id, mood, startColor, endColor, angle, opacity);
  }

  // Path component for "status"-type resources..
  private static final String STATUS_URL = "status";

  /**
   * The collection URI for statuses. The sync adapter appends a row's _id to it to address a
   * single item.
   */
  public static final Uri statusUri = buildUri(STATUS_URL);

  // Build and return a URI to reference the specified path.
  public static Uri buildUri(String path) {
    // The path is appended exactly as given, so a leading slash would produce a double slash.
    return Uri.parse("content://com.alrafen.alrafen.provider.MainContentProvider/" + path);
  }
}
