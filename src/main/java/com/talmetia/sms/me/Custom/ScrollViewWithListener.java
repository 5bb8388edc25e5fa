/*
 * HorizontalScrollView that reports each scroll position and a scroll-end signal to one
 * ScrollListener. The touching and flinging flags, set by the touch handlers and by fling, decide
 * when onScrollEnd fires. It fires on finger lift if no fling is running, or from onScrollChanged
 * when a step is small or reaches an edge while no finger is down. onScrollEnd can therefore fire
 * more than once for one gesture.
 */
package com.talmetia.sms.me.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ScrollViewWithListener extends HorizontalScrollView {

    private ScrollListener scrollListener = null;
    private boolean touching;
    private boolean flinging;

    public ScrollViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (null != scrollListener)
            scrollListener.onScroll(this, x, y, oldX, oldY);
        int distance = Math.abs(x - oldX);
        // End is detected when the step is under 2 px, x is 0, or x is at least the view's
        // measured width; a step from 120 to 121 counts as ended.
        if (distance < 2 || (x >= this.getMeasuredWidth()) || x == 0) {
            if (!touching && scrollListener != null) {
                scrollListener.onScrollEnd();
            }
            // flinging is cleared on these conditions even while a finger is down.
            flinging = false;
        }
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        // Marks a running fling so a finger lift does not report the end early; onScrollChanged
        // clears it.
        flinging = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The same bookkeeping runs in onTouchEvent, so a gesture seen by both paths can report
        // its down and lift twice.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touched.
                touching = true;
                // A fresh touch is reported as onScroll with all coordinates zero.
                if (null != scrollListener)
                    scrollListener.onScroll(this, 0, 0, 0, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // user lifted his finger.
                touching = false;
                if (!flinging && scrollListener != null) {
                    scrollListener.onScrollEnd();
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touched.
                // 开始滚动
                touching = true;
                if (null != scrollListener)
                    scrollListener.onScroll(this, 0, 0, 0, 0);
                break;
            // user lifted his finger.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 手离开屏幕,停止滚动
                touching = false;
                if (!flinging && scrollListener != null) {
                    scrollListener.onScrollEnd();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollViewListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface ScrollListener {
        void onScrollEnd();

        void onScroll(ScrollViewWithListener scrollView, int x, int y, int oldX, int oldY);
    }
}
