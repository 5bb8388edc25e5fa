/*
 * CoordinatorLayout behavior that moves the whole coordinator layout down as nested scrolling
 * overshoots, then animates it back to zero when the scroll stops. Unconsumed vertical scroll
 * accumulates in scrollOffset, which is reset at the start and stop of each nested scroll.
 */
package com.talmetia.sms.me.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class OverScrollBounceBehavior extends CoordinatorLayout.Behavior<View> {

    private int scrollOffset;

    public OverScrollBounceBehavior() {
    }

    public OverScrollBounceBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        this.scrollOffset = 0;
        // Accepts every nested scroll on any axis so that the later callbacks reach this behavior.
        return true;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
        this.scrollOffset = 0;
        ViewCompat.animate(coordinatorLayout).translationY(0).start();
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {

        // A step with no overshoot resets the offset, but the translation already set stays until
        // the stop animation.
        if (dyUnconsumed == 0) {
            scrollOffset = 0;
        } else {
            Log.e("DHGSFDs", dyUnconsumed + ":::" + dyConsumed);

            // Unconsumed upward pulls have negative dy, so they raise the offset; for example,
            // -300 then -200 gives 500 and a translation of 100 px.
            scrollOffset -= dyUnconsumed;

            if (scrollOffset > 0) {
                // Above 1000 the offset is reduced in steps of 100 until it is at most 1000; for
                // example, 1250 becomes 950.
                if (scrollOffset > 1000) {
                    do {
                        if (scrollOffset > 100) {
                            scrollOffset -= 100;
                        }
                    } while (scrollOffset > 1000);
                }
                // Only a positive offset moves the layout, at one fifth of the accumulated
                // overshoot.
                coordinatorLayout.setTranslationY(scrollOffset * 0.2F);
            }
        }
    }
}
