/*
 * Robolectric tests of the location screen: it is opened from a thread, the map is tapped, Select
 * is pressed, and the result goes back to the thread, which sends a maps link. Places stands in
 * for Geocoder. It answers every reverse lookup with the shared static list found and records the
 * calling thread, so a test decides whether a tapped point has an address and can wait for the
 * background lookup. fix seeds the fix the map centres on, pick and tapMap drive the screen, and
 * smsBody reads back what was stored. setUp empties found, so each test starts with no known
 * addresses.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.klinker.android.send_message.Utils;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Location_Get_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import host.Phone;

import static com.talmetia.sms.me.AttachmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Config installs Places for every test here, so any Geocoder the screen creates answers from
 * found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.Places.class)
public class LocationTest {
    /**
     * Prefix of every sent location body; the tests build the rest as latitude, a comma, then
     * longitude.
     */
    static final String MARK = "http://maps.google.com/maps?q=";

    /** The geocoding service: it knows the addresses in found, for any point asked. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so it is shared across tests and threads. An empty list means the tapped point
         * has no address.
         */
        static final List<Address> found = new ArrayList<>();
        /**
         * Set by each lookup; tapMap clears it before a tap and polls it to find the worker thread
         * and see when it is idle.
         */
        static Thread caller;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            caller = Thread.currentThread();
            // Returns the live list whatever the point or max, so addresses added between two
            // picks change the later answer.
            return found;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs AttachmentTest's setup, which the statically imported helpers (app, open, tap,
        // answer, msg, NUM) depend on.
        new AttachmentTest().setUp();
        Places.found.clear();
    }

    /** The network provider's last fix. */
    static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        ShadowLocationManager lm = shadowOf(app().getSystemService(LocationManager.class));
        // The provider must be enabled as well as given a last known location.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    /** Taps the map right of its centre, then Select; returns the screen's answer. */
    static Intent pick(Intent start) throws Exception {
        // Launches a fresh screen on every call, so a second pick with the same start intent sees
        // the current contents of found.
        Location_Get_Activity screen = (Location_Get_Activity) Phone.launch(start);
        tapMap(screen);
        screen.findViewById(R.id.select_location).performClick();
        // Select must finish the screen; the result carries lat and long as strings.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent();
    }

    /** Taps the map right of its centre once it shows the fix, and waits for the address lookup. */
    static void tapMap(Location_Get_Activity screen) throws Exception {
        // Advances the main looper 300 ms so the map has centred on the fix before it is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the map centres on the fix
        View map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        long t = SystemClock.uptimeMillis();
        // Cleared so the loop below waits for the lookup this tap starts, not one left from an
        // earlier tap.
        Places.caller = null;
        // Only an ACTION_UP is sent, 100 px right of centre and level with it. On a map centred on
        // the fix, that point has the same latitude and a larger longitude.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f + 100, map.getHeight() / 2f, 0));
        // Polls up to 1000 times at 5 ms, about 5 s, until a lookup has run and its thread is
        // parked in WAITING.
        for (int i = 0; i < 1000 && (Places.caller == null || Places.caller.getState() != Thread.State.WAITING); i++) {
            // the lookup may wait on the network: not on the screen's thread
            assertNotSame(Looper.getMainLooper().getThread(), Places.caller);
            Thread.sleep(5);
        }
        // Fails if the thread never went idle; if no lookup ran at all, caller is null and this
        // throws instead.
        assertEquals(Thread.State.WAITING, Places.caller.getState()); // done, its worker idle
        // Runs whatever the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String smsBody(String address) {
        Uri u = Uri.parse("content://sms");
        // Newest row first by _id, so the first row is the latest body for exactly that address;
        // null when there is none.
        try (android.database.Cursor c = app().getContentResolver().query(u, new String[]{"body"}, "address = ?", new String[]{address}, "_id DESC")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void pointWithAnAddressIsSentAsLocation() throws Exception {
        // Both location permissions let the screen reach the map instead of the refusal toast.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(40.0, -3.0);
        open();
        Intent start = tap(msg, R.id.location);
        // no address there: the device's own fix stays
        Intent result = pick(start);
        // With found empty the tap changes nothing, and the result is the fix itself: 40.0, -3.0.
        assertEquals("40.0", result.getStringExtra("lat"));
        assertEquals("-3.0", result.getStringExtra("long"));
        // Any point now has an address, so the tapped point replaces the fix: latitude stays 40.0
        // and longitude rises above -3.0.
        Places.found.add(new Address(Locale.US));
        result = pick(start);
        assertEquals("40.0", result.getStringExtra("lat"));
        assertTrue(Double.parseDouble(result.getStringExtra("long")) > -3.0);
        // Returning the result sends and stores the body; the stored row, the thread's last row
        // and Home's snippet all show it.
        answer(msg, start, android.app.Activity.RESULT_OK, result);
        String body = MARK + "40.0," + result.getStringExtra("long");
        assertEquals(body, smsBody(NUM));
        assertEquals(body, text(lastRow(), R.id.body));
        assertTrue(texts(home).contains("Location"));
        assertFalse(texts(home).contains("hello"));
    }

    @Test
    public void pickedPointOutlastsLocationUpdatesAndClosingStopsThem() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(40.0, -3.0);
        Places.found.add(new Address(Locale.US));
        ActivityController<Location_Get_Activity> c = Robolectric.buildActivity(Location_Get_Activity.class).setup();
        tapMap(c.get());
        // the device moves before Select is pressed
        LocationManager lm = app().getSystemService(LocationManager.class);
        // The moved fix is tagged with the provider getBestProvider picks, so simulateLocation
        // delivers it to listeners for that provider.
        Location moved = new Location(lm.getBestProvider(new Criteria(), false));
        moved.setLatitude(41.0);
        moved.setLongitude(-4.0);
        shadowOf(lm).simulateLocation(moved);
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.select_location).performClick();
        Intent result = shadowOf(c.get()).getResultIntent();
        // Select still returns the tapped point, not the later update to 41.0, -4.0.
        assertEquals("40.0", result.getStringExtra("lat"));
        assertTrue(Double.parseDouble(result.getStringExtra("long")) > -3.0);
        c.pause().stop().destroy();
        // Destroying the screen must leave no location listener registered.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void groupLocationGoesToTheGroupAndToEachLaterMember() throws Exception {
        String other = "5559876543";
        // A thread id for both numbers; an inbox message from 30 s earlier makes it an existing
        // group conversation.
        long group = Utils.getOrCreateThreadId(app(), Set.of(NUM, other));
        PickerTest.insert(Uri.parse("content://sms/inbox"), "thread_id", group, "address", NUM, "body", "hi all", "date", System.currentTimeMillis() - 30000);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        open("hi all");
        Intent start = tap(msg, R.id.location);
        // The screen is skipped: a result with lat 1.5 and long 2.5 is fed straight back to the
        // thread.
        answer(msg, start, android.app.Activity.RESULT_OK, new Intent().putExtra("lat", "1.5").putExtra("long", "2.5"));
        // the group gets the text; the copy to each member after the first leaves that member's thread once sent
        until(() -> shadowOf(sms()).getLastSentMultipartTextMessageParams() != null);
        assertEquals(List.of(MARK + "1.5,2.5"), shadowOf(sms()).getLastSentMultipartTextMessageParams().getParts());
        // The group's stored row has both members joined by a semicolon as its address.
        assertEquals(MARK + "1.5,2.5", smsBody(NUM + ";" + other));
        // The copy in the second member's thread is removed once its send is reported, so the test
        // polls for that.
        until(() -> smsBody(other) == null);
        assertNull(smsBody(other));
        assertTrue(texts(home).contains("Location"));
    }

    @Test
    public void locationScreenWithoutPermissionOrFix() throws Exception {
        // With coarse permission only, the screen toasts "Permission not allowed".
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        Intent start = tap(msg, R.id.location);
        Phone.launch(start);
        assertEquals("Permission not allowed", ShadowToast.getTextOfLatestToast());
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine permission granted but no fix set: the screen shows a dialog whose action opens the
        // location source settings.
        Location_Get_Activity screen = (Location_Get_Activity) Phone.launch(start);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.actionOnLocation).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
