/*
 * Shows the scheduled messages, read once from MessageDatabase in onCreate, and drops each row
 * when its message is reported sent. The schedules list backs the adapter, so removing an item
 * from it and calling notifyDataSetChanged updates the screen. The activity registers on the
 * default EventBus in onCreate and unregisters in onDestroy, so events reach it only between those
 * two calls. onMessageEvent runs on the main thread, where the adapter may be changed.
 */
package com.talmetia.sms.me.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.MessageEvent;
import com.talmetia.sms.me.model.ScheduledSms;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the scheduled messages; a row goes away when its message has been sent.
 */
public class Schedule_Activity extends BaseActivity {
    /**
     * Backing list handed to the ArrayAdapter; a change here shows on screen only after
     * notifyDataSetChanged.
     */
    private final ArrayList<ScheduledSms> schedules = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.getDefault());
    private ArrayAdapter<ScheduledSms> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        schedules.addAll(new MessageDatabase(this).getScheduledSms());
        // simple_list_item_2 has the views text1 and text2; super.getView fills text1 with the
        // item's toString, and getView then overwrites both.
        adapter = new ArrayAdapter<ScheduledSms>(this, android.R.layout.simple_list_item_2, android.R.id.text1, schedules) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ScheduledSms sms = getItem(position);
                // Saved contact names are shown first; when they are empty, the raw addresses are
                // shown instead.
                String to = TextUtils.isEmpty(sms.getNames()) ? sms.getAddresses() : sms.getNames();
                // The date is kept as a string of epoch milliseconds, parsed to a long and shown
                // as day/month/year with a 12-hour clock in the default locale.
                String when = timeFormat.format(new Date(Long.parseLong(sms.getDate())));
                ((TextView) row.findViewById(android.R.id.text1)).setText(to + getString(R.string.bullet) + when);
                ((TextView) row.findViewById(android.R.id.text2)).setText(sms.getMessage());
                return row;
            }
        };
        ListView list = findViewById(R.id.schedule_list);
        list.setEmptyView(findViewById(R.id.no_schedule));
        list.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only type 2 events that carry a schedule id concern this list; every other event is
        // ignored.
        if (event.getType() != 2 || event.getScheduleId() == null) {
            return;
        }
        // Returns at the first row with that id, so each event removes at most one row.
        for (int i = 0; i < schedules.size(); i++) {
            if (event.getScheduleId().equals(schedules.get(i).getId())) {
                schedules.remove(i);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the left-enter and right-exit animation pair after the default back handling has
        // finished the activity.
        overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
