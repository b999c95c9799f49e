/*
 * Image view that sizes itself from its drawable's aspect ratio and tells an optional listener
 * when a bitmap or drawable is set. Measurement follows whichever dimension the parent bounds,
 * preferring width. Once a drawable is measured against a bounded width, the scale type switches
 * from the initial CENTER_INSIDE to CENTER_CROP.
 */
package com.alrafen.alrafen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScaleImageView extends ImageView
{
    /**
     * True when the width is bounded, false when only the height is.
     */
    private boolean exactMeasure = false;
    /**
     * Called with true when the image was cleared to null; it may be left null, in which case
     * nothing is notified.
     */
    private ImageChangeListener imageChangeListener;

    public ScaleImageView(Context context)
    {
        super(context);
        initScaleType();
    }

    public ScaleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initScaleType();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initScaleType();
    }

    private void initScaleType()
    {
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);

        if(imageChangeListener != null)
            imageChangeListener.onImageChanged(bitmap == null);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);

        if(imageChangeListener != null)
            imageChangeListener.onImageChanged(drawable == null);
    }

    @Override
    public void setImageResource(int resId)
    {
        super.setImageResource(resId);
    }

    public ImageChangeListener getImageChangeListener()
    {
        return imageChangeListener;
    }

    public void setImageChangeListener(ImageChangeListener imageChangeListener)
    {
        this.imageChangeListener = imageChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width;
        int height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width wins when both are bounded. A spec that is UNSPECIFIED on both axes gives nothing
        // to scale against, so it throws.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
            exactMeasure = true;
        else if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
            exactMeasure = false;
        else
            throw new IllegalStateException("width or height needs to be set to match_parent or a specific dimension");

        // A zero intrinsic width would divide by zero below, so such drawables fall back to the
        // default measurement.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() == 0)
        {
            // nothing to measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            if (exactMeasure)
            {
                // Calculate the scaled dimensions maintaining image aspect ratio
                width = getDrawable().getIntrinsicWidth();
                height = getDrawable().getIntrinsicHeight();

                // Height follows the available width at the image's ratio, in integer arithmetic.
                // Example: a 200x100 drawable at widthSize 400 gives 400*100/200 = 200; if
                // heightSize is 150, the height caps at 150 and the width shrinks to 150*200/100 =
                // 300.
                int scaledHeight = widthSize * height / width;
                // A heightSize of 0 skips the cap.
                if ((heightSize > 0) && (scaledHeight > heightSize))
                {
                    widthSize = heightSize * width / height;
                    scaledHeight = heightSize;
                }

                // Crops rather than letterboxes inside the bounds just computed.
                setScaleType(ScaleType.CENTER_CROP);

                setMeasuredDimension(widthSize, scaledHeight);
            }
            else {
                // get padding if any
                int paddingHeight = 0;

                // When a grandparent exists it must be a RelativeLayout or the cast throws.
                // Example: a 200x100 drawable with heightSize 300 and 10 px of top and bottom
                // padding measures 600 wide and 280 high, since the width uses the full
                // heightSize.
                if(getParent() != null && getParent().getParent() != null)
                {
                    paddingHeight += ((RelativeLayout) getParent().getParent()).getPaddingTop();
                    paddingHeight += ((RelativeLayout) getParent().getParent()).getPaddingBottom();
                }

                // X/intrinsic.x = heightSize/intrinsic.y
                setMeasuredDimension(getDrawable().getIntrinsicWidth() * heightSize / getDrawable().getIntrinsicHeight(), heightSize - paddingHeight);
            }
        }
    }

    /**
     * Receives changes from setImageBitmap and setImageDrawable; isNull is true when the image was
     * cleared.
     */
    public interface ImageChangeListener
    {
        public void onImageChanged(boolean isNull);
    }
}
