/*
 * Robolectric tests for the new-message composer, driven the way a user would: contacts are
 * inserted into the contacts provider, Home_Activity is launched, the composer sheet is opened
 * through NewMessageFragment.instance, and the To and message fields are filled before Send is
 * clicked. Sends are checked through the shadow SmsManager's last text or multimedia params and
 * through the next activity Home starts. The static helpers here (app, contact, until, home,
 * sheet, reset) are also imported by ContactsTest. Static lists and the fragment instance live on
 * between tests in one sandbox, so setUp must call reset before anything is launched.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.NewMessageFragment;
import com.talmetia.sms.me.model.ConversationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
    /**
     * Every helper gets the context from here, so all tests share Robolectric's one application,
     * its content resolver and its permission state.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The order matters: the phone host is installed and the app made default SMS app first, then
     * statics are cleared, then permissions are granted, all before any screen starts.
     */
    @Before
    public void setUp() {
        Phone.install();
        Phone.acceptDefaultSms();
        reset();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Statics outlive a test in the same sandbox. */
    static void reset() {
        // Leftover contacts would break the size checks such as contactItems.size() == 1, and a
        // stale fragment instance would let sheet() return the previous test's view.
        AppPaths.contactItems.clear();
        Home_Activity.contacts.clear();
        NewMessageFragment.instance = null;
        // Clearing both records lets a test treat a null last-sent record as "nothing sent in this
        // test".
        sms().clearLastSentMultipartTextMessageParams();
        sms().clearLastSentMultimediaMessageParams();
    }

    /**
     * The row carries only display_name and data1, which is enough for the app to list "Alice"
     * with "5551234"; calling it twice adds two rows.
     */
    static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** Idles the main looper until the condition holds (bounded). */
    static boolean until(BooleanSupplier c) throws InterruptedException {
        // Each pass runs 100 ms of main-looper time, then sleeps 20 ms of real time so the app's
        // own threads can finish and post back. The bound is 10 s of wall-clock time, not looper
        // time.
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more, so false means it timed out; callers that do not
        // assert the result simply go on and fail at the next assertion.
        return c.getAsBoolean();
    }

    static Home_Activity home(Intent extra) throws Exception {
        // A caller's intent keeps its extras, and only its component is overwritten to point at
        // Home_Activity.
        Intent i = extra == null ? new Intent() : extra;
        i.setClass(app(), Home_Activity.class);
        return (Home_Activity) Phone.launch(i);
    }

    static View sheet() throws InterruptedException {
        // If the fragment never appears within the bound, the next line throws a
        // NullPointerException, so a composer that did not open fails here.
        until(() -> NewMessageFragment.instance != null && NewMessageFragment.instance.getView() != null);
        return NewMessageFragment.instance.getView();
    }

    static void type(View sheet, String to, String text) {
        ((TextView) sheet.findViewById(R.id.to)).setText(to);
        ((EditText) sheet.findViewById(R.id.message)).setText(text);
        // Send is always clicked, even with blank fields, which lets tests check that empty input
        // sends nothing.
        sheet.findViewById(R.id.send).performClick();
    }

    static ShadowSmsManager sms() {
        return (ShadowSmsManager) shadowOf(SmsManager.getDefault());
    }

    @Test
    public void fabOpensComposerThatSendsToContactAndOpensConversation() throws Exception {
        contact("Alice", "5551234");
        // Contacts are loaded off the main thread, so the test waits until the one inserted
        // contact reaches AppPaths.contactItems before it opens the composer.
        Home_Activity home = home(null);
        assertTrue(until(() -> AppPaths.contactItems.size() == 1));
        home.findViewById(R.id.new_msg).performClick();
        View sheet = sheet();
        // the user types "Al" and takes the suggestion
        MultiAutoCompleteTextView to = sheet.findViewById(R.id.to);
        to.setText("Al");
        // The cursor is put after "Al" so the tokenizer sees a two-letter token to complete; the
        // wait lets the filter run until exactly one suggestion is shown.
        to.setSelection(2);
        until(() -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        // Committing completion 0 picks the first row, and the tokenizer rewrites the field to
        // "Alice <5551234>, " with a trailing separator.
        to.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertEquals("Alice <5551234>, ", to.getText().toString());
        type(sheet, to.getText().toString(), "hello");
        until(() -> sms().getLastSentMultipartTextMessageParams() != null); // the library sends from a thread of its own
        assertEquals("5551234", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("[hello]", sms().getLastSentMultipartTextMessageParams().getParts().toString());
        // After sending, Home starts Message_Activity with the conversation under the "data"
        // extra, named after the contact and not the number.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Message_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("Alice", ((ConversationInfo) next.getSerializableExtra("data")).getName());
    }

    @Test
    public void widgetButtonOpensComposerAndEmptyRecipientOrTextSendsNothing() throws Exception {
        // the widget's button, with Home already open
        Home_Activity home = home(null);
        // The widget's path is a new intent with extra type 1 sent to the running Home, not a
        // fresh launch.
        home.onNewIntent(new Intent(app(), Home_Activity.class).putExtra("type", 1));
        View sheet = sheet();
        // Two refused sends: the first has a number but only spaces as text, the second has text
        // but only a separator as recipient.
        type(sheet, "5550000", "  ");
        type(sheet, " , ", "hi");
        assertNull(sms().getLastSentMultipartTextMessageParams());
        // Nothing was sent and no conversation screen was started, so both sends were dropped
        // before reaching the radio.
        assertNull(shadowOf(home).getNextStartedActivity());
        // a typed number loses its separators, and with no photo the thread keeps none (the header's default avatar)
        type(sheet, "+1 555-010-0077", "hi");
        until(() -> sms().getLastSentMultipartTextMessageParams() != null);
        assertEquals("+15550100077", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The thread id of the opened conversation is used to read back the stored row from
        // MessageDatabase.
        ConversationInfo sent = (ConversationInfo) shadowOf(home).getNextStartedActivity().getSerializableExtra("data");
        ConversationInfo stored = new MessageDatabase(app()).getConversation(sent.getThreadId());
        assertEquals("hi", stored.getMessage());
        assertEquals("+15550100077", stored.getAddress());
        assertNull(stored.getPhoto());
    }

    @Test
    public void pickersAttachToTheComposerAndSendAsMms() throws Exception {
        Home_Activity home = home(null);
        home.findViewById(R.id.new_msg).performClick();
        View sheet = sheet();
        TextView attachment = sheet.findViewById(R.id.attachment);
        // a video over the size limit is refused
        File big = file("big.mp4", 0);
        // 11 << 20 is 11,534,336 bytes (11 MiB), written as a sparse length rather than real data,
        // so it is over the composer's limit.
        new RandomAccessFile(big, "rw").setLength(11 << 20);
        pick(home, sheet, R.id.video, new Intent().setData(Uri.fromFile(big)));
        // A refused pick leaves the attachment label hidden.
        assertFalse(attachment.isShown());
        // The audio picker answers with a file path in the "path" extra, while the video and file
        // pickers answer with a data Uri.
        pick(home, sheet, R.id.audio, new Intent().putExtra("path", file("song.mp3", 100).getPath()));
        // The label is a ✖ mark (U+2716), a space, and the file name.
        assertEquals("\u2716 song.mp3", attachment.getText().toString());
        // the file picker sorts by type: a pdf goes as a document, replacing the song
        pick(home, sheet, R.id.file, new Intent().setData(Uri.fromFile(file("notes.pdf", 100))));
        assertEquals("\u2716 notes.pdf", attachment.getText().toString());
        // An empty text with an attachment still sends, as MMS only; the next two lines check that
        // no plain text went out.
        type(sheet, "5551234", "");
        assertNotNull(sms().getLastSentMultimediaMessageParams());
        assertNull(sms().getLastSentMultipartTextMessageParams());
        // One part matches either an audio type or the PDF type and it is the PDF, so the song was
        // replaced and not sent with it.
        try (Cursor parts = app().getContentResolver().query(Uri.parse("content://mms/part"), null, "ct like 'audio%' or ct = ?",
                new String[]{"application/pdf"}, null)) {
            assertEquals(1, parts.getCount());
            parts.moveToFirst();
            assertEquals("application/pdf", parts.getString(parts.getColumnIndex("ct")));
        }
    }

    @Test
    public void sendToStoredConversationUpdatesItsRow() throws Exception {
        // Seeds one stored thread for 5551234 with the body "earlier" through the phone host
        // before Home loads.
        Phone.sms("5551234", 1000, 1, "earlier");
        Home_Activity home = home(null);
        MessageDatabase db = new MessageDatabase(app());
        assertTrue(until(() -> db.getConversations(0).size() == 1));
        home.findViewById(R.id.new_msg).performClick();
        type(sheet(), "5551234", "reply");
        // A single idle with no waiting: the row update must already be queued on the main looper
        // by the time the click returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reply", db.getConversations(0).get(0).getMessage());
        // The count stays 1, so sending to a known number updates that thread's row instead of
        // adding a second one.
        assertEquals(1, db.getConversations(0).size());
        assertTrue(Phone.texts(home.findViewById(R.id.listView), new ArrayList<>()).contains("reply"));
    }

    /**
     * The file goes in the cache dir and holds size zero bytes; a size of 0 gives an empty file.
     */
    static File file(String name, int size) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[size]);
        }
        return f;
    }

    /** Taps a picker button in the composer and answers Home's request with the picked data. */
    static void pick(Activity home, View sheet, int button, Intent result) {
        // The picker button makes Home start a request; the shadow then answers that same request
        // intent with RESULT_OK and the given data.
        sheet.findViewById(button).performClick();
        ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(req.intent, Activity.RESULT_OK, result);
        // Idling runs what the result handler posts, so the attachment label is updated before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
