// Stand-in for the Mapbox LatLng: a parcelable latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike Mapbox's LatLng, this stub has no equals or hashCode, so equal coordinates compare
 * unequal, and it keeps no altitude.
 */
public class LatLng implements Parcelable {
    private final double latitude, longitude;

    public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }

    public LatLng(Location location) { this(location.getLatitude(), location.getLongitude()); }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) { out.writeDouble(latitude); out.writeDouble(longitude); }

    public static final Parcelable.Creator<LatLng> CREATOR = new Parcelable.Creator<LatLng>() {
        @Override public LatLng createFromParcel(Parcel in) { return new LatLng(in.readDouble(), in.readDouble()); }
        @Override public LatLng[] newArray(int size) { return new LatLng[size]; }
    };
}
