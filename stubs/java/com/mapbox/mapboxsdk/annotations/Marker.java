// Stand-in for a Mapbox marker: the position and icon it was added with.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    final LatLng position;
    final Icon icon;

    public Marker(MarkerOptions options) { position = options.position; icon = options.icon; }
}
