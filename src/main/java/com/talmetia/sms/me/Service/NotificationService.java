/*
 * Posts a notification for a message. onStartCommand looks up the conversation whose id arrives in
 * the message_data extra, creates the high-importance message_channel on Android O and later, and
 * builds the notification from the title and body extras. Tapping it opens Home_Activity with the
 * conversation, and a Read action broadcasts the conversation to Sms_Read. A Copy Code action, a
 * broadcast to CopyCodeReceiver carrying the body, is added only when containsOtp and the keyword
 * test both accept the body. Each command ends with stopSelf for its own start id.
 */
package com.talmetia.sms.me.Service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Receiver.CopyCodeReceiver;
import com.talmetia.sms.me.Receiver.Sms_Read;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationService extends Service {

    private static final String TAG = NotificationService.class.getSimpleName();
    private android.app.NotificationManager notificationManager;
    /**
     * Set when the instance is constructed, so it is the service itself and is used wherever the
     * builders need a Context.
     */
    private Context context = this;

    /**
     * Returns true if the text has a six-digit run or a standalone four-digit number, and false
     * for null. Callers also need a keyword test, because the check alone accepts any long number.
     */
    private boolean containsOtp(String input) {


        if (input == null) {
            return false;
        }
        boolean hasFourDigits = false;
        boolean hasSixDigits = false;
        //found 6 digit consecutive digit in string
        Pattern sixDigitPattern = Pattern.compile("(|^)\\d{6}");
        // The empty alternative in the pattern matches at every position, so any six consecutive
        // digits count, even inside a longer number: "ref1234567" matches.
        Matcher matcher = sixDigitPattern.matcher(input);
        hasSixDigits = matcher.find();
        if (hasSixDigits) {
            return true;
        } else {
            //found 4 digit code in the string
            Pattern fourDigitPattern = Pattern.compile("\\b\\d{4}\\b");
            // Word boundaries require exactly four digits on their own: "Code 4821." matches, but
            // "12345" and "A4821" do not.
            Matcher fourDigitMatcher = fourDigitPattern.matcher(input);
            hasFourDigits = fourDigitMatcher.find();
            if (hasFourDigits) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        if (intent != null) {
            try {

                // A missing message_data extra gives 0, which is passed to getConversation as the
                // lookup id.
                ConversationInfo conversationInfo = new MessageDatabase(this).getConversation(intent.getLongExtra("message_data", 0));
                if (conversationInfo != null) {

                    try {

                        notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            android.app.NotificationChannel mChannel = new android.app.NotificationChannel("message_channel", "message_channel", NotificationManager.IMPORTANCE_HIGH);


                            if (notificationManager != null) {
                                notificationManager.createNotificationChannel(mChannel);
                            }
                        }
                        Intent openIntent = new Intent(context, Home_Activity.class);
                        openIntent.putExtra("data", conversationInfo);
                        // getIdString must parse as an int, or NumberFormatException skips the
                        // whole notification. The same request code is reused for the activity and
                        // both broadcasts, which stay distinct because their types and components
                        // differ, and FLAG_UPDATE_CURRENT replaces the extras of an earlier intent
                        // for the same conversation.
                        PendingIntent postNotificationPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(conversationInfo.getIdString()), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent copyCodeIntent = new Intent(context, CopyCodeReceiver.class);
                        copyCodeIntent.putExtra("copy_code", intent.getStringExtra("body"));
                        PendingIntent pCopyCodeIntent = PendingIntent.getBroadcast(context, Integer.parseInt(conversationInfo.getIdString()), copyCodeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent readIntent = new Intent(context, Sms_Read.class);
                        readIntent.putExtra("data", conversationInfo);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "message_channel")
                                .setSmallIcon(R.drawable.ic_notification_icon)
                                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                                .setVibrate(new long[]{0, 200, 200, 200})
                                .setAutoCancel(true)
                                .setLights(androidx.core.content.ContextCompat.getColor(this, R.color.blue_dark), 1000, 1000)
                                .setContentTitle(intent.getStringExtra("title"))
                                .setContentText(intent.getStringExtra("body"))
                                .setContentIntent(postNotificationPendingIntent)
                                .addAction(R.drawable.ic_accept, "Read", PendingIntent.getBroadcast(context, Integer.parseInt(conversationInfo.getIdString()), readIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // containsOtp returns false for a null body, so the short-circuit keeps
                        // toLowerCase from running on null. Example: "Your OTP is 482913" passes
                        // both tests, while "Meet at 1530" has four digits but no "otp" and no
                        // "<#>" prefix, so it gets no Copy Code action.
                        if (containsOtp(intent.getStringExtra("body")) && (intent.getStringExtra("body").toLowerCase().contains("otp") || intent.getStringExtra("body").toLowerCase().startsWith("<#>"))) {
                            builder.addAction(R.drawable.ic_content_copy_black_24dp, "Copy Code", pCopyCodeIntent);
                        }

                        if (notificationManager != null) {
                            // The id is the thread id cut to an int, so a newer message in the
                            // same thread replaces that thread's notification instead of adding
                            // another.
                            notificationManager.notify(conversationInfo.getThreadId().intValue(), builder.build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The notification is posted above, so the service ends here and is not restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
