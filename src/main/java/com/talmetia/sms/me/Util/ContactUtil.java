/*
 * Turns the space-separated recipient ids of a thread into phone numbers through the
 * canonical-addresses provider. It also looks up an address in the phone's contacts and reads the
 * text of a thread's newest MMS. Number lookups share a cache that the caller owns, keyed by id,
 * so an id that has been found once is not queried again.
 */
package com.talmetia.sms.me.Util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads recipients of the phone's threads and looks them up in the contacts.
 */
public class ContactUtil {
    // Columns of content://mms-sms/conversations?simple=true, read by position.
    public static final String[] CONVERSATION_PROJECTION = {"_id", "date", "message_count", "recipient_ids",
            "snippet", "snippet_cs", "read", "error", "type", "has_attachment"};

    /**
     * Result of getContactInfo. known is 1 when a contact matched and 0 otherwise; when nothing
     * matches, name holds the address, contactId is 0 and id is "0".
     */
    public static class ContactInfo {
        public String name;
        public String address;
        public String photoUri;
        public int contactId;
        public String id;
        public int known;
    }

    /** Space-separated canonical address ids to numbers; an unknown id gives "null". */
    public static ArrayList<String> getNumbersByIds(String ids, Context context, HashMap<Long, String> cache) {
        ArrayList<String> numbers = new ArrayList<>();
        // Leading, trailing and repeated spaces are dropped: " 12  7 " gives "12" and "7". An
        // empty string yields one empty part, which is skipped below. Long.parseLong throws on any
        // part that is not a number.
        for (String part : ids.trim().split(" +")) {
            if (part.isEmpty()) {
                continue;
            }
            long id = Long.parseLong(part);
            String number = cache.get(id);
            // Only numbers that are found get cached, so an id the provider lacks is queried again
            // on every call.
            if (number == null) {
                Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"),
                        null, "_id = ?", new String[]{part}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Takes the second column of the canonical-addresses row, which holds the
                        // address for that id.
                        number = cursor.getString(1);
                        cache.put(id, number);
                    }
                    cursor.close();
                }
            }
            // String.valueOf keeps the list the same length as the ids: a number that was not
            // found becomes the text "null".
            numbers.add(String.valueOf(number));
        }
        return numbers;
    }

    /** The saved contact for an address, or the address itself as name when none (known 0). */
    public static ContactInfo getContactInfo(String address, Context context, boolean isGroup) {
        ContactInfo info = new ContactInfo();
        info.name = address;
        info.address = address;
        // Uri.encode lets characters such as '+' or '#' in the address survive inside the filter
        // path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        } catch (SecurityException e) {
            // Without READ_CONTACTS every address counts as unknown.
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info.contactId = cursor.getInt(0);
                info.name = cursor.getString(1);
                info.photoUri = cursor.getString(2);
                info.known = 1;
            }
            cursor.close();
        }
        // id mirrors contactId as text, so it is "0" for an unknown address.
        info.id = String.valueOf(info.contactId);
        return info;
    }

    /** Text part of the newest MMS of a thread, or null. */
    public static String getMmsText(long threadId, Context context) {
        String text = null;
        Cursor mms = context.getContentResolver().query(Uri.parse("content://mms"), new String[]{"_id"},
                "thread_id = ?", new String[]{String.valueOf(threadId)}, "date DESC");
        if (mms == null) {
            return null;
        }
        if (mms.moveToFirst()) {
            Cursor part = context.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"text"},
                    "mid = ? AND ct = ?", new String[]{mms.getString(0), "text/plain"}, null);
            if (part != null) {
                if (part.moveToFirst()) {
                    text = part.getString(0);
                }
                part.close();
            }
        }
        mms.close();
        return text;
    }
}
