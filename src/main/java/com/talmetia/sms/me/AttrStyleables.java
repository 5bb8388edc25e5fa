package com.talmetia.sms.me;

import com.messenger.os.ios.R;

/**
 * Attribute sets read by the custom text views: index 0 is the font asset path.
 */
public class AttrStyleables {
    public static final int[] CustomTextView = {R.attr.fontPath};
    public static final int[] CustomEditTextView = {R.attr.fontPath};
}
