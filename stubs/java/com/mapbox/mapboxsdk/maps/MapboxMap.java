// Stand-in for Mapbox's MapboxMap (its native renderer cannot load here): it keeps the markers
// added and the camera position moved to, and its snapshot is the MapView drawn into a bitmap.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public final List<MarkerViewOptions> markers = new ArrayList<>();

    public CameraPosition cameraPosition;

    private final MapView mapView;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void addMarker(MarkerViewOptions options) {
        markers.add(options);
    }

    /**
     * The position is set at once and durationMs is ignored, while Mapbox animates the camera over
     * that time.
     */
    public void animateCamera(CameraPosition position, int durationMs) {
        cameraPosition = position;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()),
                Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
