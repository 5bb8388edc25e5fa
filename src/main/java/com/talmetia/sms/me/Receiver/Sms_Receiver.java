/*
 * Handles SMS delivery broadcasts. Each message is written into the system SMS inbox and the app's
 * own conversation store is updated. The UI is then told through an EventBus event and a widget
 * refresh, and when the app is the default SMS app it also starts a notification service.
 * onReceive joins the delivered parts into one body and looks for a stored conversation whose
 * address matches the sender, either exactly or behind a country-code prefix. A match updates that
 * conversation in place; otherwise a new ConversationInfo is filled from a contact lookup and
 * passed to insertMessageAndNotify, which falls back to setReceiveData when the inserted inbox row
 * cannot be read back. The fields db, messages, messageId and threadId carry state between these
 * steps on one receiver instance, and db is assigned only in onReceive, so the helpers that save
 * conversations depend on it having run first.
 */
package com.talmetia.sms.me.Receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.talmetia.sms.me.Service.NotificationService;
import com.talmetia.sms.me.Util.ContactUtil;
import com.talmetia.sms.me.Widget.Message_Widget;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.MessageEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Every helper works through the instance fields below, so calls made during one broadcast see the
 * ids and database set by earlier steps of that same broadcast.
 */
public class Sms_Receiver extends BroadcastReceiver {

    /**
     * Snapshot of every stored conversation, replaced on each SMS_DELIVER broadcast and scanned in
     * list order for the sender's address.
     */
    ArrayList<ConversationInfo> messages = new ArrayList<>();
    private final String tag = "Sms_Receiver";
    /**
     * Set from the _id of the newly inserted inbox row.
     */
    private long messageId;
    /**
     * Thread id of the received message, where 0 means not yet looked up. getThreadId queries the
     * provider only while this is 0 and returns the held value afterwards.
     */
    private long threadId;
    /**
     * Created anew in onReceive for each delivery; insertMessageAndNotify and setReceiveData use
     * it without creating their own.
     */
    private MessageDatabase db;

    public Sms_Receiver() {
    }

    /**
     * Keeps the _id of the row just added to the inbox, for the event that tells of it.
     */
    private void readMessageId(Context context, Uri inserted) {
        Cursor cursor = context.getContentResolver().query(inserted, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }
    }

