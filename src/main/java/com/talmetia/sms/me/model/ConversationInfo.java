/*
 * Mutable bean for one conversation, filled field by field through setters and passed whole as a
 * Serializable Intent extra, as the tests do under "data". The thread id is the only boxed field,
 * so it is null until setThreadId runs, and both the id string and the notification id are derived
 * from it. The photo can arrive as a string or as raw image bytes, and getPhotoBitmap decodes the
 * bytes on demand.
 */
package com.talmetia.sms.me.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * One conversation row. threadId is the phone's thread id and the database key.
 */
public class ConversationInfo implements Serializable {
    /**
     * Boxed Long, null until setThreadId is called; the derived getters below depend on it.
     */
    private Long threadId;
    private String name;
    private String address;
    private String message;
    private String date;
    private long timestamp;
    private String photo;
    /**
     * Serialized with the object, so large image bytes make every extra that carries the
     * conversation larger.
     */
    private byte[] profileImage;
    private int type;
    private int category;
    private int known;
    private int unreadCount;
    private int flag;
    private String draft;
    private int contactId;

    public ConversationInfo() {
    }

    public Long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /**
     * String.valueOf on the boxed id gives the text "null" when no thread id is set, instead of
     * throwing.
     */
    public String getIdString() {
        return String.valueOf(threadId);
    }

    /**
     * Unboxes and then narrows: throws NullPointerException when threadId is unset, and ids above
     * Integer.MAX_VALUE keep only their low 32 bits, e.g. 4294967297 becomes 1.
     */
    public int getNotificationId() {
        return threadId.intValue();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public byte[] getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(byte[] profileImage) {
        this.profileImage = profileImage;
    }

    /**
     * Decodes the stored bytes afresh on every call; returns null when there are no bytes, and
     * BitmapFactory also returns null for bytes it cannot decode.
     */
    public Bitmap getPhotoBitmap() {
        return profileImage == null ? null : BitmapFactory.decodeByteArray(profileImage, 0, profileImage.length);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getKnown() {
        return known;
    }

    public void setKnown(int known) {
        this.known = known;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Parses a decimal string such as "3" into 3; null, empty or non-numeric input throws
     * NumberFormatException and leaves the count unchanged.
     */
    public void setUnreadCount(String unreadCount) {
        this.unreadCount = Integer.parseInt(unreadCount);
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    // Written by callers, read by nothing.
    public void setNumbers(String numbers) {
    }

    public void setSelected(int selected) {
    }

    public void setArchived(int archived) {
    }
}
