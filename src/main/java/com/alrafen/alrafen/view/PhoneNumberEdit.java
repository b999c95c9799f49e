/*
 * EditText that draws a fixed "+1" prefix in front of the typed number and widens the left padding
 * so the text starts after it.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class PhoneNumberEdit extends EditText
{
    private final String countryCode = "+1";
    private Rect countryCodeBounds = new Rect();

    public PhoneNumberEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Bounds must be ready before super.onMeasure, which uses the padding below; the extra
        // space width separates prefix and number.
        getPaint().getTextBounds(countryCode, 0, countryCode.length(), countryCodeBounds);
        countryCodeBounds.right += getPaint().measureText(" ");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // super's padding is the left edge before the prefix width was added.
        canvas.drawText(countryCode, super.getCompoundPaddingLeft(), getBaseline(), getPaint());
    }

    @Override
    public int getCompoundPaddingLeft()
    {
        return super.getCompoundPaddingLeft() + countryCodeBounds.width();
    }
}
