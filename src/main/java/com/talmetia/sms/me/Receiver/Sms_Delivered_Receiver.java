/*
 * Shows a long toast for the outcome of an SMS delivery report whose action is exactly
 * "SMS_DELIVERED".
 */
package com.talmetia.sms.me.Receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Sms_Delivered_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("SMS_DELIVERED")) {
            // The result code is set by the broadcast's sender. Only OK and CANCELED produce a
            // toast; any other code is ignored silently.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(context, "Sms Receive", Toast.LENGTH_LONG).show();
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(context, "Sms Receive Not", Toast.LENGTH_LONG).show();
                    break;
            }

        }

    }
}
