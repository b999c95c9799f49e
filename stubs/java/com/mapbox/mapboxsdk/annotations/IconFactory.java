// Stand-in for Mapbox's IconFactory (the map renderer is not rebuilt here): makes marker Icons.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public class IconFactory {

    private static final IconFactory instance = new IconFactory();

    /**
     * The context is ignored here, while Mapbox reads the display density from it.
     */
    public static IconFactory getInstance(Context context) {
        return instance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }
}
