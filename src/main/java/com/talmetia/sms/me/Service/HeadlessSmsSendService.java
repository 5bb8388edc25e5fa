/*
 * An IntentService whose handler, run on the service's worker thread, checks each delivered
 * intent's action against TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.
 */
package com.talmetia.sms.me.Service;

import android.app.IntentService;
import android.content.Intent;

public class HeadlessSmsSendService extends IntentService {

    public HeadlessSmsSendService() {
        super("HeadlessSmsSendService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction());
    }
}
