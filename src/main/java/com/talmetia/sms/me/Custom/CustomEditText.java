/*
 * EditText that applies an asset font, accepts image content committed by the keyboard, and offers
 * a text-change listener that can be muted. onCreateInputConnection advertises imgTypes to the
 * keyboard and wraps the connection with inputCallback, which checks the committed content's MIME
 * type against the same array before passing it to keyBoardCallback. setText stores a
 * SpannableStringBuilder for non-empty text.
 */
package com.talmetia.sms.me.Custom;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.messenger.os.ios.R;

public class CustomEditText extends AppCompatEditText {
    private Context context;
    public KeyBoardInputCallback keyBoardCallback;
    /**
     * MIME types both advertised to the keyboard and checked on commit; set in init, so it stays
     * null for edit-mode instances.
     */
    public String[] imgTypes;

    /**
     * Read by the watcher from setTextChangedListener on each change; false mutes the listener
     * without removing it.
     */
    public boolean textChangedEnabled = true;
    final InputConnectionCompat.OnCommitContentListener inputCallback = new InputConnectionCompat.OnCommitContentListener() {
        @Override
        public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
            // On API 25+ the read grant is requested when the flags ask for it; if the request
            // throws, the content is rejected.
            if (BuildCompat.isAtLeastNMR1()) {
                if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    try {
                        inputContentInfo.requestPermission();
                    } catch (Exception e) {
                        return false;
                    }
                }
            }

            boolean support = false;
            // A match with any listed type accepts the content; with the default list, image/gif
            // passes and video/mp4 does not.
            for (String type : imgTypes) {
                if (inputContentInfo.getDescription().hasMimeType(type)) {
                    support = true;
                }
            }

            if (!support) return false;

            if (keyBoardCallback != null) {
                keyBoardCallback.onInputContent(inputContentInfo, flags, opts);
            }
            // Returns true whenever the type matched, even with no keyBoardCallback set, so the
            // keyboard treats the content as consumed.
            return true;
        }
    };

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs only outside the layout editor.
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        this.context = context;
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.sf_regular)));

        TextHelper.attach(TextMode.EDIT, this, new TextCallback() {
            @Override
            public void onText(String text) {
            }
        });
        // Re-sets the current text so the overridden setText wraps it in a spannable after the
        // helper is attached.
        setText(getText());
        imgTypes = new String[]{"image/png", "image/gif", "image/jpeg", "image/webp"};
    }

    public String[] getImgTypeString() {
        return imgTypes;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // imgTypes is read when the connection is created; a later setImgTypeString affects new
        // connections and the commit check.
        EditorInfoCompat.setContentMimeTypes(outAttrs, imgTypes);
        return InputConnectionCompat.createWrapper(inputConnection, outAttrs, inputCallback);
    }

    public void setImgTypeString(String[] imgTypes) {
        this.imgTypes = imgTypes;
    }

    public void setKeyBoardInputCallbackListener(KeyBoardInputCallback callback) {
        this.keyBoardCallback = callback;
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        // Empty text on API 19+ is passed through unchanged; all other text, and empty text below
        // 19, is wrapped in a new SpannableStringBuilder.
        if (TextUtils.isEmpty(text) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setText(text, type);
        } else {
            super.setText(new SpannableStringBuilder(text), type);
        }
    }

    /**
     * A null listener adds nothing; each call adds another watcher rather than replacing the
     * previous one.
     */
    public void setTextChangedListener(final TextChangeListener listener) {
        if (listener != null) {
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    if (textChangedEnabled) listener.onTextChange(s);
                }
            });
        }
    }

    public void setTextChangedListenerEnabled(boolean isEnable) {
        this.textChangedEnabled = isEnable;
    }

    public interface TextChangeListener {
        void onTextChange(CharSequence text);
    }

    public interface KeyBoardInputCallback {
        void onInputContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);
    }
}
