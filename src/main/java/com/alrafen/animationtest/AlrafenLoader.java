/*
 * Adds nothing to ProgressBar; its two-argument constructor lets layouts inflate it, with any
 * styling taken from the XML attributes.
 */
package com.alrafen.animationtest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Loading indicator: the platform's indeterminate spinner. (StrokeLoaderDrawable's sweeps restart
 * each other without end, which never lets a test's main looper go idle, so it is not used here.)
 */
public class AlrafenLoader extends ProgressBar {

    public AlrafenLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
