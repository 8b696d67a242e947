// Stand-in for the Mapbox marker options: icon and position of a marker to add.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    Icon icon;
    LatLng position;

    public MarkerOptions icon(Icon icon) { this.icon = icon; return this; }

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
}
