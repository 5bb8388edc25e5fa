/*
 * Reacts to a broadcast by registering one anonymous receiver, through the application context,
 * for three SMS actions: received, sent and deliver. The inner receiver's handler is empty, so
 * these registrations do nothing when those broadcasts arrive.
 */
package com.talmetia.sms.me.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new instance is created and registered on every call, so each incoming broadcast adds
        // three more registrations.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        context.getApplicationContext().registerReceiver((broadcastReceiver), intentFilter);
        IntentFilter intentFilter_sent = new IntentFilter();
        intentFilter_sent.addAction("android.provider.Telephony.SMS_SENT");
        context.getApplicationContext().registerReceiver((broadcastReceiver), intentFilter_sent);
        IntentFilter intentFilter_deliver = new IntentFilter();
        intentFilter_deliver.addAction(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        context.getApplicationContext().registerReceiver((broadcastReceiver), intentFilter_deliver);
    }
}
