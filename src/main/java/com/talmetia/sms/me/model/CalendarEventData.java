/*
 * Immutable value object: the constructor fixes title, description, start time and start date
 * once, and the getters only read them back, so an instance can be shared or serialized without
 * copying.
 */
package com.talmetia.sms.me.model;

import java.io.Serializable;

/**
 * One calendar event; eventDate and eventTime are its start as "dd MMM yyyy" and "h:mm a".
 */
public class CalendarEventData implements Serializable {
    private final String title;
    private final String description;
    private final String eventTime;
    private final String eventDate;

    /**
     * Time comes before date in the argument list, and both are plain strings, so swapped
     * arguments still compile and go unnoticed.
     */
    public CalendarEventData(String title, String description, String eventTime, String eventDate) {
        this.title = title;
        this.description = description;
        this.eventTime = eventTime;
        this.eventDate = eventDate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getEventDate() {
        return eventDate;
    }
}
