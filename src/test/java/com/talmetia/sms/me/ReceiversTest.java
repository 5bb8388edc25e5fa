/*
 * Robolectric tests of the app's broadcast receivers and its headless send service. Each test
 * sends the broadcast or intent the system would send, then checks the toast shown or the
 * receivers registered. app and idle are shared helpers, and idle drains the main looper so
 * receivers have run before the assertions.
 */
package com.talmetia.sms.me;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.talmetia.sms.me.Receiver.BootReceiver;
import com.talmetia.sms.me.Receiver.Sms_Delivered_Receiver;
import com.talmetia.sms.me.Receiver.Sms_Failed;
import com.talmetia.sms.me.Service.HeadlessSmsSendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The delivery report as the radio answers it: an ordered SMS_DELIVERED broadcast carrying its result code. */
    static String deliveredToast(int code) {
        // Reset first, so a code that shows no toast reads as null rather than as an earlier
        // toast.
        ShadowToast.reset();
        // An ordered broadcast whose initial result code is code, kept to this app's package.
        app().sendOrderedBroadcast(new Intent("SMS_DELIVERED").setPackage(app().getPackageName()), null, null, null, code, null, null);
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deliveryReportToastsOkAndCancelledOnly() {
        assertEquals("Sms Receive", deliveredToast(Activity.RESULT_OK));
        assertEquals("Sms Receive Not", deliveredToast(Activity.RESULT_CANCELED));
        // Any other code, such as a generic failure, shows no toast.
        assertNull(deliveredToast(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
    }

    @Test
    public void failedToastsNotDelivered() {
        // Addressed to Sms_Failed by component, with no action.
        app().sendBroadcast(new Intent().setComponent(new ComponentName(app(), Sms_Failed.class)));
        idle();
        assertEquals("Message not delivered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootRegistersTheSmsListener() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();
        Set<String> actions = new HashSet<>();
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            // Only receiver classes nested in BootReceiver, whose names start with its name and a
            // dollar sign, are counted; their actions are pooled.
            if (w.getBroadcastReceiver().getClass().getName().startsWith(BootReceiver.class.getName() + "$")) {
                for (int i = 0; i < w.getIntentFilter().countActions(); i++) {
                    actions.add(w.getIntentFilter().getAction(i));
                }
            }
        }
        // Exactly these three actions, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList("android.provider.Telephony.SMS_RECEIVED",
                "android.provider.Telephony.SMS_SENT", "android.provider.Telephony.SMS_DELIVER")), actions);
    }

    @Test
    public void respondViaMessageReachesHeadlessService() {
        Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+15550100001"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        // A respond-via-message intent with an smsto URI must resolve to exactly one service,
        // HeadlessSmsSendService.
        List<ResolveInfo> found = app().getPackageManager().queryIntentServices(respond, 0);
        assertEquals(1, found.size());
        assertEquals(HeadlessSmsSendService.class.getName(), found.get(0).serviceInfo.name);
        respond.setComponent(new ComponentName(app(), HeadlessSmsSendService.class));
        // Runs the service through create, one start command and destroy; the test passes if none
        // of these throws.
        Robolectric.buildService(HeadlessSmsSendService.class, respond).create().startCommand(0, 1).destroy();
    }
}
