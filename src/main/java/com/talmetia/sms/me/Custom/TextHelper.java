/*
 * Adds a TextWatcher that passes the view's whole current text to the callback after every change,
 * including changes made through setText.
 */
package com.talmetia.sms.me.Custom;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Reports a text view's text to a callback as it changes.
 */
public class TextHelper {
    public static void attach(TextMode mode, TextView view, final TextCallback callback) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The Editable is copied into a String, so the callback does not hold the view's
                // live buffer.
                callback.onText(s.toString());
            }
        });
    }
}
