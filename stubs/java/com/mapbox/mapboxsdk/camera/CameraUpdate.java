// Stand-in for the Mapbox camera update: the camera position it moves to.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }

    public CameraPosition getCameraPosition() { return position; }
}
