/*
 * Starts the toolbar's collapse with a 400 ms slide of toolLayout down by 30% of its own height,
 * held at the end. When the slide ends, HideAnimationListener hides the labels and shrinks the
 * icons to the width and height carried here.
 */
package com.talmetia.sms.me.Activity;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

class SlideUpRunnable implements Runnable {
    final int height;
    final ScrollEndRunnable scrollEndRunnable;
    final int width;

    SlideUpRunnable(ScrollEndRunnable scrollEndRunnable, int width, int height) {
        this.scrollEndRunnable = scrollEndRunnable;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.3f);

        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        scrollEndRunnable.scrollListener.activity.toolLayout.startAnimation(animation);

        // The listener is attached after startAnimation but before any frame runs, so its
        // onAnimationEnd still fires.
        animation.setAnimationListener(new HideAnimationListener(SlideUpRunnable.this));
    }
}
