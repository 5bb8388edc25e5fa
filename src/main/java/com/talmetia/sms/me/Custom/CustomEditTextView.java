/*
 * EditText that loads its typeface from an asset path given in XML through the CustomEditTextView
 * styleable; without that attribute the default typeface stays.
 */
package com.talmetia.sms.me.Custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.talmetia.sms.me.AttrStyleables;

public class CustomEditTextView extends AppCompatEditText {

    public CustomEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAttributes(attrs);
    }

    private void applyFontAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, AttrStyleables.CustomEditTextView);
            // Index 0 is the first entry of the styleable array; recycle() must follow so the
            // TypedArray is returned for reuse.
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }
}
