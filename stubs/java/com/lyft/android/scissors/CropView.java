// Small working replacement for the scissors library's CropView (not served here): an image view
// with a viewport at a ratio whose crop() returns the part of the image inside the viewport. It
// hands the work on to this project's own cropper, ImageCropView.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.alrafen.imagecropper.view.ImageCropView;

public class CropView extends ImageCropView {

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewportRatio(float ratio) {
        // The ratio is kept to three decimals only, e.g. 1.7778 gives 1778:1000.
        setAspectRatio(Math.round(ratio * 1000), 1000);
    }

    public Bitmap crop() {
        return getCroppedImage();
    }
}
