// Stand-in for Mapbox's OnMapReadyCallback (the map renderer is not rebuilt here).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap map);
}
