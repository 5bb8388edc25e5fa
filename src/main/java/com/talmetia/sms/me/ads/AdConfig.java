/*
 * Stores ad unit ids and ad switches in the "ad_config" SharedPreferences file and reads them back
 * with defaults. Each setter writes one key with apply, so the disk write is asynchronous but
 * later reads in the same process see the value. Getters go through flag, which defaults to false,
 * and gap, which never returns less than 1. The key strings link setters to getters, and a
 * getter's name often differs from its key, so renaming a key must update both sides.
 */
package com.talmetia.sms.me.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ad settings from Remote Config, kept in preferences by Splash_Activity. Flags default to off
 * and gaps to 1 (a gap is used with %, so it is never below 1).
 */
public class AdConfig {
    /**
     * Every instance opens the same named file, so separate AdConfig objects see the same values.
     */
    private final SharedPreferences prefs;

    public AdConfig(Context context) {
        prefs = context.getSharedPreferences("ad_config", Context.MODE_PRIVATE);
    }

    /**
     * Each put opens its own editor and applies it, so a run of setters makes one write per key.
     */
    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * A missing key reads as false, so each ad switch stays off until it is set.
     */
    private boolean flag(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * A stored 0 or negative value reads as 1, e.g. 0 gives 1 and 5 gives 5, so the result is safe
     * as a modulus.
     */
    private long gap(String key) {
        return Math.max(1L, prefs.getLong(key, 1L));
    }

    public void setBannerId(String id) { put("banner_id", id); }
    public void setInterstitialId(String id) { put("interstitial_id", id); }
    public void setNativeId(String id) { put("native_id", id); }
    /**
     * Stored under "app_open", without the "_id" suffix the other id keys use; getAppOpenId reads
     * the same key.
     */
    public void setAppOpenId(String id) { put("app_open", id); }
    public String getInterstitialId() { return prefs.getString("interstitial_id", ""); }
    public String getAppOpenId() { return prefs.getString("app_open", ""); }

    public void setInterstitialEnableBackPress(boolean b) { put("interstitial_enable_back_press", b); }
    public void setInterstitialMessageItemGapModule(long n) { put("interstitial_message_item_gap_module", n); }
    public void setInterstitialDrawerItemGapModule(long n) { put("interstitial_drawer_item_gap_module", n); }
    public void setInterstitialBottomTabGapModule(long n) { put("interstitial_bottom_tab_gap_module", n); }
    public void setInterstitialContactListMessageGapModule(long n) { put("interstitial_contact_list_message_gap_module", n); }
    public void setInterstitialMessageBackPressGapModule(long n) { put("interstitial_message_back_press_gap_module", n); }
    public void setInterstitialDoneButtonGapModule(long n) { put("interstitial_done_button_gap_module", n); }
    public void setNativeListEnable(boolean b) { put("native_list_enable", b); }
    public void setNativeListGap(long n) { put("native_list_gap", n); }
    public void setInterstitialEnableMessageList(boolean b) { put("interstitial_enable_message_list", b); }
    public void setInterstitialEnablePlusButton(boolean b) { put("interstitial_enable_plus_button", b); }
    public void setInterstitialEnableMainActivity(boolean b) { put("interstitial_enable_main_activity", b); }
    public void setInterstitialEnableBottomTab(boolean b) { put("interstitial_enable_bottom_tab", b); }
    public void setInterstitialEnableContactListMessage(boolean b) { put("interstitial_enable_contact_list_message", b); }
    public void setInterstitialEnableNewMessageCancelButton(boolean b) { put("interstitial_enable_new_message_cancel_button", b); }
    public void setInterstitialEnableMessageInfoButton(boolean b) { put("interstitial_enable_message_info_button", b); }
    public void setInterstitialEnableMessageBackPress(boolean b) { put("interstitial_enable_message_back_press", b); }
    public void setInterstitialEnableDoneButton(boolean b) { put("interstitial_enable_done_button", b); }
    public void setBannerEnableMainActivity(boolean b) { put("banner_enable_main_activity", b); }
    public void setBannerEnableOnMessageOpen(boolean b) { put("banner_enable_on_message_open", b); }
    public void setBottomContactEnable(boolean b) { put("bottom_contact_enable", b); }

    // Back-press / exit interstitial.
    public boolean isBackAdEnabled() { return flag("interstitial_enable_back_press"); }

    /**
     * Each interval reads the key written by the setter whose name ends in the matching GapModule;
     * the contact interval uses the contact-list-message key.
     */
    public long getDrawerAdInterval() { return gap("interstitial_drawer_item_gap_module"); }
    public long getBottomTabAdInterval() { return gap("interstitial_bottom_tab_gap_module"); }
    public long getContactInterval() { return gap("interstitial_contact_list_message_gap_module"); }
    public long getMessageBackAdInterval() { return gap("interstitial_message_back_press_gap_module"); }
    public long getDoneAdInterval() { return gap("interstitial_done_button_gap_module"); }

    /**
     * This switch reads the plus-button key, and isSheetAdEnabled below reads the
     * message-info-button key, so those setters control them.
     */
    public boolean isNewMessageAdEnabled() { return flag("interstitial_enable_plus_button"); }
    public boolean isStartAdEnabled() { return flag("interstitial_enable_main_activity"); }
    public boolean isBottomTabAdEnabled() { return flag("interstitial_enable_bottom_tab"); }
    public boolean isContactAdEnabled() { return flag("interstitial_enable_contact_list_message"); }
    public boolean isSheetAdEnabled() { return flag("interstitial_enable_message_info_button"); }
    public boolean isMessageBackAdEnabled() { return flag("interstitial_enable_message_back_press"); }
    public boolean isDoneAdEnabled() { return flag("interstitial_enable_done_button"); }
    /**
     * Reads the main-activity banner key; isMessageBannerEnabled reads the message-open key and
     * isBottomMenuEnabled reads bottom_contact_enable.
     */
    public boolean isBannerEnabled() { return flag("banner_enable_main_activity"); }
    public boolean isMessageBannerEnabled() { return flag("banner_enable_on_message_open"); }
    public boolean isBottomMenuEnabled() { return flag("bottom_contact_enable"); }
}
