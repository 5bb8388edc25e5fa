/*
 * Walks the app's start screens under Robolectric and checks which of the app's screens each one
 * leads to, with Phone acting as a user who accepts every system prompt. setUp registers the phone
 * provider before each test, and nextAfter launches a screen and returns the intent of the next
 * app screen that Phone.play sees it start. The tests cover the full path through the default-SMS
 * and permission screens, the direct path home when both are already given, and a splash that is
 * left and resumed before it is played.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Loading_Activity;
import com.talmetia.sms.me.Activity.Setas_Default_Activity;
import com.talmetia.sms.me.Activity.Splash_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    @Before
    public void setUp() {
        Phone.install();
    }

    private static Intent nextAfter(Class<? extends Activity> screen) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), screen);
        // play returns null when no app screen starts within its quiet rounds, and the callers'
        // getComponent then throws, which fails the test.
        return Phone.play(Phone.launch(start));
    }

    @Test
    public void splashAsksForDefaultThenPermissionsThenHome() throws Exception {
        Intent next = nextAfter(Splash_Activity.class);
        assertEquals(Setas_Default_Activity.class.getName(), next.getComponent().getClassName());
        // the user accepts the default-SMS request on that screen
        next = Phone.play(Phone.launch(next));
        assertEquals(Message_Loading_Activity.class.getName(), next.getComponent().getClassName());
        // the user grants the permissions asked
        next = Phone.play(Phone.launch(next));
        assertEquals(Home_Activity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashGoesHomeWhenDefaultWithPermissions() throws Exception {
        Phone.acceptDefaultSms();
        // With the SMS role held and these three permissions granted, the splash is expected to
        // skip both prompt screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(Home_Activity.class.getName(), nextAfter(Splash_Activity.class).getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenTheUserReturnsBeforeTheFetchAnswers() throws Exception {
        ActivityController<Splash_Activity> c = Robolectric.buildActivity(Splash_Activity.class).create().start().resume();
        // The screen goes through pause, stop, restart and resume before play runs it, as when a
        // user leaves and comes back, and it must still move on afterwards.
        c.pause().stop().restart().resume();
        assertEquals(Setas_Default_Activity.class.getName(), Phone.play(c.get()).getComponent().getClassName());
    }
}
