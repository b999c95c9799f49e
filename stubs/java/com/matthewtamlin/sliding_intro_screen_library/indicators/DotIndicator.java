// Small working replacement for the sliding-intro-screen library's DotIndicator (not served
// here): a row of three dots, one per page, with the selected page's dot drawn darker.
package com.matthewtamlin.sliding_intro_screen_library.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotIndicator extends View {

    /**
     * The count is fixed at three here, while the library's indicator lets it be set with
     * setNumberOfItems.
     */
    private final int numberOfItems = 3;
    private int selectedItem;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The animate flag is ignored, so the dot simply changes at the next draw.
     */
    public void setSelectedItem(int index, boolean animate) {
        selectedItem = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = (int) (8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(dot * (2 * numberOfItems - 1), widthMeasureSpec),
                resolveSize(dot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getHeight() / 2f, getWidth() / (4f * numberOfItems));
        float start = getWidth() / 2f - (numberOfItems - 1) * 2 * radius;
        for (int i = 0; i < numberOfItems; i++) {
            paint.setColor(i == selectedItem ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(start + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }
}
