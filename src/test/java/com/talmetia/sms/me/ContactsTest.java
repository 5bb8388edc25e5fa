/*
 * Robolectric tests for the contacts screen and the contact picker, reusing ComposerTest's helpers
 * and its reset of shared statics. Contacts are put into the contacts provider, Contact_Activity
 * is launched and polled until its list fills or its empty view shows, and rows, the call icon,
 * the index bar and the tabs are then driven by clicks or by real touch events. The picker test
 * runs the full round trip: the composer asks Home to start Contact_Pick_Activity for a result,
 * the picker is launched from that request, and its result is fed back to Home.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Contact_Activity;
import com.talmetia.sms.me.Activity.Contact_Pick_Activity;
import com.talmetia.sms.me.Activity.ExitActivity;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.NewMessageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.Phone;

import static com.talmetia.sms.me.ComposerTest.app;
import static com.talmetia.sms.me.ComposerTest.contact;
import static com.talmetia.sms.me.ComposerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Before
    public void setUp() {
        Phone.install();
        Phone.acceptDefaultSms();
        ComposerTest.reset();
        // Only READ_CONTACTS is granted here; READ_SMS and CALL_PHONE stay missing so tests can
        // see the permission prompts before granting them.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    static Contact_Activity contacts() throws Exception {
        Contact_Activity a = (Contact_Activity) Phone.launch(new Intent(app(), Contact_Activity.class));
        RecyclerView list = a.findViewById(R.id.contact_recycler);
        // The wait ends on either outcome, a list with rows or the no-contact view, so the same
        // helper serves the empty case; the && binds tighter than the ||.
        until(() -> list.getAdapter() != null && list.getChildCount() > 0 || a.findViewById(R.id.no_contact).isShown());
        return a;
    }

    static String title(RecyclerView list, int child) {
        // Reads the title of the child view at that position, which is the adapter position only
        // while the list is scrolled to the top.
        return ((TextView) list.getChildAt(child).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void importsOnceSortedWithIndexBarElseEmptyView() throws Exception {
        // With no contacts inserted yet, the empty view shows.
        assertTrue(contacts().findViewById(R.id.no_contact).isShown());
        for (char c = 'Z'; c >= 'A'; c--) {
            // Letters are added from Z down to A, uppercase when the char code is even: 'A' (65)
            // gives "aname", 'B' (66) gives "Bname", 'M' (77) gives "mname", and the numbers are
            // "555" plus the code, e.g. "55565".
            contact((c % 2 == 0 ? c : Character.toLowerCase(c)) + "name", "555" + (int) c);
        }
        // The screen is launched twice, and the database still holds 26 contacts, so a second
        // start does not import them again.
        contacts();
        Contact_Activity a = contacts();
        assertEquals(26, new MessageDatabase(app()).getContacts().size());
        RecyclerView list = a.findViewById(R.id.contact_recycler);
        assertEquals(26, list.getAdapter().getItemCount());
        // Rows sort without regard to case and not in insertion order: lowercase "aname" comes
        // before "Bname".
        assertEquals("aname", title(list, 0));
        assertEquals("Bname", title(list, 1));
        // the index bar is drawn at the right edge, above the list's bottom room; touching its "M" scrolls to the first M row
        float x = list.getWidth() - 18 * list.getResources().getDisplayMetrics().density, h = list.getHeight() - list.getPaddingBottom();
        touch(list, x, h * 13.5f / 27);
        // "mname" is the 13th contact, at adapter position 12, so the jump puts it first.
        until(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 12);
        assertEquals("mname", title(list, 0));
        // "X", beside the dial pad, is the bar's too
        touch(list, x, h * 24.5f / 27);
        until(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 25);
        // Neither touch started an activity, so they went to the bar and not to the dial pad under
        // it.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A finger on the drawn screen at (x, y) of the view: whatever lies on top there gets it. */
    static void touch(View v, float x, float y) {
        View root = v.getRootView();
        // Drawing the root first gives views their drawn state before the touch, so a view drawn
        // over the list, such as the index bar, can take it.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        // The offset is in window coordinates, and the event is sent to the root so that
        // hit-testing, not the test, picks the view under the point.
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowAsksReadSmsThenOpensComposerForThatContact() throws Exception {
        contact("Alice", "5551234");
        Contact_Activity a = contacts();
        RecyclerView list = a.findViewById(R.id.contact_recycler);
        list.getChildAt(0).performClick();
        ShadowActivity s = shadowOf(a);
        // Without READ_SMS the tap only asks for it, with request code 100, and no composer opens.
        assertEquals(100, s.getLastRequestedPermission().requestCode);
        assertNull(NewMessageFragment.instance);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS);
        list.getChildAt(0).performClick();
        View sheet = ComposerTest.sheet();
        // Once permitted, the same tap opens the composer with the contact already in To, in the
        // completion format.
        assertEquals("Alice <5551234>, ", ((TextView) sheet.findViewById(R.id.to)).getText().toString());
    }

    @Test
    public void callIconAsksCallPhoneThenCalls() throws Exception {
        contact("Alice", "5551234");
        Contact_Activity a = contacts();
        View call = ((RecyclerView) a.findViewById(R.id.contact_recycler)).getChildAt(0).findViewById(R.id.action);
        // Touching at 4 px from the icon's right edge reaches the icon and not the index bar.
        touch(call, call.getWidth() - 4, call.getHeight() / 2f); // its right edge is clear of the index bar
        // Without CALL_PHONE the tap asks for it with request code 1011, and what it starts is not
        // a call.
        assertEquals(1011, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once granted, a plain click places an ACTION_CALL to the tel: Uri of the contact's
        // number.
        call.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, next.getAction());
        assertEquals("tel:5551234", next.getDataString());
    }

    @Test
    public void dialpadHomeTabAndBack() throws Exception {
        Contact_Activity a = contacts();
        a.findViewById(R.id.dialpad).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // Back from this screen starts ExitActivity, found after it is posted to the main looper.
        a.onBackPressed();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ExitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.llHome).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Home_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The Home tab starts Home_Activity and also finishes the contacts screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickerReturnsTheContactHomeLoadedOrNothing() throws Exception {
        contact("bob", "5550002");
        contact("Alice", "5550001");
        Home_Activity home = ComposerTest.home(null);
        // Home loads contacts into its static list; the picker shows that loaded list, so the test
        // waits for both contacts first.
        assertTrue(until(() -> Home_Activity.contacts.size() == 2));
        // the composer's contact button starts the picker; its answer joins the recipients
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS);
        home.findViewById(R.id.new_msg).performClick();
        View sheet = ComposerTest.sheet();
        sheet.findViewById(R.id.contact).performClick();
        ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
        // The picker is started from Home's real request intent, so it gets whatever extras Home
        // put in it.
        Activity pick = Phone.launch(req.intent);
        RecyclerView list = pick.findViewById(R.id.contact_recycler);
        until(() -> list.getChildCount() == 2);
        // Inserted as "bob" then "Alice", the list shows Alice first, so it is sorted and row 1 is
        // bob.
        assertEquals("Alice", title(list, 0));
        list.getChildAt(1).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The picker's result code and data are handed to Home by hand, as the system would do
        // when the picker finishes.
        shadowOf(home).receiveResult(req.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        TextView to = sheet.findViewById(R.id.to);
        assertEquals("bob <5550002>, ", to.getText().toString());

        sheet.findViewById(R.id.contact).performClick();
        req = shadowOf(home).getNextStartedActivityForResult();
        // The second run of the picker is built with setup() alone and is not polled for contacts,
        // since only its cancel button is used.
        Activity cancel = Robolectric.buildActivity(Contact_Pick_Activity.class, req.intent).setup().get();
        cancel.findViewById(R.id.cancel).performClick();
        assertTrue(cancel.isFinishing());
        shadowOf(home).receiveResult(req.intent, shadowOf(cancel).getResultCode(), shadowOf(cancel).getResultIntent());
        // A cancelled pick returns nothing that changes the To field, which still holds only bob.
        assertEquals("bob <5550002>, ", to.getText().toString());
    }
}
