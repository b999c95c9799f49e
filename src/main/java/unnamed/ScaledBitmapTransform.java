/*
 * A Picasso transformation that fits landscape images to the target width and all others to the
 * target height, keeping the aspect ratio. When a new bitmap results, it frees the source.
 */
package unnamed;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ScaledBitmapTransform implements Transformation {

    int width;
    int height;

    public ScaledBitmapTransform(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(final Bitmap bitmap) {
        int scaledWidth;
        int scaledHeight;
        // Example with a 400x400 target: a 1000x500 source becomes 400x200, and a square source
        // takes the height branch.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            scaledWidth = width;
            scaledHeight = (int) (((double) bitmap.getHeight() / (double) bitmap.getWidth()) * scaledWidth);
        } else {
            scaledHeight = height;
            scaledWidth = (int) (((double) bitmap.getWidth() / (double) bitmap.getHeight()) * scaledHeight);
        }
        Bitmap result = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
        // Picasso requires the input to be recycled whenever a different bitmap is returned.
        if (result != bitmap) {
            bitmap.recycle();
        }

        return result;
    }

    @Override
    public String key() {
        // Results for different target sizes get separate cache keys.
        return width + "x" + height;
    }
}
