/*
 * Wraps a ViewPager that must be its first child, turning off child clipping so pages can draw
 * beyond the pager's bounds. Touches the pager does not handle reach onTouchEvent, which shifts
 * each gesture so its down point lands on the container's center and passes it to the pager,
 * letting a drag start anywhere in the container. As a page change listener it tracks whether the
 * pager is scrolling and redraws the container while it is.
 */
package com.alrafen.alrafen.layout.post;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener
{
    private ViewPager viewPager;

    boolean isScrolling = false;
    private Point center = new Point();
    private Point touchPoint = new Point();

    public PagerContainer (Context context) {
        super (context);
        init ();
    }

    public PagerContainer (Context context, AttributeSet attrs) {
        super (context, attrs);
        init ();
    }

    public PagerContainer (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init ();
    }

    private void init () {
        setClipChildren (false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate ();
        try {
            // A first child that is not a ViewPager, or no child at all, makes these lines throw;
            // either error is rethrown as IllegalStateException.
            viewPager = (ViewPager) getChildAt (0);
            // Listen to page changes
            viewPager.addOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException ("The root child of PagerContainer must be a ViewPager");
        }
    }

    public ViewPager getViewPager () {
        return viewPager;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        //We assume the viewpager takes the full size of this container
        center.x = w / 2;
        center.y = h / 2;
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev) {
        //We capture any touches not already handled by the ViewPager
        // to implement scrolling from wherever the user touches

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the down event records the point, so every later event of the gesture gets
                // the same offset.
                touchPoint.x = (int) ev.getX();
                touchPoint.y = (int) ev.getY();
                break;
            default:
        }
        // A touch at (50, 200) with center (360, 200) is shifted by (310, 0): it lands inside the
        // pager while drag distances stay unchanged.
        ev.offsetLocation (center.x - touchPoint.x, center.y - touchPoint.y);
        return viewPager.dispatchTouchEvent (ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(isScrolling) {
            // Redrawing the container repaints the pages drawn outside the pager while it moves.
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Both dragging and settling count as scrolling.
        isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
    }
}
