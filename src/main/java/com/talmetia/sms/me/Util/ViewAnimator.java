package com.talmetia.sms.me.Util;

import android.view.View;

/**
 * Wraps a view for its alpha and x; off by default, so callers use the view directly.
 */
public class ViewAnimator {
    public static boolean enabled = false;
    private final View view;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator wrap(View view) {
        return new ViewAnimator(view);
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    public float getX() {
        return view.getX();
    }
}
