package com.talmetia.sms.me.Custom;

/**
 * Receives a view's text from TextHelper.
 */
public interface TextCallback {
    void onText(String text);
}
