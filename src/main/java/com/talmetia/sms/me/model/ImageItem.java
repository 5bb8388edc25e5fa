/*
 * Mutable bean for one message row: every value, including id, date and type, is kept as a string
 * exactly as set, and nothing is parsed or checked. displayDate and showDate are view fields that
 * callers set separately from the row's own columns.
 */
package com.talmetia.sms.me.model;

import java.io.Serializable;

/**
 * One message of a thread, read from the sms or mms table.
 */
public class ImageItem implements Serializable {
    private String id;
    private String transportType;
    private String type;
    private String date;
    private String body;
    private String displayDate;
    /**
     * Primitive, so a new item starts with showDate false until setShowDate(true) is called.
     */
    private boolean showDate;
    private String mediaType;

    public ImageItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatus(String status) {
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
