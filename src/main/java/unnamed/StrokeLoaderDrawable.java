/*
 * Draws a loading animation of four line segments, one per edge of the bounds, each moving back
 * and forth along its edge in a loop. startAnimations reads the current bounds and starts a long
 * sweep on every edge. When a sweep ends, it starts the short return sweep on the same path, and
 * back again, for as long as the drawable is visible. Each frame rebuilds a path, shifts it with
 * the shared matrix and calls invalidateSelf, after which draw strokes all four paths. Bounds are
 * captured when a sweep starts, so a bounds change takes effect only on the next startAnimations.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.alrafen.alrafen.R;

import java.util.HashMap;
import java.util.Map;

public class StrokeLoaderDrawable extends Drawable {
    /**
     * Length in milliseconds of the long sweeps; the return sweeps use a fixed 560.
     */
    final int duration;
    /**
     * Fraction of an edge's length each sweep travels; on a 100 px edge this gives 93 px.
     */
    final double shrinkRatio;
    private Path[] paths;
    private Matrix matrix;
    private Paint paint;
    // The running sweep of each path. A sweep starts the next only while it is its path's current
    // one and the drawable is visible, so hiding the drawable ends the loop and a new start
    // replaces the old sweeps instead of adding to them.
    private final Map<Path, Animator> running = new HashMap<>();

    /**
     * The STROKE style is needed because every path is an open line, which encloses no area to
     * fill.
     */
    public StrokeLoaderDrawable(Context context){
        duration = 1400;
        shrinkRatio = 0.93;
        paths = new Path[]{
                new Path(), new Path(), new Path(), new Path()
        };
        matrix = new Matrix();
        paint = new Paint();
        paint.setColor(Color.parseColor("#9115A7"));
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.animation_stroke));
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The right and top edges are passed with their ends swapped, so their lengths come out
     * negative and they move up and left, while the left and bottom edges move down and right.
     * Calling this again replaces every running sweep.
     */
    public void startAnimations(){
        Rect bounds = getBounds();
        sweepDown(bounds.left, bounds.top, bounds.bottom, paths[0]);
        sweepDown(bounds.right, bounds.bottom, bounds.top, paths[1]);
        sweepRight(bounds.right, bounds.left, bounds.top, paths[2]);
        sweepRight(bounds.left, bounds.right, bounds.bottom, paths[3]);
    }

    /**
     * Moves a full-length copy of the edge from shrink before it to shrink past it. Example: top 0
     * and bottom 100 give shrink 93, so the segment 0..100 goes from a shift of -93, spanning
     * -93..7, to 93..193. With top and bottom swapped, the height is -100, the cast truncates to
     * -93, and the same motion runs upward.
     */
    private void sweepDown(final int x, final int top, final int bottom, final Path path){
        int height = bottom-top;
        final int shrink = (int)(height*shrinkRatio);

        ValueAnimator animator = ValueAnimator.ofInt(-shrink, shrink);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isVisible() && running.get(path) == animation) sweepUp(x, top, bottom, path);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                path.reset();
                path.moveTo(x, top);
                path.lineTo(x, bottom);
                matrix.setTranslate(0, (Integer)animation.getAnimatedValue());
                path.transform(matrix);
                invalidateSelf();
            }
        });
        // The new sweep must be registered before the old one is cancelled. cancel also calls the
        // old sweep's onAnimationEnd, and by then the map no longer points at it, so it can't
        // chain a second loop.
        Animator previous = running.put(path, animator);
        if (previous != null) previous.cancel();
        animator.start();

    }

    /**
     * Carries a short piece, of length range minus shrink, from the far end back to the near end.
     * Example: top 0 and bottom 100 give a 7 px piece at 93..100, shifted from 0 to -93, ending at
     * 0..7, which is where the next sweepDown's first segment, -93..7, also ends.
     */
    private void sweepUp(final int x, final int top, final int bottom, final Path path){
        int range = bottom-top;
        final int shrink = (int)(range*shrinkRatio);

        ValueAnimator animator = ValueAnimator.ofInt(0, -shrink);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(560);
        animator.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isVisible() && running.get(path) == animation) sweepDown(x, top, bottom, path);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        final int heightInverse = range-shrink;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                path.reset();
                path.moveTo(x, bottom);
                path.lineTo(x, bottom - heightInverse);
                matrix.setTranslate(0, (Integer)animation.getAnimatedValue());
                path.transform(matrix);
                invalidateSelf();
            }
        });
        Animator previous = running.put(path, animator);
        if (previous != null) previous.cancel();
        animator.start();
    }

    /**
     * The horizontal twin of sweepDown: start and end play the roles of top and bottom and the
     * shift is along x, so left 0 and right 100 move the segment from -93..7 to 93..193.
     */
    private void sweepRight(final int start, final int end, final int y, final Path path){
        int widthMeasure = end - start;
        final int widthShrink = (int)(widthMeasure*shrinkRatio);

        ValueAnimator animator = ValueAnimator.ofInt(-widthShrink, widthShrink);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isVisible() && running.get(path) == animation) sweepLeft(start, end, y, path);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                path.reset();
                path.moveTo(start, y);
                path.lineTo(end, y);
                matrix.setTranslate((Integer)animation.getAnimatedValue(), 0);
                path.transform(matrix);
                invalidateSelf();
            }
        });

        Animator previous = running.put(path, animator);
        if (previous != null) previous.cancel();
        animator.start();
    }


    /**
     * The horizontal twin of sweepUp, carrying a piece of length width minus widthShrink back from
     * end toward start.
     */
    private void sweepLeft(final int start, final int end, final int y, final Path path){
        int widthMeasure = end - start;
        final int widthShrink = (int)(widthMeasure*shrinkRatio);

        ValueAnimator animator = ValueAnimator.ofInt(0, -widthShrink);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(560);
        animator.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isVisible() && running.get(path) == animation) sweepRight(start, end, y, path);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        final int widthInverse = widthMeasure-widthShrink;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                path.reset();
                path.moveTo(end, y);
                path.lineTo(end - widthInverse, y);
                matrix.setTranslate((Integer)animation.getAnimatedValue(), 0);
                path.transform(matrix);
                invalidateSelf();
            }
        });
        Animator previous = running.put(path, animator);
        if (previous != null) previous.cancel();
        animator.start();
    }

    // Shown again after being hidden, sweeps that were started start over.
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // super reports whether visibility actually changed, so repeated calls with the same value
        // do nothing. A non-empty map means startAnimations ran before, so a drawable that was
        // never started stays idle. Hiding needs no work here, because each sweep checks isVisible
        // before chaining.
        boolean changed = super.setVisible(visible, restart);
        if (visible && changed && !running.isEmpty()) startAnimations();
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        // Paths stay empty until a sweep's first frame, so nothing is drawn before
        // startAnimations.
        for(Path p : paths){
            canvas.drawPath(p, paint);
        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Reported as translucent because only thin strokes are drawn.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
