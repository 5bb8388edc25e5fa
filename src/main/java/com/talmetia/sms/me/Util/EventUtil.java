/*
 * Reads the title, description and start time of every calendar event the provider returns,
 * ordered by start. Each event becomes a CalendarEventData whose start is split into a time string
 * and a date string. A null cursor gives an empty list.
 */
package com.talmetia.sms.me.Util;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.talmetia.sms.me.model.CalendarEventData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads the phone's calendar events, oldest first.
 */
public class EventUtil {
    // Position of the event last chosen in the list; -1 is none.
    public static int lastSelectedIndex = -1;

    public static ArrayList<Object> loadEvents(Context context) {
        ArrayList<Object> events = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART},
                null, null, CalendarContract.Events.DTSTART + " ASC");
        if (cursor == null) {
            return events;
        }
        // Both formats use the default locale and time zone; a start at 14:05, for example,
        // formats as "2:05 PM".
        SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        while (cursor.moveToNext()) {
            Date start = new Date(cursor.getLong(2));
            // The column indexes follow the projection above: 0 is the title, 1 the description,
            // and 2 the DTSTART in milliseconds. The time string is passed before the date string.
            events.add(new CalendarEventData(cursor.getString(0), cursor.getString(1), time.format(start), date.format(start)));
        }
        cursor.close();
        return events;
    }
}
