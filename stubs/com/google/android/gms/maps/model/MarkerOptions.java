// Stand-in for Google Maps' MarkerOptions: position and anchor of a marker.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public LatLng latLng;
    public float anchorU = 0.5f, anchorV = 1f;

    public MarkerOptions position(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
