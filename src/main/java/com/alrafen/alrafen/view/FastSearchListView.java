package com.alrafen.alrafen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with an index bar along the right edge. Touching the bar jumps to that section. The
 * adapter must be a SectionIndexer whose sections are Strings.
 */
public class FastSearchListView extends ListView
{
    private static int BASE_WIDTH_DP = 20;
    private float indexBarWidth;
    private float indexBarLeft;
    private String[] sections;
    private int sectionHeight;
    private String currentLetter;
    private boolean overlayVisible = true;
    private Handler hideHandler;
    private Context context;

    public FastSearchListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public FastSearchListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // sections is read on every draw, so a SectionIndexer adapter must be set before the first
        // draw.
        super.onDraw(canvas);

        // convert dp to pixel
        indexBarWidth = getDensity(context) * BASE_WIDTH_DP;

        // The bar is 20dp wide, e.g. 40px at density 2.0, and sits inside the right padding.
        indexBarLeft = getWidth() - getPaddingRight() - indexBarWidth;

        // draw the semi-transparent background
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setAlpha(100);
        canvas.drawRect(indexBarLeft, getPaddingTop(), indexBarLeft + indexBarWidth, getHeight() - getPaddingBottom(), backgroundPaint);

        // calculate height of one section
        sectionHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / sections.length;

        // draw all the letters
        Paint letterPaint = new Paint();
        letterPaint.setColor(Color.DKGRAY);
        // Letter size is half the bar width, e.g. 20px in a 40px bar.
        letterPaint.setTextSize(indexBarWidth / 2f);

        // Letter i has its baseline at top padding + sectionHeight*(i+1), at the bottom of its
        // slot. For example, 26 sections over 520px give 20px slots.
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i].toUpperCase(),
                    indexBarLeft + (letterPaint.getTextSize()/2),
                    getPaddingTop() + sectionHeight * (i+1),
                    letterPaint);
        }

        // draw the currently selected letter
        if (overlayVisible & currentLetter != null && !currentLetter.equals("")) {
            Paint overlayPaint = new Paint();
            overlayPaint.setColor(Color.DKGRAY);
            // The overlay letter is 40 raw pixels, not scaled by density.
            overlayPaint.setTextSize(BASE_WIDTH_DP * 2);
            canvas.drawText(currentLetter.toUpperCase(),
                    getWidth() / 2,
                    getHeight() / 2,
                    overlayPaint);
        }
    }

    /**
     * Reads the current pixel density
     */
    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof SectionIndexer) {
            sections = (String[]) ((SectionIndexer) adapter).getSections();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float touchX = event.getX();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                // ignore if outside of index bar
                if (touchX < indexBarLeft) {
                    return super.onTouchEvent(event);
                }
                // get and set the name for the currently selected section
                int sectionIndex = (int) Math.floor((event.getY() - getPaddingTop()) / sectionHeight);
                // A touch above the first or below the last letter takes that letter.
                sectionIndex = Math.max(0, Math.min(sections.length - 1, sectionIndex));
                currentLetter = sections[sectionIndex];
                overlayVisible = true;
                // Requires the adapter to implement SectionIndexer.
                setSelection(((SectionIndexer) getAdapter()).getPositionForSection(sectionIndex));

                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // ignore if outside of index bar
                if (touchX < indexBarLeft) {
                    return super.onTouchEvent(event);
                }
                int sectionIndex = (int) Math.floor((event.getY() - getPaddingTop()) / sectionHeight);
                sectionIndex = Math.max(0, Math.min(sections.length - 1, sectionIndex));
                currentLetter = sections[sectionIndex];
                setSelection(((SectionIndexer) getAdapter()).getPositionForSection(sectionIndex));
                break;
            }
            case MotionEvent.ACTION_UP: {

                // hide the overlay some time after the finger is lifted
                hideHandler = new HideOverlayHandler();
                // The overlay is hidden 30000 ms, or 30 seconds, after the finger lifts.
                hideHandler.sendEmptyMessageDelayed(0, 30000);
                // The list gets the lift too, so a tap or fling it began completes.
                return super.onTouchEvent(event);
            }
        }

        // Every other event that reaches this point is consumed, so the list does not scroll under
        // the bar.
        return true;
    }

    /**
     * Class used to hide the overlay after certain delay
     */
    class HideOverlayHandler extends Handler {

        private HideOverlayHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the thread that created the handler, the touch thread, so invalidate is
            // called there.
            overlayVisible = false;
            invalidate();
        }

    }
}
