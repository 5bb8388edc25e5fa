package com.talmetia.sms.me;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Contact_Activity;
import com.talmetia.sms.me.Activity.Drawer_Activity;
import com.talmetia.sms.me.Activity.ExitActivity;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Schedule_Activity;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.Permission;

import static com.talmetia.sms.me.HomeScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's own entries, the bottom bar, Back and the exit screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DrawerExitTest {
    @Before
    public void setUp() {
        phone();
    }

    @After
    public void tearDown() {
        close();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    static Activity drawer(Activity home) {
        tap(home.findViewById(R.id.filter));
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Drawer_Activity.class, asked).setup().get();
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getDataString();
    }

    @Test
    public void darkModeSwitchIsStoredAndHomeComesBackNight() throws Exception {
        Home_Activity home = open(0);
        View sw = drawer(home).findViewById(R.id.dark_mode);
        long t = SystemClock.uptimeMillis();
        sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sw.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue(AppMain.getDark());
        assertNotSame(home, Home_Activity.instance);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                Home_Activity.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void drawerPrivacyRateAndScheduleStartTheirScreens() throws Exception {
        Activity d = drawer(open(0));
        tap(d.findViewById(R.id.privacypolicy));
        assertEquals("android.intent.action.VIEW https://example.com/privacy", next(d));
        tap(d.findViewById(R.id.rateus));
        assertEquals("android.intent.action.VIEW market://details?id=com.messenger.os.ios", next(d));
        tap(d.findViewById(R.id.schedule));
        assertEquals(Schedule_Activity.class.getName(), next(d));
    }

    @Test
    public void contactsTabOpensContacts() throws Exception {
        Home_Activity home = open(0);
        tap(home.findViewById(R.id.llContacts));
        assertEquals(Contact_Activity.class.getName(), next(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void backLeavesSelectModeThenClearsSearchThenOpensExit() throws Exception {
        seed();
        Home_Activity home = open(5);
        menu(home, R.id.select_msg);
        home.onBackPressed();
        assertFalse(home.findViewById(R.id.count).isShown() || home.findViewById(R.id.bottom_lay).isShown());
        TextView search = home.findViewById(R.id.search_view);
        search.setText("parcel");
        home.onBackPressed();
        assertEquals("", search.getText().toString());
        assertEquals(5, names().size());
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onBackPressed();
        assertEquals(ExitActivity.class.getName(), next(home));
    }

    @Test
    public void exitScreenRatesAndReturnsHome() {
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        tap(exit.findViewById(R.id.cardRateNow));
        assertEquals("android.intent.action.VIEW market://details?id=com.messenger.os.ios", next(exit));
        tap(exit.findViewById(R.id.cardCancel));
        assertEquals(Home_Activity.class.getName(), next(exit));
        exit.onBackPressed();
        assertEquals(Home_Activity.class.getName(), next(exit));
        assertFalse(exit.isFinishing());
    }

    @Test
    public void exitEndsTheApp() {
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        try {
            System.setSecurityManager(noExit);
        } catch (UnsupportedOperationException e) {
            Assume.assumeNoException(e);
        }
        try {
            exit.findViewById(R.id.cardExit).performClick();
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(exit.isFinishing());
    }
}
