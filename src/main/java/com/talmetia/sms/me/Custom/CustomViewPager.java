/*
 * ViewPager whose swiping can be switched off with setPagingEnabled; when it is off, the pager
 * neither intercepts nor handles touches, so its children still receive them.
 */
package com.talmetia.sms.me.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onTouchEvent(event);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Exceptions thrown by the pager's own intercept logic are swallowed and treated as no
        // intercept.
        try {
            return this.pagingEnabled && super.onInterceptTouchEvent(event);
        } catch (Exception ignored) {
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
