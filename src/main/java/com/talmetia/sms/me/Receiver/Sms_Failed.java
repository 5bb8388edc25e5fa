/*
 * Shows the message-not-delivered string as a long toast on any broadcast it gets, without reading
 * the intent.
 */
package com.talmetia.sms.me.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.messenger.os.ios.R;

public class Sms_Failed extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context, R.string.message_not_delivered, Toast.LENGTH_LONG).show();

    }
}
