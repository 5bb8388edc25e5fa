/*
 * Lists calendar events with ContactAdapter's row helpers, hiding the icon and showing a check
 * image on the single selected row. The selection is kept in the selected field and mirrored to
 * EventUtil.lastSelectedIndex. Each tap hands the listener either the new index with its event, or
 * -1 and null after deselecting.
 */
package com.talmetia.sms.me.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Calender_Activity;
import com.talmetia.sms.me.Util.EventUtil;
import com.talmetia.sms.me.model.CalendarEventData;

import java.util.ArrayList;

/**
 * Calendar events. Tapping an event selects it; again deselects (-1).
 */
public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each entry is cast to CalendarEventData when bound, so every element must be one.
     */
    private final ArrayList<Object> events;
    private final OnEventClickListener listener;
    /**
     * -1 means nothing is selected; this is a plain position and is not adjusted when the list
     * changes.
     */
    private int selected = -1;

    public interface OnEventClickListener {
        void onEventClick(int position, CalendarEventData eventData);
    }

    public EventAdapter(Calender_Activity activity, ArrayList<Object> events, OnEventClickListener listener) {
        this.events = events;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ContactAdapter.row(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View row = holder.itemView;
        row.findViewById(R.id.icon).setVisibility(View.GONE);
        CalendarEventData event = (CalendarEventData) events.get(position);
        ContactAdapter.bind(row, event.getTitle(), event.getEventDate() + " " + event.getEventTime(),
                position == selected ? R.drawable.list_check_on : R.drawable.list_check_off);
        row.setOnClickListener(v -> {
            // Read at click time. With 2 selected, tapping 5 selects 5, and tapping 5 again gives
            // -1.
            int p = holder.getAdapterPosition();
            selected = selected == p ? -1 : p;
            EventUtil.lastSelectedIndex = selected;
            // A full redraw is needed so the previously checked row loses its check.
            notifyDataSetChanged();
            listener.onEventClick(selected, selected == -1 ? null : event);
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
