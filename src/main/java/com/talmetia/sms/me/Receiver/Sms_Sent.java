package com.talmetia.sms.me.Receiver;

import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.SentReceiver;

/**
 * android-smsmms's report of an SMS sent (its SMS_SENT): the library marks the row sent (type 2) or
 * failed (type 5, and then tells Sms_Failed through NOTIFY_SMS_FAILURE).
 */
public class Sms_Sent extends SentReceiver {
    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
    }
}
