package unnamed;

import android.support.v4.view.animation.FastOutSlowInInterpolator;

/**
 * The easing of StrokeLoaderDrawable's sweeps: the support library's fast-out-slow-in curve.
 */
public class SweepInterpolator extends FastOutSlowInInterpolator {
}
