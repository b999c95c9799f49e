// Stand-in for Mapbox's MarkerViewOptions (the map renderer is not rebuilt here): a marker's icon
// and position, for MapboxMap.addMarker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {

    public Icon icon;
    public LatLng position;

    public MarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
