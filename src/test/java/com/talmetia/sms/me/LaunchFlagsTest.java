/*
 * Robolectric tests of how the splash screen applies remote ad parameters. publish() writes the
 * parameters to a temp JSON file and points the remoteconfig.file system property at it, and
 * launch() then opens Splash_Activity. Results are read back through a fresh AdConfig, the
 * AdManager singleton and the activity the splash starts next. The property is cleared after each
 * test, so a later launch without config finds none.
 */
package com.talmetia.sms.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talmetia.sms.me.Activity.Setas_Default_Activity;
import com.talmetia.sms.me.Activity.Splash_Activity;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlagsTest {
    /**
     * Boolean flags that adJson sets all to the same value.
     */
    static final String[] FLAGS = {"interstitial_enable_back_press", "native_list_enable", "interstitial_enable_message_list",
            "interstitial_enable_plus_button", "interstitial_enable_main_activity", "interstitial_enable_bottom_tab",
            "interstitial_enable_contact_list_message", "interstitial_enable_new_message_cancel_button",
            "interstitial_enable_message_info_button", "interstitial_enable_message_back_press", "interstitial_enable_done_button",
            "banner_enable_main_activity", "banner_enable_on_message_open", "bottom_contact_enable"};
    /**
     * Each gap name yields two keys; done_button gives interstitial_done_button_gap_module and
     * interstitial_done_button_initial.
     */
    static final String[] GAPS = {"message_item", "drawer_item", "bottom_tab", "contact_list_message", "message_back_press", "done_button"};

    /** Every ad_json key: flags all on or off, every gap `gap`, every start value gap + 10. */
    static JSONObject adJson(boolean on, long gap) throws Exception {
        // The crash flag is off here; the crash test overrides it on the returned object.
        JSONObject o = new JSONObject().put("app_crash_flag", false).put("interstitial_enable_splash", on)
                .put("app_open_enable_splash", on).put("native_list_gap", gap);
        for (String f : FLAGS) {
            o.put(f, on);
        }
        for (String g : GAPS) {
            o.put("interstitial_" + g + "_gap_module", gap).put("interstitial_" + g + "_initial", gap + 10);
        }
        return o;
    }

    /** Publishes the console's parameters (the stand-in's file) and opens the app. */
    static Activity launch(Object adJson) throws Exception {
        publish(adJson);
        return Phone.launch(new Intent(RuntimeEnvironment.getApplication(), Splash_Activity.class));
    }

    static void publish(Object adJson) throws Exception {
        File f = File.createTempFile("remote", ".json");
        // ad_json is stored as a string holding JSON, not as a nested object, which is why publish
        // takes any Object and uses its toString.
        Files.write(f.toPath(), new JSONObject().put("banner_id", "b-1").put("interstitial_id", "i-1")
                .put("native_id", "n-1").put("app_open", "o-1").put("ad_json", adJson.toString()).toString().getBytes());
        System.setProperty("remoteconfig.file", f.getPath());
    }

    static Intent next(Activity a, long millis) {
        // Advances the main looper by the given time, then returns the next activity the splash
        // started, or null if it started none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(a).getNextStartedActivity();
    }

    static AdConfig config() {
        return new AdConfig(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("remoteconfig.file");
    }

    @Test
    public void configLandsInAdConfigAndAdManager() throws Exception {
        Activity splash = launch(adJson(true, 3));
        // The splash ad is on but never served: the app goes on at once.
        assertEquals(Setas_Default_Activity.class.getName(), next(splash, 0).getComponent().getClassName());
        AdConfig c = config();
        assertEquals("i-1", c.getInterstitialId());
        assertEquals("o-1", c.getAppOpenId());
        assertTrue(c.isBackAdEnabled() && c.isStartAdEnabled() && c.isDoneAdEnabled() && c.isMessageBannerEnabled()
                && c.isBottomMenuEnabled() && c.isSheetAdEnabled() && c.isMessageBackAdEnabled());
        // A gap of 3 must set every interval to 3 and every initial value to 3 + 10 = 13.
        assertEquals(3, c.getDrawerAdInterval());
        assertEquals(3, c.getBottomTabAdInterval());
        assertEquals(3, c.getContactInterval());
        assertEquals(3, c.getMessageBackAdInterval());
        assertEquals(3, c.getDoneAdInterval());
        assertEquals(13, AdManager.getInstance().interstitialDoneButtonInitial);
        assertEquals(13, AdManager.getInstance().interstitialDrawerItemInitial);
    }

    @Test
    public void crashFlagEndsTheApp() throws Exception {
        SecurityManager old = System.getSecurityManager();
        // This security manager permits everything except System.exit, which it turns into a
        // SecurityException so the test JVM keeps running and the exit status can be checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        publish(adJson(true, 3).put("app_crash_flag", true));
        ActivityController<Splash_Activity> splash = Robolectric.buildActivity(Splash_Activity.class);
        try {
            splash.setup();
            next(splash.get(), 0);
            fail("the app went on");
        } catch (SecurityException e) {
            // The app must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring the old manager in finally keeps the exit trap out of later tests, even
            // when an assertion fails.
            System.setSecurityManager(old);
        }
        // No next activity may start, and the back-ad flag published here must not take hold.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(config().isBackAdEnabled());
    }

    @Test
    public void badValueKeepsWhatWasReadBeforeIt() throws Exception {
        // The first launch, all off with gap 2, runs for three seconds so its values are in place
        // before the second launch.
        next(launch(adJson(false, 2)), 3000);
        // The second launch has everything on with gap 5, except for a non-numeric bottom-tab gap.
        Activity splash = launch(adJson(true, 5).put("interstitial_bottom_tab_gap_module", "many"));
        AdConfig c = config();
        assertTrue(c.isBackAdEnabled());
        // Values read before the bad one take the second run's settings (back ad on, drawer 5);
        // the bad key and those after it keep the first run's (bottom tab 2, contact 2, done ad
        // off).
        assertEquals(5, c.getDrawerAdInterval());
        assertEquals(2, c.getBottomTabAdInterval());
        assertEquals(2, c.getContactInterval());
        assertFalse(c.isDoneAdEnabled());
        // the splash flags were read before the bad value, but no ad is served
        assertNotNull(next(splash, 0));
    }

    @Test
    public void withoutConfigSplashWaitsThreeSeconds() throws Exception {
        Activity splash = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), Splash_Activity.class));
        // With no remoteconfig.file set, nothing starts within 2.9 s and the next screen comes at
        // 3 s.
        assertNull(next(splash, 2900));
        assertEquals(Setas_Default_Activity.class.getName(), next(splash, 100).getComponent().getClassName());
        assertEquals("", config().getInterstitialId());
    }
}