    /**
     * Inserts the message into the inbox and reads back the new row's _id. It then sets category,
     * unread count, thread id and flag on data, posts a type-1 event, saves the conversation,
     * refreshes the widget and may start the notification service. When the insert returns null or
     * the read-back cursor is empty, the conversation is rebuilt by setReceiveData instead. Any
     * exception is printed and swallowed, and the cursor is closed in finally on every path.
     */
    private void insertMessageAndNotify(Context context, String address, String message, Long date, int read, ConversationInfo data, ArrayList<ConversationInfo> messages) {
        Log.d(tag, "insertMessageAndNotify: ======================================>");
        Cursor cursor = null;
        try {
            Uri newMessageUriConversation = addMessageToInbox(context, address, message, date);
            Log.d(tag, "insertMessageAndNotify: addMessageToInbox: " + newMessageUriConversation);
            if (newMessageUriConversation != null) {
                cursor = context.getContentResolver().query(newMessageUriConversation, new String[]{"_id"}, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {

                        // A name counts as transactional when it holds two capitals, an optional
                        // hyphen and six letters or digits, e.g. "AB-CDEFGH" or "ABCDEFGH". The
                        // second pattern needs at least one x, X or * directly followed by three
                        // or more digits, e.g. "XX1234" or "**5678".
                        Pattern pattern_transactional = Pattern.compile("[A-Z]{2}(-|)[a-zA-Z0-9]{6}");
                        Pattern pattern_otp = Pattern.compile("[0-9]*[Xx\\*]*[0-9]*[Xx\\*]+[0-9]{3,}");

                        Matcher matcher = pattern_transactional.matcher(data.getName());
                        Matcher matcher_otp = pattern_otp.matcher(data.getMessage());

                        // Check matching
                        if (matcher.find()) {
                            // find() searches anywhere in the text, so a transactional-looking
                            // sender gets category 1 when the body holds a masked number and 2
                            // otherwise; any other sender gets 0.
                            if (matcher_otp.find()) {
                                data.setCategory(1);
                            } else {
                                data.setCategory(2);
                            }
                        } else {
                            data.setCategory(0);
                        }

                        // ID of the inserted message
                        this.messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        // getThreadId finds the thread of the new row and stores it in the
                        // threadId field; getUnreadIds then counts the rows of that thread with
                        // read=0.
                        int unread = getUnreadIds(context, String.valueOf(getThreadId(context, messageId))).length;
                        data.setUnreadCount(unread);
                        data.setThreadId(threadId);
                        data.setFlag(0);


                        // Type 1 is posted on the paths that add a conversation, while the update
                        // paths in onReceive post type 0.
                        MessageEvent event = new MessageEvent();
                        event.setType(1);
                        event.setConversation(data);
                        event.setMessageId(String.valueOf(messageId));
                        EventBus.getDefault().post(event);

                        db.saveConversation(data);
                        Message_Widget.sendWidgetUpdate(context);

                        // Start the service to show notification if default SMS app
                        if (isDefaultSmsApp(context)) {
                            // NotificationService receives the conversation name as "title", the
                            // raw body as "body" and the thread id as "message_data".
                            Intent serviceIntent = new Intent(context, NotificationService.class);
                            serviceIntent.putExtra("title", data.getName());
                            serviceIntent.putExtra("body", message);
                            serviceIntent.putExtra("message_data", data.getThreadId());
                            context.startService(serviceIntent);
                        }
                    }
                } else {
                    // The inbox insert succeeded but its row gave no data, so the conversation is
                    // rebuilt from the system's conversation list.
                    Log.d(tag, "insertMessageAndNotify: if");
                    setReceiveData(context, data);

                }
            } else {
                // The inbox insert returned null, so the same rebuild from the system's
                // conversation list is used.
                Log.d(tag, "insertMessageAndNotify: last");
                setReceiveData(context, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes the first row of the system conversation list sorted by DATE descending, which is the
     * most recently active thread, rather than the row just inserted. It acts only when the app
     * database has no conversation with that thread id. In that case it resolves the thread's
     * addresses into contact names, numbers and photos, sets message and category from the
     * snippet, then saves, refreshes the widget, posts a type-1 event and starts a notification.
     * If the thread is already stored, only data's thread id changes.
     */
    private void setReceiveData(Context context, ConversationInfo data) {
            Log.d(tag, "setReciveData: ");
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
            String sortOrder = Telephony.TextBasedSmsColumns.DATE + " DESC";
            // Columns are read by position (0 thread id, 1 date, 3 the address value resolved
            // through the canonical-address map, 4 snippet), so they depend on the order of
            // ContactUtil.CONVERSATION_PROJECTION.
            Cursor cursor = contentResolver.query(uri, ContactUtil.CONVERSATION_PROJECTION, null, null, sortOrder);

            if (cursor.moveToFirst()) {
                long threadId = cursor.getLong(0);
                data.setThreadId(threadId);

                if (!db.hasConversation(threadId)) {
                    // Fetch address and build canonical cache
                    String address = cursor.getString(3);
                    String mSnippet = cursor.getString(4);
                    HashMap<Long, String> mCanonicalAddressCache = new HashMap<>();

                    // Loads the whole canonical-address table into a map from id (column 0) to
                    // address (column 1), so getNumbersByIds can resolve the thread's address
                    // value without a query per id.
                    Cursor addressCursor = contentResolver.query(Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null);
                    if (addressCursor.moveToFirst()) {
                        do {
                            long canonicalId = addressCursor.getLong(0);
                            String canonicalAddress = addressCursor.getString(1);
                            mCanonicalAddressCache.put(canonicalId, canonicalAddress);
                        } while (addressCursor.moveToNext());
                    }
                    addressCursor.close();

                    // Parse addresses
                    ArrayList<String> addresses = ContactUtil.getNumbersByIds(address, context, mCanonicalAddressCache);
                    ContactUtil.ContactInfo contactInfo;
                    // The third argument to getContactInfo is true only when the thread has more
                    // than one address.
                    if (addresses.size() > 1) {
                        contactInfo = ContactUtil.getContactInfo(addresses.get(0), context, true);
                    } else {
                        contactInfo = ContactUtil.getContactInfo(addresses.get(0), context, false);
                    }

                    String names = contactInfo.name;
                    String numbers = contactInfo.address;
                    String photoUri = contactInfo.photoUri;
                    String addressList = contactInfo.address;
                    int id = contactInfo.contactId;

                    data.setContactId(id);
                    data.setKnown(contactInfo.known);

                    // Starts at 1 because the first address already seeded names, numbers,
                    // photoUri and addressList above; each further address is appended here.
                    for (int i = 1; i < addresses.size(); i++) {
                        ContactUtil.ContactInfo ci;
                        if (addresses.size() > 1) {
                            ci = ContactUtil.getContactInfo(addresses.get(i), context, true);
                        } else {
                            ci = ContactUtil.getContactInfo(addresses.get(i), context, false);
                        }

                        // The last name is joined with " & " and earlier ones with " , ". For
                        // addresses A, B, C the trace gives "A", then "A , B", then "A , B & C";
                        // two addresses give "A & B".
                        names += (i == addresses.size() - 1) ? " & " + ci.name : " , " + ci.name;
                        // Numbers, photo URIs and addresses are joined with a plain comma, one
                        // entry per address in the same order as the names.
                        numbers += "," + ci.address;
                        photoUri += "," + ci.photoUri;
                        addressList += "," + ci.address;
                        // After the loop the conversation carries the contact id and known flag
                        // of the last address, as the import does.
                        data.setContactId(ci.contactId);
                        data.setKnown(ci.known);

                    }

                    data.setName(names);
                    data.setAddress(addressList);
                    data.setNumbers(numbers);
                    data.setPhoto(photoUri);

                    // A non-empty snippet is treated as a text conversation; an empty or null
                    // snippet takes the "Multi Media" branch below.
                    if (!TextUtils.isEmpty(mSnippet)) {
                        Pattern pattern_transactional = Pattern.compile("[A-Z]{2}(-|)[a-zA-Z0-9]{6}");
                        Pattern pattern_otp = Pattern.compile("[0-9]*[Xx\\*]*[0-9]*[Xx\\*]+[0-9]{3,}");

                        // On this path the transactional pattern is matched against the joined
                        // address list, not against a contact name.
                        Matcher matcher = pattern_transactional.matcher(addressList);

                        if (mSnippet.contains(AppPaths.locationTag)) {
                            data.setMessage("Location");

                        } else {
                            data.setMessage(mSnippet);

                        }

                        // A comma in the address list (several recipients) or a category already
                        // at 1 resets the category to 0. Only a single address that looks
                        // transactional is classified further by the snippet.
                        if (addressList.contains(",") || data.getCategory() == 1) {
                            data.setCategory(0);
                        } else {
                            // Check matching
                            if (matcher.find()) {
                                Matcher matcher_otp = pattern_otp.matcher(mSnippet);
                                if (matcher_otp.find()) {
                                    data.setCategory(1);
                                } else if (!mSnippet.toLowerCase().contains("otp")) {
                                    // Text mentioning "otp" without a masked number keeps its current category
                                    data.setCategory(2);

                                }
                            } else {
                                data.setCategory(0);
                            }
                        }

                        data.setType(0);
                        data.setFlag(0);
                        data.setUnreadCount(0);

                        // SimpleDateFormat uses the default locale and time zone, so a timestamp
                        // near midnight can print as a different day on devices in other zones.
                        // The raw milliseconds are kept separately in the timestamp.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        String timee = dateFormat.format(new Date(cursor.getLong(1)));
                        data.setDate(timee);
                        data.setTimestamp(cursor.getLong(1));
                        Log.d(tag, "onLoadFinished: ====>" +
                                threadId + " " +
                                mSnippet + " " +
                                names + " " +
                                numbers + "\n");

// Now 'data' has all the contact information set
                    } else {
                        // An empty snippet gives no text to classify, so the conversation is
                        // labelled "Multi Media" with category 0.
                        data.setCategory(0);
                        data.setMessage("Multi Media");
                        data.setUnreadCount(0);
                        data.setType(0);
                        data.setFlag(0);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        String timee = dateFormat.format(new Date(cursor.getLong(1)));
                        data.setDate(timee);
                        data.setTimestamp(cursor.getLong(1));
                        Log.d(tag, "onLoadFinished: ====>" +
                                threadId + " " +
                                addressList + " " +
                                numbers + "\n");
                    }
                    // Saved before the unread count is read from the app database, so the event
                    // carries that stored count and not the 0 set above.
                    db.saveConversation(data);
                    Message_Widget.sendWidgetUpdate(context);
                    data.setUnreadCount(db.getUnreadCountText(data.getThreadId()));
                    MessageEvent event = new MessageEvent();
                    event.setType(1);
                    event.setConversation(data);
                    event.setMessageId(String.valueOf(messageId));
                    EventBus.getDefault().post(event);
                    if (isDefaultSmsApp(context)) {
                        Intent serviceIntent = new Intent(context, NotificationService.class);
                        serviceIntent.putExtra("title", data.getName());
                        serviceIntent.putExtra("body", "Multi Media");
                        serviceIntent.putExtra("message_data", data.getThreadId());
                        context.startService(serviceIntent);
                    }

                }
            }
            cursor.close();
    }

    /**
     * Writes address, body and DATE_SENT (the sender's timestamp) into the inbox and returns what
     * ContentResolver.insert gives: the new row's URI, or null if the provider refuses the row.
     */
    public Uri addMessageToInbox(Context context, String number, String body, long date) {
        Log.d(tag, "addMessageToInbox: str: "+number);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, number);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.Inbox.DATE_SENT, date);
        return cr.insert(Uri.parse("content://sms/inbox"), values);
    }

    /**
     * Resolves an SMS row id to its thread id once per receiver instance. While the threadId field
     * is non-zero it is returned without any query, whatever id is passed. When no row is found,
     * getLong throws, the exception is printed, and the field stays 0.
     */
    public long getThreadId(Context context, long id) {
        if (this.threadId == 0) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        Uri.parse("content://sms/"),
                        new String[]{Telephony.Sms.THREAD_ID},
                        Telephony.Sms._ID + "=" + id,
                        null,
                        null);

                cursor.moveToFirst();
                this.threadId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return this.threadId;
    }

    /**
     * Returns the _id of each row in the given conversation whose read column is 0; callers use
     * only the array length. When the query itself fails, for example a null cursor raising on
     * getCount, the empty array assigned first is returned.
     */
    public long[] getUnreadIds(Context context, String threadId) {
        long[] unreadIds = new long[0];
        try {
            Cursor c = context.getContentResolver().query(Uri.parse("content://mms-sms/conversations/" + threadId),
                    new String[]{"_id"}, "read=0", null, null);
            int numUnread = c.getCount();
            unreadIds = new long[numUnread];
            // The loop is bounded by getCount, so the move past the last row is never read.
            c.moveToFirst();
            for (int i = 0; i < numUnread; i++) {
                unreadIds[i] = c.getLong(c.getColumnIndexOrThrow("_id"));
                c.moveToNext();
                Log.d(tag, "Unread ID: " + unreadIds[i]);

            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return unreadIds;
    }

    /**
     * Compares this package with the platform's default SMS package; when no default is set,
     * equals(null) gives false.
     */
    public boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Handles only SMS_DELIVER_ACTION, the broadcast the platform sends to the default SMS app;
     * any other action does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "onReceive: =======================");
        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION)) {
            // A new database object and a fresh conversation snapshot are taken on every delivery,
            // so earlier broadcasts leave nothing behind in these fields.
            db = new MessageDatabase(context);
            messages = db.getAllConversations();
            // Converts the broadcast's PDUs into SmsMessage parts; with no parts the body stays ""
            // and nothing below runs.
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            // The PDUs of one delivery are the parts of one long message from one sender, so their
            // bodies are joined and the message is placed once.
            String messageBody = "";
            for (SmsMessage part : msgs) {
                messageBody += part.getMessageBody();
            }

            //get the message from intent
            if (msgs.length > 0) {
                // Sender address and timestamp are taken from the first part only.
                SmsMessage smsMessage = msgs[0];

                boolean flag = false;
                // Each stored conversation gets two checks in list order: an exact address match,
                // then whether the sender is the stored address behind a country code (for example
                // "+911234567890" and "1234567890"). An earlier entry that matches only by country
                // code wins over a later exact match.
                for (int j = 0; j < messages.size(); j++) {
                    Log.d(tag, "onReceive: smsMessage.getOriginatingAddress: " + smsMessage.getOriginatingAddress());
                    Log.d(tag, "onReceive: message_data.get(i4).getName: " + messages.get(j).getAddress());

                    // On an exact match the stored conversation is updated in memory and in the
                    // database, the widget is refreshed, and the message is inserted into the
                    // inbox. The new row's id is then read and a type-0 event is posted.
                    if (messages.get(j).getAddress().equals(smsMessage.getOriginatingAddress())) {
                        messages.get(j).setTimestamp(smsMessage.getTimestampMillis());
                        if (messageBody.contains(AppPaths.locationTag))
                            messages.get(j).setMessage("Location");
                        else
                            messages.get(j).setMessage(messageBody);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        String timee = dateFormat.format(new Date(smsMessage.getTimestampMillis()));
                        messages.get(j).setDate(timee);

                        // getUnreadIds runs twice here, once for the in-memory row and once for
                        // the database update, and each run is a separate provider query. Both run
                        // before addMessageToInbox below, so they count rows already in the
                        // thread.
                        messages.get(j).setUnreadCount(getUnreadIds(context, String.valueOf(messages.get(j).getThreadId())).length);
                        // The database receives the full body even when the in-memory message was
                        // replaced by the "Location" label.
                        db.updateConversation(
                                messages.get(j).getThreadId(),
                                messageBody,
                                smsMessage.getTimestampMillis(),
                                messages.get(j).getType(),
                                getUnreadIds(context, String.valueOf(messages.get(j).getThreadId())).length
                        );

                        Message_Widget.sendWidgetUpdate(context);

                        Uri newMessageUriConversation = addMessageToInbox(context, smsMessage.getOriginatingAddress(), messageBody, smsMessage.getTimestampMillis());
                        Log.d(tag, "onReceive: ====> Update " + messageBody + "  mUri ------>" + newMessageUriConversation);

                        if (newMessageUriConversation != null) {
                            // Sets the messageId field, which the event below sends as a string.
                            readMessageId(context, newMessageUriConversation);
                        }
                        MessageEvent event = new MessageEvent();
                        event.setType(0);
                        event.setConversation(messages.get(j));
                        event.setMessageId(String.valueOf(messageId));
                        EventBus.getDefault().post(event);
                        // A notification starts only when all three hold: the app database reports
                        // 0 unread for the thread, the conversation's type is not 3, and the app
                        // is the default SMS app.
                        int count = db.getUnreadCount(
                                messages.get(j).getThreadId());
                        if (count == 0)
                            if (messages.get(j).getType() != 3)
                                if (isDefaultSmsApp(context)) {

                                    Intent serviceIntent = new Intent(context, NotificationService.class);
                                    serviceIntent.putExtra("title", messages.get(j).getName());
                                    serviceIntent.putExtra("body", messageBody);
                                    serviceIntent.putExtra("message_data", messages.get(j).getThreadId());
                                    context.startService(serviceIntent);
                                }

                        flag = true;
                        break;
                    } else {
                        Log.d(tag, "onReceive: else");
                        // matches() needs the whole sender to be "+", one to three digits, then
                        // the stored address. Pattern.quote makes characters such as "+" in the
                        // stored address literal rather than regex operators.
                        if (smsMessage.getOriginatingAddress().matches("\\+\\d{1,3}" + Pattern.quote(messages.get(j).getAddress()))) {
                            Log.d(tag, "onReceive: ====> Update");
                            // From here on the steps repeat the exact-match branch above, in the
                            // same order, so a change there must be made here too.
                            messages.get(j).setTimestamp(smsMessage.getTimestampMillis());
                            if (messageBody.contains(AppPaths.locationTag))
                                messages.get(j).setMessage("Location");
                            else
                                messages.get(j).setMessage(messageBody);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            String timee = dateFormat.format(new Date(smsMessage.getTimestampMillis()));
                            messages.get(j).setDate(timee);
                            messages.get(j).setUnreadCount(getUnreadIds(context, String.valueOf(messages.get(j).getThreadId())).length);

                            db.updateConversation(
                                    messages.get(j).getThreadId(),
                                    messageBody,
                                    smsMessage.getTimestampMillis(),
                                    messages.get(j).getType(),
                                    getUnreadIds(context, String.valueOf(messages.get(j).getThreadId())).length
                            );
                            Message_Widget.sendWidgetUpdate(context);
                            Uri newMessageUriConversation = addMessageToInbox(context, smsMessage.getOriginatingAddress(), messageBody, smsMessage.getTimestampMillis());
                            if (newMessageUriConversation != null) {
                                readMessageId(context, newMessageUriConversation);
                            }


                            MessageEvent event = new MessageEvent();
                            event.setType(0);
                            event.setConversation(messages.get(j));
                            event.setMessageId(String.valueOf(messageId));
                            EventBus.getDefault().post(event);
                            int count = db.getUnreadCount(
                                    messages.get(j).getThreadId());
                            if (count == 0)
                                if (messages.get(j).getType() != 3)
                                    if (isDefaultSmsApp(context)) {

                                        Intent serviceIntent = new Intent(context, NotificationService.class);
                                        serviceIntent.putExtra("title", messages.get(j).getName());
                                        serviceIntent.putExtra("body", messageBody);
                                        serviceIntent.putExtra("message_data", messages.get(j).getThreadId());
                                        context.startService(serviceIntent);
                                    }
                            flag = true;
                            break;
                        }
                    }
                }
                // No stored conversation matched, so a new one is built from the first part's
                // address and timestamp and then inserted.
                if (!flag) {

                    ConversationInfo data = new ConversationInfo();
                    String number = smsMessage.getOriginatingAddress();

                    long date = smsMessage.getTimestampMillis();

                    String body_text = messageBody;

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    String timee = dateFormat.format(new Date(date));
                    // The isEmpty check keeps an empty body from reaching contains; such a body is
                    // stored as the message as-is.
                    if (!TextUtils.isEmpty(body_text) && body_text.contains(AppPaths.locationTag))
                        data.setMessage("Location");

                    else
                        data.setMessage(body_text);
                    data.setDate(timee);
                    data.setTimestamp(date);

                    // false is passed because a received SMS has a single sender.
                    ContactUtil.ContactInfo contactInfo = ContactUtil.getContactInfo(number, context, false);
                    String names = contactInfo.name;
                    String numbers = contactInfo.address;
                    String photoUri = contactInfo.photoUri;
                    String addressList = contactInfo.address;
                    int id = contactInfo.contactId;
                    data.setName(names);
                    data.setNumbers(numbers);
                    data.setAddress(addressList);
                    data.setContactId(1);
                    data.setPhoto(photoUri);
                    data.setContactId(id);
                    data.setKnown(contactInfo.known);
                    // Category, thread id and unread count are still unset here;
                    // insertMessageAndNotify fills them after the inbox insert.
                    insertMessageAndNotify(context, number, body_text, date, 1, data, messages);


                }
            }
        }
    }


}
