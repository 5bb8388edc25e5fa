/*
 * Robolectric tests of the pickers reached from a thread's attachment buttons: audio, contacts and
 * calendar. Each test seeds the content provider its picker reads, then opens a thread through
 * AttachmentTest's helpers. It taps the button to get the picker intent, drives the picker, and
 * returns the picker's result to the thread with answer. firstTexts reads the first text of each
 * attached row, which is how list order is checked.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Audio_Pick_Activity;
import com.talmetia.sms.me.Activity.Calender_Activity;
import com.talmetia.sms.me.adapter.AudioAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.Phone;

import static com.talmetia.sms.me.AttachmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    @Before
    public void setUp() throws Exception {
        new AttachmentTest().setUp();
    }

    /**
     * Takes alternating key and value arguments and stores every value in its string form, so
     * numbers such as dtstart and thread_id go in as text. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static void insert(Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        app().getContentResolver().insert(uri, v);
    }

    static List<String> firstTexts(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Only attached children are read, so the result covers the rows on screen, not every
        // adapter item.
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(texts(rv.getChildAt(i)).get(0));
        }
        return out;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void audioPickerListsMusicByTitleAndSendsThePickedSong() throws Exception {
        // Mixed case checks that titles sort without regard to case: Delta must fall between bravo
        // and echo.
        String[] titles = {"kilo", "Delta", "zulu", "alpha", "Mike", "echo", "golf", "bravo", "Tango", "x-ray", "yankee", "hotel"};
        for (String t : titles) {
            File f = new File(app().getFilesDir(), t + ".mp3");
            write(f, t.getBytes());
            insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", t, "artist", "band", "_data", f.getPath());
            // Each file gets a media entry lasting 1000 ms, so the player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        open();
        Intent pick = tap(msg, R.id.music);
        Audio_Pick_Activity picker = (Audio_Pick_Activity) Phone.launch(pick);
        RecyclerView list = picker.findViewById(R.id.audio_recycler);
        assertEquals(List.of("alpha", "bravo", "Delta", "echo"), firstTexts(list).subList(0, 4));
        // a touch on the index bar at "D" brings Delta to the top
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // The height less 50 px at top and bottom is split into 27 equal slots, and y is the
        // centre of slot 4, the bar's D; x is 60 px in from the right edge.
        float y = 50 + (list.getHeight() - 100) * (4 + 0.5f) / 27, x = list.getWidth() - 60;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> true);
        // Delta is item 2, after alpha and bravo, so the touch must bring it to the first visible
        // position.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // tapping a row's selection circle, clear of the index bar, plays it and shows Done
        View circle = list.getChildAt(0).findViewById(R.id.action);
        // The touch lands at a quarter of the circle's width, keeping it clear of the index bar at
        // the right.
        ContactsTest.touch(circle, circle.getWidth() / 4f, circle.getHeight() / 2f);
        assertTrue(AudioAdapter.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.done).getVisibility());
        picker.findViewById(R.id.done).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The first visible row, Delta, is the one picked.
        assertTrue(result.getStringExtra("path").endsWith("Delta.mp3"));
        answer(msg, pick, shadowOf(picker).getResultCode(), result);
        // The song is sent as a single audio/wav part.
        assertEquals(List.of("audio/wav"), parts());
        assertEquals("\u25B6 Audio", text(lastRow(), R.id.body));
    }

    @Test
    public void pickedContactFillsTheInputAndSendsNothing() throws Exception {
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name", "Ann Lee", "data1", "5550001111");
        open();
        Intent pick = tap(msg, R.id.contacts);
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        // The contact picker answers with the Phone content URI plus row id 1, the one inserted
        // above.
        answer(msg, pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
        // The contact fills the input as a name line and a number line; the list keeps its one
        // row, and nothing is sent.
        assertEquals("Name: Ann Lee\nNumber: 5550001111", text(rows().getRootView(), R.id.msg_view));
        assertEquals(1, rows().getAdapter().getItemCount());
        until(() -> true);
        assertNull(shadowOf(sms()).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void calendarAsksPermissionThenFillsTheInputFromTheEvent() throws Exception {
        // Two events, one day and two days ahead.
        long start = System.currentTimeMillis() + 86400000L;
        insert(CalendarContract.Events.CONTENT_URI, "title", "Meet", "description", "Room 4", "dtstart", start);
        insert(CalendarContract.Events.CONTENT_URI, "title", "Later", "description", "", "dtstart", start + 86400000L);
        open();
        tap(msg, R.id.calendar);
        // Without calendar permission, the tap only requests READ_CALENDAR; the calendar screen's
        // intent is obtained through Phone.play afterwards.
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR}, shadowOf(msg).getLastRequestedPermission().requestedPermissions);
        Intent pick = Phone.play(msg);
        assertEquals(Calender_Activity.class.getName(), pick.getComponent().getClassName());
        Calender_Activity cal = (Calender_Activity) Phone.launch(pick);
        RecyclerView list = cal.findViewById(R.id.event_recycler);
        // Both events are listed, Meet first.
        assertEquals(List.of("Meet", "Later"), firstTexts(list));
        list.getChildAt(0).performClick();
        cal.findViewById(R.id.done).performClick();
        answer(msg, pick, shadowOf(cal).getResultCode(), shadowOf(cal).getResultIntent());
        // The input gets title, description and the start date formatted as dd MMM yyyy in the
        // default locale.
        assertEquals("Meet\nRoom 4\nDate: " + new SimpleDateFormat("dd MMM yyyy").format(new Date(start)),
                text(rows().getRootView(), R.id.msg_view));
    }

    @Test
    public void calendarWithoutEventsShowsTheEmptyView() throws Exception {
        // Permission is granted beforehand, so the tap opens the calendar screen directly; with no
        // events, only the empty view shows.
        grant(Manifest.permission.READ_CALENDAR);
        open();
        Calender_Activity cal = (Calender_Activity) Phone.launch(tap(msg, R.id.calendar));
        assertEquals(View.VISIBLE, cal.findViewById(R.id.empty_event).getVisibility());
        assertEquals(View.GONE, cal.findViewById(R.id.event_recycler).getVisibility());
    }
}
