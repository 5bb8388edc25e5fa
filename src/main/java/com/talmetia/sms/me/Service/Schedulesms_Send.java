/*
 * Sends a scheduled SMS when its broadcast arrives. onReceive opens MessageDatabase into the
 * shared database field and loads the schedule named by the schedule_id extra, and
 * sendScheduledSms then sends it through a klinker Transaction. Type 1 schedules reuse their
 * stored thread id, while other types resolve a thread from their addresses with
 * Utils.getOrCreateThreadId. Comma-separated addresses go out as one group message plus a separate
 * copy to each member after the first. After sending, the schedule row is deleted, and when a
 * conversation is updated or saved, the widget is refreshed and a type 2 MessageEvent carrying the
 * schedule id is posted.
 */
package com.talmetia.sms.me.Service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Receiver.Sms_Sent;
import com.talmetia.sms.me.Util.ContactUtil;
import com.talmetia.sms.me.Widget.Message_Widget;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.MessageEvent;
import com.talmetia.sms.me.model.ScheduledSms;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class Schedulesms_Send extends BroadcastReceiver {

    /**
     * Assigned in onReceive before each sendScheduledSms call, which relies on it being non-null.
     */
    private MessageDatabase database;

    /**
     * Without READ_SMS it returns before any send or delete, so the schedule row stays in the
     * database.
     */
    private void sendScheduledSms(final ScheduledSms scheduledSms, Context context) {


        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {

            return;
        }


        // Type 1 schedules carry their own thread id, which must be numeric because both branches
        // parse it with Long.parseLong.
        if (scheduledSms.getType() == 1) {
            ConversationInfo conversationInfo = null;

            Settings sendSettings = new Settings();
            sendSettings.setDeliveryReports(true);

            Transaction transaction = new Transaction(context, sendSettings);
            if (scheduledSms.getAddresses().contains(",")) {
                // Example: "111,222,333" becomes "111;222;333", sent as one group message on the
                // stored thread and then split again for the per-member copies.
                String groupAddresses = scheduledSms.getAddresses().replace(",", ";");
                Message message = new Message(scheduledSms.getMessage(), groupAddresses);
                transaction.sendNewMessage(message, Long.parseLong(scheduledSms.getThreadId()));
                String address[] = groupAddresses.split(";");
                // Starts at 1, so the first address gets only the group send above while every
                // other address is sent a separate copy with thread 0, which its sent report
                // (Sms_Sent) removes from that address's own thread.
                for (int i = 1; i < address.length; i++) {
                    Message memberCopy = new Message(scheduledSms.getMessage(), address[i]);
                    // The sent broadcast is set only after the group send above has been queued,
                    // so only the member copies use Sms_Sent.copy. The same value is set again on
                    // each pass over the shared transaction.
                    transaction.setExplicitBroadcastForSentSms(Sms_Sent.copy(context));
                    transaction.sendNewMessage(memberCopy, 0);
                }
                conversationInfo = new ConversationInfo();
                conversationInfo.setThreadId(Long.valueOf(scheduledSms.getThreadId()));
                // The stored date is in milliseconds. The conversation date keeps only its day
                // part, while updateConversation below records the actual send time.
                conversationInfo.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(scheduledSms.getDate()))));
                conversationInfo.setTimestamp(Long.valueOf(scheduledSms.getDate()));
                conversationInfo.setType(0);
                conversationInfo.setMessage(scheduledSms.getMessage());

                // Both type 1 branches delete the row before posting the event, and the event
                // carries the same schedule id.
                database.deleteScheduledSms(scheduledSms.getId());

                MessageEvent event = new MessageEvent();
                // Every event this method posts has type 2, with the conversation and the schedule
                // id attached.
                event.setType(2);
                event.setConversation(conversationInfo);
                event.setScheduleId(scheduledSms.getId());

                EventBus.getDefault().post(event);

                // The local conversation gets the message text, the current time and its existing
                // conversation type, found through the stored thread id.
                database.updateConversation(database.getThreadId(Long.parseLong(scheduledSms.getThreadId())), scheduledSms.getMessage(), System.currentTimeMillis(), database.getConversationType(Long.parseLong(scheduledSms.getThreadId())), 0);
                Message_Widget.sendWidgetUpdate(context);
            } else {
                transaction.sendNewMessage(new Message(scheduledSms.getMessage(), scheduledSms.getAddresses()), Long.parseLong(scheduledSms.getThreadId()));

                database.deleteScheduledSms(scheduledSms.getId());

                conversationInfo = new ConversationInfo();
                conversationInfo.setThreadId(Long.valueOf(scheduledSms.getThreadId()));
                conversationInfo.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(scheduledSms.getDate()))));
                conversationInfo.setTimestamp(Long.valueOf(scheduledSms.getDate()));
                conversationInfo.setType(0);
                conversationInfo.setMessage(scheduledSms.getMessage());

                MessageEvent event = new MessageEvent();
                event.setType(2);
                event.setConversation(conversationInfo);
                event.setScheduleId(scheduledSms.getId());

                EventBus.getDefault().post(event);

                database.updateConversation(database.getThreadId(Long.parseLong(scheduledSms.getThreadId())), scheduledSms.getMessage(), System.currentTimeMillis(), database.getConversationType(Long.parseLong(scheduledSms.getThreadId())), 0);
                Message_Widget.sendWidgetUpdate(context);
            }

        } else {
            // Any other type has no usable thread id, so the thread is found or created from the
            // addresses and the conversation is filled from the schedule's names and addresses.
            final ConversationInfo conversationInfo = new ConversationInfo();
            final String names = scheduledSms.getNames();
            String addresses = scheduledSms.getAddresses();
            conversationInfo.setName(names);
            conversationInfo.setAddress(addresses);

            Settings sendSettings = new Settings();
            sendSettings.setDeliveryReports(true);

            Transaction transaction = new Transaction(context, sendSettings);

            // With empty addresses nothing is sent, and the schedule row is neither deleted nor
            // reported.
            if (!TextUtils.isEmpty(addresses)) {
                long id;
                if (addresses.contains(",")) {
                    String[] numbers = addresses.split(",");
                    for (int i = 0; i < numbers.length; i++) {
                        // Separators are removed before lookup and sending, so "555-123 4567"
                        // becomes "5551234567".
                        numbers[i] = PhoneNumberUtils.stripSeparators(numbers[i]);
                    }
                    // The set drops duplicates only for the thread lookup. The joined string keeps
                    // them, so "111,111" finds the thread for {111} but still sends the group
                    // message and one member copy.
                    HashSet<String> numberSet = new HashSet<>();
                    for (String address : numbers) {
                        numberSet.add(address);
                    }
                    // Rebuilds the comma list from the stripped numbers, and the commas are then
                    // turned into semicolons as in the type 1 path.
                    String joinedNumbers = numbers[0];
                    for (int i = 1; i < numbers.length; i++) {
                        joinedNumbers += "," + numbers[i];
                    }
                    id = Utils.getOrCreateThreadId(context, numberSet);
                    String groupAddresses = joinedNumbers.replace(",", ";");
                    Message message = new Message(scheduledSms.getMessage(), groupAddresses);
                    transaction.sendNewMessage(message, id);
                    String address[] = groupAddresses.split(";");
                    for (int i = 1; i < address.length; i++) {
                        Message memberCopy = new Message(scheduledSms.getMessage(), address[i]);
                        transaction.setExplicitBroadcastForSentSms(Sms_Sent.copy(context));
                        transaction.sendNewMessage(memberCopy, 0);
                    }
                } else {
                    // A single address is used as stored, without separator stripping.
                    id = Utils.getOrCreateThreadId(context, addresses);
                    Message message = new Message(scheduledSms.getMessage(), addresses);
                    transaction.sendNewMessage(message, id);
                }
                database.deleteScheduledSms(scheduledSms.getId());
                // A thread already known locally is updated in place, and the event carries a
                // fresh ConversationInfo built from the thread id and the schedule's date and
                // text.
                if (this.database.hasConversation(id)) {
                    this.database.updateConversation(database.getThreadId(id), scheduledSms.getMessage(), System.currentTimeMillis(), database.getConversationType(id), 0);
                    Message_Widget.sendWidgetUpdate(context);

                    ConversationInfo conversationInfo1 = new ConversationInfo();
                    conversationInfo1.setThreadId(id);
                    conversationInfo1.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(scheduledSms.getDate()))));
                    conversationInfo1.setTimestamp(Long.valueOf(scheduledSms.getDate()));
                    conversationInfo1.setType(0);
                    conversationInfo1.setMessage(scheduledSms.getMessage());

                    MessageEvent event = new MessageEvent();
                    event.setType(2);
                    event.setConversation(conversationInfo1);
                    event.setScheduleId(scheduledSms.getId());

                    EventBus.getDefault().post(event);
                } else {
                    // For a thread not yet known locally, the first row of the provider's
                    // conversations ordered by date descending is taken, and its own thread id is
                    // used instead of id.
                    Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"), ContactUtil.CONVERSATION_PROJECTION, null, null, "date DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        long threadId = cursor.getLong(0);
                        // If that newest thread is already stored, nothing is saved or posted.
                        // Columns 0, 1, 3 and 4 give the thread id, date, recipient ids and
                        // snippet.
                        if (!this.database.hasConversation(threadId)) {
                            String snippet = cursor.getString(4);
                            String msgAddress = cursor.getString(3);
                            HashMap<Long, String> addressHashMap = new HashMap<>();
                            // Maps canonical address id (column 0) to address (column 1) for
                            // ContactUtil.getNumbersByIds.
                            Cursor addressCursor = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null);
                            if (addressCursor.moveToFirst()) {
                                do {
                                    addressHashMap.put(addressCursor.getLong(0), addressCursor.getString(1));
                                } while (addressCursor.moveToNext());
                            }
                            addressCursor.close();
                            // The recipient ids from the row are resolved to numbers through the
                            // canonical address map.
                            ArrayList<String> addressList = ContactUtil.getNumbersByIds(msgAddress, context, addressHashMap);

                            // Contact lookup passes true when the thread has more than one number
                            // and false for a single number.
                            ContactUtil.ContactInfo contactInfo = addressList.size() > 1 ? ContactUtil.getContactInfo(addressList.get(0), context, true) : ContactUtil.getContactInfo(addressList.get(0), context, false);
                            String contactName = contactInfo.name;
                            String pUri = contactInfo.photoUri;
                            String contactId = contactInfo.id;
                            String recipients = contactInfo.address;
                            conversationInfo.setContactId(contactInfo.contactId);
                            for (int j = 1; j < addressList.size(); j++) {
                                ContactUtil.ContactInfo contactInfo1 = addressList.size() > 1 ? ContactUtil.getContactInfo(addressList.get(j), context, true) : ContactUtil.getContactInfo(addressList.get(j), context, false);
                                // Names are joined with " , " and the last one with " & ". For
                                // contacts A, B and C this gives "A , B", then "A , B & C", and
                                // for two it gives "A & B".
                                contactName += ((j == addressList.size() - 1) ? " & " : " , ") + contactInfo1.name;
                                pUri += "," + contactInfo1.photoUri;
                                contactId += "," + contactInfo1.id;
                                recipients += "," + contactInfo1.address;
                                // Overwritten on each pass, so the conversation ends up holding
                                // the last contact's contactId.
                                conversationInfo.setContactId(contactInfo1.contactId);
                            }
                            conversationInfo.setName(contactName);
                            conversationInfo.setAddress(recipients);
                            conversationInfo.setPhoto(pUri);
                            conversationInfo.setPhoto("");
                            if (!TextUtils.isEmpty(snippet)) {
                                // The sender pattern needs two capital letters, an optional hyphen
                                // and six letters or digits, as in "AX-BANKIN". The second pattern
                                // needs an X, x or * run followed by three or more digits, as in
                                // "XXXX1234".
                                Pattern patternaddress = Pattern.compile("[A-Z]{2}(-|)[a-zA-Z0-9]{6}");
                                Pattern pattern_otp = Pattern.compile("[0-9]*[Xx\\*]*[0-9]*[Xx\\*]+[0-9]{3,}");
                                Matcher matcheraddress = patternaddress.matcher(recipients);
                                // Snippets carrying the app's location tag are shown as "Location"
                                // instead of their raw text.
                                if (snippet.contains(AppPaths.locationTag)) {
                                    conversationInfo.setMessage("Location");
                                } else {
                                    conversationInfo.setMessage(snippet);
                                }
                                Matcher matcher = pattern_otp.matcher(snippet);
                                boolean isGroup = recipients.contains(",");
                                // Only a single recipient matching the sender pattern is
                                // classified. It becomes category 1 with a masked number in the
                                // snippet, otherwise 2 unless the snippet mentions "otp", which
                                // leaves the category unchanged. Group or non-matching recipients
                                // become 0.
                                if (!isGroup && conversationInfo.getCategory() != 1 && matcheraddress.find()) {
                                    if (matcher.find()) {
                                        conversationInfo.setCategory(1);
                                    } else if (!snippet.toLowerCase().contains("otp")) {
                                        conversationInfo.setCategory(2);
                                    }
                                } else {
                                    conversationInfo.setCategory(0);
                                }
                                conversationInfo.setSelected(0);
                                conversationInfo.setArchived(0);
                                conversationInfo.setType(0);
                                // Date and timestamp come from the provider row's date column, not
                                // from the schedule.
                                conversationInfo.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(cursor.getLong(1))));
                                conversationInfo.setTimestamp(cursor.getLong(1));
                                Log.d("Data", "onLoadFinished: ====>" + threadId + " " + snippet + " " + names + " " + pUri + "\n");


                            } else {
                                // An empty snippet is shown as "Multi Media", with category 0 and
                                // no classification.
                                conversationInfo.setCategory(0);
                                conversationInfo.setMessage("Multi Media");
                                conversationInfo.setType(0);
                                conversationInfo.setSelected(0);
                                conversationInfo.setArchived(0);
                                conversationInfo.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(cursor.getLong(1))));
                                conversationInfo.setTimestamp(cursor.getLong(1));
                                Log.d("Data", "onLoadFinished: ====>" + threadId + " " + recipients + " " + pUri + "\n");

                            }
                            conversationInfo.setThreadId(threadId);
                            // The new conversation is saved under the provider's thread id before
                            // the widget refresh and the event, so listeners can find it in the
                            // database.
                            database.saveConversation(conversationInfo);
                            Message_Widget.sendWidgetUpdate(context);
                            Home_Activity home_activity = Home_Activity.instance;

                            MessageEvent event = new MessageEvent();
                            event.setType(2);
                            event.setConversation(conversationInfo);
                            event.setScheduleId(scheduledSms.getId());
                            EventBus.getDefault().post(event);
                        }
                    }
                    // Closed whether or not a row was found or saved.
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The database is opened before sendScheduledSms runs, because that method reads the
        // shared database field.
        String scheduleId = intent.getStringExtra("schedule_id");
        database = new MessageDatabase(context);
        sendScheduledSms(database.getScheduledSms(scheduleId), context);

    }
}
