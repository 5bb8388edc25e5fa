package com.talmetia.sms.me.Receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.SentReceiver;

/**
 * android-smsmms's report of an SMS sent (its SMS_SENT): the library marks the row sent (type 2) or
 * failed (type 5, and then tells Sms_Failed through NOTIFY_SMS_FAILURE).
 */
public class Sms_Sent extends SentReceiver {

    /**
     * The report to ask for a group member's own copy. The library sends a row only while it still
     * exists, so the copy is dropped from the member's own thread here, once it has been sent.
     */
    public static Intent copy(Context context) {
        return new Intent(context, Sms_Sent.class).putExtra("copy", true);
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        if (intent.getBooleanExtra("copy", false)) {
            context.getContentResolver().delete(Uri.parse(intent.getStringExtra("message_uri")), null, null);
        }
    }
}
