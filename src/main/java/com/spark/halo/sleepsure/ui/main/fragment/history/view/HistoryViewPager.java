/*
 * ViewPager that never intercepts touch events, so child views such as charts receive every
 * gesture first.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class HistoryViewPager extends ViewPager {

    public HistoryViewPager(@NonNull Context context) {
        super(context);
    }

    public HistoryViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager's own swipe handling only sees events that no child consumes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //这里不调用super.onInterceptTouchEvent(ev)
        return false;
    }
}
