package com.talmetia.sms.me.Custom;

/**
 * How TextHelper follows a view: EDIT reports each change of its text.
 */
public enum TextMode {
    EDIT
}
