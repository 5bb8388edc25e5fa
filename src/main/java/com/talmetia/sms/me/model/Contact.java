/*
 * Holds a saved contact's name, number and photo URI string, all set once in the constructor; with
 * no setters the values stay as given, and Serializable lets the object travel whole.
 */
package com.talmetia.sms.me.model;

import java.io.Serializable;

/**
 * A contact saved in the app database.
 */
public class Contact implements Serializable {
    private String name;
    private String number;
    private String photoUri;

    public Contact(String name, String number, String photoUri) {
        this.name = name;
        this.number = number;
        this.photoUri = photoUri;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
