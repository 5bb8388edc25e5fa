/*
 * Robolectric tests that start the app with every ad flag on through LaunchFlagsTest helpers, then
 * walk each tap the ad layer gates (home menu select and done, back, bottom tabs, drawer filters,
 * a contact row, the thread info and back buttons) and check that each one still reaches its
 * screen or result. The last assertion reads the click counters on the AdManager singleton to
 * prove each tap was counted. A second test checks that a gap of 0 in the config is read back as
 * 1.
 */
package com.talmetia.sms.me;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Contact_Activity;
import com.talmetia.sms.me.Activity.Drawer_Activity;
import com.talmetia.sms.me.Activity.ExitActivity;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;
import com.talmetia.sms.me.fragment.NewMessageFragment;
import com.talmetia.sms.me.fragment.SingleRecipientSheet;
import com.talmetia.sms.me.model.ConversationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static final String BOB = "+15551234567";
    Application app;

    @Before
    public void setUp() {
        Phone.started();
        app = RuntimeEnvironment.getApplication();
        // A message a minute old from BOB, so the thread with BOB has content before any screen
        // opens.
        Phone.sms(BOB, System.currentTimeMillis() - 60000, 1, "hello");
    }

    @After
    public void tearDown() {
        // System properties last for the whole JVM, so clearing this keeps one test's remote
        // config file out of the next test.
        System.clearProperty("remoteconfig.file");
    }

    /** The app starts with every ad flag on and every gap `gap`; the splash goes on. */
    static void adsOn(long gap) throws Exception {
        assertNotNull(LaunchFlagsTest.next(LaunchFlagsTest.launch(LaunchFlagsTest.adJson(true, gap)), 0));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 50 rounds, each advancing the main looper by 100 ms of looper time and sleeping 20
        // ms of real time so background threads can post results, which gives at most 5 s of
        // looper time. It never fails by itself: if the condition stays false, the caller's next
        // assertion fails instead.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Pops the next recorded start, so two calls after one start give its class name and then
        // null.
        return i == null ? null : i.getComponent().getClassName();
    }

    static boolean shows(Activity a, Class<? extends Fragment> type) {
        // Looks only at the activity's top-level support fragments, not at nested child fragments.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    /** A drawer entry; returns the filter type it hands back. */
    static int drawer(int item) {
        // A fresh drawer on each call, so entries are tested in isolation; the tapped entry must
        // finish the drawer, and the type extra reads -1 if the entry sets none.
        Drawer_Activity d = Robolectric.buildActivity(Drawer_Activity.class).setup().get();
        d.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isFinishing());
        return shadowOf(d).getResultIntent().getIntExtra("type", -1);
    }

    static void select(Home_Activity home) {
        home.findViewById(R.id.menu).performClick();
        // The menu opens a popup window, and the select entry is looked up in the most recently
        // shown popup, so this must follow the menu click directly.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.select_msg).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.done).getVisibility());
    }

    Message_Activity thread() throws Exception {
        ConversationInfo ci = new ConversationInfo();
        ci.setThreadId(1L);
        ci.setName("Bob");
        ci.setAddress(BOB);
        // Thread id 1 with BOB's address, passed as the "data" extra of the launching intent.
        return (Message_Activity) Phone.launch(new Intent(app, Message_Activity.class).putExtra("data", ci));
    }

    @Test
    public void everyGatedTapGoesOnWithoutAnAd() throws Exception {
        adsOn(2);
        ActivityController<Home_Activity> hc = Robolectric.buildActivity(Home_Activity.class).setup();
        Home_Activity home = hc.get();
        until(() -> home.findViewById(R.id.menu).isShown());
        // the app goes to the background and comes back: no app-open ad, the screen stays
        hc.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hc.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, started(home));

        home.findViewById(R.id.new_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(home, NewMessageFragment.class));
        // Two select-then-done rounds, so the done counter should end at 2.
        for (int i = 0; i < 2; i++) {
            select(home);
            home.findViewById(R.id.done).performClick();
            assertEquals(View.GONE, home.findViewById(R.id.done).getVisibility());
        }
        home.onBackPressed();
        assertEquals(ExitActivity.class.getName(), started(home));
        home.findViewById(R.id.llContacts).performClick();
        assertEquals(Contact_Activity.class.getName(), started(home));

        assertEquals(1, drawer(R.id.known_person));
        assertEquals(6, drawer(R.id.block));

        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        exit.onBackPressed();
        assertEquals(Home_Activity.class.getName(), started(exit));

        // One phone row for Bob in the contacts provider, so the contact list has a row to tap.
        ContentValues v = new ContentValues();
        v.put("display_name", "Bob");
        v.put("data1", BOB);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        Contact_Activity contacts = Robolectric.buildActivity(Contact_Activity.class).setup().get();
        RecyclerView list = contacts.findViewById(R.id.contact_recycler);
        until(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(contacts, NewMessageFragment.class));
        contacts.onBackPressed();
        assertEquals(ExitActivity.class.getName(), started(contacts));
        contacts.findViewById(R.id.llHome).performClick();
        assertEquals(Home_Activity.class.getName(), started(contacts));

        Message_Activity a = thread();
        a.findViewById(R.id.info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(a, SingleRecipientSheet.class));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        AdManager m = AdManager.getInstance();
        // All six counters sit in one string so a failure shows every value at once; done and
        // drawer are 2 because done was pressed twice and two drawer entries were tapped, and
        // every other gated tap happened once.
        assertEquals("done 2 contacts 1 drawer 2 contact 1 home 1 back 1", "done " + m.doneClickCount + " contacts " + m.contactsClickCount
                + " drawer " + m.clickCount + " contact " + m.contactClickCount + " home " + m.homeClickCount + " back " + m.adCounter);
    }

    @Test
    public void zeroGapsAreReadAsOne() throws Exception {
        adsOn(0);
        // A fresh AdConfig reads the config that adsOn(0) launched with, and all five intervals
        // come back as 1.
        AdConfig c = new AdConfig(app);
        assertEquals("1 1 1 1 1", c.getDrawerAdInterval() + " " + c.getBottomTabAdInterval() + " " + c.getContactInterval()
                + " " + c.getMessageBackAdInterval() + " " + c.getDoneAdInterval());
        assertEquals(3, drawer(R.id.transaction));
        assertEquals(4, drawer(R.id.promotion));
        Message_Activity a = thread();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
