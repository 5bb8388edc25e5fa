/*
 * Robolectric tests for each way to attach media in a conversation: camera, video capture, gallery
 * and video pickers, file chooser, voice note and keyboard GIF. Each test calls open(), which sets
 * the static home and msg that every helper reads. It then taps a tool, answers the tool's result
 * request with a file the test wrote, and checks the stored MMS parts, the SmsManager record of
 * the last sent MMS, the newest message row and Home's preview text. setUp resets the FileProvider
 * cache and the SmsManager records before it installs the app, seeds one SMS from NUM and grants
 * permissions.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipDescription;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.constant.AppPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    /**
     * Used both as the sender and as the name Home shows for the thread, since open() waits for
     * this text.
     */
    static final String NUM = "5551234567";
    /**
     * Set by open() and read by rows, lastRow, time and the tests; because they are static, each
     * test must call open() before using them.
     */
    static Home_Activity home;
    static Message_Activity msg;

    /** The phone with one received SMS, this app default, and the permissions Home asks for. */
    @Before
    public void setUp() throws Exception {
        // Must run before any getUriForFile call in this test, including the ones shared() makes.
        freshFileProvider();
        // The SmsManager keeps its record of what it last sent, too
        shadowOf(sms()).clearLastSentMultimediaMessageParams();
        shadowOf(sms()).clearLastSentMultipartTextMessageParams();
        Phone.install();
        Phone.acceptDefaultSms();
        grant(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Phone.sms(NUM, System.currentTimeMillis() - 60000, 1, "hello");
    }

    /** FileProvider keeps the roots of the first test's folders; each test has its own. */
    static void freshFileProvider() throws Exception {
        // Private static field read by reflection; this throws NoSuchFieldException if the
        // FileProvider library names it differently.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... p) {
        shadowOf(app()).grantPermissions(p);
    }

    static void until(BooleanSupplier c) throws Exception {
        // Up to 40 rounds of 200 ms looper time plus a 20 ms real sleep, so 8 s of looper time at
        // most. With a condition that is already true, as in until(() -> true), it only idles the
        // looper once to flush posted work.
        for (int i = 0; i < 40 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View v) {
        return Phone.texts(v, new ArrayList<>());
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static void open() throws Exception {
        open(NUM);
    }

    /** Home lists the thread; a tap on its row opens the conversation. */
    static void open(String name) throws Exception {
        home = (Home_Activity) Phone.launch(new Intent(app(), Home_Activity.class));
        until(() -> texts(home).contains(name));
        RecyclerView list = home.findViewById(R.id.listView);
        // Clicks every row whose texts contain the name, not just the first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(home).getNextStartedActivityForResult(); // every start is on both lists
        // Launches the intent Home recorded, so msg is the conversation the row opened, then waits
        // until it has at least one message row.
        msg = (Message_Activity) Phone.launch(shadowOf(home).getNextStartedActivity());
        until(() -> rows().getAdapter().getItemCount() > 0);
    }

    static RecyclerView rows() {
        return msg.findViewById(R.id.message_recycler);
    }

    static View lastRow() {
        RecyclerView rv = rows();
        int exactly = View.MeasureSpec.EXACTLY;
        // A detached RecyclerView has laid out no children; measuring and laying it out at 480 by
        // 4000 pixels creates them, and the last child is taken as the newest message.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(4000, exactly));
        rv.layout(0, 0, 480, 4000);
        return rv.getChildAt(rv.getChildCount() - 1);
    }

    /** Taps a tool and returns the intent it starts for a result. */
    static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Discards the plain-start record each start also leaves, so the for-result record read
        // next belongs to this tap.
        shadowOf(a).getNextStartedActivity();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        return r == null ? null : r.intent;
    }

    static void answer(Activity a, Intent request, int code, Intent data) throws Exception {
        // Delivers the result to the activity's onActivityResult, then idles so any work the
        // result posts runs before the test reads state.
        shadowOf(a).receiveResult(request, code, data);
        until(() -> true);
    }

    /** Content types of the MMS parts (smil left out), oldest first. */
    static List<String> parts() {
        List<String> out = new ArrayList<>();
        // Ordered by _id, so the list follows insertion order; e.g. a recorded video, then a
        // gallery photo, then a picked clip gives video/3gpp, image/jpeg, video/3gpp.
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"ct"}, "ct != ?", new String[]{"application/smil"}, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    static SmsManager sms() {
        return SmsManager.getDefault();
    }

    /** A file that another app holds, shared as a content URI. */
    static Uri shared(String name, byte[] bytes) throws Exception {
        File f = new File(app().getCacheDir(), "other/" + name);
        f.getParentFile().mkdirs();
        write(f, bytes);
        // The authority must be the app's provider and its paths must cover the cache folder, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(app(), "com.messenger.os.ios.provider", f);
    }

    static byte[] jpeg() {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        // A blank 8 by 8 bitmap at JPEG quality 90, so the bytes are a real image that decoders
        // accept.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    static void write(File f, byte[] bytes) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes);
        }
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraPhotoIsSentAsMmsAndShown() throws Exception {
        open();
        Intent capture = tap(msg, R.id.camera);
        // The capture request must name the camera action and carry an output URI from the app's
        // own provider.
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        assertEquals("com.messenger.os.ios.provider", ((Uri) capture.getParcelableExtra("output")).getAuthority());
        // the camera app writes the photo into the file shared with it
        write(new File(AppPaths.imageDirectory, AppMain.getCapturedImageName()), jpeg());
        // Null data: with an output URI the result carries no intent, and the app reads the file
        // it shared.
        answer(msg, capture, Activity.RESULT_OK, null);
        assertEquals(List.of("image/jpeg"), parts());
        assertNotNull(shadowOf(sms()).getLastSentMultimediaMessageParams());
        assertEquals(View.VISIBLE, lastRow().findViewById(R.id.image).getVisibility());
        // Home, still alive behind the thread, now previews the thread as Multi Media.
        assertTrue(texts(home).contains("Multi Media"));
    }

    @Test
    public void cancelledCaptureDeletesItsFile() throws Exception {
        open();
        Intent photo = tap(msg, R.id.camera);
        File f = new File(AppPaths.imageDirectory, AppMain.getCapturedImageName());
        // The tap itself creates the capture file, so a cancel has something to remove.
        assertTrue(f.exists());
        answer(msg, photo, Activity.RESULT_CANCELED, null);
        Intent video = tap(msg, R.id.video_record);
        File v = new File(AppPaths.videoDirectory, AppMain.getRecordedVideoName());
        assertTrue(v.exists());
        answer(msg, video, Activity.RESULT_CANCELED, null);
        // Checked only after both cancels, so neither cancel may leave its own file behind or
        // restore the other one.
        assertFalse(f.exists());
        assertFalse(v.exists());
        assertTrue(parts().isEmpty());
    }

    @Test
    public void videosAndGalleryImageAreSentAsMms() throws Exception {
        open();
        Intent capture = tap(msg, R.id.video_record);
        assertEquals("android.media.action.VIDEO_CAPTURE", capture.getAction());
        // 3000 zero bytes, well under the size limit, are enough for the send.
        write(new File(AppPaths.videoDirectory, AppMain.getRecordedVideoName()), new byte[3000]);
        answer(msg, capture, Activity.RESULT_OK, null);
        assertEquals("\u25B6 Video", text(lastRow(), R.id.body));

        Intent pick = tap(msg, R.id.gallery);
        assertEquals("image/*", pick.getType());
        // Gallery data is a content URI from another folder, not the app's own capture file.
        answer(msg, pick, Activity.RESULT_OK, new Intent().setData(shared("photo.jpg", jpeg())));
        assertEquals(View.VISIBLE, lastRow().findViewById(R.id.image).getVisibility());

        pick = tap(msg, R.id.videos);
        assertEquals("video/*", pick.getType());
        answer(msg, pick, Activity.RESULT_OK, new Intent().setData(shared("clip.mp4", new byte[2000])));
        // Both video paths store video/3gpp, whether recorded or picked as .mp4.
        assertEquals(List.of("video/3gpp", "image/jpeg", "video/3gpp"), parts());
        assertTrue(texts(home).contains("Multi Media"));
    }

    static File sized(File f) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // Sets the exact length 5121 × 2048 = 10,487,808 bytes without writing content.
            r.setLength(5121L * 2048);
        }
        return f;
    }

    @Test
    public void videoOverTheSizeLimitIsNotSent() throws Exception {
        open();
        Intent capture = tap(msg, R.id.video_record);
        // 5121 * 2048 bytes is the first length past the coded limit
        sized(new File(AppPaths.videoDirectory, AppMain.getRecordedVideoName()));
        answer(msg, capture, Activity.RESULT_OK, null);
        assertEquals("Video size to long...!", ShadowToast.getTextOfLatestToast());
        // The picked path uses a plain file URI, and it gives its own toast text, separate from
        // the recording path's.
        answer(msg, tap(msg, R.id.videos), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sized(new File(app().getCacheDir(), "big.mp4")))));
        assertEquals("Try sending s video smaller than 5MB.", ShadowToast.getTextOfLatestToast());
        assertTrue(parts().isEmpty());
    }

    @Test
    public void pickedFileGoesByTypeGuessedFromItsName() throws Exception {
        open();
        String[] names = {"a.png", "b.mp4", "c.mp3", "d.pdf", "e.txt", "f.doc", "g.ppt", "h.xls", "i.qqq"};
        // Nine picks give eight parts in pick order: a.png is stored as image/jpeg, b.mp4 as
        // video/3gpp, c.mp3 as audio/wav and e.txt as application/text.
        for (String name : names) {
            Intent pick = tap(msg, R.id.attachment_file);
            assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
            // Only a.png gets real image bytes, so any image decoding succeeds; the other files
            // hold their own names as bytes.
            answer(msg, pick, Activity.RESULT_OK, new Intent().setData(shared(name, name.equals("a.png") ? jpeg() : name.getBytes())));
            if (name.equals("d.pdf")) {
                // A document row shows the file name as its text.
                assertEquals("d.pdf", text(lastRow(), R.id.body));
            }
        }
        // the unknown type sends nothing
        assertEquals(List.of("image/jpeg", "video/3gpp", "audio/wav", "application/pdf", "application/text",
                "application/msword", "application/vnd.ms-powerpoint", "application/vnd.ms-excel"), parts());
    }

    static MotionEvent touch(int action, float x) {
        // Down time and event time are the same, at (x, 5) with no meta state, so x alone tells
        // presses and slides apart.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
    }

    static String time() {
        return ((TextView) msg.findViewById(R.id.recording_time_text)).getText().toString();
    }

    /** Holds the voice button for over a second, as the timer shows. */
    static View hold() throws Exception {
        View voice = msg.findViewById(R.id.send_voice);
        voice.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
        assertEquals(View.VISIBLE, msg.findViewById(R.id.record_panel).getVisibility());
        Thread.sleep(1300);
        until(() -> !time().equals("00:00"));
        return voice;
    }

    @Test
    public void voiceNoteAsksPermissionThenSendsOnRelease() throws Exception {
        open();
        // The first press without RECORD_AUDIO only asks for the permission, so hold() repeats the
        // press once it is granted.
        msg.findViewById(R.id.send_voice).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
        assertTrue(List.of(shadowOf(msg).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        grant(Manifest.permission.RECORD_AUDIO);
        View voice = hold();
        // what the microphone recorded
        File[] rec = new File(AppPaths.tempDirectory).listFiles();
        // Fills the last listed file in the temp folder with 1500 bytes so the send has audio
        // content.
        write(rec[rec.length - 1], new byte[1500]);
        // A release at the same x as the press sends the note instead of cancelling it.
        voice.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5));
        until(() -> true);
        assertEquals(List.of("audio/wav"), parts());
        assertEquals("\u25B6 Audio", text(lastRow(), R.id.body));
    }

    @Test
    public void slidingLeftCancelsTheVoiceNote() throws Exception {
        open();
        grant(Manifest.permission.RECORD_AUDIO);
        // A move to x = -5000 lands far to the left of the press at x = 5.
        hold().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000));
        until(() -> true);
        assertEquals(View.GONE, msg.findViewById(R.id.record_panel).getVisibility());
        assertEquals("00:00", time());
        assertTrue(parts().isEmpty());
    }

    @Test
    public void keyboardGifIsSentAsMms() throws Exception {
        open();
        View input = msg.findViewById(R.id.msg_view);
        EditorInfo info = new EditorInfo();
        InputContentInfoCompat gif = new InputContentInfoCompat(shared("k.gif", jpeg()),
                new ClipDescription("sticker", new String[]{"image/gif"}), null);
        // commitContent returns true only when the input view accepts the content; the bytes are
        // JPEG, but the declared mime type image/gif is what the part records.
        assertTrue(InputConnectionCompat.commitContent(input.onCreateInputConnection(info), info, gif, 0, null));
        until(() -> true);
        assertEquals(List.of("image/gif"), parts());
        assertNotNull(shadowOf(sms()).getLastSentMultimediaMessageParams());
        assertEquals(View.VISIBLE, lastRow().findViewById(R.id.image).getVisibility());
    }
}
