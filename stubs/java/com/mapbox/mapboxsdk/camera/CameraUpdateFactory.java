// Stand-in for Mapbox's CameraUpdateFactory (the map renderer is not rebuilt here): a camera
// update is just the position that MapboxMap moves to.
package com.mapbox.mapboxsdk.camera;

public class CameraUpdateFactory {

    /**
     * Returns the position itself, not a CameraUpdate as Mapbox does.
     */
    public static CameraPosition newCameraPosition(CameraPosition position) {
        return position;
    }
}
