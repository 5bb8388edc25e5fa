/*
 * Mutable holder for one audio entry: id, artist, title and path are kept as strings through
 * paired setters and getters, nothing is checked or derived, and each field stays null until its
 * setter runs.
 */
package com.talmetia.sms.me.model;

/**
 * One audio file from MediaStore.
 */
public class AudioItem {
    private String id;
    private String artist;
    private String title;
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDisplayName(String displayName) {
    }

    public void setDuration(String duration) {
    }

    public void setAlbumId(String albumId) {
    }
}
