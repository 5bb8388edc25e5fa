/*
 * Registers itself at construction for activity callbacks, to track the current activity, and for
 * the process lifecycle, to react when the whole app starts. On each process ON_START it shows the
 * held ad over the tracked activity. If either the ad or the activity is missing, it loads an ad
 * instead, so the first foregrounding only loads and a later one shows. The ad field is cleared
 * before showing so each ad is used once, and dismissing it loads the next.
 */
package com.talmetia.sms.me.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows a loaded app-open ad over the current activity whenever the app comes to the
 * foreground, and loads the next one otherwise.
 */
public class AppOpenManager implements LifecycleEventObserver, Application.ActivityLifecycleCallbacks {
    private final Application application;
    private AppOpenAd appOpenAd;
    private Activity currentActivity;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only the process-level ON_START matters; ProcessLifecycleOwner sends it when the app
        // returns from the background, not on every activity change.
        if (event != Lifecycle.Event.ON_START) {
            return;
        }
        if (appOpenAd == null || currentActivity == null) {
            load();
            return;
        }
        AppOpenAd ad = appOpenAd;
        appOpenAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                load();
            }
        });
        ad.show(currentActivity);
    }

    private void load() {
        // Uses the id stored under "app_open", in portrait orientation only.
        AppOpenAd.load(application, new AdConfig(application).getAppOpenId(), new AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves nothing to show, so the next foregrounding tries to load
                // again.
                appOpenAd = null;
            }
        });
    }

    /**
     * Started and resumed both update the reference so it follows the activity in front; a destroy
     * clears it only when it is that same activity.
     */
    @Override public void onActivityStarted(Activity activity) { currentActivity = activity; }
    @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
    @Override public void onActivityDestroyed(Activity activity) { if (currentActivity == activity) currentActivity = null; }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
