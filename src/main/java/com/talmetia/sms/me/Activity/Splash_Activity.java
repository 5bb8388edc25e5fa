/*
 * Shows a splash screen while remote configuration is fetched, copies the fetched ad IDs and ad
 * settings into AdConfig and the AdManager singleton, then routes to the next screen. When the
 * fetch completes, it takes one of three paths: load and show a splash interstitial, load and show
 * an app-open ad, or wait three seconds. Each path ends in launchNextScreen, which picks the
 * destination from default-SMS status and granted permissions and finishes this activity. The
 * handler, the fetch task with its listener and the adStarted flag are shared with onStop and
 * onRestart so a stopped splash can resume its routing.
 */
package com.talmetia.sms.me.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.AppMain;
import com.talmetia.sms.me.ads.AdCallback;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash_Activity extends AppCompatActivity {


    private static final String TAG = Splash_Activity.class.getSimpleName();
    /**
     * Set from ad_json on a successful fetch; they stay false if the fetch fails or the JSON
     * throws before they are read, which sends the flow to the three-second wait.
     */
    boolean interstitialOnSplash, appOpenOnSplash;
    /**
     * Created in onCreate and filled by the fetch callback; the interstitial and app-open IDs are
     * read back from it when a splash ad is loaded.
     */
    AdConfig adConfig;
    // Stop drops the fetch listener and the 3 s wait; onRestart adds the listener again unless a
    // splash ad, whose callbacks go on, was started.
    private final Handler handler = new Handler();
    /**
     * Kept so onRestart can attach onFetched to the same task; a listener added to an already
     * completed task runs right away.
     */
    private Task<Boolean> fetch;
    /**
     * The same callback instance is reused on restart, so a resumed splash repeats the whole
     * config handling and routing decision.
     */
    private OnCompleteListener<Boolean> onFetched;
    /**
     * Set just before a splash ad load begins; from then on the ad callbacks are the ones that
     * call launchNextScreen.
     */
    private boolean adStarted;



    /**
     * Routing order: not the default SMS app goes to Setas_Default_Activity; default with
     * READ_SMS, READ_CONTACTS and READ_EXTERNAL_STORAGE all granted goes to Home_Activity; default
     * with any of them missing goes to Message_Loading_Activity. finish() removes the splash so
     * Back does not return to it.
     */
    private void launchNextScreen() {
        Intent intent;
        if (!isDefaultSmsApp()) {
            intent = new Intent(Splash_Activity.this, Setas_Default_Activity.class);
        } else if (ContextCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            intent = new Intent(Splash_Activity.this, Home_Activity.class);
        } else {
            intent = new Intent(Splash_Activity.this, Message_Loading_Activity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * True only when the system's default SMS package equals this app's package; a null default
     * package makes equals() return false.
     */
    public boolean isDefaultSmsApp() {
        String myPackageName = getPackageName();
        String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
        if (myPackageName.equals(defaultSmsApp)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked on every API level except 26 (O), where no orientation is requested.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Night mode is set from the stored AppMain flag before the layout is inflated.
        if (AppMain.getDark()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        setContentView(R.layout.activity_splash);
        // Drops the AdManager singleton reference before this launch writes new settings through
        // getInstance().
        AdManager.instance = null;
        MobileAds.initialize(this);
        adConfig = new AdConfig(this);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // A minimum fetch interval of 0 lets every launch fetch from the server instead of reusing
        // cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);


        // The listener is scoped to this activity: it is dropped at stop and onRestart adds it again.
        (fetch = remoteConfig.fetchAndActivate()).addOnCompleteListener(this, onFetched = new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                Log.d(TAG, "onComplete: task.isSuccessful: " + task.isSuccessful());
                // On failure no settings are read and the flow falls through to the three-second
                // wait in the outer else.
                if (task.isSuccessful()) {
                    // The four ID strings are stored in adConfig before ad_json is parsed, so they
                    // are set even when the JSON is malformed.
                    String myJson = remoteConfig.getString("ad_json");
                    String banner_id = remoteConfig.getString("banner_id");
                    String interstitial_id = remoteConfig.getString("interstitial_id");
                    String native_id = remoteConfig.getString("native_id");
                    String app_open = remoteConfig.getString("app_open");
                    adConfig.setBannerId(banner_id);
                    adConfig.setInterstitialId(interstitial_id);
                    adConfig.setNativeId(native_id);
                    adConfig.setAppOpenId(app_open);
                    try {
                        // A missing or mistyped key throws JSONException, which aborts the rest of
                        // this block: settings read before the bad key stay applied, later ones
                        // keep what AdConfig already held, and routing still continues below.
                        JSONObject adSettings = new JSONObject(myJson);
                        // When app_crash_flag is true the process exits here, so no next screen is
                        // launched.
                        if (adSettings.getBoolean("app_crash_flag")) {
                            System.exit(0);
                            finishAffinity();
                            return;
                        }
                        interstitialOnSplash = adSettings.getBoolean("interstitial_enable_splash");
                        appOpenOnSplash = adSettings.getBoolean("app_open_enable_splash");
                        adConfig.setInterstitialEnableBackPress(adSettings.getBoolean("interstitial_enable_back_press"));
                        adConfig.setInterstitialMessageItemGapModule(adSettings.getLong("interstitial_message_item_gap_module"));
                        adConfig.setInterstitialDrawerItemGapModule(adSettings.getLong("interstitial_drawer_item_gap_module"));
                        adConfig.setInterstitialBottomTabGapModule(adSettings.getLong("interstitial_bottom_tab_gap_module"));
                        adConfig.setInterstitialContactListMessageGapModule(adSettings.getLong("interstitial_contact_list_message_gap_module"));
                        adConfig.setInterstitialMessageBackPressGapModule(adSettings.getLong("interstitial_message_back_press_gap_module"));
                        adConfig.setInterstitialDoneButtonGapModule(adSettings.getLong("interstitial_done_button_gap_module"));

                        adConfig.setNativeListEnable(adSettings.getBoolean("native_list_enable"));
                        adConfig.setNativeListGap(adSettings.getLong("native_list_gap"));

                        // The initial counters go onto the AdManager singleton rather than into
                        // AdConfig.
                        AdManager.getInstance().interstitialMessageItemInitial = adSettings.getLong("interstitial_message_item_initial");
                        AdManager.getInstance().interstitialMessageBackPressInitial = adSettings.getLong("interstitial_message_back_press_initial");
                        AdManager.getInstance().interstitialDrawerItemInitial = adSettings.getLong("interstitial_drawer_item_initial");
                        AdManager.getInstance().interstitialBottomTabInitial = adSettings.getLong("interstitial_bottom_tab_initial");
                        AdManager.getInstance().interstitialContactListMessageInitial = adSettings.getLong("interstitial_contact_list_message_initial");
                        AdManager.getInstance().interstitialDoneButtonInitial = adSettings.getLong("interstitial_done_button_initial");

                        adConfig.setInterstitialEnableMessageList(adSettings.getBoolean("interstitial_enable_message_list"));
                        adConfig.setInterstitialEnablePlusButton(adSettings.getBoolean("interstitial_enable_plus_button"));
                        adConfig.setInterstitialEnableMainActivity(adSettings.getBoolean("interstitial_enable_main_activity"));
                        adConfig.setInterstitialEnableBottomTab(adSettings.getBoolean("interstitial_enable_bottom_tab"));
                        adConfig.setInterstitialEnableContactListMessage(adSettings.getBoolean("interstitial_enable_contact_list_message"));
                        adConfig.setInterstitialEnableNewMessageCancelButton(adSettings.getBoolean("interstitial_enable_new_message_cancel_button"));
                        adConfig.setInterstitialEnableMessageInfoButton(adSettings.getBoolean("interstitial_enable_message_info_button"));
                        adConfig.setInterstitialEnableMessageBackPress(adSettings.getBoolean("interstitial_enable_message_back_press"));
                        adConfig.setInterstitialEnableDoneButton(adSettings.getBoolean("interstitial_enable_done_button"));
                        adConfig.setBannerEnableMainActivity(adSettings.getBoolean("banner_enable_main_activity"));
                        adConfig.setBannerEnableOnMessageOpen(adSettings.getBoolean("banner_enable_on_message_open"));
                        adConfig.setBottomContactEnable(adSettings.getBoolean("bottom_contact_enable"));


                    } catch (JSONException e) {
                        Log.d(TAG, "onComplete: error: " + e.getMessage());
                    }
                    // Preloads an interstitial through AdManager; its callbacks are empty, so
                    // splash routing does not wait for it.
                    AdManager.getInstance().loadInterstitialAd(Splash_Activity.this, false, new AdCallback() {
                        @Override
                        public void onAdLoaded() {

                        }

                        @Override
                        public void onAdFailed() {

                        }
                    });
                    // The interstitial wins when both splash flags are true; canShowAds must also
                    // pass, otherwise the plain three-second wait is used.
                    if (AdManager.getInstance().canShowAds(Splash_Activity.this) && interstitialOnSplash) {
                        adStarted = true;
                        AdRequest adRequest = new AdRequest.Builder().build();
                        InterstitialAd.load(Splash_Activity.this, adConfig.getInterstitialId(), adRequest,
                                new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        // A failed load routes on immediately instead of waiting.
                                        launchNextScreen();
                                    }

                                    @Override
                                    public void onAdLoaded(InterstitialAd interstitialAd) {
                                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                super.onAdDismissedFullScreenContent();
                                                // Dismissal and a failed show both continue to the
                                                // next screen.
                                                launchNextScreen();
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                super.onAdFailedToShowFullScreenContent(adError);
                                                launchNextScreen();
                                            }
                                        });
                                        // Shows the ad only while the app process is at least
                                        // STARTED; if it went to the background during the load,
                                        // the ad is skipped and routing continues.
                                        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                            interstitialAd.show(Splash_Activity.this);
                                        } else {
                                            launchNextScreen();
                                        }
                                    }
                                });
                    } else if (AdManager.getInstance().canShowAds(Splash_Activity.this) && appOpenOnSplash) {
                        adStarted = true;
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // Loads a portrait app-open ad with the remote app_open ID and shows it as
                        // soon as it loads.
                        AppOpenAd.load(Splash_Activity.this, adConfig.getAppOpenId(), adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                launchNextScreen();
                            }

                            @Override
                            public void onAdLoaded(AppOpenAd appOpenAd) {
                                super.onAdLoaded(appOpenAd);
                                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        launchNextScreen();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        super.onAdFailedToShowFullScreenContent(adError);
                                        launchNextScreen();
                                    }
                                });
                                appOpenAd.show(Splash_Activity.this);
                            }
                        });
                    } else {
                        // With no splash ad, the next screen opens after 3000 ms; onStop cancels
                        // this post and onRestart runs the callback again to repost it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                launchNextScreen();
                            }
                        }, 3000);
                    }
                } else {
                    // On fetch failure AdConfig keeps its earlier values and the same 3000 ms wait
                    // applies.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchNextScreen();
                        }
                    }, 3000);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes every pending post, including the 3000 ms launch, so a backgrounded splash does
        // not open the next screen.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!adStarted) {
            // The task has already completed, so the re-added listener runs at once and repeats
            // the config handling and routing.
            fetch.addOnCompleteListener(this, onFetched);
        }
    }

}
