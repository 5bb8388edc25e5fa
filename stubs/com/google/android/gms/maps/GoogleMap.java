// Stand-in for Google Maps' GoogleMap: keeps markers, camera and click listener (a_2); no tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    // Map click listener.
    public interface a_2 {
        void a(LatLng latLng);
    }

    final List<MarkerOptions> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    a_2 clickListener;
    View view;

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        refresh();
    }

    // Clears the markers.
    public void b() {
        markers.clear();
        refresh();
    }

    // Moves the camera.
    public void c(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        refresh();
    }

    public void d(a_2 listener) {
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

    LatLng fromScreen(float x, float y) {
        double s = degreesPerPixel();
        return new LatLng(target.latitude - (y - view.getHeight() / 2f) * s, target.longitude + (x - view.getWidth() / 2f) * s);
    }
}
