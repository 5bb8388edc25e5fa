/*
 * Keeps a recipient's name and number for reading through two getters; both are final and set only
 * in the constructor.
 */
package com.talmetia.sms.me.model;

import android.net.Uri;

/**
 * A contact offered as a recipient; photo may be null.
 */
public class ContactItem {
    private final String name;
    private final String number;

    public ContactItem(String id, Uri photo, String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
