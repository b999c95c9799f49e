/*
 * Keeps the image matrix, the dimmed overlay and the crop in step by deriving all three from
 * centredFrame with one aspect ratio. fitImage maps the image's centred frame onto the view's
 * frame. It reruns whenever the ratio, the bitmap or the view size changes, but waits until both a
 * bitmap and a non-zero size exist. onDraw dims the four bands around the view's frame.
 * getCroppedImage cuts the image's frame from the original bitmap, so the crop matches what shows
 * in the clear area.
 */
package com.alrafen.imagecropper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image cropper: shows the image so that its largest centred part at the aspect ratio fills the
 * largest centred frame at that ratio in the view, dims the rest, and crops that part.
 */
public class ImageCropView extends ImageView {

    /**
     * Width over height; it stays 1 until setAspectRatio is called, so the default frame is
     * square.
     */
    private float aspectRatio = 1;
    private Bitmap bitmap;
    private final Paint dimPaint = new Paint();

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        // Black at alpha 0x99 of 0xFF, so the image still shows through the dimmed bands.
        dimPaint.setColor(0x99000000);
    }

    public void setAspectRatio(int x, int y) {
        // Float division, so 16 by 9 gives about 1.78 rather than 1.
        aspectRatio = (float) x / y;
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        fitImage();
    }

    /**
     * The part of the image inside the frame, or null before an image is set.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        RectF crop = centredFrame(bitmap.getWidth(), bitmap.getHeight());
        int left = (int) crop.left;
        int top = (int) crop.top;
        return Bitmap.createBitmap(bitmap, left, top,
                Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width()))),
                Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height()))));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF frame = centredFrame(getWidth(), getHeight());
        // Top and bottom bands span the full width; the side bands fill only the frame's height,
        // so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
    }

    private void fitImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(centredFrame(bitmap.getWidth(), bitmap.getHeight()),
                centredFrame(getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
        setImageMatrix(matrix);
    }

    /**
     * The largest rectangle at the aspect ratio centred in width x height.
     */
    private RectF centredFrame(float width, float height) {
        // E.g. a 1000x600 image at ratio 1 gives a frame min(1000, 600) = 600 wide and 600 high,
        // centred at left 200 and top 0.
        float frameWidth = Math.min(width, height * aspectRatio);
        float frameHeight = frameWidth / aspectRatio;
        return new RectF((width - frameWidth) / 2, (height - frameHeight) / 2,
                (width + frameWidth) / 2, (height + frameHeight) / 2);
    }
}
