/*
 * Checks the home-screen message widget under Robolectric. Conversations are written straight to
 * MessageDatabase, the widget is created through ShadowAppWidgetManager, its list rows come from
 * Widget_Service's factory, and taps on rows and buttons are read back as started activities.
 * setUp installs the phone provider, makes the app the default SMS app and grants SMS and contact
 * reads before each test. rows imitates the launcher filling the collection, and tap imitates its
 * click on a row by putting those rows into the widget's own list view.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.Widget.Message_Widget;
import com.talmetia.sms.me.Widget.Widget_Service;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.NewMessageFragment;
import com.talmetia.sms.me.model.ConversationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * NOW is read once, when the class loads, so every test places its conversations against the
     * same instant. DAY is 24 hours in milliseconds, used for the yesterday and five-days-back
     * cases.
     */
    static final long NOW = System.currentTimeMillis(), DAY = 86400000L;

    @Before
    public void setUp() {
        Phone.install();
        Phone.acceptDefaultSms();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Advances the paused main looper by one second and runs everything due by then, such as
        // posted widget updates and the starts that a click sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The address is built from the thread, so each thread gets its own address; thread 2 gives
     * +15550100002. The date uses the dd/MM/yyyy pattern that the first test expects for rows
     * older than yesterday.
     */
    static ConversationInfo save(long thread, String name, String message, long time, int unread) {
        ConversationInfo info = new ConversationInfo();
        info.setThreadId(thread);
        info.setName(name);
        info.setAddress("+1555010000" + thread);
        info.setMessage(message);
        info.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(time)));
        info.setTimestamp(time);
        info.setUnreadCount(unread);
        new MessageDatabase(app()).saveConversation(info);
        return info;
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The list rows as the launcher builds them from the widget's service. */
    static List<View> rows(int widget) {
        Intent intent = new Intent(app(), Widget_Service.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The service is built through Robolectric, so its onCreate has run before
        // onGetViewFactory. The factory's own onCreate is then called by hand, because no launcher
        // calls it here.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(Widget_Service.class, intent).create().get()
                .onGetViewFactory(intent);
        f.onCreate();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) {
            RemoteViews rv = f.getViewAt(i);
            // Without this flag, RemoteViews.apply drops a row's setOnClickFillInIntent instead of
            // tagging the view, so a tap on the row would carry no fill-in intent.
            rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            FrameLayout frame = new FrameLayout(app());
            // Each row gets its own FrameLayout parent so that apply can inflate with layout
            // params. These frames are what tap later hands to the list.
            frame.addView(rv.apply(app(), frame));
            rows.add(frame);
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The launcher's tap on a row: the list's click template filled in by the row. */
    static void tap(View widget, final List<View> rows, int index) {
        ListView list = widget.findViewById(R.id.conversation_recycler);
        // The widget's pending-intent template installed an item-click listener on this list.
        // Replacing only the adapter keeps that listener, which reads the fill-in intent from the
        // clicked row and sends the merged intent.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int i) {
                return rows.get(i);
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View v, ViewGroup p) {
                return rows.get(i);
            }
        });
        // The list creates child views only once it is measured and laid out, and
        // getChildAt(index) is non-null only for a row placed inside this 500 by 900 pixel area.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 900);
        list.performItemClick(list.getChildAt(index), index, index);
        idle();
    }

    @Test
    public void listsConversationsNewestFirstWithDayAndUnreadDot() {
        // The rows are saved out of time order, so the expected Alice, Bob, Carol order has to
        // come from the widget's sorting. Alice is one second old with two unread, Bob a day old,
        // Carol five days old.
        save(3, "Carol", "Old news", NOW - 5 * DAY, 0);
        save(1, "Alice", "Lunch?", NOW - 1000, 2);
        save(2, "Bob", "Parcel is here", NOW - DAY, 0);
        // createWidget also calls the provider's onUpdate for the new id, so getViewFor returns
        // the layout as the provider filled it.
        int id = widgets().createWidget(Message_Widget.class, R.layout.message_widget);
        View w = widgets().getViewFor(id);
        assertEquals(View.VISIBLE, w.findViewById(R.id.contact_recycler).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.no_sms).getVisibility());
        List<String> shown = new ArrayList<>();
        for (View r : rows(id)) {
            shown.add(text(r, R.id.contact_name) + "|" + text(r, R.id.message) + "|" + text(r, R.id.date) + "|"
                    + (r.findViewById(R.id.unread_dot).getVisibility() == View.VISIBLE));
        }
        // Alice's one-second age gives Today and her unread count shows the dot. Bob at exactly
        // one day gives Yesterday, and Carol at five days falls back to the formatted date.
        assertEquals(Arrays.asList("Alice|Lunch?|Today|true", "Bob|Parcel is here|Yesterday|false",
                "Carol|Old news|" + new SimpleDateFormat("dd/MM/yyyy").format(new Date(NOW - 5 * DAY)) + "|false"), shown);
    }

    @Test
    public void emptyViewUntilSendWidgetUpdateBringsAConversation() {
        int id = widgets().createWidget(Message_Widget.class, R.layout.message_widget);
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.no_sms).getVisibility());
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.contact_recycler).getVisibility());
        save(1, "Alice", "Lunch?", NOW, 1);
        // The view is fetched anew from the manager after the update, rather than reusing one from
        // before it.
        Message_Widget.sendWidgetUpdate(app());
        idle();
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.no_sms).getVisibility());
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.contact_recycler).getVisibility());
        assertEquals("Alice", text(rows(id).get(0), R.id.contact_name));
    }

    @Test
    public void rowOpensHomeThenThreadAndGoneConversationOpensNothing() {
        save(1, "Alice", "Lunch?", NOW, 0);
        save(2, "Bob", "Parcel", NOW - DAY, 0);
        int id = widgets().createWidget(Message_Widget.class, R.layout.message_widget);
        List<View> rows = rows(id);
        shadowOf(app()).clearNextStartedActivities();
        // Row 1 is Bob, the second row in newest-first order, so the thread opened must be thread
        // 2.
        tap(widgets().getViewFor(id), rows, 1);
        // Robolectric hands back the last started first: the thread on top of Home
        Intent top = shadowOf(app()).getNextStartedActivity();
        assertEquals(Message_Activity.class.getName(), top.getComponent().getClassName());
        assertEquals(Long.valueOf(2), ((ConversationInfo) top.getSerializableExtra("data")).getThreadId());
        assertEquals(Home_Activity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The old rows list is tapped again, so row 1 still carries thread 2's fill-in. Both
        // earlier starts were already taken off the list by getNextStartedActivity, so a null here
        // means this tap started nothing.
        new MessageDatabase(app()).deleteConversation(2L);
        tap(widgets().getViewFor(id), rows, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void newConversationButtonOpensHomeComposer() throws Exception {
        int id = widgets().createWidget(Message_Widget.class, R.layout.message_widget);
        shadowOf(app()).clearNextStartedActivities();
        // The button's click sends its PendingIntent, and idle lets the resulting start be
        // recorded.
        widgets().getViewFor(id).findViewById(R.id.new_conversation).performClick();
        idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(Home_Activity.class.getName(), next.getComponent().getClassName());
        Home_Activity home = (Home_Activity) Phone.launch(next);
        idle();
        boolean composer = false;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Any added NewMessageFragment among the manager's fragments counts, whatever its
            // position in the list.
            composer |= f instanceof NewMessageFragment && f.isAdded();
        }
        assertTrue(composer);
    }
}
