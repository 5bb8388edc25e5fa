/*
 * Shows calendar events loaded by EventUtil and returns the one the user picks. setupEventList
 * fills the recycler, or shows the empty layout when loading gives null or no items. The adapter
 * callback stores the chosen position and event and toggles Done. Done finishes with RESULT_OK and
 * the event in the "data" extra, but only once an event has been chosen.
 */
package com.talmetia.sms.me.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Util.EventUtil;
import com.talmetia.sms.me.adapter.EventAdapter;
import com.talmetia.sms.me.model.CalendarEventData;

import java.util.ArrayList;

public class Calender_Activity extends BaseActivity implements View.OnClickListener {

    private TextView doneButton;
    private LinearLayout emptyLayout;
    private RecyclerView eventRecycler;
    private ImageView backButton;
    /**
     * Held as Object items, as EventUtil.loadEvents returns them; clicks deliver the
     * CalendarEventData directly.
     */
    private ArrayList<Object> events;
    private int selectedPosition = -1;
    /**
     * Set by the adapter callback; Done checks this rather than selectedPosition.
     */
    CalendarEventData selectedEvent = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender);
        findViews();
        bindClickListeners();
        setupEventList();

    }

    private void setupEventList() {
        events = EventUtil.loadEvents(this);
        if (events != null && events.size() > 0) {
            eventRecycler.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            EventAdapter adapter = new EventAdapter(this, events, new EventAdapter.OnEventClickListener() {
                @Override
                public void onEventClick(int position, CalendarEventData eventData) {
                    // A -1 position clears the selection and hides Done.
                    doneButton.setVisibility(position != -1 ? View.VISIBLE : View.GONE);
                    selectedPosition = position;
                    selectedEvent = eventData;
                }
            });

            eventRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            eventRecycler.setAdapter(adapter);
            me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(eventRecycler, 0);

            // Bring the last selected event close to the top of the list
            if (EventUtil.lastSelectedIndex != -1 && EventUtil.lastSelectedIndex < events.size()) {
                // The outer check drops a stale index at or beyond the list size. Subtracting six
                // leaves six rows above the event: index 10 scrolls to 4, while indexes up to 6
                // are already near the top and need no scroll.
                if (EventUtil.lastSelectedIndex > 6) {
                    eventRecycler.scrollToPosition(EventUtil.lastSelectedIndex - 6);
                }
            }

        } else {
            eventRecycler.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    private void findViews() {
        backButton = findViewById(R.id.back_event);
        emptyLayout = findViewById(R.id.empty_event);
        doneButton = findViewById(R.id.done);
        eventRecycler = findViewById(R.id.event_recycler);
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_event) {
            onBackPressed();
        } else if (view.getId() == R.id.done){
            if (selectedEvent != null){
                Intent intent = new Intent();
                intent.putExtra("data", selectedEvent);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
