/*
 * Holds the folder paths and shared lists that the rest of the app reads as static fields. init
 * must run before any directory field is read, because each one stays null until then. It picks a
 * base folder, then creates five named subfolders under it and stores their absolute paths.
 */
package com.talmetia.sms.me.constant;

import android.content.Context;

import com.talmetia.sms.me.model.AudioItem;
import com.talmetia.sms.me.model.ContactItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Shared paths and lists.
 */
public class AppPaths {
    // Put before "lat,long" in a location message; its presence marks one.
    public static final String locationTag = "http://maps.google.com/maps?q=";

    // Message images are saved here as p_<message id>.png.
    public static String imageDirectory;
    public static String videoDirectory;
    public static String audioDir;
    public static String fileDir;
    public static String tempDirectory;

    // Positions recorded by Home_Activity for the conversation adapter; -1 is none.
    public static int selectedIndex = -1;
    public static int pinnedIndex = -1;

    /**
     * These lists are shared across the app through static access and are never replaced, only
     * filled and cleared in place.
     */
    public static final ArrayList<ContactItem> contactItems = new ArrayList<>();
    public static final ArrayList<AudioItem> audioItems = new ArrayList<>();

    /** Sets the folders under the app's files folder and creates them; called from AppMain.onCreate. */
    public static void init(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead and the paths always resolve.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        imageDirectory = dir(base, "Images");
        videoDirectory = dir(base, "Videos");
        audioDir = dir(base, "Audios");
        fileDir = dir(base, "Files");
        tempDirectory = dir(base, "Temp");
    }

    /**
     * mkdirs creates any missing parents. Its result is ignored, so the path is returned whether
     * the folder was created, already existed or could not be made.
     */
    private static String dir(File base, String name) {
        File file = new File(base, name);
        file.mkdirs();
        return file.getAbsolutePath();
    }
}
