/*
 * Shadows SmsManager so that text sends behave like a GSM phone's and report back.
 * getSubscriptionId resolves to the default SMS subscription and IMS is reported missing, which
 * steers divideMessage onto GSM splitting. A multipart send is first recorded by ShadowSmsManager,
 * then every sent PendingIntent fires with the static result, which a test sets before sending to
 * make a send fail and which stays until it is reassigned.
 */
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The phone's SMS service, as far as Robolectric lacks it: a GSM phone without IMS, so that
 * SmsManager.divideMessage splits texts as a phone does. Sending is Robolectric's own ShadowSmsManager;
 * then the radio reports each part through its sent PendingIntent, with {@link #result}.
 */
@Implements(SmsManager.class)
public class SmsDevice extends ShadowSmsManager {
    /** The radio's report of a part sent: Activity.RESULT_OK, or an SmsManager.RESULT_ERROR_* when it fails. */
    public static int result = Activity.RESULT_OK;

    @Implementation
    protected int getSubscriptionId() {
        return getDefaultSmsSubscriptionId();
    }

    @Implementation
    protected boolean isImsSmsSupported() {
        return false;
    }

    @Implementation
    protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(to, sc, parts, sentIntents, delivered);
        // A null list is treated as empty and null entries are skipped, so a send without reports
        // only records the message.
        for (PendingIntent sent : sentIntents != null ? sentIntents : new ArrayList<PendingIntent>()) {
            try {
                if (sent != null) {
                    // send delivers result as the resultCode that the sender's receiver reads.
                    sent.send(result);
                }
            } catch (PendingIntent.CanceledException e) {
                // the sender dropped its report
            }
        }
    }
}
