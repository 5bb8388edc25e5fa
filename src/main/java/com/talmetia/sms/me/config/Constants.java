package com.talmetia.sms.me.config;

/**
 * The folder where message images are saved as p_<message id>.png; set by AppPaths.init.
 */
public class Constants {
    public static String imageFolderPath;
}
