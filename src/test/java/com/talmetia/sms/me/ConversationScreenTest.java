package com.talmetia.sms.me;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.Gravity;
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
import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.GroupRecipientSheet;
import com.talmetia.sms.me.fragment.NewMessageSheet;
import com.talmetia.sms.me.fragment.SingleRecipientSheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ConversationScreenTest {
    static final String BOB = "+15551234567";
    static final String ANN = "+15557654321";
    static final long DAY = 86400000L;
    static Application app;
    static Home_Activity home;

    @Before
    public void setUp() {
        Phone.install();
        Phone.acceptDefaultSms();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    static <T extends Fragment> T shownSheet(Activity a, Class<T> type) {
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Seeds the phone through a message file, as the start does. */
    static void seed(String... lines) throws Exception {
        File f = File.createTempFile("messages", ".tsv");
        try (FileWriter w = new FileWriter(f)) {
            w.write(String.join("\n", lines));
        }
        Phone.seed(f);
    }

    static String line(String address, long time, String box, String body) {
        return address + "\t" + time + "\t" + box + "\t" + body;
    }

    static ContentResolver resolver() {
        return app.getContentResolver();
    }

    static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        resolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** A received MMS in the thread: a picture, or a text part when png is null. */
    static long mms(long thread, long millis, byte[] png, String text, String... from) throws Exception {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("date", millis / 1000);
        v.put("msg_box", 1);
        v.put("m_type", 132);
        long id = Long.parseLong(resolver().insert(Uri.parse("content://mms"), v).getLastPathSegment());
        for (String a : from) {
            ContentValues addr = new ContentValues();
            addr.put("address", a);
            addr.put("type", 151);
            resolver().insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        }
        ContentValues p = new ContentValues();
        p.put("ct", png == null ? "text/plain" : "image/png");
        p.put("text", text);
        Uri part = resolver().insert(Uri.parse("content://mms/" + id + "/part"), p);
        if (png != null) {
            try (OutputStream o = resolver().openOutputStream(part)) {
                o.write(png);
            }
        }
        return id;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static long thread(String... addresses) {
        return Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(addresses)));
    }

    static View withText(View v, String text) {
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
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    static List<String> texts(View v) {
        return Phone.texts(v, new ArrayList<>());
    }

    /** Home opens, the row named so is tapped, and the conversation screen it starts opens. */
    static Message_Activity open(String name) throws Exception {
        home = (Home_Activity) Phone.launch(new Intent(app, Home_Activity.class));
        until(() -> withText(Home_Activity.recyclerView, name) != null);
        clickable(withText(Home_Activity.recyclerView, name)).performClick();
        Message_Activity m = (Message_Activity) Phone.launch(shadowOf(home).getNextStartedActivity());
        RecyclerView list = m.findViewById(R.id.message_recycler);
        until(() -> list.getChildCount() > 0);
        return m;
    }

    static List<String> shown(Message_Activity m) {
        return texts(m.findViewById(R.id.message_recycler));
    }

    static int count(String uri, String where, String... args) {
        try (Cursor c = resolver().query(Uri.parse(uri), null, where, args, null)) {
            return c.getCount();
        }
    }

    static String sent() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        if (sms.getLastSentTextMessageParams() != null) {
            return sms.getLastSentTextMessageParams().getDestinationAddress() + ":" + sms.getLastSentTextMessageParams().getText();
        }
        ShadowSmsManager.TextMultipartParams p = sms.getLastSentMultipartTextMessageParams();
        return p == null ? null : p.getDestinationAddress() + ":" + String.join("", p.getParts());
    }

    @Test
    public void opensThreadFromHomeOldestFirstAndMarksItRead() throws Exception {
        long old = (System.currentTimeMillis() - 3 * DAY) / 60000 * 60000;
        long now = System.currentTimeMillis();
        contact("Bob", BOB);
        seed(line(BOB, old, "inbox", "first"), line(BOB, old + 5000, "sent", "second"), line(BOB, now, "inbox", "third"));
        long tid = thread(BOB);
        mms(tid, old + 120000, png(), null, BOB);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify((int) tid, new Notification.Builder(app, "sms").setSmallIcon(R.drawable.ic_notification_icon).build());
        Message_Activity m = open("Bob");
        SimpleDateFormat full = new SimpleDateFormat("dd/MM/yyyy h:mm a");
        String today = "Today " + m.getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(now));
        assertEquals(Arrays.asList(full.format(new Date(old)), "first", "second", full.format(new Date(old + 120000)), today, "third"), shown(m));
        RecyclerView list = m.findViewById(R.id.message_recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(Gravity.START, ((LinearLayout) list.getChildAt(0)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.END, ((LinearLayout) list.getChildAt(1)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.image).getVisibility());
        assertEquals("Bob", ((TextView) m.findViewById(R.id.title)).getText().toString());
        assertTrue(m.findViewById(R.id.profile_1).isShown());
        until(() -> count("content://mms-sms/conversations/" + tid, "read = 0") == 0);
        assertEquals(0, count("content://mms-sms/conversations/" + tid, "read = 0"));
        MessageDatabase db = new MessageDatabase(app);
        until(() -> "third".equals(db.getConversation(tid).getMessage()));
        assertEquals(0, db.getConversation(tid).getUnreadCount());
        assertEquals("third", db.getConversation(tid).getMessage());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void shortCodeSenderShowsNoSupport() throws Exception {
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
        until(() -> false);
        assertNull(sent());
        assertEquals(1, count("content://sms", null));
        input.setText("On my way");
        m.findViewById(R.id.send).performClick();
        until(() -> shown(m).contains("On my way"));
        assertEquals(BOB + ":On my way", sent());
        assertEquals(1, count("content://mms-sms/conversations/" + tid, "body = ?", "On my way"));
        assertTrue(shown(m).contains("On my way"));
        assertEquals("", input.getText().toString());
        assertEquals("On my way", new MessageDatabase(app).getConversation(tid).getMessage());
        until(() -> withText(Home_Activity.recyclerView, "On my way") != null);
        assertNotNull(withText(Home_Activity.recyclerView, "On my way"));
    }

    @Test
    public void groupSendFansOutAndCallPicksANumber() throws Exception {
        long tid = thread(BOB, ANN);
        mms(tid, System.currentTimeMillis() - 60000, null, "hi all", BOB, ANN);
        Message_Activity m = open(BOB + " & " + ANN);
        ((EditText) m.findViewById(R.id.msg_view)).setText("Meet at 5");
        m.findViewById(R.id.send).performClick();
        until(() -> shown(m).contains("Meet at 5"));
        // the group message in the group thread (its SMS id equals the MMS id shown last), then ANN's own,
        // which the clean-up removes from ANN's single thread
        assertEquals(Arrays.asList("hi all", "Meet at 5"), bodies(m));
        assertEquals(1, count("content://mms-sms/conversations/" + tid, "address = ?", BOB + ";" + ANN));
        assertEquals(ANN + ":Meet at 5", sent());
        assertEquals(0, count("content://sms", "address = ?", ANN));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        m.findViewById(R.id.call).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> withText(picker, ANN) != null);
        clickable(withText(picker, ANN)).performClick();
        assertEquals("tel:" + ANN, shadowOf(m).getNextStartedActivity().getDataString());
        m.findViewById(R.id.info).performClick();
        until(() -> shownSheet(m, GroupRecipientSheet.class) != null);
        List<String> members = texts(shownSheet(m, GroupRecipientSheet.class).getView());
        assertTrue(members.contains(BOB) && members.contains(ANN));
    }

    @Test
    public void selectedMessagesAreDeletedAndAnEmptyThreadLeavesHome() throws Exception {
        long now = System.currentTimeMillis();
        seed(line(BOB, now - 120000, "inbox", "one"), line(BOB, now - 60000, "inbox", "two"));
        long tid = thread(BOB);
        Message_Activity m = open(BOB);
        m.findViewById(R.id.delete).performClick();
        assertEquals("Select message...!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        select(m, "two");
        assertTrue(m.findViewById(R.id.delete).isShown());
        m.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        until(() -> false);
        assertEquals(Arrays.asList("one"), bodies(m));
        assertEquals(0, count("content://sms", "body = ?", "two"));
        assertNotNull(withText(Home_Activity.recyclerView, "one"));
        select(m, "one");
        m.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        until(() -> false);
        assertTrue(m.isFinishing());
        assertEquals(0, count("content://sms", null));
        assertNull(new MessageDatabase(app).getConversation(tid));
        assertNull(withText(Home_Activity.recyclerView, BOB));
    }

    static void select(Message_Activity m, String body) {
        clickable(withText(m.findViewById(R.id.message_recycler), body)).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
    }

    static List<String> bodies(Message_Activity m) {
        List<String> out = new ArrayList<>();
        RecyclerView list = m.findViewById(R.id.message_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.body)).getText().toString());
        }
        return out;
    }

    @Test
    public void failedMessageIsResent() throws Exception {
        seed(line(BOB, System.currentTimeMillis() - 120000, "inbox", "hello"));
        ContentValues v = new ContentValues();
        v.put("address", BOB);
        v.put("body", "did not go");
        v.put("date", System.currentTimeMillis() - 60000);
        resolver().insert(Uri.parse("content://sms/failed"), v);
        Message_Activity m = open(BOB);
        clickable(withText(m.findViewById(R.id.message_recycler), m.getString(R.string.message_not_delivered))).performClick();
        until(() -> sent() != null);
        assertEquals(BOB + ":did not go", sent());
        until(() -> bodies(m).size() == 3);
        assertEquals(Arrays.asList("hello", "did not go", "did not go"), bodies(m));
    }

    @Test
    public void callAsksPermissionThenCallsTheNumber() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "ring me"));
        Message_Activity m = open(BOB);
        m.findViewById(R.id.call).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(m).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        m.findViewById(R.id.call).performClick();
        Intent call = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + BOB, call.getDataString());
    }

    @Test
    public void infoOpensSheetWithThePictures() throws Exception {
        seed(line(BOB, System.currentTimeMillis() - 120000, "inbox", "look"));
        mms(thread(BOB), System.currentTimeMillis() - 60000, png(), null, BOB);
        Message_Activity m = open(BOB);
        m.findViewById(R.id.info).performClick();
        until(() -> false);
        Fragment sheet = shownSheet(m, SingleRecipientSheet.class);
        assertEquals(SingleRecipientSheet.class, sheet.getClass());
        RecyclerView images = sheet.getView().findViewById(R.id.images);
        assertEquals(1, images.getAdapter().getItemCount());
        assertTrue(texts(sheet.getView()).contains(BOB));
    }

    @Test
    public void quickResponseFillsTheInput() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "hi"));
        Message_Activity m = open(BOB);
        m.findViewById(R.id.quick_response).performClick();
        until(() -> false);
        NewMessageSheet sheet = shownSheet(m, NewMessageSheet.class);
        ListView list = (ListView) sheet.getView();
        list.performItemClick(null, 1, 1);
        until(() -> false);
        assertEquals("Thanks!", ((EditText) m.findViewById(R.id.msg_view)).getText().toString());
        assertFalse(sheet.isAdded());
    }

    @Test
    public void toolBarTogglesAndItsLabelsCollapseAfterScrolling() throws Exception {
        seed(line(BOB, System.currentTimeMillis(), "inbox", "hi"));
        Message_Activity m = open(BOB);
        View tools = m.findViewById(R.id.tool_lay);
        m.findViewById(R.id.attachment).performClick();
        until(() -> false);
        assertTrue(tools.isShown());
        View label = m.findViewById(R.id.t_gallery);
        m.findViewById(R.id.horizontal_scroll).scrollTo(40, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(label.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        until(() -> false);
        assertFalse(label.isShown());
        m.findViewById(R.id.attachment).performClick();
        until(() -> false);
        assertFalse(tools.isShown());
    }

    @Test
    public void storedDarkModeApplies() throws Exception {
        AppMain.setDark(true);
        seed(line(BOB, System.currentTimeMillis(), "inbox", "hi"));
        Message_Activity m = open(BOB);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, m.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
