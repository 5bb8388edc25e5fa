/*
 * Runs a home-screen widget that lists SMS conversations and opens the one tapped. onUpdate builds
 * each instance's views, binds the list to Widget_Service as its remote adapter, and sets a click
 * template that broadcasts openAction back to this provider. Each row adds its conversation
 * address to that template as a fill-in extra. onReceive first asks the manager to reload the list
 * data of every instance, then, for openAction with READ_SMS granted, finds the stored
 * conversation by address and opens it above the home screen. sendWidgetUpdate lets other code
 * rebuild all instances by sending the standard update broadcast.
 */
package com.talmetia.sms.me.Widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;

import java.util.ArrayList;

public class Message_Widget extends AppWidgetProvider {

    /**
     * Extra key for a conversation address; Widget_Service puts it in each row's fill-in intent
     * and onReceive reads it back.
     */
    public static String extraDataKey = "com.sms.messages.smsme.EXTRA_DATA";
    /**
     * Custom action on the click template, so onReceive can tell row taps apart from system widget
     * broadcasts.
     */
    public static String openAction = "com.sms.messages.smsme.OPEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        try {
            ComponentName name = new ComponentName(context, Message_Widget.class);
            // Runs for every broadcast, update broadcasts included, so the factory's
            // onDataSetChanged reloads conversations each time; any error is only logged so the
            // click handling below still runs.
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(name), R.id.conversation_recycler);
        } catch (Exception e) {
            Log.e("Data", "onReceive: ====>" + e.getMessage());
        }
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(openAction)) {
                // Without READ_SMS a tap does nothing.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                    // Only row taps carry this extra, since it comes from the fill-in intent
                    // merged into the template; a missing or unknown address gives null and
                    // nothing opens.
                    ConversationInfo data = findConversation(context, intent.getStringExtra(extraDataKey));

                    if (data != null) {
                        // Open the conversation on top of the home screen
                        Intent homeIntent = new Intent(context, Home_Activity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intent conversationIntent = new Intent(context, Message_Activity.class)
                                .putExtra("data", data)
                                .putExtra("ads", true);
                        Log.e("Data", "onReceive: ====>" + data.getName());
                        // startActivities builds a back stack with Message_Activity on top, so
                        // back returns to Home_Activity; the new-task flag on the first intent is
                        // needed because a receiver context has no task of its own.
                        context.startActivities(new Intent[]{homeIntent, conversationIntent});
                    }
                }
            }
        }
        // Calling super last still lets AppWidgetProvider route standard actions, such as update,
        // to onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Scans every stored conversation and returns the first whose address equals the given one
     * exactly, or null.
     */
    private static ConversationInfo findConversation(Context context, String address) {
        if (address == null) {
            return null;
        }
        ArrayList<ConversationInfo> conversations = new ArrayList<>();
        conversations.addAll(new MessageDatabase(context).getAllConversations());
        for (ConversationInfo info : conversations) {
            if (address.equals(info.getAddress())) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i : appWidgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.message_widget);
            Intent svcIntent = new Intent(context, Widget_Service.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
            // Putting the intent into its own data URI makes service intents for different widget
            // ids unequal, since intent equality compares data but not extras, so each instance
            // gets its own factory.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            Intent clickIntent = new Intent(context, Message_Widget.class);
            clickIntent.setAction(openAction);
            // The broadcast reaches onReceive with openAction plus the address added by the tapped
            // row.
            PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
            rv.setPendingIntentTemplate(R.id.conversation_recycler, pendingintent);

            Intent newConversationIntent = new Intent(context, Home_Activity.class);
            // The header button opens the home screen with type 1 in its extras.
            newConversationIntent.putExtra("type", 1);
            PendingIntent newConversationPendingIntent = PendingIntent.getActivity(context, 0,
                    newConversationIntent, 0);
            rv.setOnClickPendingIntent(R.id.new_conversation, newConversationPendingIntent);
            rv.setRemoteAdapter(R.id.conversation_recycler, svcIntent);
            MessageDatabase repository = new MessageDatabase(context);
            // Shows the list when at least one conversation is stored and the empty-state view
            // otherwise.
            if (repository.getAllConversations().size() > 0) {
                rv.setViewVisibility(R.id.contact_recycler, View.VISIBLE);
                rv.setViewVisibility(R.id.no_sms, View.GONE);
            } else {
                rv.setViewVisibility(R.id.no_sms, View.VISIBLE);
                rv.setViewVisibility(R.id.contact_recycler, View.GONE);
            }
            appWidgetManager.updateAppWidget(i, rv);
        }
    }

    /**
     * Sends the update action with the ids of all placed instances, so onUpdate rebuilds each one
     * and onReceive also reloads their list data.
     */
    public static void sendWidgetUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, Message_Widget.class));
        Intent update = new Intent(context, Message_Widget.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(update);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }
}
