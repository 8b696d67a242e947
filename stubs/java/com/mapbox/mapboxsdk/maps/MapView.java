// Stand-in for the Mapbox map view: an empty FrameLayout that owns one MapboxMap and saves its
// camera in the instance state.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_TARGET = "mapbox_camera_target", STATE_ZOOM = "mapbox_camera_zoom";
    private MapboxMap map;

    public MapView(Context context) { super(context); }

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    private MapboxMap map() {
        if (map == null) map = new MapboxMap(getContext());
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        MapboxMap m = map();
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            savedInstanceState.setClassLoader(LatLng.class.getClassLoader());
            LatLng target = savedInstanceState.getParcelable(STATE_TARGET);
            m.setCameraPosition(new CameraPosition.Builder().target(target)
                    .zoom(savedInstanceState.getDouble(STATE_ZOOM)).build());
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final MapboxMap m = map();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { callback.onMapReady(m); }
        });
    }

    /**
     * These lifecycle calls do nothing in this stub, whereas the Mapbox view uses them to start,
     * pause and release its map renderer.
     */
    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onDestroy() {
        if (map != null) map.setMyLocationEnabled(false);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        outState.putParcelable(STATE_TARGET, camera.target);
        outState.putDouble(STATE_ZOOM, camera.zoom);
    }
}
