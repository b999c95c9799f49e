/*
 * Wraps one bitmap as a drawable that paints it with a single dithered, filtered Paint. Its size
 * is read once in the constructor. Alpha and color filter changes go to that Paint and take effect
 * on the next draw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapPaintDrawable extends Drawable
{
    protected Bitmap bitmap;
    protected Paint paint;

    protected int bitmapWidth;
    protected int bitmapHeight;

    public BitmapPaintDrawable(Bitmap bitmap)
    {
        super();

        this.bitmap = bitmap;

        // A null bitmap gives a 0 by 0 drawable that draws nothing.
        if(this.bitmap != null)
        {
            this.bitmapWidth = this.bitmap.getWidth();
            this.bitmapHeight = this.bitmap.getHeight();
        }
        else
        {
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
        }

        this.paint = new Paint();
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The bitmap is drawn unscaled at the canvas origin, whatever bounds are set on the
        // drawable, and a recycled bitmap is skipped.
        if(bitmap != null && !bitmap.isRecycled())
            canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
    }



    /**
     * The size comes from the constructor, so it stays the same after the bitmap is recycled.
     */
    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    @Override
    public int getMinimumWidth() {
        return bitmapWidth;
    }

    @Override
    public int getMinimumHeight() {
        return bitmapHeight;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
