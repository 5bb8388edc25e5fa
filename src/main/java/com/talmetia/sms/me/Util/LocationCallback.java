package com.talmetia.sms.me.Util;

import com.google.android.gms.maps.model.LatLng;

/**
 * Told when the current location is found, or that it could not be.
 */
public interface LocationCallback {
    void onLocationFailed();

    void moveToLocation(LatLng latLng);
}
