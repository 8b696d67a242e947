// Stand-in for the Mapbox map: keeps camera, markers and my-location state (fixes come from the
// platform LocationManager); draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(@Nullable Location location);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().build();
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationListener;
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
        }
    };

    MapboxMap(Context context) { this.context = context; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setCameraPosition(CameraPosition position) { camera = position; }

    public CameraPosition getCameraPosition() { return camera; }

    /**
     * Jumps straight to the target, so getCameraPosition changes at once; the Mapbox map moves
     * there over the course of an animation.
     */
    public void animateCamera(CameraUpdate update) { camera = update.getCameraPosition(); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Only forgets the stored markers, since this stub draws nothing.
     */
    public void removeAnnotations() { markers.clear(); }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        LocationManager lm = locationManager();
        if (!enabled) {
            myLocation = null;
            if (lm != null) lm.removeUpdates(locationListener);
            return;
        }
        if (lm == null) return;
        for (String provider : lm.getProviders(true)) {
            try {
                lm.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no permission: no location from this provider
            }
        }
    }

    @Nullable
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        if (myLocation != null) return myLocation;
        LocationManager lm = locationManager();
        Location best = null;
        if (lm == null) return null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // no permission: no last known fix
            }
        }
        return best;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { myLocationListener = listener; }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
