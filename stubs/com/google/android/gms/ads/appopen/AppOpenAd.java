// Stand-in for Google Mobile Ads' AppOpenAd: no ad service, so every load answers that no ad is available.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public static abstract class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        // Calls onAdFailedToLoad at once, on the caller's thread and before load returns, unlike
        // the library, which answers later on the main thread. The context, ad unit id, request
        // and orientation are ignored, and onAdLoaded is never called, so no instance exists for
        // show or setFullScreenContentCallback.
        callback.onAdFailedToLoad(LoadAdError.NO_FILL);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
