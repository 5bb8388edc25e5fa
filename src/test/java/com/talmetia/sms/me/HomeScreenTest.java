/*
 * Launches the real home screen under Robolectric over a faked phone and checks what it lists. It
 * also checks how it searches, selects, deletes, junks, pins and filters, and how it handles
 * MessageEvents posted on EventBus. The static helpers here are shared with the other home tests:
 * seed() and groupSms() write threads into the providers, and open() launches Home and polls until
 * the wanted row count shows. shown() and names() read rows back from the view tree through the
 * static Home_Activity.recyclerView, so they always read the latest Home. close() destroys every
 * Home recorded in OPENED, and close() then open() models a restart.
 */
package com.talmetia.sms.me;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Drawer_Activity;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs, run from a launch over the phone's threads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeScreenTest {
    /**
     * NOW is fixed once per class load, so seeded times and the day() labels agree within a run.
     * DAY is 24 hours in milliseconds.
     */
    static final long NOW = System.currentTimeMillis(), DAY = 86400000L;
    /**
     * The group row's expected name: Alice's contact name replaces her number, and the other two
     * stay numbers, joined by " , " and " & ".
     */
    static final String GROUP = "Alice , +15550100003 & +15550100004";
    /**
     * Every Home controller built by open(), drained by close().
     */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @Before
    public void setUp() {
        phone();
    }

    @After
    public void tearDown() {
        close();
    }

    static void phone() {
        Phone.started();
    }

    /**
     * Skips activities already destroyed, and clearing OPENED makes a second call harmless, so
     * tests may call close() themselves before tearDown does.
     */
    static void close() {
        for (ActivityController<?> c : OPENED) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        OPENED.clear();
        if (Home_Activity.instance != null && EventBus.getDefault().isRegistered(Home_Activity.instance)) {
            EventBus.getDefault().unregister(Home_Activity.instance); // one recreated by a test
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new database object on each call, so every read goes to the stored data rather than to
     * Home's own copy.
     */
    static MessageDatabase db() {
        return new MessageDatabase(app());
    }

    /**
     * Sets only the name and number columns, which is enough for Home to show the name in place of
     * the number.
     */
    static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /**
     * The LinkedHashSet drops duplicate numbers. The same set of numbers returns the same thread
     * id, so tests call this again to look a thread up.
     */
    static long thread(String... numbers) {
        return Telephony.Threads.getOrCreateThreadId(app(), new LinkedHashSet<>(Arrays.asList(numbers)));
    }

    /** Alice (a contact, 2 unread today), a group with her (newest), +2 (read, yesterday), a bank and a shop. */
    static void seed() {
        contact("Alice", "+15550100001");
        Phone.sms("+15550100001", NOW - 60000, 1, "Hi, are we still on for lunch?");
        Phone.sms("+15550100001", NOW - 50000, 1, "Noon works");
        // Type 2 is a sent message, so this row shows no unread badge, while the type 1 inbox
        // messages count as unread.
        Phone.sms("+15550100002", NOW - DAY, 2, "The parcel is at the front desk.");
        Phone.sms("AX-HDFCBK", NOW - 10 * DAY, 1, "Your a/c XX1234 is debited with Rs 500.");
        Phone.sms("AD-SHOPPY", NOW - 11 * DAY, 1, "Big sale today only");
        // The newest message, at NOW - 1000, so the group leads the list. Its sender is Alice's
        // number.
        groupSms(NOW - 1000, "group hello", "+15550100001", "+15550100003", "+15550100004");
    }

    /**
     * Only the first number goes in address, while the thread is made for the whole set, giving a
     * group thread whose message has one sender.
     */
    static void groupSms(long time, String body, String... numbers) {
        ContentValues v = new ContentValues();
        v.put("address", numbers[0]);
        v.put("date", time);
        v.put("body", body);
        v.put("thread_id", thread(numbers));
        app().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
    }

    /**
     * Polls up to 100 rounds. Each round drains the main looper and then sleeps 20 ms so
     * background threads can finish, about 2 s of real time at most. The final assertion fails the
     * test if the condition never held.
     */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        // Advances the paused main looper by 600 ms, so posts delayed by up to that much also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Launches Home and waits until it shows the given number of rows. */
    static Home_Activity open(int rows) throws Exception {
        // setup() carries Home through create, start and resume. The controller is recorded before
        // the wait, so close() still destroys it if the wait fails.
        ActivityController<Home_Activity> c = Robolectric.buildActivity(Home_Activity.class).setup();
        OPENED.add(c);
        until(() -> names().size() == rows);
        return c.get();
    }

    /**
     * A row is the parent of a view with id select, taken only while that parent shows. The walk
     * is depth-first, so rows come in layout order, with the pinned header's rows first.
     */
    static List<View> rows(View v, List<View> out) {
        if (v.getId() == R.id.select && ((View) v.getParent()).isShown()) {
            out.add((View) v.getParent());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                rows(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * A hidden text view reads as "", so a row without a badge ends its string with "|".
     */
    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        return t.isShown() ? t.getText() + "" : "";
    }

    /** The rows shown, pinned section first: "name|date|message|unread". */
    static List<String> shown() {
        return shown(Home_Activity.recyclerView);
    }

    /**
     * A list that is not shown yields no rows at all.
     */
    static List<String> shown(View in) {
        List<String> out = new ArrayList<>();
        if (in.isShown()) {
            for (View r : rows(in, new ArrayList<>())) {
                out.add(text(r, R.id.name) + "|" + text(r, R.id.date) + "|" + text(r, R.id.message) + "|" + text(r, R.id.unread));
            }
        }
        return out;
    }

    static List<String> names() {
        return names(Home_Activity.recyclerView);
    }

    static List<String> names(View in) {
        List<String> out = new ArrayList<>();
        // The name is the part before the first "|".
        shown(in).forEach(s -> out.add(s.split("\\|")[0]));
        return out;
    }

    static void tap(View v) {
        // performClick returns false when the view has no click listener, so tapping a dead view
        // fails here. idle() then lets the click's effects run.
        assertTrue(v.performClick());
        idle();
    }

    /**
     * Taps the first row in layout order with that name, so a pinned copy is found before a listed
     * one.
     */
    static void tapRow(String name) {
        for (View r : rows(Home_Activity.recyclerView, new ArrayList<>())) {
            if (text(r, R.id.name).equals(name)) {
                tap(r);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the popup menu and picks an entry (select_msg or edit_pin). */
    static void menu(Activity home, int entry) {
        tap(home.findViewById(R.id.menu));
        // The menu opens as a popup window outside the activity's views, so the entry is looked up
        // in the latest popup's content.
        tap(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(entry));
    }

    static String day(long t) {
        // The dd/MM/yyyy form that rows older than yesterday show, e.g. for NOW - 10 * DAY.
        // event() also uses it for its date field.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(t));
    }

    static boolean inProvider(long thread) {
        // Looks the thread up by _id in the threads table, closing the cursor before answering.
        Cursor c = app().getContentResolver().query(Telephony.Threads.CONTENT_URI, null, "_id = " + thread, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    @Test
    public void listsPhoneThreadsNewestFirstWithNamesCountsDatesAndGroupAvatar() throws Exception {
        seed();
        Home_Activity home = open(5);
        // Newest first: the group at NOW - 1000, Alice at NOW - 50000, the parcel a day back, then
        // the bank and the shop. Alice's badge is 2 for her two inbox messages, and the sent
        // parcel message has none.
        assertEquals(Arrays.asList(GROUP + "|Today|group hello|1", "Alice|Today|Noon works|2",
                "+15550100002|Yesterday|The parcel is at the front desk.|",
                "AX-HDFCBK|" + day(NOW - 10 * DAY) + "|Your a/c XX1234 is debited with Rs 500.|1",
                "AD-SHOPPY|" + day(NOW - 11 * DAY) + "|Big sale today only|1"), shown());
        // The group avatar is made later, so it is polled for, while Alice's own thread never gets
        // one.
        until(() -> db().getProfileImage(thread("+15550100001", "+15550100003", "+15550100004")) != null);
        assertNull(db().getProfileImage(thread("+15550100001")));

        tapRow("Alice");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Message_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(thread("+15550100001"), (long) ((ConversationInfo) next.getSerializableExtra("data")).getThreadId());
        // Opening the thread marks Alice's messages read, so her badge is gone on return.
        assertEquals("Alice|Today|Noon works|", shown().get(1)); // read there, so no badge on return
    }

    @Test
    public void firstLaunchStoresEveryThreadThoughThereAreFewerAddresses() throws Exception {
        // Seven threads over only three numbers, so the stored count must follow threads, not
        // addresses.
        String a = "+15550100011", b = "+15550100012", c = "+15550100013";
        Phone.sms(a, NOW - 1000, 1, "1");
        Phone.sms(b, NOW - 2000, 1, "2");
        Phone.sms(c, NOW - 3000, 1, "3");
        groupSms(NOW - 4000, "4", a, b);
        groupSms(NOW - 5000, "5", a, c);
        groupSms(NOW - 6000, "6", b, c);
        groupSms(NOW - 7000, "7", a, b, c);
        open(7);
        assertEquals(7, db().getAllConversations().size());
    }

    @Test
    public void emptyHomeShowsANewConversationAtOnce() throws Exception {
        Home_Activity home = open(0);
        assertTrue(home.findViewById(R.id.no_sms).isShown());
        // Type 1 with a thread Home does not know (99) adds a row even to an empty list that
        // showed no_sms.
        EventBus.getDefault().post(event(1, 99, "+15550109999", "New here", NOW, 1));
        idle();
        assertEquals(Arrays.asList("+15550109999"), names());
        // Restart: composer state is reset and Home is opened again on the still-empty phone.
        close();
        // a composer send
        ComposerTest.reset();
        home = open(0);
        tap(home.findViewById(R.id.new_msg));
        // A number sent from the composer's sheet appears as a new row without another launch.
        ComposerTest.type(ComposerTest.sheet(), "5551234", "hello");
        idle();
        assertEquals(Arrays.asList("5551234"), names());
    }

    @Test
    public void searchMatchesNameNumberOrTextAndClearingRestores() throws Exception {
        seed();
        Home_Activity home = open(5);
        TextView search = home.findViewById(R.id.search_view);
        // Case is ignored in the message text. "0100001" matches Alice's number in both the group
        // and her own row, "shop" matches a sender id, and "nobody" empties the list and shows
        // no_sms.
        search.setText("PARCEL");
        idle();
        assertEquals(Arrays.asList("+15550100002"), names());
        search.setText("0100001");
        idle();
        assertEquals(Arrays.asList(GROUP, "Alice"), names());
        search.setText("shop");
        idle();
        assertEquals(Arrays.asList("AD-SHOPPY"), names());
        search.setText("nobody");
        idle();
        assertTrue(names().isEmpty());
        assertTrue(home.findViewById(R.id.no_sms).isShown());
        // Clear brings back all five rows in their first order.
        tap(home.findViewById(R.id.clear));
        assertEquals(Arrays.asList(GROUP, "Alice", "+15550100002", "AX-HDFCBK", "AD-SHOPPY"), names());
    }

    @Test
    public void selectModeCountsDeletesJunksReadsAndLeaves() throws Exception {
        seed();
        Home_Activity home = open(5);
        TextView count = home.findViewById(R.id.count);
        long alice = thread("+15550100001"), parcel = thread("+15550100002");
        menu(home, R.id.select_msg);
        tapRow("Alice");
        tapRow("+15550100002");
        assertEquals("2 Selected", count.getText().toString());
        tap(home.findViewById(R.id.del_lay));
        // Delete goes through a confirmation dialog. The removed threads leave both the app's
        // database and the phone's provider.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        assertFalse(count.isShown());
        assertEquals(Arrays.asList(GROUP, "AX-HDFCBK", "AD-SHOPPY"), names());
        assertNull(db().getConversation(alice));
        assertFalse(inProvider(alice) || inProvider(parcel));

        menu(home, R.id.select_msg);
        tapRow("AD-SHOPPY");
        // Junk stores type 2 and takes the row out of the Messages list.
        tap(home.findViewById(R.id.junk_lay));
        assertEquals(Arrays.asList(GROUP, "AX-HDFCBK"), names());
        assertEquals(2, db().getConversation(thread("AD-SHOPPY")).getType());

        menu(home, R.id.select_msg);
        // With no row tapped, read marks every row. Both badges go, and every stored conversation
        // ends with unread count 0.
        tap(home.findViewById(R.id.read_lay));
        until(() -> shown().equals(Arrays.asList(GROUP + "|Today|group hello|", "AX-HDFCBK|" + day(NOW - 10 * DAY)
                + "|Your a/c XX1234 is debited with Rs 500.|")));
        for (ConversationInfo c : db().getAllConversations()) {
            assertEquals(0, c.getUnreadCount());
        }

        menu(home, R.id.select_msg);
        tapRow("AX-HDFCBK");
        assertEquals("1 Selected", count.getText().toString());
        assertTrue(home.findViewById(R.id.select).isShown());
        // Done leaves select mode: the count, bottom bar and select button hide, and the menu and
        // new-message buttons come back.
        tap(home.findViewById(R.id.done));
        assertFalse(count.isShown() || home.findViewById(R.id.bottom_lay).isShown() || home.findViewById(R.id.select).isShown());
        assertTrue(home.findViewById(R.id.menu).isShown() && home.findViewById(R.id.new_msg).isShown());
    }

    @Test
    public void deleteAndJunkInsideAFilterLeaveItsOtherRows() throws Exception {
        seed();
        Home_Activity home = open(5);
        // Inside the Unknown filter, deleting the parcel thread and junking the shop leave the
        // group and the bank there. Searching "sale" then finds nothing, because the shop is in
        // Junk now.
        filter(home, R.id.unknown_person);
        menu(home, R.id.select_msg);
        tapRow("+15550100002");
        tap(home.findViewById(R.id.del_lay));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        menu(home, R.id.select_msg);
        tapRow("AD-SHOPPY");
        tap(home.findViewById(R.id.junk_lay));
        assertEquals("Unknown:[" + GROUP + ", AX-HDFCBK]", title(home) + ":" + names());
        ((TextView) home.findViewById(R.id.search_view)).setText("sale");
        idle();
        assertTrue(names().isEmpty());
        filter(home, R.id.all_msg);
        assertEquals(Arrays.asList(GROUP, "Alice", "AX-HDFCBK"), names());
    }

    @Test
    public void pinMovesRowToPinnedSectionAndSurvivesRestart() throws Exception {
        seed();
        Home_Activity home = open(5);
        menu(home, R.id.edit_pin);
        tapRow("AX-HDFCBK");
        // Done stores the row as type 1 and moves it above the rest.
        tap(home.findViewById(R.id.done));
        assertEquals(Arrays.asList("AX-HDFCBK", GROUP, "Alice", "+15550100002", "AD-SHOPPY"), names());
        assertEquals(1, db().getConversation(thread("AX-HDFCBK")).getType());

        close();
        home = open(5);
        // After the restart, the pinned row is drawn in the pinned_list header inside the
        // recycler's first child.
        View header = ((ViewGroup) Home_Activity.recyclerView.getChildAt(0)).findViewById(R.id.pinned_list);
        assertEquals(Arrays.asList("AX-HDFCBK"), names(header));
        menu(home, R.id.edit_pin);
        // In pin mode a tap on a pinned row unpins it at once, without Done. The row drops back to
        // its time order, fourth, with type 0.
        tapRow("AX-HDFCBK");
        assertEquals(Arrays.asList(GROUP, "Alice", "+15550100002", "AX-HDFCBK", "AD-SHOPPY"), names());
        assertEquals(0, db().getConversation(thread("AX-HDFCBK")).getType());
    }

    /**
     * Builds an event whose name doubles as the address. Type 0, 1 or 2 chooses how Home applies
     * it.
     */
    static MessageEvent event(int type, long thread, String name, String text, long time, int unread) {
        ConversationInfo c = new ConversationInfo();
        c.setThreadId(thread);
        c.setName(name);
        c.setAddress(name);
        c.setMessage(text);
        c.setTimestamp(time);
        c.setDate(day(time));
        c.setUnreadCount(unread);
        MessageEvent e = new MessageEvent();
        e.setType(type);
        e.setConversation(c);
        return e;
    }

    @Test
    public void messageEventsUpdateOrInsertRows() throws Exception {
        seed();
        open(5);
        // Type 0 updates a known thread: the shop row moves to the top with the new text. The
        // event's unread count is 0, yet the badge stays 1, the count the shop row had before.
        EventBus.getDefault().post(event(0, thread("AD-SHOPPY"), "AD-SHOPPY", "Sale ends tonight", NOW, 0));
        idle();
        assertEquals("AD-SHOPPY|Today|Sale ends tonight|1", shown().get(0));
        // Type 1 inserts an unknown thread as a new top row.
        EventBus.getDefault().post(event(1, 99, "+15550109999", "New here", NOW + 1000, 1));
        idle();
        assertEquals("+15550109999|Today|New here|1", shown().get(0));
        // Type 2 updates the bank row and drops its badge, so six rows remain with the bank first.
        EventBus.getDefault().post(event(2, thread("AX-HDFCBK"), "AX-HDFCBK", "Scheduled reply", NOW + 2000, 0));
        idle();
        assertEquals(Arrays.asList("AX-HDFCBK|Today|Scheduled reply|", "+15550109999|Today|New here|1",
                "AD-SHOPPY|Today|Sale ends tonight|1"), shown().subList(0, 3));
        assertEquals(6, shown().size());
    }

    /** Taps Filters, then the drawer entry, and hands the drawer's result back to Home. */
    static void filter(Activity home, int entry) throws Exception {
        // Home must start Drawer_Activity for a result with request code 100. The drawer finishes
        // after the tap, and its result code and intent are delivered back to Home.
        tap(home.findViewById(R.id.filter));
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(100, asked.requestCode);
        assertEquals(Drawer_Activity.class.getName(), asked.intent.getComponent().getClassName());
        Activity d = Robolectric.buildActivity(Drawer_Activity.class, asked.intent).setup().get();
        tap(d.findViewById(entry));
        assertTrue(d.isFinishing());
        shadowOf(home).receiveResult(asked.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
    }

    /** The toolbar's title, which Home compares, when the collapsing title shows the same. */
    static String title(Activity home) {
        // Gives "mismatch" unless the toolbar and collapsing titles agree, so each expected title
        // also checks that both were set.
        String t = ((Toolbar) home.findViewById(R.id.toolbar)).getTitle() + "";
        return t.equals(((CollapsingToolbarLayout) home.findViewById(R.id.collapsing_toll)).getTitle() + "") ? t : "mismatch";
    }

    /** The standard phone, with Alice pinned, the group in Junk and +2 blocked. */
    static Home_Activity sorted() throws Exception {
        // The first launch fills the database from the phone. After close(), types are rewritten:
        // Alice to 1 (pinned), the group to 2 (Junk), numbers starting "+" to 3 (Block), others to
        // 0. The group's name starts with "Alice", so only the parcel number is blocked. The
        // reopened Messages list shows three rows.
        seed();
        open(5);
        close();
        for (ConversationInfo c : db().getAllConversations()) {
            int type = c.getName().equals("Alice") ? 1 : c.getName().equals(GROUP) ? 2 : c.getName().startsWith("+") ? 3 : 0;
            db().updateConversation(c.getThreadId(), c.getMessage(), c.getTimestamp(), type, c.getUnreadCount());
        }
        return open(3);
    }

    @Test
    public void drawerFiltersShowEachTypeWithItsTitle() throws Exception {
        Home_Activity home = sorted();
        int[] entries = {R.id.known_person, R.id.unknown_person, R.id.transaction, R.id.promotion, R.id.junk, R.id.block, R.id.all_msg};
        String[] expected = {"Known:[Alice]", "Unknown:[AX-HDFCBK, AD-SHOPPY]", "Transactions:[AX-HDFCBK]",
                "Promotions:[AD-SHOPPY]", "Junk:[" + GROUP + "]", "Block:[+15550100002]", "Messages:[Alice, AX-HDFCBK, AD-SHOPPY]"};
        for (int i = 0; i < entries.length; i++) {
            filter(home, entries[i]);
            assertEquals(expected[i], title(home) + ":" + names());
            // Junk (index 4) and Block (index 5) hide the menu and new-message buttons, and the
            // other filters show them.
            boolean hidden = i == 4 || i == 5;
            assertFalse(hidden == home.findViewById(R.id.menu).isShown());
            assertFalse(hidden == home.findViewById(R.id.new_msg).isShown());
        }
    }
}
