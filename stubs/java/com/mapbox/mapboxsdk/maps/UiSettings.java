// Stand-in for the Mapbox UI settings: keeps the zoom-controls flag.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
}
