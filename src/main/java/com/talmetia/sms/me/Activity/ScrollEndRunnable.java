/*
 * Posted by ToolScrollListener one second after scrolling ends, it reads the collapsed icon size
 * (44sdp wide, 26sdp tall) in pixels. It hands that size and itself to a SlideUpRunnable run on
 * the UI thread.
 */
package com.talmetia.sms.me.Activity;

import com.messenger.os.ios.R;

class ScrollEndRunnable implements Runnable {
    final ToolScrollListener scrollListener;

    ScrollEndRunnable(ToolScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void run() {
        int width = scrollListener.activity.getResources().getDimensionPixelSize(R.dimen._44sdp);
        int height = scrollListener.activity.getResources().getDimensionPixelSize(R.dimen._26sdp);

        scrollListener.activity.runOnUiThread(new SlideUpRunnable(this, width, height));
    }
}
