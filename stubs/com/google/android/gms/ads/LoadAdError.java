// Stand-in for Google Mobile Ads' LoadAdError: why a load gave no ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    // Every load of this stand-in answers with this one: no ad is available.
    public static final LoadAdError NO_FILL = new LoadAdError(3, "No ad available");

    /**
     * Has no response info, unlike the library's LoadAdError, which gives getResponseInfo; the
     * code and message are dropped by AdError here.
     */
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
