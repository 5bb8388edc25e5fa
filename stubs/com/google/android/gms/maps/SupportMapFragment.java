// Stand-in for Google Maps' SupportMapFragment: a plain view that draws the markers and reports taps as LatLng.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.MarkerOptions;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One plain View takes the place of the library's map. It draws a flat background and a
        // red circle of radius 8 dp for each marker, with no tiles, titles, info windows, or zoom
        // and pan gestures.
        map.view = new View(inflater.getContext()) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(0xFFE8E4D8);
                paint.setColor(0xFFE53935);
                float r = 8 * getResources().getDisplayMetrics().density;
                double s = map.degreesPerPixel();
                for (MarkerOptions m : map.markers) {
                    float x = (float) ((m.latLng.longitude - map.target.longitude) / s) + getWidth() / 2f;
                    float y = (float) ((map.target.latitude - m.latLng.latitude) / s) + getHeight() / 2f;
                    // The circle is shifted so that its anchor point sits on the marker's
                    // position. With anchor (0.5, 1) the centre moves up by r, so the bottom of
                    // the circle touches the point.
                    canvas.drawCircle(x + (0.5f - m.anchorU) * 2 * r, y + (0.5f - m.anchorV) * 2 * r, r, paint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every ACTION_UP counts as a map click, even at the end of a drag, unlike the
                // library, which reports taps only. All touches are consumed.
                if (event.getAction() == MotionEvent.ACTION_UP && map.clickListener != null) {
                    map.clickListener.onMapClick(map.fromScreen(event.getX(), event.getY()));
                }
                return true;
            }
        };
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }
}
