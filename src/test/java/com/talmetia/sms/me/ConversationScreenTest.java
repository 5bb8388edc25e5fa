/*
 * Robolectric tests for the conversation screen, run on a tall screen with SmsManager replaced by
 * Radio, which records every text it is given. Each test seeds the phone's SMS store through a
 * tab-separated message file or inserts MMS rows straight into the provider, launches
 * Home_Activity, waits for the named row, taps it and launches the Message_Activity that Home
 * started. Screens go through launch so tearDown can pause, stop and destroy them all, and shared
 * statics (Radio.sent, SmsDevice.result, HeldProvider.go, home) are reset by each test or by
 * setUp. Assertions read back the provider rows, MessageDatabase, the shown texts and Radio.sent,
 * waiting with until because the app loads and sends from its own threads.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.Custom.ScrollViewWithListener;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.GroupRecipientSheet;
import com.talmetia.sms.me.fragment.NewMessageSheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.Phone;
import host.SmsDevice;
import phonestub.PhoneProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1600 dp height lets a whole seeded thread fit on screen, so tests can read every row through
 * the RecyclerView's children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = ConversationScreenTest.Radio.class)
public class ConversationScreenTest {
    /**
     * BOB and ANN are full international numbers; thread() and Radio.sent compare them as written.
     */
    static final String BOB = "+15551234567";
    static final String ANN = "+15557654321";
    static final long DAY = 86400000L;
    static Application app;
    static Home_Activity home;

    @Before
    public void setUp() {
        phone();
    }

    /** The phone with this app as default SMS app and the permissions that the start grants. */
    static void phone() {
        Phone.started();
        app = RuntimeEnvironment.getApplication();
        Radio.sent.clear();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts a screen as the system does; closeAll ends it, so that no screen outlives its test (EventBus, AppCompat). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        // The class named in the intent's component is built with the intent and taken through
        // setup(), so the screen is created, started and resumed as on a device.
        ActivityController<?> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(c);
        return (T) c.get();
    }

    static void closeAll() {
        for (ActivityController<?> c : screens) {
            // Ending every screen each test keeps subscribers and delegates from one test from
            // getting events in the next; the list is then cleared.
            c.pause().stop().destroy();
        }
        screens.clear();
    }

    /** The phone's SMS radio, keeping every text handed to it: android-smsmms sends each from a thread of its own. */
    @Implements(SmsManager.class)
    public static class Radio extends SmsDevice {
        /**
         * Synchronized because sends arrive from the app's worker threads while the test thread
         * reads the list.
         */
        static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> delivered) {
            // Each send is kept as "address:body", with the parts joined, before the shared device
            // behaviour runs, so a recorded send can still fail through SmsDevice.result.
            sent.add(to + ":" + String.join("", parts));
            super.sendMultipartTextMessage(to, sc, parts, sentIntents, delivered);
        }
    }

    static <T extends Fragment> T shownSheet(Activity a, Class<T> type) {
        // Returns the first fragment of the type in the activity's support FragmentManager, or
        // null while no such sheet has been added.
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Lets the screens and the app's worker threads run until done holds (6 s at most); says whether it does. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        // At most 60 passes of 100 ms looper time, about 6 s, each followed by 20 ms of real sleep
        // so background work can post to the main thread.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // One last idle runs whatever the final pass posted, so a true result is matched by a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Seeds the phone through a message file, as the start does. */
    static void seed(String... lines) throws Exception {
        File f = File.createTempFile("messages", ".tsv");
        try (FileWriter w = new FileWriter(f)) {
            // Lines are joined with newlines and no trailing newline; each line is built by
            // line().
            w.write(String.join("\n", lines));
        }
        Phone.seed(f);
    }

    static String line(String address, long time, String box, String body) {
        // E.g. line(BOB, 1000, "inbox", "hi") gives "+15551234567\t1000\tinbox\thi".
        return address + "\t" + time + "\t" + box + "\t" + body;
    }

    static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** A received MMS in the thread: a picture, or a text part when png is null. */
    static long mms(long thread, long millis, byte[] png, String text) throws Exception {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        // The MMS date is stored in seconds, so millis lose anything under a second; msg_box and
        // m_type are written as the received values this helper uses.
        v.put("date", millis / 1000);
        v.put("msg_box", 1);
        v.put("m_type", 132);
        // The new row's id is the last path segment of the returned Uri; the part is then added
        // under that id.
        long id = Long.parseLong(app.getContentResolver().insert(Uri.parse("content://mms"), v).getLastPathSegment());
        ContentValues p = new ContentValues();
        p.put("ct", png == null ? "text/plain" : "image/png");
        p.put("text", text);
        Uri part = app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), p);
        if (png != null) {
            // Only picture parts get bytes, written through the provider's stream for the part
            // Uri.
            try (OutputStream o = app.getContentResolver().openOutputStream(part)) {
                o.write(png);
            }
        }
        return id;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 8x8 bitmap is enough for a valid PNG that the screen can decode and show.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static long thread(String... addresses) {
        // Addresses go in a set, so order does not matter: thread(BOB, ANN) and thread(ANN, BOB)
        // give the same id.
        return Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(addresses)));
    }

    static View withText(View v, String text) {
        // Depth-first search for the first shown TextView whose text matches exactly; hidden views
        // are skipped.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static View clickable(View v) {
        // Walks up to the nearest ancestor with a click listener, so a row's inner label can be
        // tapped; the view must have one, since the cast fails once past the view tree.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    static List<String> texts(View v) {
        return Phone.texts(v, new ArrayList<>());
    }

    /** Home opens with the phone's threads; the row named so is tapped and the screen it starts opens. */
    static Message_Activity open(String name) throws Exception {
        home(name);
        return tap(name);
    }

    static void home(String name) throws Exception {
        home = launch(new Intent(app, Home_Activity.class));
        // The screen is stored in the static field that tap() reads for the next started activity.
        until(() -> withText(Home_Activity.recyclerView, name) != null);
    }

    static Message_Activity tap(String name) throws Exception {
        clickable(withText(Home_Activity.recyclerView, name)).performClick();
        // Home's tap only records the intent, so the Message_Activity is built here and waited on
        // until its list has rows.
        Message_Activity m = launch(shadowOf(home).getNextStartedActivity());
        RecyclerView list = m.findViewById(R.id.message_recycler);
        until(() -> list.getChildCount() > 0);
        return m;
    }

    static List<String> shown(Message_Activity m) {
        return texts(m.findViewById(R.id.message_recycler));
    }

    static int count(String uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void opensThreadFromHomeOldestFirstAndMarksItRead() throws Exception {
        long now = System.currentTimeMillis();
        // The time is rounded down to a whole minute: e.g. 1,000,000,123,456 becomes
        // 1,000,000,080,000, so "first" and "second" five seconds later fall in the same minute,
        // and the MMS two minutes later, stored in seconds, keeps an exact minute for its header.
        long old = (now - 3 * DAY) / 60000 * 60000;
        contact("Bob", BOB);
        seed(line(BOB, old, "inbox", "first"), line(BOB, old + 5000, "sent", "second"),
                line(BOB, now - DAY, "inbox", "yesterday"), line(BOB, now, "inbox", "third"));
        long tid = thread(BOB);
        mms(tid, old + 120000, png(), null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification id is the thread id, so the test can check that opening the thread
        // clears it.
        nm.notify((int) tid, new Notification.Builder(app, "sms").setSmallIcon(R.drawable.ic_notification_icon).build());
        MessageDatabase db = new MessageDatabase(app);
        home("Bob");
        // Four unread before opening: the three inbox texts and the received MMS; the sent
        // "second" does not count.
        assertEquals(4, db.getConversation(tid).getUnreadCount());
        Message_Activity m = tap("Bob");
        SimpleDateFormat full = new SimpleDateFormat("dd/MM/yyyy h:mm a");
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        String bullet = " " + m.getString(R.string.bullet) + " ";
        // Expected order, oldest first: a full date header, the two texts of that minute, a header
        // for the picture MMS with no text, then "Yesterday" and "Today" headers each joined to
        // the time by the bullet string.
        assertEquals(Arrays.asList(full.format(new Date(old)), "first", "second", full.format(new Date(old + 120000)),
                "Yesterday" + bullet + time.format(new Date(now - DAY)), "yesterday", "Today" + bullet + time.format(new Date(now)), "third"), shown(m));
        RecyclerView list = m.findViewById(R.id.message_recycler);
        // The five messages all fit, and position 4, the newest, is fully visible.
        assertEquals(4, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
        // Received rows sit at the start and sent rows at the end; child 2 is the MMS, whose image
        // view shows.
        assertEquals(Gravity.START, ((LinearLayout) list.getChildAt(0)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.END, ((LinearLayout) list.getChildAt(1)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertTrue(list.getChildAt(2).findViewById(R.id.image).isShown());
        assertEquals("Bob", ((TextView) m.findViewById(R.id.title)).getText().toString());
        assertTrue(m.findViewById(R.id.profile_1).isShown());
        assertTrue(until(() -> ((ImageView) m.findViewById(R.id.p1_1)).getDrawable() != null));
        // Opening marks the thread read both in the provider (no read = 0 rows) and in
        // MessageDatabase's unread count.
        assertTrue(until(() -> count("content://mms-sms/conversations/" + tid, "read = 0") == 0 && db.getConversation(tid).getUnreadCount() == 0));
        assertEquals("third", db.getConversation(tid).getMessage());
        // The thread's notification was cancelled.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void shortCodeSenderShowsNoSupport() throws Exception {
        // A sender made of letters cannot be answered, so the screen shows its no-support view,
        // hides the input and disables call.
        seed(line("AX-HDFCBK", System.currentTimeMillis(), "inbox", "Your a/c is debited"));
        Message_Activity m = open("AX-HDFCBK");
        assertTrue(m.findViewById(R.id.no_support).isShown());
        assertFalse(m.findViewById(R.id.send_lay).isShown());
        assertFalse(m.findViewById(R.id.call).isEnabled());
    }

    @Test
    public void sendsTypedSmsAndHomeFollowsButNotBlank() throws Exception {
        seed(line(BOB, System.currentTimeMillis() - 60000, "inbox", "hello"));
        long tid = thread(BOB);
        Message_Activity m = open(BOB);
        EditText input = m.findViewById(R.id.msg_view);
        input.setText("   ");
        m.findViewById(R.id.send).performClick();
        // No until here: the wait is fixed, since nothing should appear; 300 ms of real time lets
        // any worker finish before the checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Radio.sent.size());
        // Only the seeded SMS row exists, so the blank text was not stored either.
        assertEquals(1, count("content://sms", null));
        input.setText("On my way");
        m.findViewById(R.id.send).performClick();
        assertTrue(until(() -> shown(m).contains("On my way") && Radio.sent.size() == 1));
        assertEquals(Arrays.asList(BOB + ":On my way"), Radio.sent);
        // The body is in the thread right after sending, while the sent row is waited for until
        // its type becomes 2.
        assertEquals(1, count("content://mms-sms/conversations/" + tid, "body = ?", "On my way"));
        assertTrue(until(() -> count("content://sms", "type = 2 AND body = ?", "On my way") == 1));
        // The input is cleared and the new text becomes the conversation's last message in
        // MessageDatabase and in Home's list.
        assertEquals("", input.getText().toString());
        assertEquals("On my way", new MessageDatabase(app).getConversation(tid).getMessage());
        assertTrue(until(() -> withText(Home_Activity.recyclerView, "On my way") != null));
    }

    @Test
    public void groupSendFansOutAndCallPicksANumber() throws Exception {
        long tid = thread(BOB, ANN);
        // A group thread is seeded through an MMS text part, since a text line seeds only one
        // address.
        mms(tid, System.currentTimeMillis() - 60000, null, "hi all");
        // Home names a two-member thread with both numbers joined by " & ".
        Message_Activity m = open(BOB + " & " + ANN);
        ((EditText) m.findViewById(R.id.msg_view)).setText("Meet at 5");
        m.findViewById(R.id.send).performClick();
        // android-smsmms sends a row only while it exists: the copy waits in the member's thread for its report
        assertEquals(1, count("content://sms", "address = ?", ANN));
        // Two radio sends: one to the group with members joined by ";", and one to ANN alone.
        List<String> both = Arrays.asList(BOB + ";" + ANN + ":Meet at 5", ANN + ":Meet at 5");
        assertTrue(until(() -> shown(m).contains("Meet at 5") && Radio.sent.containsAll(both)));
        // the group message lands in the group thread (its SMS id equals the id of the MMS shown last);
        // the second recipient's own copy reaches the radio, and its sent report drops it from that member's thread
        assertEquals(Arrays.asList("hi all", "Meet at 5"), bodies(m));
        // Exactly one row in the group thread carries both members' address.
        assertEquals(1, count("content://mms-sms/conversations/" + tid, "address = ?", BOB + ";" + ANN));
        assertEquals(2, Radio.sent.size());
        // Once ANN's copy is reported sent, its row leaves ANN's thread.
        assertTrue(until(() -> count("content://sms", "address = ?", ANN) == 0));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        m.findViewById(R.id.call).performClick();
        // With two members, call opens a dialog listing the numbers; tapping ANN dials that
        // number.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> withText(picker, ANN) != null);
        clickable(withText(picker, ANN)).performClick();
        assertEquals("tel:" + ANN, shadowOf(m).getNextStartedActivity().getDataString());
        m.findViewById(R.id.info).performClick();
        // The info button adds a GroupRecipientSheet that lists both members.
        assertTrue(until(() -> shownSheet(m, GroupRecipientSheet.class) != null));
        List<String> members = texts(shownSheet(m, GroupRecipientSheet.class).getView());
        assertTrue(members.contains(BOB) && members.contains(ANN));
    }

    @Test
    public void selectedMessagesAreDeletedAndAnEmptyThreadLeavesHome() throws Exception {
        long now = System.currentTimeMillis();
        seed(line(BOB, now - 180000, "inbox", "one"), line(BOB, now - 60000, "inbox", "two"));
        long tid = thread(BOB);
        // The picture sits between "one" and "two" in time, so it is child 1 in the list.
        long picture = mms(tid, now - 120000, png(), null);
        Message_Activity m = open(BOB);
        m.findViewById(R.id.delete).performClick();
        // Delete with nothing selected only shows a toast and opens no dialog.
        assertEquals("Select message...!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        select(m, "two");
        RecyclerView list = m.findViewById(R.id.message_recycler);
        // Once in selection mode, tapping a bubble adds that message; here it is the picture MMS
        // at child 1.
        list.getChildAt(1).findViewById(R.id.bubble).performClick();
        assertTrue(m.findViewById(R.id.delete).isShown());
        m.findViewById(R.id.delete).performClick();
        // The dialog's own delete button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        until(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("one"), bodies(m));
        assertEquals(0, count("content://sms", "body = ?", "two"));
        // Both the SMS "two" and the MMS row are gone, and the conversation row falls back to
        // "one".
        assertEquals(0, count("content://mms/" + picture, null));
        assertEquals("one", new MessageDatabase(app).getConversation(tid).getMessage());
        assertNotNull(withText(Home_Activity.recyclerView, "one"));
        select(m, "one");
        m.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Deleting the last message finishes the screen, empties the thread, drops it from
        // MessageDatabase and removes its row from Home.
        assertTrue(until(m::isFinishing));
        assertEquals(0, count("content://mms-sms/conversations/" + tid, null));
        assertNull(new MessageDatabase(app).getConversation(tid));
        assertNull(withText(Home_Activity.recyclerView, BOB));
    }

    static void select(Message_Activity m, String body) {
        // A long click on the body's bubble opens a popup; its second item is the one the tests
        // use to start selecting that message.
        clickable(withText(m.findViewById(R.id.message_recycler), body)).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
    }

    static List<String> bodies(Message_Activity m) {
        List<String> out = new ArrayList<>();
        RecyclerView list = m.findViewById(R.id.message_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads each child's body view, so only bound, shown rows are listed.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.body)).getText().toString());
        }
        return out;
    }

    @Test
    public void failedSendIsMarkedAndItsLabelResends() throws Exception {
        seed(line(BOB, System.currentTimeMillis() - 120000, "inbox", "hello"));
        Message_Activity m = open(BOB);
        // SmsDevice.result is static and applies to every later send, so it is restored to
        // RESULT_OK before resending.
        SmsDevice.result = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        ((EditText) m.findViewById(R.id.msg_view)).setText("did not go");
        m.findViewById(R.id.send).performClick();
        // The failed send stays stored with type 5 and its body, and a toast tells the user.
        assertTrue(until(() -> count("content://sms", "type = 5 AND body = ?", "did not go") == 1));
        assertTrue(until(() -> "Message not delivered".equals(ShadowToast.getTextOfLatestToast())));
        SmsDevice.result = Activity.RESULT_OK;
        // Closing and reopening checks that the failure mark comes from the stored row, not from
        // the screen's memory.
        closeAll();
        Message_Activity again = open(BOB);
        // The row's not-delivered label is tappable and resends the same text.
        clickable(withText(again.findViewById(R.id.message_recycler), again.getString(R.string.message_not_delivered))).performClick();
        assertTrue(until(() -> bodies(again).size() == 3 && Radio.sent.size() == 2));
        assertEquals(Arrays.asList(BOB + ":did not go", BOB + ":did not go"), Radio.sent);
        // The failed row stays and the resend adds a third row; the radio got the text twice.
        assertEquals(Arrays.asList("hello", "did not go", "did not go"), bodies(again));
    }

    @Test
    public void callAsksPermissionThenCallsTheNumber() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "ring me"));
        Message_Activity m = open(BOB);
        m.findViewById(R.id.call).performClick();
        // Without CALL_PHONE the first tap only asks for it.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so the next started activity read below is the call and nothing the first tap
        // left.
        shadowOf(m).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        m.findViewById(R.id.call).performClick();
        Intent call = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + BOB, call.getDataString());
    }

    @Test
    public void quickResponseFillsTheInput() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "hi"));
        Message_Activity m = open(BOB);
        m.findViewById(R.id.quick_response).performClick();
        assertTrue(until(() -> shownSheet(m, NewMessageSheet.class) != null));
        NewMessageSheet sheet = shownSheet(m, NewMessageSheet.class);
        ((ListView) sheet.getView()).performItemClick(null, 1, 1);
        assertTrue(until(() -> !sheet.isAdded()));
        assertEquals("Thanks!", ((EditText) m.findViewById(R.id.msg_view)).getText().toString());
    }

    /** The phone's threads, holding a load off the main thread until the test lets it go. */
    public static class HeldProvider extends PhoneProvider {
        /**
         * While go is set, any query off the main thread waits up to 5 s for the test to count it
         * down, and a timeout throws; null turns holding off.
         */
        static CountDownLatch go;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // Main-thread queries pass at once, so only the screen's background load is held.
                if (go != null && Looper.myLooper() != Looper.getMainLooper() && !go.await(5, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("held");
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void threadLoadLeavesTheShownListToTheMainThread() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "hi"));
        home(BOB);
        HeldProvider.go = new CountDownLatch(1);
        ProviderInfo info = new ProviderInfo();
        info.authority = "mms-sms";
        // Registering this provider under the "mms-sms" authority makes the held query apply to
        // the thread load that follows.
        Robolectric.buildContentProvider(HeldProvider.class).create(info);
        clickable(withText(Home_Activity.recyclerView, BOB)).performClick();
        Message_Activity m = launch(shadowOf(home).getNextStartedActivity());
        RecyclerView list = m.findViewById(R.id.message_recycler);
        // The load is released only after the screen exists, so its result has to be posted back
        // to a live screen.
        HeldProvider.go.countDown();
        // Sleeps in real time, up to 250 times 20 ms (5 s), until the worker has posted something
        // to the idle main looper.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Nothing is in the adapter until the main looper runs the posted work, so the list is
        // never filled from the worker thread.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(until(() -> list.getAdapter().getItemCount() == 1));
        // Cleared so later tests use unheld queries.
        HeldProvider.go = null;
    }

    @Test
    public void toolBarTogglesAndItsLabelsCollapseASecondAfterScrolling() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "hi"));
        Message_Activity m = open(BOB);
        View tools = m.findViewById(R.id.tool_lay);
        ScrollViewWithListener scroll = m.findViewById(R.id.horizontal_scroll);
        View label = m.findViewById(R.id.t_gallery);
        m.findViewById(R.id.attachment).performClick();
        assertTrue(until(tools::isShown));
        // Each finger scroll keeps the labels for 900 ms with the icon at _40sdp, and by 1500 ms
        // they are hidden with the icon at _44sdp.
        for (int x : new int[]{40, 80}) {
            scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            scroll.scrollTo(x, 0);
            scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            assertTrue(label.isShown());
            assertEquals(m.getResources().getDimensionPixelSize(R.dimen._40sdp), m.findViewById(R.id.i_gallery).getLayoutParams().width);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertFalse(label.isShown());
            assertEquals(m.getResources().getDimensionPixelSize(R.dimen._44sdp), m.findViewById(R.id.i_gallery).getLayoutParams().width);
        }
        // A fling's steps after the finger lifts keep the labels until a step of under 2 px ends it.
        scroll.fling(0);
        // A 40 px step (120 from 80) keeps the labels after 1500 ms.
        scroll.onScrollChanged(120, 0, 80, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(label.isShown());
        // A 1 px step (121 from 120) is under the 2 px mark, so the labels go after the delay.
        scroll.onScrollChanged(121, 0, 120, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(label.isShown());
        m.findViewById(R.id.attachment).performClick();
        assertTrue(until(() -> !tools.isShown()));
    }

    @Test
    public void storedDarkModeAppliesToThisScreen() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "hi"));
        home(BOB);
        // Home started in light mode, so the dark setting below is the only change.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The setting is stored before the thread is tapped, so only the newly opened screen can
        // apply it; it gets night mode and a night configuration.
        AppMain.setDark(true);
        Message_Activity m = tap(BOB);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, m.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
