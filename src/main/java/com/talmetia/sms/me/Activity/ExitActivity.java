/*
 * Shows an exit screen with a native ad, a banner and three choices: leave the app, rate it, or go
 * back. Back and cancel share one path that opens Home_Activity, after an interstitial when
 * AdConfig enables back ads. The ad callback opens home whether the ad closes or fails.
 */
package com.talmetia.sms.me.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.ads.AdCallback;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;

public class ExitActivity extends BaseActivity {
    /**
     * Does not call super, so the back key does not finish this screen; it starts Home_Activity on
     * top of it instead.
     */
    @Override
    public void onBackPressed() {
        AdConfig adConfig = new AdConfig(this);
        if (adConfig.isBackAdEnabled()) {
            AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                @Override
                public void onAdClosed() {
                    startActivity(new Intent(ExitActivity.this, Home_Activity.class));
                }

                @Override
                public void onAdFailed() {
                    startActivity(new Intent(ExitActivity.this, Home_Activity.class));
                }
            });
        } else {
            startActivity(new Intent(this, Home_Activity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native ad view, loading text and banner container come from this layout and are
        // handed to AdManager to fill; the casts require those ids to hold these view types.
        setContentView(R.layout.activity_exit);

        // Load native ad for exit screen
        AdManager.getInstance().loadNativeAd(this,
                (NativeAdView) findViewById(R.id.nativeAdView),
                (TextView) findViewById(R.id.txtLoading),
                true);

        // Load banner ad
        AdManager.getInstance().showBanner(this, (ViewGroup) findViewById(R.id.adView));

        findViewById(R.id.cardExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity closes this task's activities, then System.exit(0) ends the
                // process.
                finishAffinity();
                System.exit(0);
            }
        });

        findViewById(R.id.cardRateNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Uses the same market-then-https fallback as the drawer's rate row.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.messenger.os.ios")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.messenger.os.ios")));
                }
            }
        });

        findViewById(R.id.cardCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reuses the back path, including the optional interstitial.
                onBackPressed();
            }
        });
    }
}
