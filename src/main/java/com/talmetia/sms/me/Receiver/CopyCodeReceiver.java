/*
 * Pulls a one-time code out of the text in the "copy_code" extra, preferring six digits and
 * falling back to four. It puts the code on the clipboard and confirms with a toast. Nothing is
 * copied when no code is found.
 */
package com.talmetia.sms.me.Receiver;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CopyCodeReceiver extends BroadcastReceiver {
    private void copyOtpToClipboard(Context context, String body) {
        String otp = null;
        // Takes the first run of six digits anywhere in the text, e.g. "Your code 482913." gives
        // "482913".
        Matcher matcher = Pattern.compile("(|^)\\d{6}").matcher(body);
        if (matcher.find()) {
            otp = matcher.group(0); // 6 digit
        }
        if (otp == null) {
            matcher = Pattern.compile("\\b\\d{4}\\b").matcher(body);
            // Each match overwrites the last, so the final standalone four-digit word wins: "1234
            // or 5678" yields "5678".
            while (matcher.find()) {
                otp = matcher.group(0); // 4 digit
            }
        }
        if (otp == null) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData sClip = ClipData.newPlainText(null, otp);
        clipboardManager.setPrimaryClip(sClip);
        Toast.makeText(context, "Otp copy successfully", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            copyOtpToClipboard(context, intent.getStringExtra("copy_code"));
        }
    }
}
