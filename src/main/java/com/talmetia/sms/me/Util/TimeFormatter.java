package com.talmetia.sms.me.Util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a time in millis in the phone's 12/24-hour style, with the date when withDate is set.
 */
public class TimeFormatter {
    public static String format(Context context, long millis, boolean withDate) {
        String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        return new SimpleDateFormat(withDate ? "dd MMM yyyy, " + time : time).format(new Date(millis));
    }
}
