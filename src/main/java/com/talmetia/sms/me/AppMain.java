/*
 * Application class that, at startup, prepares AppPaths, opens the "message_app" preferences and
 * creates an AppOpenManager. Its static getters and setters work over those preferences and rely
 * on onCreate having set preferences and editor first.
 */
package com.talmetia.sms.me;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;

import com.talmetia.sms.me.ads.AppOpenManager;
import com.talmetia.sms.me.constant.AppPaths;

public class AppMain extends Application {
    public static boolean enabled = false;
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;


    /**
     * Each setter commits synchronously. When a value is unset, the getters return an empty name
     * or false for dark.
     */
    public static void setCapturedImageName(String fileName) {
        editor.putString("cimage", fileName);
        editor.commit();

    }

    public static String getCapturedImageName() {
        return preferences.getString("cimage","");
    }

    public static void setRecordedVideoName(String fileName) {
        editor.putString("rvideo", fileName);
        editor.commit();

    }

    public static String getRecordedVideoName() {
        return preferences.getString("rvideo","");
    }

    public static void setDark(boolean dark) {
        editor.putBoolean("dark", dark);
        editor.commit();

    }

    public static boolean getDark() {
        return preferences.getBoolean("dark", false);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        AppPaths.init(this);
        preferences = getSharedPreferences("message_app",MODE_PRIVATE);
        editor = preferences.edit();
        editor.commit();
        new AppOpenManager(this);

    }
}
