/*
 * Opens a conversation from a broadcast carrying a ConversationInfo under "data". It launches the
 * home screen with the message screen on top, then cancels that conversation's notification.
 */
package com.talmetia.sms.me.Receiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.model.ConversationInfo;

public class Sms_Read extends BroadcastReceiver {
    @SuppressLint("WrongConstant")
    @Override
    public void onReceive(Context context, Intent intent) {

        // Without READ_SMS, no activity opens and no notification is cancelled.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            ConversationInfo conversationInfo = (ConversationInfo) intent.getSerializableExtra("data");
            Intent homeIntent = new Intent(context, Home_Activity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passing both intents as an array puts Home_Activity under Message_Activity, so back
            // returns home. The new-task flag on the first intent is needed because a receiver's
            // context is not an activity.
            context.startActivities(new Intent[]{homeIntent, new Intent(context, Message_Activity.class).putExtra("data", conversationInfo)});
            // Any failure here, including a missing "data" extra that leaves conversationInfo
            // null, is caught and printed after the activities have already launched.
            try {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(conversationInfo.getNotificationId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
