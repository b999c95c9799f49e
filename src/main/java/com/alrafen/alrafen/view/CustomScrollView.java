/*
 * Scroll view that reports every scroll position change to one optional listener before the
 * platform handles it; measuring is left to ScrollView.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView
{
    /**
     * Single listener: a new one replaces the old, and null removes it.
     */
    private OnScrollViewListener scrollListener;

    public CustomScrollView(Context context)
    {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnScrollViewListener
    {
        public void onScrolled(CustomScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener)
    {
        this.scrollListener = onScrollViewListener;
    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldX,final int oldY)
    {
        // With no listener the call throws and is caught, as is any exception the listener raises,
        // so scrolling continues either way.
        try
        {
            scrollListener.onScrolled(this, x, y, oldX, oldY);
        }
        catch (Exception ex)
        {}

        super.onScrollChanged(x, y, oldX, oldY);
    }
}
