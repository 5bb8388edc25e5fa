/*
 * Empty default hooks that AdManager calls when an ad loads, fails or closes.
 */
package com.talmetia.sms.me.ads;

/**
 * Answers of AdManager; callers override only the ones they need.
 */
public abstract class AdCallback {
    public void onAdLoaded() {
    }

    public void onAdFailed() {
    }

    public void onAdClosed() {
    }
}
