/*
 * Mutable bean for one queued message, filled through setters; every value except type is a
 * string, the send time included. Accessor names differ from the fields: names and addresses map
 * to name and address, message to body, and date to timeMillis.
 */
package com.talmetia.sms.me.model;

/**
 * A message stored to be sent at timeMillis. type 1 sends into the stored thread.
 */
public class ScheduledSms {
    private String id;
    private String threadId;
    private String name;
    private String address;
    private int type;
    private String body;
    /**
     * Epoch milliseconds as a decimal string; getDate and setDate read and write it, so the "date"
     * is this number, not formatted text.
     */
    private String timeMillis;

    public ScheduledSms() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getNames() {
        return name;
    }

    public void setNames(String name) {
        this.name = name;
    }

    public String getAddresses() {
        return address;
    }

    public void setAddresses(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return body;
    }

    public void setMessage(String body) {
        this.body = body;
    }

    public String getDate() {
        return timeMillis;
    }

    public void setDate(String timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setPhoto(String photo) {
    }
}
