// Stand-in for Mapbox's LatLng (the map renderer is not rebuilt here): a latitude and longitude.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
