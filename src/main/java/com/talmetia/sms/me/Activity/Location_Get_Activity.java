/*
 * Map screen for choosing a coordinate to hand back to the caller. onCreate asks for location
 * first, then finds the map and registers this activity as its own LocationCallback. Location
 * fixes pass through onLocationChanged into latitude and longitude and, once the callback is set,
 * move the map marker. A map tap is geocoded on a background thread; if an address is found it
 * becomes the picked point, and location updates no longer move it until requestLocation runs
 * again. The select button returns the stored coordinates as string extras, and onDestroy stops
 * the geocoding thread and the location updates.
 */
package com.talmetia.sms.me.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Util.LocationCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Location_Get_Activity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, LocationCallback, LocationListener {
    GoogleMap map;
    private SupportMapFragment mapFragment;
    private ImageView currentLocationButton, backButton;
    private TextView selectButton;
    /**
     * The coordinates returned to the caller; 0.0 until a fix or a picked point sets them.
     */
    private double latitude, longitude;
    /**
     * Target of the moveToLocation calls from onLocationChanged; null until setLocationCallback
     * runs in onCreate.
     */
    LocationCallback locationCallback;
    private Location lastLocation;
    private LocationManager locationManager;
    private LatLng selectedLatLng;
    // Set when a tapped point is taken; location updates then leave it until requestLocation.
    private boolean pointPicked;
    // getAddress blocks, so the taps' lookups run here, one at a time in tap order.
    private final ExecutorService geocoding = Executors.newSingleThreadExecutor();

    @Override
    public void onLocationFailed() {

    }

    @Override
    public void moveToLocation(LatLng latLng) {
        // Clearing first leaves one pin on the map; anchor (0.5, 1.0) puts the pin's bottom center
        // on the point.
        map.clear();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        map.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 1.0f));
    }

    private void setClickListeners() {
        currentLocationButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_get);

        // Runs before setLocationCallback, so a last-known fix found here only fills latitude and
        // longitude; the map shows it through the delayed marker in onMapReady.
        requestLocation();
        findViews();
        setClickListeners();
        setLocationCallback(this);
    }

    private void findViews() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(Location_Get_Activity.this);
        }

        currentLocationButton = (ImageView) findViewById(R.id.current_location);
        backButton = (ImageView) findViewById(R.id.map_back);
        selectButton = (TextView) findViewById(R.id.select_location);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current_location:
                requestLocation();
                break;

            case R.id.select_location:
                returnResult();
                break;

            case R.id.map_back:
                onBackPressed();
                break;
        }
    }

    public void returnResult() {
        Intent intent = new Intent();
        // Both values go out as strings under "lat" and "long" (12.5 becomes "12.5"), and callers
        // must parse them back.
        intent.putExtra("lat", String.valueOf(latitude));
        intent.putExtra("long", String.valueOf(longitude));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // The marker is placed 200 ms later from whatever the fields hold then; with no fix yet
        // that is 0.0, 0.0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedLatLng = new LatLng(latitude, longitude);
                googleMap.addMarker(new MarkerOptions().position(selectedLatLng).anchor(0.5f, 1.0f));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 15));
            }
        }, 200);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Each tap queues a lookup. A tap is taken only if the geocoder finds an address,
                // so an IOException or an empty result leaves the earlier point in place.
                geocoding.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (getAddress(latLng) != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The map changes run on the main thread, and pointPicked
                                    // stops onLocationChanged from replacing this point.
                                    pointPicked = true;
                                    Location_Get_Activity.this.latitude = latLng.latitude;
                                    Location_Get_Activity.this.longitude = latLng.longitude;
                                    googleMap.clear();
                                    googleMap.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 1.0f));
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the first of at most one match, or null on an IO failure or no match; it blocks, so
     * it is called off the main thread.
     */
    public Address getAddress(LatLng latLng) {
        List<Address> addresses = null;
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addresses != null && addresses.size() > 0) {
            return addresses.get(0);
        }
        return null;
    }

    public void requestLocation() {
        // Clearing the flag first lets the current-location button override a picked point.
        pointPicked = false;
        // Both location permissions are needed, and this screen does not request them, so without
        // them only the toast appears.
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Empty Criteria with enabledOnly false, so the chosen provider may be one that is
            // switched off.
            String provider = locationManager.getBestProvider(new Criteria(), false);

            // Updates arrive at most every 30 s or 10 m of movement, through onLocationChanged,
            // until onDestroy removes them.
            locationManager.requestLocationUpdates(provider, 30000, 10, this);
            // Tries the best provider's last fix, then the network provider's; with neither, the
            // user is sent toward location settings.
            Location location = locationManager.getLastKnownLocation(provider);
            final Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                lastLocation = location;
                onLocationChanged(location);
            } else if (networkLocation != null) {
                lastLocation = networkLocation;
                onLocationChanged(networkLocation);
            } else {
                showLocationSettingsDialog();
            }
        } else {
            Toast.makeText(Location_Get_Activity.this, "Permission not allowed", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        geocoding.shutdown();
        if (locationManager != null) {
            // Stops the updates registered in requestLocation; a null manager means none were
            // registered.
            locationManager.removeUpdates(this);
        }
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public void showLocationSettingsDialog() {
        // The dialog is not cancelable, so its button is the only way out; it opens location
        // settings with request code 5, which onActivityResult handles.
        final Dialog dialog = new Dialog(this, R.style.PauseDialog);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_location_on);
        dialog.setCancelable(false);
        TextView settingButton = dialog.findViewById(R.id.actionOnLocation);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 5);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen sets no result, so any result code counts as a return from it.
        if (requestCode == 5) {
            requestLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A picked point takes priority over incoming fixes.
        if (pointPicked) {
            return;
        }
        // A NullPointerException here, such as one from moveToLocation before onMapReady has set
        // map, goes to onLocationFailed, which does nothing.
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (locationCallback != null) {
                locationCallback.moveToLocation(new LatLng(latitude, longitude));
            }
        } catch (NullPointerException e) {
            locationCallback.onLocationFailed();
        }
    }
}
