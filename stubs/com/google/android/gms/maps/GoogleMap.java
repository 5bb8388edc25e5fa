// Stand-in for Google Maps' GoogleMap: keeps markers, camera and map click listener; no tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    final List<MarkerOptions> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    OnMapClickListener clickListener;
    View view;

    /**
     * Returns no Marker, unlike the library's addMarker. The options are kept as given and appear
     * at the view's next draw.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        refresh();
    }

    public void clear() {
        markers.clear();
        refresh();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        refresh();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    private void refresh() {
        if (view != null) {
            view.invalidate();
        }
    }

    // Linear projection: the world is 256dp wide at zoom 0, doubling with each level.
    double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density);
    }

    /**
     * The inverse of SupportMapFragment's drawing. Latitude scales linearly, like longitude, and
     * is not clamped, unlike the library's Mercator projection. At zoom 2 and density 2 one pixel
     * spans 360 / 2048, about 0.176 degrees, so a tap 100 px right of centre lands about 17.6
     * degrees east of the target.
     */
    LatLng fromScreen(float x, float y) {
        double s = degreesPerPixel();
        return new LatLng(target.latitude - (y - view.getHeight() / 2f) * s, target.longitude + (x - view.getWidth() / 2f) * s);
    }
}
