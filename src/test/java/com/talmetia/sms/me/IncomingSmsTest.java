/*
 * Robolectric tests of what happens when an SMS arrives. deliver() builds a raw SMS-DELIVER PDU
 * and wraps it in the platform's deliver intent. receive() hands that intent to a fresh
 * Sms_Receiver, and runServices() then runs every service it started as a NotificationService. A
 * test must therefore call runServices, and idle before reading screens, ahead of its checks. The
 * checks read the phone's SMS provider, the app's MessageDatabase, the text on open activities,
 * posted notifications and their actions, the clipboard and widget broadcasts. stored() seeds a
 * conversation in both the provider and the database so that a sender is already known.
 */
package com.talmetia.sms.me;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.Receiver.Sms_Receiver;
import com.talmetia.sms.me.Service.NotificationService;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    /**
     * Taken once when the class loads, so every PDU and seeded row in a run share one clock;
     * seeded rows sit one minute before it.
     */
    static final long NOW = System.currentTimeMillis();

    @Before
    public void setUp() {
        Phone.started();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each round advances the main looper by 200 ms, then sleeps 30 ms of real time so work on
     * other threads can post back; idle(20) moves the looper on four seconds.
     */
    static void idle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) as the radio hands it over: sender, UCS-2 body, UTC time stamp. */
    static Intent deliver(String from, String body, long when) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Service centre address length 0, so the PDU goes straight on to its first octet.
        p.write(0);
        // First octet: message type deliver in the low two bits, with bit 0x04 set to say no more
        // messages follow.
        p.write(0x04);
        String digits = from.replace("+", "");
        if (digits.matches("\\d+")) {
            // For a numeric address the length counts digits, not octets, and the type is
            // international (0x91) when the number began with + and unknown (0x81) otherwise.
            p.write(digits.length());
            p.write(from.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                // Digits go two per octet with the second digit in the high nibble, and an odd
                // count pads with 0xF: 12345 becomes 0x21 0x43 0xF5.
                int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                p.write(hi << 4 | (digits.charAt(i) - '0'));
            }
        } else {
            // Any sender with a non-digit is packed as 7-bit text in ceil(7n/8) octets; a
            // nine-character sender id takes 63 bits, so 8 octets.
            byte[] a = new byte[(from.length() * 7 + 7) / 8];
            for (int i = 0; i < from.length(); i++) {
                int bit = i * 7, c = from.charAt(i);
                a[bit / 8] |= c << (bit % 8);
                // A character starting at bit offset 0 or 1 fits in its octet; from offset 2 up
                // its upper bits spill into the next one, e.g. the second character starts at bit
                // 7, leaving one bit in octet 0 and six in octet 1.
                if (bit % 8 > 1) {
                    a[bit / 8 + 1] |= c >> (8 - bit % 8);
                }
            }
            // For a 7-bit address the length field counts semi-octets of packed data, rounded up:
            // nine characters give (63 + 3) / 4 = 16. The type byte 0xD0 marks the address as
            // alphanumeric.
            p.write((from.length() * 7 + 3) / 4);
            p.write(0xD0);
            p.write(a, 0, a.length);
        }
        // Protocol id 0, then data coding 0x08, which says the user data is UCS-2.
        p.write(0);
        p.write(0x08);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(when);
        // The time stamp is in UTC with a zero time-zone field; each of the seven values is two
        // BCD digits with the units in the high nibble, so 25 is written 0x52.
        int[] f = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : f) {
            p.write((v % 10) << 4 | v / 10);
        }
        // For UCS-2 the user data length is the octet count, two per character: Hi gives 4.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        p.write(ud.length);
        p.write(ud, 0, ud.length);
        // Shaped like the platform's SMS_DELIVER intent, with pdus and format extras; setPackage
        // keeps the broadcast sent in the first test within this app.
        return new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app().getPackageName())
                .putExtra("pdus", new Object[]{p.toByteArray()}).putExtra("format", "3gpp");
    }

    static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        // The number goes in data1, so a sender with this number can resolve to the display name.
        v.put("data1", number);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** A conversation the app already stores for this sender, on the phone's thread of an earlier sent text. */
    static ConversationInfo stored(String address, int type) {
        // Type 2 stores the earlier text as sent; its thread_id is read back so the app's row
        // points at the phone's own thread.
        Uri uri = Phone.sms(address, NOW - 60000, 2, "earlier");
        Cursor c = app().getContentResolver().query(uri, new String[]{"thread_id"}, null, null, null);
        c.moveToFirst();
        ConversationInfo info = new ConversationInfo();
        info.setThreadId(c.getLong(0));
        c.close();
        info.setName(address);
        info.setAddress(address);
        info.setMessage("earlier");
        info.setDate("01/01/2020");
        info.setTimestamp(NOW - 60000);
        // The type is stored as given; the blocked-sender test passes 3 and then finds the row in
        // getConversations(3).
        info.setType(type);
        new MessageDatabase(app()).saveConversation(info);
        return info;
    }

    /** Delivers the SMS as the phone does (a new receiver per broadcast) and runs the services it started. */
    static void receive(String from, String body) throws Exception {
        // The receiver is called directly, so no registration is involved; the first test goes
        // through sendBroadcast instead.
        new Sms_Receiver().onReceive(app(), deliver(from, body, NOW));
        runServices();
    }

    static void runServices() throws Exception {
        idle(2);
        // Drains every started service intent and runs each one as NotificationService, whatever
        // component it names, with flags 0 and start id 1.
        for (Intent svc; (svc = shadowOf(app()).getNextStartedService()) != null; ) {
            Robolectric.buildService(NotificationService.class, svc).create().startCommand(0, 1);
        }
    }

    static List<Notification> notes() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(title)) {
                return a;
            }
        }
        // Returns null when no action has that title; the copy-code test relies on this for its
        // no-code case.
        return null;
    }

    static List<String> screen(Activity a) {
        return Phone.texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void newSenderBecomesNamedConversationOnHomeWithNotification() throws Exception {
        // The contact makes the new sender known and named; the other inbox text gives Home an
        // existing thread before it opens.
        contact("Alice", "+15550100001");
        Phone.sms("+15550100002", NOW - 60000, 1, "old one");
        Home_Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        // Home is up and idle before the text comes in, so the new row must reach a screen that is
        // already showing.
        idle(20);
        app().sendBroadcast(deliver("+15550100001", "Hello there", NOW));
        runServices();
        Cursor c = app().getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"thread_id"},
                "address = ? AND body = ?", new String[]{"+15550100001", "Hello there"}, null);
        assertTrue(c.moveToFirst());
        ConversationInfo row = new MessageDatabase(app()).getConversation(c.getLong(0));
        c.close();
        assertEquals("Alice", row.getName());
        assertEquals(1, row.getKnown());
        assertEquals("Hello there", row.getMessage());
        assertEquals(1, row.getUnreadCount());
        assertEquals(0, row.getCategory());
        idle(2);
        List<String> texts = screen(home);
        // The four texts from the name on are the row's name, day label, last message and unread
        // count.
        assertEquals(Arrays.asList("Alice", "Today", "Hello there", "1"), texts.subList(texts.indexOf("Alice"), texts.indexOf("Alice") + 4));
        assertEquals("Alice", notes().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", notes().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        boolean widget = false;
        // At least one broadcast sent along the way must ask the app widgets to update.
        for (Intent b : shadowOf(app()).getBroadcastIntents()) {
            widget |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(b.getAction());
        }
        assertTrue(widget);
    }

    @Test
    public void knownSenderUpdatesOpenThreadAndHome() throws Exception {
        ConversationInfo bob = stored("+15550100003", 0);
        Home_Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        idle(20);
        Message_Activity thread = Robolectric.buildActivity(Message_Activity.class,
                new Intent(app(), Message_Activity.class).putExtra("data", bob)).setup().get();
        // Both screens are open before the text arrives, so the check is that they refresh in
        // place.
        idle(10);
        receive("+15550100003", "Running late");
        idle(2);
        assertTrue(screen(thread).toString(), screen(thread).contains("Running late"));
        assertTrue(screen(home).toString(), screen(home).contains("Running late"));
        ConversationInfo row = new MessageDatabase(app()).getConversation(bob.getThreadId());
        assertEquals("Running late", row.getMessage());
        // Still one conversation: the known sender's text joins the stored row instead of adding
        // another.
        assertEquals(1, new MessageDatabase(app()).getAllConversations().size());
        assertEquals("Running late", notes().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void readActionOpensHomeThenThreadAndCancelsNotification() throws Exception {
        ConversationInfo bob = stored("+15550100003", 0);
        receive("+15550100003", "Call me");
        // Drops activities started earlier, so the next two come only from the Read action.
        shadowOf(app()).clearNextStartedActivities();
        action(notes().get(0), "Read").actionIntent.send();
        idle(2);
        // Robolectric hands back the last started first: the thread on top of Home
        Intent top = shadowOf(app()).getNextStartedActivity();
        Intent below = shadowOf(app()).getNextStartedActivity();
        assertEquals(Message_Activity.class.getName(), top.getComponent().getClassName());
        assertEquals(bob.getThreadId(), ((ConversationInfo) top.getSerializableExtra("data")).getThreadId());
        assertEquals(Home_Activity.class.getName(), below.getComponent().getClassName());
        // Pressing Read must also remove the notification.
        assertTrue(notes().isEmpty());
    }

    @Test
    public void blockedConversationGetsNoNotification() throws Exception {
        stored("+15550100004", 3);
        receive("+15550100004", "Let me in");
        assertTrue(notes().isEmpty());
        assertEquals("Let me in", new MessageDatabase(app()).getConversations(3).get(0).getMessage());
    }

    /** Copy Code needs a code and "otp" or a leading "<#>"; it copies a 6-digit run, else the last 4-digit number. */
    @Test
    public void otpCopyCodePutsCodeOnClipboard() throws Exception {
        // The second case has 1234 and 5678 but no six-digit run, so the last four-digit number,
        // 5678, is copied; the third has six digits but neither otp nor a leading <#>.
        String[][] cases = {
                {"+15550100005", "Your OTP is 482913, do not share", "482913"},
                {"+15550100006", "<#> Use 1234 with ref 5678 today", "5678"},
                {"+15550100007", "Order 123456 has shipped", null},
        };
        ClipboardManager clip = app().getSystemService(ClipboardManager.class);
        for (String[] k : cases) {
            receive(k[0], k[1]);
            // The newest notification is taken as the one for this case.
            Notification n = notes().get(notes().size() - 1);
            assertEquals(k[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Notification.Action copy = action(n, "Copy Code");
            // With no expected code, the notification must carry no Copy Code action at all.
            if (k[2] == null) {
                assertNull(copy);
                continue;
            }
            copy.actionIntent.send();
            idle(1);
            assertEquals(k[2], clip.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Otp copy successfully", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void senderWhoseNumberHoldsAStoredShortCodeGetsItsOwnConversation() throws Exception {
        ConversationInfo code = stored("12345", 0);
        // The sender's digits contain 12345, yet the stored short-code row must keep its message,
        // and a second conversation must appear.
        receive("+15551234567", "Not the bank");
        MessageDatabase db = new MessageDatabase(app());
        assertEquals("earlier", db.getConversation(code.getThreadId()).getMessage());
        assertEquals(2, db.getAllConversations().size());
    }

    /** A long text in two parts, as the radio hands it over: a concatenation header (ref 7) ahead of each part. */
    @Test
    public void longSmsInPartsIsOneMessage() throws Exception {
        Object[] parts = new Object[2];
        for (int n = 1; n <= 2; n++) {
            // The first three UCS-2 characters carry the header bytes 05 00 03 07 02 n: header
            // length 5, element 00 of length 3, reference 7, two parts, part n; the text follows
            // them.
            Intent one = deliver("+15550100010", "\u0500\u0307" + (char) (0x200 | n) + (n == 1 ? "Hello " : "world"), NOW);
            byte[] pdu = (byte[]) ((Object[]) one.getSerializableExtra("pdus"))[0];
            // Sets the user-data-header bit in the first octet, which sits at index 1 after the
            // zero service-centre length.
            pdu[1] |= 0x40;
            parts[n - 1] = pdu;
        }
        // One intent carries both parts, replacing the pdus of an empty-bodied deliver intent, and
        // the receiver must join them into one row.
        new Sms_Receiver().onReceive(app(), deliver("+15550100010", "", NOW).putExtra("pdus", parts));
        runServices();
        Cursor c = app().getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"body"},
                "address = ?", new String[]{"+15550100010"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Hello world", c.getString(0));
        c.close();
        assertEquals("Hello world", new MessageDatabase(app()).getAllConversations().get(0).getMessage());
    }

    /** New senders: a sender-id title with a masked account number is a transaction, without one a promotion. */
    @Test
    public void newSendersAreCategorised() throws Exception {
        // Sender ids like these take the 7-bit address branch of deliver().
        receive("AD-HDFCBK", "Rs 500 debited from a/c XX1234");
        receive("AD-SHOPPY", "Big sale today only");
        // A numeric sender must stay in category 0 even though its text holds a masked number and
        // a string shaped like a sender id.
        receive("+15550100008", "Code XX1234 for AB-CDEFGH");
        MessageDatabase db = new MessageDatabase(app());
        Map<String, Integer> category = new HashMap<>();
        for (ConversationInfo i : db.getAllConversations()) {
            category.put(i.getName(), i.getCategory());
        }
        assertEquals(Integer.valueOf(1), category.get("AD-HDFCBK"));
        assertEquals(Integer.valueOf(2), category.get("AD-SHOPPY"));
        assertEquals(Integer.valueOf(0), category.get("+15550100008"));
    }
}
