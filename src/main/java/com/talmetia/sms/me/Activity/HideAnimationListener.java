/*
 * Finishes the toolbar's collapse. When the slide animation started by SlideUpRunnable ends, it
 * hides the nine tool labels, shrinks the nine icons to the size SlideUpRunnable carries, and
 * clears the animation. It reaches the activity's views through the chain SlideUpRunnable →
 * ScrollEndRunnable → ToolScrollListener → activity. It needs the SlideUpRunnable that holds the
 * computed width and height.
 */
package com.talmetia.sms.me.Activity;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Only onAnimationEnd acts; the start and repeat callbacks are empty.
 */
class HideAnimationListener implements Animation.AnimationListener {
    final SlideUpRunnable slideUpRunnable;

    HideAnimationListener(SlideUpRunnable slideUpRunnable) {
        this.slideUpRunnable = slideUpRunnable;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.galleryLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.videosLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.musicLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.locationLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.attachmentLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.scheduleLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.contactsLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.calendarLabel.setVisibility(View.GONE);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.quickResponseLabel.setVisibility(View.GONE);

        // One params object is shared by all icons and sized from the pixels ScrollEndRunnable
        // read (44sdp wide, 26sdp tall); onScroll later swaps in 40sdp squares.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(slideUpRunnable.width, slideUpRunnable.height);

        slideUpRunnable.scrollEndRunnable.scrollListener.activity.galleryIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.videosIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.musicIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.locationIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.scheduleIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.contactsIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.calendarIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.attachmentIcon.setLayoutParams(params);
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.quickIcon.setLayoutParams(params);

        // The slide used fillAfter, so the toolbar would stay drawn 30% lower; clearing the
        // animation drops that transform, and the toolbar is drawn at its layout position with the
        // smaller icons.
        slideUpRunnable.scrollEndRunnable.scrollListener.activity.toolLayout.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
