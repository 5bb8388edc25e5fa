/*
 * Holds a single preloaded interstitial behind a lazily created static instance, plus public
 * counters that screens use to space ads out. Loading stores the result in interstitialAd.
 * showInterstitial removes the held ad before showing it, so each ad is shown once. After a
 * dismissal or when no ad is held, it starts loading the next one. Banner and native calls only
 * hide their views.
 */
package com.talmetia.sms.me.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * One shared manager: holds the preloaded interstitial and the screens' tap counters. Every
 * show answers its callback exactly once: onAdClosed after the ad, onAdFailed when there is none.
 */
public class AdManager {
    public static AdManager instance;

    // Tap counters: a screen shows an ad when its counter is a multiple of its gap.
    public long doneClickCount, contactsClickCount, contactClickCount, homeClickCount, clickCount, adCounter;
    // Start values from Remote Config (set by Splash_Activity).
    public long interstitialMessageItemInitial, interstitialMessageBackPressInitial, interstitialDrawerItemInitial,
            interstitialBottomTabInitial, interstitialContactListMessageInitial, interstitialDoneButtonInitial;

    private InterstitialAd interstitialAd;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean canShowAds(Activity activity) {
        // With no active network, getActiveNetworkInfo gives null, which counts as unable to show
        // ads.
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void loadInterstitialAd(Activity activity, boolean isStart, final AdCallback callback) {
        // A later successful load replaces the held ad, and a failed load clears it even if an
        // earlier ad was held.
        InterstitialAd.load(activity, new AdConfig(activity).getInterstitialId(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                callback.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
                callback.onAdFailed();
            }
        });
    }

    public void showInterstitial(final Activity activity, boolean isStart, final AdCallback callback) {
        InterstitialAd ad = interstitialAd;
        // Clearing the field before showing keeps the same ad from being shown twice.
        interstitialAd = null;
        if (ad == null) {
            // With no ad, the caller gets onAdFailed at once, and a background load starts with a
            // callback that does nothing.
            callback.onAdFailed();
            loadInterstitialAd(activity, false, new AdCallback() { });
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                callback.onAdClosed();
                // The next ad is loaded only after this one is dismissed.
                loadInterstitialAd(activity, false, new AdCallback() { });
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failure to show reports onAdFailed but starts no new load.
                callback.onAdFailed();
            }
        });
        ad.show(activity);
    }

    // No banner is served: the slot is hidden.
    public void showBanner(Activity activity, ViewGroup container) {
        container.setVisibility(View.GONE);
    }

    // No native ad is served: the ad view and its loading text are hidden.
    public void loadNativeAd(Activity activity, NativeAdView adView, TextView loadingText, boolean isExit) {
        adView.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }
}
