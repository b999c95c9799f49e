/*
 * Draws the 26 letters in equal vertical slots and turns the height of a touch into a slot index.
 * The list's section indexer maps that index to a row to select.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A–Z strip beside a list. Touching a letter scrolls the list to that section; the list's adapter
 * must be a SectionIndexer over LETTERS.
 */
public class SideSelector extends View
{
    public static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private ListView list;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView list)
    {
        this.list = list;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float sectionHeight = (float) getHeight() / LETTERS.length;
        // The text is 80% of the smaller of slot height and view width, so each letter fits both
        // ways; e.g. 520 px high and 30 px wide gives slots of 20 and a size of 16.
        paint.setTextSize(Math.min(sectionHeight, getWidth()) * 0.8f);
        // Each letter's baseline is at the bottom of its slot.
        for (int i = 0; i < LETTERS.length; i++)
        {
            canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, sectionHeight * (i + 1), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Without a list, touches go to the default View handling.
        if (list == null)
        {
            return super.onTouchEvent(event);
        }
        // E.g. a height of 520 and a y of 130 gives 130 * 26 / 520 = 6, the letter G.
        int section = (int) (event.getY() * LETTERS.length / getHeight());
        // Clamped because a drag can leave the view, giving a y below 0 or past the height.
        section = Math.max(0, Math.min(LETTERS.length - 1, section));
        list.setSelection(((SectionIndexer) list.getAdapter()).getPositionForSection(section));
        // Returning true keeps the later events of the gesture coming here, so sliding scrolls
        // continuously.
        return true;
    }
}
