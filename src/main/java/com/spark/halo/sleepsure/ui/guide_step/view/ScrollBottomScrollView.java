/*
 * Extends ScrollView to call a listener when the scroll position lands exactly on the bottom of
 * its first child, firing once per arrival and re-arming after the view scrolls away.
 */
package com.spark.halo.sleepsure.ui.guide_step.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollBottomScrollView extends ScrollView {

    private OnBottomReachedListener bottomListener;
    /**
     * Counts consecutive scroll callbacks at the bottom; only the first, at count 1, calls the
     * listener, and any other position resets it to 0.
     */
    private int bottomHitCount;

    public interface OnBottomReachedListener {
        public void onBottomReached();
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        final View view = getChildAt(0);

        // notify only once each time the bottom is reached
        if (getHeight()+getScrollY() == view.getHeight()) {
            bottomHitCount++;
            if (bottomHitCount == 1) {
                if (bottomListener != null) {
                    bottomListener.onBottomReached();
                }
            }
        } else {
            bottomHitCount = 0;
        }
    }
}
