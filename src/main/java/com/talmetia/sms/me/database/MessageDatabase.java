/*
 * Keeps the app's own SQLite copy of conversations, their avatar images, saved contacts and
 * scheduled messages. Conversation reads all go through one joined query and one row mapper. The
 * small single-value reads share readInt, which falls back to 0. Writes replace rows by key, so
 * saving the same thread or schedule id again overwrites it instead of adding a row.
 */
package com.talmetia.sms.me.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.talmetia.sms.me.model.Contact;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.ScheduledSms;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's own store: conversations keyed by the phone's thread id, their group avatars,
 * saved contacts and scheduled messages. Several names of one method are one-line delegates.
 */
public class MessageDatabase extends SQLiteOpenHelper {
    /**
     * The LEFT JOIN keeps conversations that have no avatar row; for those, image comes back null.
     */
    private static final String CONVERSATION_QUERY = "SELECT c.*, a.image FROM conversations c"
            + " LEFT JOIN avatars a ON a.thread_id = c.thread_id";

    public MessageDatabase(Context context) {
        // This is database version 1, and onCreate runs only when the file does not exist yet.
        super(context, "messages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // thread_id is the primary key, so there is at most one stored row per phone thread.
        db.execSQL("CREATE TABLE conversations (thread_id INTEGER PRIMARY KEY, name TEXT, address TEXT,"
                + " message TEXT, date TEXT, timestamp INTEGER, photo TEXT, draft TEXT, known INTEGER,"
                + " type INTEGER, category INTEGER, unread INTEGER, flag INTEGER, contact_id INTEGER)");
        db.execSQL("CREATE TABLE avatars (thread_id INTEGER PRIMARY KEY, image BLOB)");
        // number is UNIQUE, so inserting a contact whose number is already stored is ignored
        // rather than adding a second row.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, x TEXT,"
                + " number TEXT UNIQUE, photo_uri TEXT)");
        // id is TEXT. nextScheduleId casts it to an integer to find the highest one, and the time
        // is also stored as text.
        db.execSQL("CREATE TABLE scheduled_sms (id TEXT PRIMARY KEY, thread_id TEXT, name TEXT, address TEXT,"
                + " type INTEGER, body TEXT, time_millis TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Conversations

    public ArrayList<ConversationInfo> getConversations(int type) {
        // The type filter is bound as an argument, and rows come newest first by their timestamp.
        return readConversations(CONVERSATION_QUERY + " WHERE c.type = ? ORDER BY c.timestamp DESC", String.valueOf(type));
    }

    public ArrayList<ConversationInfo> getAllConversations() {
        return readConversations(CONVERSATION_QUERY + " ORDER BY c.timestamp DESC");
    }

    public ConversationInfo getConversation(long threadId) {
        // Returns null when the thread has no stored row.
        ArrayList<ConversationInfo> list = readConversations(CONVERSATION_QUERY + " WHERE c.thread_id = ?", String.valueOf(threadId));
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasConversation(long threadId) {
        // Selecting the constant 1 only tests whether a row exists, without reading its columns.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM conversations WHERE thread_id = ?", new String[]{String.valueOf(threadId)});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public void saveConversation(ConversationInfo info) {
        ContentValues values = new ContentValues();
        values.put("thread_id", info.getThreadId());
        values.put("name", info.getName());
        values.put("address", info.getAddress());
        values.put("message", info.getMessage());
        values.put("date", info.getDate());
        values.put("timestamp", info.getTimestamp());
        values.put("photo", info.getPhoto());
        values.put("draft", info.getDraft());
        values.put("known", info.getKnown());
        values.put("type", info.getType());
        values.put("category", info.getCategory());
        values.put("unread", info.getUnreadCount());
        values.put("flag", info.getFlag());
        values.put("contact_id", info.getContactId());
        // CONFLICT_REPLACE removes any row with the same thread_id and inserts this one, so every
        // column, including draft and flag, takes the object's value.
        getWritableDatabase().insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only the preview, time, date, type and unread columns change. If no row has the thread id,
     * nothing is written, because update never inserts.
     */
    public void updateConversation(Long threadId, String message, long timestamp, int type, int unread) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("timestamp", timestamp);
        // The date text is day/month/year in the device's default time zone, which matches the
        // format used when a conversation is first saved.
        values.put("date", new SimpleDateFormat("dd/MM/yyyy").format(new Date(timestamp)));
        values.put("type", type);
        values.put("unread", unread);
        getWritableDatabase().update("conversations", values, "thread_id = ?", new String[]{String.valueOf(threadId)});
    }

    // The stored row's thread id is its key, so a known thread answers itself.
    public long getThreadId(long threadId) {
        return threadId;
    }

    public int getConversationType(long threadId) {
        // readInt gives 0 for a missing thread, so a missing thread cannot be told apart from a
        // stored type 0.
        return readInt("SELECT type FROM conversations WHERE thread_id = ?", threadId);
    }

    public int getUnreadCount(Long threadId) {
        return readInt("SELECT unread FROM conversations WHERE thread_id = ?", threadId);
    }

    public String getUnreadCountText(Long threadId) {
        return String.valueOf(getUnreadCount(threadId));
    }

    public void markAllRead() {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // The null where clause clears the unread count on every stored conversation.
        getWritableDatabase().update("conversations", values, null, null);
    }

    public void deleteConversation(Long threadId) {
        String[] args = {String.valueOf(threadId)};
        // The avatar is removed together with the conversation. Otherwise a later row saved under
        // the same thread id would pick up the old image through the join.
        getWritableDatabase().delete("conversations", "thread_id = ?", args);
        getWritableDatabase().delete("avatars", "thread_id = ?", args);
    }

    public void saveProfileImage(Bitmap bitmap, Long threadId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the stored image matches the
        // bitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("image", out.toByteArray());
        // There is one avatar per thread, and saving again replaces the previous image.
        getWritableDatabase().insertWithOnConflict("avatars", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public byte[] getProfileImage(long threadId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT image FROM avatars WHERE thread_id = ?", new String[]{String.valueOf(threadId)});
        byte[] image = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        return image;
    }

    // Contacts

    public String findByNumber(String number) {
        // This is an exact string match that returns the stored number, or null when it is absent.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT number FROM contacts WHERE number = ?", new String[]{number});
        String found = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return found;
    }

    public void insertContact(String name, String x, String number, String photoUri) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("x", x);
        values.put("number", number);
        values.put("photo_uri", photoUri);
        // CONFLICT_IGNORE leaves the existing row untouched when the number is already stored.
        getWritableDatabase().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<Contact> getContacts() {
        ArrayList<Contact> list = new ArrayList<>();
        // The autoincrement _id gives the contacts back in the order they were inserted.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, number, photo_uri FROM contacts ORDER BY _id", null);
        while (cursor.moveToNext()) {
            list.add(new Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return list;
    }

    // Scheduled messages, in insert order

    public ArrayList<ScheduledSms> getScheduledSms() {
        // A null id makes readScheduled return every schedule rather than one.
        return readScheduled(null);
    }

    public ScheduledSms getScheduledSms(String id) {
        ArrayList<ScheduledSms> list = readScheduled(id);
        return list.isEmpty() ? null : list.get(0);
    }

    // One above the highest stored id, so a new schedule never takes the id (and alarm) of a waiting one.
    public int nextScheduleId() {
        // For example, stored ids "3" and "7" give 8. An empty table makes MAX null, IFNULL turns
        // that into 0, and the result is 1.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(CAST(id AS INTEGER)), 0) + 1 FROM scheduled_sms", null);
    }

    public void insertScheduledSms(ScheduledSms sms) {
        ContentValues values = new ContentValues();
        values.put("id", sms.getId());
        values.put("thread_id", sms.getThreadId());
        values.put("name", sms.getNames());
        values.put("address", sms.getAddresses());
        values.put("type", sms.getType());
        values.put("body", sms.getMessage());
        values.put("time_millis", sms.getDate());
        // Reusing an id replaces the waiting schedule's row instead of adding a second one.
        getWritableDatabase().insertWithOnConflict("scheduled_sms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteScheduledSms(String id) {
        getWritableDatabase().delete("scheduled_sms", "id = ?", new String[]{id});
    }

    private ArrayList<ScheduledSms> readScheduled(String id) {
        ArrayList<ScheduledSms> list = new ArrayList<>();
        // With no id, all rows are listed in rowid order; with an id, the match is an exact
        // comparison of the text id.
        Cursor cursor = id == null
                ? getReadableDatabase().rawQuery("SELECT * FROM scheduled_sms ORDER BY rowid", null)
                : getReadableDatabase().rawQuery("SELECT * FROM scheduled_sms WHERE id = ?", new String[]{id});
        while (cursor.moveToNext()) {
            ScheduledSms sms = new ScheduledSms();
            // Columns are looked up by name, and getColumnIndexOrThrow throws if one is missing
            // from the result.
            sms.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            sms.setThreadId(cursor.getString(cursor.getColumnIndexOrThrow("thread_id")));
            sms.setNames(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            sms.setAddresses(cursor.getString(cursor.getColumnIndexOrThrow("address")));
            sms.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            sms.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("body")));
            sms.setDate(cursor.getString(cursor.getColumnIndexOrThrow("time_millis")));
            list.add(sms);
        }
        cursor.close();
        return list;
    }

    /**
     * The args are bound to the ? placeholders in order. getConversations passes the type,
     * getConversation passes the thread id, and getAllConversations passes none.
     */
    private ArrayList<ConversationInfo> readConversations(String sql, String... args) {
        ArrayList<ConversationInfo> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            ConversationInfo info = new ConversationInfo();
            info.setThreadId(c.getLong(c.getColumnIndexOrThrow("thread_id")));
            info.setName(c.getString(c.getColumnIndexOrThrow("name")));
            info.setAddress(c.getString(c.getColumnIndexOrThrow("address")));
            info.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
            info.setDate(c.getString(c.getColumnIndexOrThrow("date")));
            info.setTimestamp(c.getLong(c.getColumnIndexOrThrow("timestamp")));
            info.setPhoto(c.getString(c.getColumnIndexOrThrow("photo")));
            info.setDraft(c.getString(c.getColumnIndexOrThrow("draft")));
            info.setKnown(c.getInt(c.getColumnIndexOrThrow("known")));
            info.setType(c.getInt(c.getColumnIndexOrThrow("type")));
            info.setCategory(c.getInt(c.getColumnIndexOrThrow("category")));
            info.setUnreadCount(c.getInt(c.getColumnIndexOrThrow("unread")));
            info.setFlag(c.getInt(c.getColumnIndexOrThrow("flag")));
            info.setContactId(c.getInt(c.getColumnIndexOrThrow("contact_id")));
            // The image comes from the avatar join and is null when the thread has no avatar.
            info.setProfileImage(c.getBlob(c.getColumnIndexOrThrow("image")));
            list.add(info);
        }
        c.close();
        return list;
    }

    private int readInt(String sql, long threadId) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(threadId)});
        // Returns 0 when no row matches; otherwise it reads the first column of the first row.
        int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return value;
    }
}
