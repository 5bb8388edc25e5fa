// Stand-in for the phone's Telephony, Contacts, MediaStore and Calendar providers, which Robolectric lacks: one SQLite database.
package phonestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Registered by the start runner and the tests (never the app manifest) under {@link #AUTHORITIES}. Seeding is plain
 * inserts: address, body, date into content://sms/inbox or /sent; display_name, data1 (number), photo_uri into
 * Phone.CONTENT_URI; audio and calendar rows into their content URIs.
 */
public class PhoneProvider extends ContentProvider {
    public static final String AUTHORITIES = "sms;mms;mms-sms;com.android.contacts;media;com.android.calendar";

    private static final List<String> BOXES = Arrays.asList("inbox", "sent", "draft", "outbox", "failed", "queued");

    private static final String[] SCHEMA = {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER, seen INTEGER, status INTEGER DEFAULT -1,"
                    + " type INTEGER, body TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER, seen INTEGER, m_id TEXT, sub TEXT,"
                    + " sub_cs INTEGER, ct_t TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER,"
                    + " pri INTEGER, rr INTEGER, d_rpt INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                    + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT, text_only INTEGER DEFAULT 0)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                    + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER,"
                    + " charset INTEGER)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, message_count INTEGER DEFAULT 0,"
                    + " recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1, has_attachment INTEGER DEFAULT 0)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
            // One thread's messages, sms and mms together; normalized_date is in milliseconds for both
            "CREATE VIEW conversation AS SELECT 'sms' AS transport_type, _id, thread_id, address, body, date,"
                    + " date AS normalized_date, date_sent, read, seen, type, status, locked, error_code, NULL AS sub,"
                    + " NULL AS sub_cs, NULL AS m_type, NULL AS msg_box, NULL AS d_rpt, NULL AS rr, NULL AS st,"
                    + " NULL AS text_only FROM sms UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, date * 1000,"
                    + " date_sent, read, seen, NULL, NULL, locked, NULL, sub, sub_cs, m_type, msg_box, d_rpt, rr, st,"
                    + " text_only FROM pdu",
            "CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                    + " data1 TEXT, photo_uri TEXT)",
            "CREATE VIEW phone_lookup AS SELECT contact_id AS _id, _id AS data_id, display_name, data1 AS number,"
                    + " photo_uri FROM phone",
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT, title TEXT, _data TEXT,"
                    + " _display_name TEXT, duration INTEGER, album_id INTEGER, is_music INTEGER DEFAULT 1)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, dtstart INTEGER)",
    };

    // Thread bookkeeping: count, newest date and snippet, read when no message is unread, attachment when a part is not text
    private static final String REFRESH = "UPDATE threads SET"
            + " message_count = (SELECT COUNT(*) FROM conversation WHERE thread_id = threads._id),"
            + " date = IFNULL((SELECT MAX(normalized_date) FROM conversation WHERE thread_id = threads._id), date),"
            + " snippet = (SELECT COALESCE(body, sub) FROM conversation WHERE thread_id = threads._id"
            + " ORDER BY normalized_date DESC LIMIT 1),"
            + " read = NOT EXISTS (SELECT 1 FROM conversation WHERE thread_id = threads._id AND read = 0),"
            + " has_attachment = EXISTS (SELECT 1 FROM part JOIN pdu ON part.mid = pdu._id"
            + " WHERE pdu.thread_id = threads._id AND part.ct NOT IN ('text/plain', 'application/smil'))";

    private SQLiteDatabase db;
    private final Map<String, Set<String>> columns = new HashMap<>();

    /** The table a URI names, the rows it picks (cond, args) and the column a new row takes from it (key). */
    private static class Target {
        final String table;
        String key;
        String cond;
        final List<String> args = new ArrayList<>();

        Target(String table) {
            this.table = table;
        }

        Target pick(String key, String value) {
            this.key = key;
            cond = key + " = ?";
            args.add(value);
            return this;
        }

        String where(String selection) {
            return cond == null ? selection : TextUtils.isEmpty(selection) ? cond : cond + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.isEmpty() && selectionArgs == null ? null : all.toArray(new String[0]);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized SQLiteDatabase db() {
        if (db == null) {
            db = new SQLiteOpenHelper(getContext(), "phone.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase d) {
                    for (String sql : SCHEMA) {
                        d.execSQL(sql);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return db;
    }

    private static boolean isNumber(String s) {
        return s != null && s.matches("\\d+");
    }

    private static boolean sameAddress(String a, String b) {
        // as on the phone, only phone numbers match loosely; other senders (names, emails) must be equal
        return a != null && (a.equals(b) || b != null && Patterns.PHONE.matcher(a).matches()
                && Patterns.PHONE.matcher(b).matches() && PhoneNumberUtils.compare(a, b));
    }

    private Target route(Uri uri) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        String last = s.isEmpty() ? "" : s.get(s.size() - 1);
        switch (uri.getAuthority()) {
            case "sms":
            case "mms":
                boolean sms = uri.getAuthority().equals("sms");
                if (s.size() == 2 && (last.equals("part") || last.equals("addr"))) {
                    return new Target(last).pick(last.equals("part") ? "mid" : "msg_id", first);
                }
                if (first.equals("part")) {
                    return s.size() > 1 ? new Target("part").pick("_id", last) : new Target("part");
                }
                Target t = new Target(sms ? "sms" : "pdu");
                int box = BOXES.indexOf(first.equals("drafts") ? "draft" : first) + 1;
                if (isNumber(last)) {
                    return t.pick("_id", last);
                }
                return box > 0 ? t.pick(sms ? "type" : "msg_box", String.valueOf(box)) : t;
            case "mms-sms":
                if (first.equals("canonical-addresses")) {
                    return new Target("canonical_addresses");
                }
                return s.size() > 1 ? new Target("conversation").pick("thread_id", s.get(1)) : new Target("threads");
            case "com.android.contacts":
                if (first.equals("phone_lookup")) {
                    return lookup(last);
                }
                return isNumber(last) ? new Target("phone").pick("_id", last) : new Target("phone");
            case "media":
                return isNumber(last) ? new Target("audio").pick("_id", last) : new Target("audio");
            default:
                return isNumber(last) ? new Target("events").pick("_id", last) : new Target("events");
        }
    }

    /** Phone rows whose number matches the looked-up one, as PhoneLookup returns them. */
    private Target lookup(String number) {
        Target t = new Target("phone_lookup");
        StringBuilder in = new StringBuilder("data_id IN (-1");
        Cursor c = db().query("phone", new String[]{"_id", "data1"}, null, null, null, null, null);
        while (c.moveToNext()) {
            if (sameAddress(c.getString(1), number)) {
                in.append(", ?");
                t.args.add(c.getString(0));
            }
        }
        c.close();
        t.cond = in + ")";
        return t;
    }

    /** Columns a table lacks come back as nulls. */
    private String[] project(String table, String[] projection) {
        if (projection == null) {
            return null;
        }
        Set<String> known;
        synchronized (columns) {
            known = columns.get(table);
            if (known == null) {
                known = new HashSet<>();
                Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null);
                while (c.moveToNext()) {
                    known.add(c.getString(1));
                }
                c.close();
                columns.put(table, known);
            }
        }
        String[] out = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            out[i] = known.contains(projection[i]) ? projection[i] : "NULL AS " + projection[i];
        }
        return out;
    }

    /** The thread of exactly these recipients, made if missing (content://mms-sms/threadID?recipient=...). */
    private synchronized long threadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) {
            ids.add(canonicalId(address));
        }
        String key = TextUtils.join(" ", ids);
        Cursor c = db().query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{key}, null, null, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (id < 0) {
            ContentValues v = new ContentValues();
            v.put("recipient_ids", key);
            v.put("date", System.currentTimeMillis());
            id = db().insert("threads", null, v);
        }
        return id;
    }

    private long canonicalId(String address) {
        Cursor c = db().query("canonical_addresses", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (sameAddress(c.getString(1), address)) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db().insert("canonical_addresses", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            c.addRow(new Object[]{threadId(uri.getQueryParameters("recipient"))});
            return c;
        }
        Target t = route(uri);
        return db().query(t.table, project(t.table, projection), t.where(selection), t.args(selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = route(uri);
        ContentValues v = new ContentValues(values);
        if (t.key != null && !t.key.equals("_id") && !v.containsKey(t.key)) {
            v.put(t.key, t.args.get(0));
        }
        if (t.table.equals("sms") || t.table.equals("pdu")) {
            boolean sms = t.table.equals("sms");
            if (!v.containsKey("date")) {
                v.put("date", sms ? System.currentTimeMillis() : System.currentTimeMillis() / 1000);
            }
            // A message arriving in the inbox starts unread; one the user wrote starts read
            Integer box = v.getAsInteger(sms ? "type" : "msg_box");
            int read = box != null && box == 1 ? 0 : 1;
            if (!v.containsKey("read")) {
                v.put("read", read);
            }
            if (!v.containsKey("seen")) {
                v.put("seen", read);
            }
            if (v.getAsLong("thread_id") == null && v.getAsString("address") != null) {
                v.put("thread_id", threadId(Collections.singletonList(v.getAsString("address"))));
            }
        }
        long id = db().insert(t.table, null, v);
        if (t.table.equals("part")) {
            String ct = v.getAsString("ct");
            if (v.get("_data") == null && !"text/plain".equals(ct) && !"application/smil".equals(ct)) {
                // the app shows a document's name from the third '_' token of the stored file name
                String name = v.getAsString("fn") != null ? v.getAsString("fn")
                        : v.getAsString("cl") != null ? v.getAsString("cl") : v.getAsString("name");
                ContentValues data = new ContentValues();
                data.put("_data", new File(getContext().getFilesDir(), "parts/PART_" + id
                        + (name == null ? "" : "_" + name)).getPath());
                db().update("part", data, "_id = ?", new String[]{String.valueOf(id)});
            }
            refresh();
            return Uri.parse("content://mms/part/" + id);
        }
        if (t.table.equals("phone") && !v.containsKey("contact_id")) {
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db().update("phone", contact, "_id = ?", new String[]{String.valueOf(id)});
        }
        refresh();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = route(uri);
        int n = 0;
        for (String table : t.table.equals("conversation") ? new String[]{"sms", "pdu"} : new String[]{t.table}) {
            n += db().update(table, values, t.where(selection), t.args(selectionArgs));
        }
        refresh();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = route(uri);
        String where = t.where(selection);
        String[] args = t.args(selectionArgs);
        boolean conversation = t.table.equals("conversation");
        if (!conversation && !t.table.equals("sms") && !t.table.equals("pdu")) {
            return db().delete(t.table, where, args);
        }
        Set<String> threads = new HashSet<>();
        if (conversation) {
            threads.add(t.args.get(0));
        }
        int n = 0;
        for (String table : conversation ? new String[]{"sms", "pdu"} : new String[]{t.table}) {
            Cursor c = db().query(table, new String[]{"_id", "thread_id"}, where, args, null, null, null);
            while (c.moveToNext()) {
                threads.add(String.valueOf(c.getLong(1)));
                if (table.equals("pdu")) {
                    dropParts(c.getString(0));
                }
            }
            c.close();
            n += db().delete(table, where, args);
        }
        refresh();
        // a thread left without messages goes, as on the phone
        for (String thread : threads) {
            db().delete("threads", "_id = ? AND message_count = 0", new String[]{thread});
        }
        return n;
    }

    private void dropParts(String mid) {
        Cursor c = db().query("part", new String[]{"_data"}, "mid = ?", new String[]{mid}, null, null, null);
        while (c.moveToNext()) {
            if (c.getString(0) != null) {
                new File(c.getString(0)).delete();
            }
        }
        c.close();
        db().delete("part", "mid = ?", new String[]{mid});
        db().delete("addr", "msg_id = ?", new String[]{mid});
    }

    private void refresh() {
        db().execSQL(REFRESH);
    }

    /** content://mms/part/<id>: the part's file, made on first write. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = route(uri);
        Cursor c = db().query(t.table, new String[]{"_data"}, t.where(null), t.args(null), null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, whereas the phone's SMS, MMS, contacts, media and calendar providers
        // report a MIME type.
        return null;
    }
}
