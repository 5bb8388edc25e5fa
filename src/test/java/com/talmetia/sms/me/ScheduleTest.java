/*
 * Robolectric tests of scheduled sending. The Schedule button opens a date picker and then a time
 * picker. The next send then stores a ScheduledSms row in MessageDatabase and sets an alarm
 * instead of sending. Schedulesms_Send, run when the alarm fires or called directly, sends the row
 * and deletes it. Tests call openThread, then pick, then send, and use alarms to fire the stored
 * alarm. setUp clears the last radio send, so null there means nothing was sent.
 */
package com.talmetia.sms.me;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Drawer_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.Activity.Schedule_Activity;
import com.talmetia.sms.me.Service.Schedulesms_Send;
import com.talmetia.sms.me.Util.TimeFormatter;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.ScheduledSms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    static final String BOB = "+15551234567";
    Application app;
    MessageDatabase db;

    @Before
    public void setUp() {
        Phone.started();
        app = RuntimeEnvironment.getApplication();
        db = new MessageDatabase(app);
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A received SMS, stored as Home stores its conversation; opened as Home opens it. */
    Message_Activity openThread() throws Exception {
        // A received message of type 1, one minute old, gives a real thread id; the conversation
        // is saved under it so the screen opens as Home would open it.
        Uri u = Phone.sms(BOB, System.currentTimeMillis() - 60000, 1, "hello");
        Cursor c = app.getContentResolver().query(u, new String[]{"thread_id"}, null, null, null);
        c.moveToFirst();
        ConversationInfo ci = new ConversationInfo();
        ci.setThreadId(c.getLong(0));
        c.close();
        ci.setName("Bob");
        ci.setAddress(BOB);
        ci.setMessage("hello");
        ci.setTimestamp(System.currentTimeMillis() - 60000);
        db.saveConversation(ci);
        return (Message_Activity) Phone.launch(new Intent(app, Message_Activity.class).putExtra("data", ci));
    }

    /** Schedule, then the date and the time pickers; returns the picked time. */
    static long pick(Message_Activity a, int daysAhead, int hour, int minute) {
        // Seconds and milliseconds are zeroed, so pick(a, 1, 10, 30) returns tomorrow at
        // 10:30:00.000 local time, the instant the pickers can express.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, daysAhead);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        a.findViewById(R.id.schedule).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based, as updateDate expects, so they pass through unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return when.getTimeInMillis();
    }

    static void send(Message_Activity a, String text) {
        ((EditText) a.findViewById(R.id.msg_view)).setText(text);
        a.findViewById(R.id.send).performClick();
        idle();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row's text2 view holds the scheduled message text.
            out.add(((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        }
        return out;
    }

    @Test
    public void scheduledMessageWaitsForItsAlarmThenSends() throws Exception {
        Message_Activity a = openThread();
        View card = a.findViewById(R.id.secduleMessageLayout);
        long at = pick(a, 1, 10, 30);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(TimeFormatter.format(a, at, true), ((TextView) a.findViewById(R.id.secduleMessageTime)).getText().toString());
        // Cancel hides the card, so only the second pick below applies to the send.
        a.findViewById(R.id.secduleMessageCancel).performClick();
        assertEquals(View.GONE, card.getVisibility());

        at = pick(a, 2, 9, 15);
        send(a, "see you");
        assertEquals(View.GONE, card.getVisibility());
        // A send while a time is picked stores the message instead: no radio send, one stored row,
        // and the card hides.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        ArrayList<ScheduledSms> stored = db.getScheduledSms();
        assertEquals(1, stored.size());
        assertEquals("see you", stored.get(0).getMessage());
        // Compared in whole seconds, so sub-second differences between the pick and the stored
        // value do not matter.
        assertEquals(at / 1000, Long.parseLong(stored.get(0).getDate()) / 1000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at / 1000, alarm.getTriggerAtMs() / 1000);

        // The drawer's Schedule entry lists it.
        Drawer_Activity drawer = (Drawer_Activity) Phone.launch(new Intent(app, Drawer_Activity.class));
        drawer.findViewById(R.id.schedule).performClick();
        idle();
        Intent next = shadowOf(drawer).getNextStartedActivity();
        Schedule_Activity list = (Schedule_Activity) Phone.launch(next);
        ListView lv = list.findViewById(R.id.schedule_list);
        assertEquals(List.of("see you"), rows(lv));
        assertEquals(View.GONE, list.findViewById(R.id.no_schedule).getVisibility());

        assertFalse(Phone.texts(a.getWindow().getDecorView(), new ArrayList<>()).contains("see you"));
        // Cleared so the widget update found below must come from the alarm's send.
        shadowOf(app).clearBroadcastIntents();
        alarms().fireAlarm(alarm);
        idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Sent to the thread's address with the text as a single part.
        assertEquals(BOB + ":[see you]", sent.getDestinationAddress() + ":" + sent.getParts());
        assertTrue(db.getScheduledSms().isEmpty());
        assertEquals("see you", db.getAllConversations().get(0).getMessage());
        boolean widget = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            widget |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction());
        }
        assertTrue(widget);
        // The already open schedule list empties and shows no_schedule without being relaunched.
        assertTrue(rows(lv).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_schedule).getVisibility());
        // the open thread shows the sent message
        assertTrue(Phone.texts(a.getWindow().getDecorView(), new ArrayList<>()).contains("see you"));
    }

    @Test
    public void withoutReadSmsTheAlarmSendsNothingAndKeepsTheSchedule() throws Exception {
        Message_Activity a = openThread();
        pick(a, 1, 8, 0);
        send(a, "later");
        // READ_SMS is denied only after the row is stored; when the alarm fires, nothing is sent
        // and the row stays.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals("later", db.getScheduledSms().get(0).getMessage());
    }

    @Test
    public void idsStayUniqueAfterASend() throws Exception {
        Message_Activity a = openThread();
        pick(a, 1, 8, 0);
        send(a, "first");
        pick(a, 1, 9, 0);
        send(a, "second");
        // Fires the next alarm, sending one of the first two messages before the third is
        // scheduled.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        pick(a, 1, 10, 0);
        send(a, "third");
        HashSet<String> ids = new HashSet<>();
        for (ScheduledSms s : db.getScheduledSms()) {
            ids.add(s.getId());
        }
        // If the third row reused the id of the one left, this set would hold 1, not 2.
        assertEquals(2, ids.size());
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void groupScheduleSendsTheLaterMemberACopyThatLeavesItsThreadOnceSent() throws Exception {
        String ann = "+15557654321";
        // Built directly as a group row: type 1, the thread id for both members, addresses
        // separated by a comma.
        ScheduledSms s = new ScheduledSms();
        s.setId("7");
        s.setThreadId(String.valueOf(Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(List.of(BOB, ann)))));
        s.setAddresses(BOB + "," + ann);
        s.setType(1);
        s.setMessage("at noon");
        s.setDate(String.valueOf(System.currentTimeMillis()));
        db.insertScheduledSms(s);
        // Called synchronously with the row's id as schedule_id.
        new Schedulesms_Send().onReceive(app, new Intent().putExtra("schedule_id", "7"));
        // android-smsmms sends a row only while it exists: the copy waits in the member's thread until its sent report
        assertEquals(1, copies(ann));
        assertTrue(ConversationScreenTest.until(() -> copies(ann) == 0));
    }

    @Test
    public void addressScheduleShowsInTheOpenThreadItResolvesTo() throws Exception {
        Message_Activity a = openThread();
        ScheduledSms s = new ScheduledSms();
        s.setId("8");
        // Empty thread id and type 0: the receiver finds the thread from the address, and the open
        // thread shows the message.
        s.setThreadId("");
        s.setAddresses(BOB);
        s.setType(0);
        s.setMessage("by address");
        s.setDate(String.valueOf(System.currentTimeMillis()));
        db.insertScheduledSms(s);
        new Schedulesms_Send().onReceive(app, new Intent().putExtra("schedule_id", "8"));
        idle();
        assertTrue(Phone.texts(a.getWindow().getDecorView(), new ArrayList<>()).contains("by address"));
    }

    int copies(String address) {
        // Counts stored messages whose address is exactly the given one.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "address = ?", new String[]{address}, null)) {
            return c.getCount();
        }
    }
}
