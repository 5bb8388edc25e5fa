// Stand-in for Google Mobile Ads' AdError: why a shown ad failed.
package com.google.android.gms.ads;

public class AdError {
    /**
     * Keeps neither argument, unlike the library's AdError, which returns them from getCode and
     * getMessage.
     */
    public AdError(int code, String message) {
    }
}
