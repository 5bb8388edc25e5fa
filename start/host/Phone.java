/*
 * Plays the phone and its user for Robolectric runs. install registers PhoneProvider under its
 * authorities, sms and seed write messages through the content resolver, and acceptDefaultSms
 * makes the app the SMS app. launch and play are used in turn: launch starts the activity an
 * intent names, and play drives it, answering prompts, until it starts another screen of the app,
 * whose intent feeds the next launch. texts and png record what a screen shows. Only install and
 * the shadow state it touches are shared between calls.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.List;

import phonestub.PhoneProvider;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of a run: the phone's providers, its messages, and the user answering the system's prompts. */
public class Phone {
    /** Puts the phone-provider stand-in in place under the phone's authorities. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = PhoneProvider.AUTHORITIES;
        // create registers the provider on the current application for every authority in
        // PhoneProvider.AUTHORITIES, so resolver calls to those authorities reach it.
        Robolectric.buildContentProvider(PhoneProvider.class).create(info);
    }

    /** The phone as the start leaves it: providers in place, the default SMS app, the entry permissions granted. */
    public static void started() {
        install();
        // result is a static field, so it is set back to success here before the rest of the setup
        // runs.
        SmsDevice.result = Activity.RESULT_OK;
        acceptDefaultSms();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Adds an SMS as the phone's inbox (box 1) or sent box (box 2) holds it. */
    public static Uri sms(String address, long time, int box, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", time);
        v.put("body", body);
        v.put("read", box == 1 ? 0 : 1);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse(box == 1 ? "content://sms/inbox" : "content://sms/sent"), v);
    }

    /** Reads a file of messages, one a line: address, millis, box (inbox or sent), body, split by tabs. */
    public static void seed(File file) throws Exception {
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            for (String line; (line = r.readLine()) != null; ) {
                // A limit of 4 keeps tabs inside the body, so with fields address, millis, sent,
                // Hi and there the body is Hi, a tab, then there. Lines with fewer than four
                // fields are skipped, and a millis field that is not a number throws
                // NumberFormatException and ends the seed.
                String[] f = line.split("\t", 4);
                if (f.length == 4) {
                    sms(f[0], Long.parseLong(f[1].trim()), f[2].trim().equalsIgnoreCase("sent") ? 2 : 1, f[3]);
                }
            }
        }
    }

    public static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible with this intent. A null
        // component, or a class that cannot be found, throws before anything starts.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Makes this app the default SMS app, as the user does when the system asks. */
    public static void acceptDefaultSms() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Both the default SMS package and the held SMS role are set, so a check of either one
        // passes.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
    }

    private static boolean asksDefaultSms(Intent i) {
        return i != null && (RoleManager.ACTION_REQUEST_ROLE.equals(i.getAction())
                || "android.provider.Telephony.ACTION_CHANGE_DEFAULT".equals(i.getAction()));
    }

    /**
     * Lets the screen run, answering the system's prompts as a user who accepts them: the default-SMS
     * request and the permissions asked. When the screen waits on its own button, the user taps it once.
     * Returns the app screen that it starts next, or null when it stays.
     */
    public static Intent play(Activity a) {
        ShadowActivity s = shadowOf(a);
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.PermissionsRequest answered = null;
        boolean tapped = false;
        // Up to 8 rounds, each idling one second of looper time, may pass without progress.
        // Answering a prompt or tapping resets the count, so a screen that keeps prompting keeps
        // play going longer.
        for (int quiet = 0; quiet < 8; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowActivity.IntentForResult forResult = s.getNextStartedActivityForResult();
            Intent started = s.getNextStartedActivity(); // every start is on both lists
            // A start for result is preferred, because receiveResult needs its intent. Both lists
            // are drained each round, so a start seen now is not seen again.
            Intent next = forResult != null ? forResult.intent : started;
            if (asksDefaultSms(next)) {
                acceptDefaultSms();
                if (forResult != null) {
                    // Only a request made for result gets RESULT_OK delivered to onActivityResult;
                    // a plain start just has the role granted.
                    s.receiveResult(next, Activity.RESULT_OK, null);
                }
                quiet = 0;
                continue;
            }
            // Only a component in this app's package ends play. Starts aimed at other packages are
            // dropped, and the loop keeps going.
            if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                return next;
            }
            ShadowActivity.PermissionsRequest req = s.getLastRequestedPermission();
            // The last request stays reported after it is answered, so comparing against answered
            // keeps the same request from being granted twice.
            if (req != null && req != answered) {
                answered = req;
                // Permissions are granted in the shadow application first, so that checks made
                // inside onRequestPermissionsResult already see them as granted.
                shadowOf(app).grantPermissions(req.requestedPermissions);
                int[] granted = new int[req.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
                quiet = 0;
                continue;
            }
            // After four quiet rounds the first shown Button in the window is clicked, at most
            // once per play, and never on a finishing activity.
            if (quiet >= 4 && !tapped && !a.isFinishing()) {
                Button b = find(a.getWindow().getDecorView(), Button.class);
                if (b != null) {
                    tapped = true;
                    b.performClick();
                    quiet = 0;
                }
            }
        }
        // Reached after 8 rounds in a row with no progress; callers read null as a screen that
        // stays.
        return null;
    }

    /**
     * Depth-first, in child order, returns the first view of the type that is shown. A hidden
     * match is skipped, and the search carries on among its children if it is a ViewGroup.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The texts that the screen shows. */
    public static List<String> texts(View v, List<String> out) {
        // Buttons count as well, since Button extends TextView; texts that are empty or not shown
        // are left out.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    public static void png(Activity a, File f) throws Exception {
        View v = a.getWindow().getDecorView();
        // A view not yet laid out has zero size, and createBitmap rejects zero dimensions, so each
        // side is at least 1 pixel. The quality of 100 is ignored for PNG, which is lossless.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
