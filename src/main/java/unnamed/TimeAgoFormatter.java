/*
 * Turns a timestamp into text relative to the current time, rounded to whole minutes.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Relative times such as "5 minutes ago".
 */
public class TimeAgoFormatter {

    /**
     * Takes epoch milliseconds or, for values below 10^12, epoch seconds.
     */
    public static CharSequence format(long time, Context context) {
        // For example, 1500000000 is read as seconds and becomes 1500000000000 ms, while a value
        // already in milliseconds is kept as it is.
        long millis = time < 1000000000000L ? time * 1000 : time;
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }
}
