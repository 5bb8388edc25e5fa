/*
 * Checks the rules below the home list: the category each conversation gets from its sender and
 * body, and how search matches pinned rows and rows inside a drawer filter. Fixtures come from
 * HomeScreenTest's helpers and host.Phone, and mms() adds MMS threads that the SMS helpers cannot.
 * Categories are read from the app's MessageDatabase after Home's first load has filled it.
 */
package com.talmetia.sms.me;

import android.content.ContentValues;
import android.net.Uri;
import android.widget.TextView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.model.ConversationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;

import static com.talmetia.sms.me.HomeScreenTest.*;
import static org.junit.Assert.*;

/** The rules under the home list: categories, search matching and the drawer's filter types. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeRulesTest {
    @Before
    public void setUp() {
        phone();
    }

    @After
    public void tearDown() {
        close();
    }

    /**
     * Inserts an MMS into the inbox of the sender's thread, then one part under the new message's
     * id. The date is divided by 1000 because MMS dates are kept in seconds while SMS dates are in
     * milliseconds. A null text with an image type gives a part with no text, which the expected
     * rows show as "Multi Media".
     */
    static void mms(String from, long time, String ct, String text) {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread(from));
        v.put("date", time / 1000);
        v.put("msg_box", 1);
        Uri m = app().getContentResolver().insert(Uri.parse("content://mms/inbox"), v);
        v = new ContentValues();
        v.put("ct", ct);
        v.put("text", text);
        app().getContentResolver().insert(Uri.parse("content://mms/" + m.getLastPathSegment() + "/part"), v);
    }

    @Test
    public void categoryFollowsSenderAndBodyRules() throws Exception {
        // The contact turns the sender BW-MYBANK into "My Bank", and that row keeps category 0
        // though its body reads like the debit row at 1. The expectations give 1 to prefixed
        // senders with debit or card bodies, 2 to the sale text, and 0 to the OTP, the unprefixed
        // "HDFC", the group and the image MMS.
        contact("My Bank", "BW-MYBANK");
        Phone.sms("AX-HDFCBK", NOW - 1000, 1, "Your a/c XX1234 is debited");
        Phone.sms("AD-SHOPPY", NOW - 2000, 1, "Big sale today only");
        Phone.sms("VM-ABCDEF", NOW - 3000, 1, "Your OTP is 4821");
        Phone.sms("HDFC", NOW - 4000, 1, "Your a/c XX1234 is debited");
        Phone.sms("BW-MYBANK", NOW - 5000, 1, "Your a/c XX9876 is debited");
        groupSms(NOW - 6000, "a/c XX1111 shared", "AB-CDEFGH", "+15550100005");
        mms("AX-MMSBNK", NOW - 7000, "text/plain", "card **4321 charged");
        mms("+15550100007", NOW - 8000, "image/jpeg", null);
        // Waiting for all eight rows ensures the database holds every thread before it is read.
        open(8);
        List<String> got = new ArrayList<>();
        for (ConversationInfo c : db().getAllConversations()) {
            got.add(c.getName() + ":" + c.getMessage() + ":" + c.getCategory());
        }
        assertEquals(Arrays.asList("AX-HDFCBK:Your a/c XX1234 is debited:1", "AD-SHOPPY:Big sale today only:2",
                "VM-ABCDEF:Your OTP is 4821:0", "HDFC:Your a/c XX1234 is debited:0", "My Bank:Your a/c XX9876 is debited:0",
                "AB-CDEFGH & +15550100005:a/c XX1111 shared:0", "AX-MMSBNK:card **4321 charged:1",
                "+15550100007:Multi Media:0"), got);
    }

    @Test
    public void searchMatchesPinnedRowsByNameOrNumberOnlyAndStaysInsideTheFilter() throws Exception {
        // sorted() leaves Alice pinned above the bank and the shop, with the group in Junk and the
        // other number in Block, out of this list.
        Home_Activity home = sorted();
        TextView search = home.findViewById(R.id.search_view);
        // Mixed case still finds Alice by name, but "noon", which is in her last message, finds
        // nothing, because pinned rows match by name or number only. "debited" then matches an
        // unpinned row by its message text.
        search.setText("aLiCe");
        idle();
        assertEquals(Arrays.asList("Alice"), names());
        search.setText("noon");
        idle();
        assertTrue(names().isEmpty());
        search.setText("debited");
        idle();
        assertEquals(Arrays.asList("AX-HDFCBK"), names());
        search.setText("");
        idle();
        assertEquals(Arrays.asList("Alice", "AX-HDFCBK", "AD-SHOPPY"), names());

        // Inside the Unknown filter, "a" matches both unknown rows but not Alice, whose pinned row
        // lies outside this filter, and the title stays "Unknown".
        filter(home, R.id.unknown_person);
        search.setText("sale");
        idle();
        assertEquals(Arrays.asList("AD-SHOPPY"), names());
        search.setText("a");
        idle();
        assertEquals(Arrays.asList("AX-HDFCBK", "AD-SHOPPY"), names());
        assertEquals("Unknown", title(home));
    }
}
