/*
 * Returns the given context unchanged, so a caller wrapping its base context gets that same object
 * back.
 */
package unnamed;

import android.content.Context;

/**
 * Wraps an activity's base context. The app sets no locale or fonts of its own, so the context is
 * used as it is.
 */
public class LocaleWrapper {

    public static Context wrap(Context context) {
        return context;
    }
}
