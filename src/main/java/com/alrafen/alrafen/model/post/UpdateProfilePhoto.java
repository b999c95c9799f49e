/*
 * Turns a Bitmap into a string at construction: the bitmap is scaled to 500 by 500, compressed to
 * JPEG at quality 100, Base64-encoded, and prefixed with an image/jpeg;base64 header.
 */
package com.alrafen.alrafen.model.post;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class UpdateProfilePhoto {

    String image;

    public UpdateProfilePhoto(Bitmap bitmapToEncode) {
        image = constructBitStream(bitmapToEncode);
    }

    public String constructBitStream(Bitmap bitmap) {
        String encodedImage = "";
        // Fixed size ignores the source aspect ratio; false turns off filtering while scaling.
        Bitmap newImage = Bitmap.createScaledBitmap(bitmap, 500, 500, false);

        if (newImage!=null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            newImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            if (b!=null){
                // Base64.DEFAULT wraps its output with line breaks, which are removed here.
                encodedImage = Base64.encodeToString(b, Base64.DEFAULT).replace("\n", "").replace("\r", "").replace("\\s+","");

            }
            encodedImage = "image/jpeg;base64,"+encodedImage;
        }

        return encodedImage;
    }
}
