package host;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service, as far as Robolectric lacks it: a GSM phone without IMS, so that
 * SmsManager.divideMessage splits texts as a phone does. Sending is Robolectric's own ShadowSmsManager.
 */
@Implements(SmsManager.class)
public class SmsDevice extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return getDefaultSmsSubscriptionId();
    }

    @Implementation
    protected boolean isImsSmsSupported() {
        return false;
    }
}
