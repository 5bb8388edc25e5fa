/*
 * Drives the Message_Activity toolbar between an expanded state while scrolling and a collapsed
 * one afterward. Each scroll event enlarges the nine icons to 40sdp squares, shows their labels,
 * cancels any pending collapse task and marks scrolling as active. When scrolling ends it marks
 * scrolling stopped and, if the labels are showing, posts a ScrollEndRunnable with a 1000 ms
 * delay. That task leads to SlideUpRunnable and HideAnimationListener, so the collapse completes
 * about 1.4 s after the last scroll (a 1 s wait plus a 400 ms slide).
 */
package com.talmetia.sms.me.Activity;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Custom.ScrollViewWithListener;

class ToolScrollListener implements ScrollViewWithListener.ScrollListener {
    final Message_Activity activity;

    ToolScrollListener(Message_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(ScrollViewWithListener scrollView, int x, int y, int oldX, int oldY) {
        // While scrolling: enlarge the icons, show the labels and cancel any pending hide task
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen._40sdp), activity.getResources().getDimensionPixelSize(R.dimen._40sdp));

        activity.galleryIcon.setLayoutParams(params);
        activity.videosIcon.setLayoutParams(params);
        activity.musicIcon.setLayoutParams(params);
        activity.locationIcon.setLayoutParams(params);
        activity.scheduleIcon.setLayoutParams(params);
        activity.contactsIcon.setLayoutParams(params);
        activity.calendarIcon.setLayoutParams(params);
        activity.attachmentIcon.setLayoutParams(params);
        activity.quickIcon.setLayoutParams(params);

        activity.galleryLabel.setVisibility(View.VISIBLE);
        activity.videosLabel.setVisibility(View.VISIBLE);
        activity.musicLabel.setVisibility(View.VISIBLE);
        activity.locationLabel.setVisibility(View.VISIBLE);
        activity.attachmentLabel.setVisibility(View.VISIBLE);
        activity.scheduleLabel.setVisibility(View.VISIBLE);
        activity.contactsLabel.setVisibility(View.VISIBLE);
        activity.calendarLabel.setVisibility(View.VISIBLE);
        activity.quickResponseLabel.setVisibility(View.VISIBLE);

        // Removing the queued ScrollEndRunnable means a scroll inside the 1 s window restarts the
        // wait at the next onScrollEnd.
        if (activity.deferredTask != null) {
            activity.handler.removeCallbacks(activity.deferredTask);
        }
        activity.setScrollStopped(false);
    }

    @Override
    public void onScrollEnd() {
        activity.setScrollStopped(true);
        Log.d(ContentValues.TAG, "onEndScroll: =====>");
        // The gallery label stands in for all nine, since the methods here set them together; if
        // the labels are already hidden, no task is posted.
        if (activity.galleryLabel.getVisibility() == View.VISIBLE) {
            // Labels are shown: schedule hiding them after a delay; a new scroll cancels this task
            activity.deferredTask = new ScrollEndRunnable(this);
            // Kept in activity.deferredTask so that onScroll can cancel it.
            activity.handler.postDelayed(activity.deferredTask, 1000);
        }
    }
}
