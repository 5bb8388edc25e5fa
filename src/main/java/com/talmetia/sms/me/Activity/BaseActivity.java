package com.talmetia.sms.me.Activity;

import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.talmetia.sms.me.Custom.KeyboardInputListener;

/**
 * Base of the app's screens. With a swipe edge set (the left one), a swipe that starts at that edge
 * and runs a quarter of the width across closes the screen as Back does.
 */
public class BaseActivity extends AppCompatActivity {
    private KeyboardInputListener.Edge swipeEdge;
    private boolean tracking;
    private float startX;
    private float startY;

    public void setSwipeEdge(KeyboardInputListener.Edge edge) {
        swipeEdge = edge;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeEdge != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = ev.getRawX();
                startY = ev.getRawY();
                tracking = startX < 24 * getResources().getDisplayMetrics().density;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && tracking) {
                tracking = false;
                float dx = ev.getRawX() - startX;
                if (dx > getWindow().getDecorView().getWidth() / 4f && dx > 2 * Math.abs(ev.getRawY() - startY)) {
                    // The views see the gesture cancelled, not a tap.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    onBackPressed();
                    return true;
                }
            } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                tracking = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
