/*
 * ViewPager with two independent ways to limit touch. With scrollable false, dispatchTouchEvent
 * swallows rightward moves while page 1 is showing, so the user cannot swipe back from it, while
 * other gestures still pass. With noScroll true, the pager neither intercepts nor handles touches
 * itself, which leaves them to its children.
 */
package com.spark.halo.sleepsure.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CanotSlidingViewpager extends ViewPager {
    private boolean scrollable = true;
    private float lastX;
    private boolean noScroll = false;

    public CanotSlidingViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanotSlidingViewpager(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (scrollable) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                // lastX is updated on every move that passes, so deltaX is the step since the
                // previous event, and positive means the finger moved right. For example, going
                // from 120 to 135 gives 15, which is consumed on page 1.
                float deltaX = ev.getX() - lastX;
                if (getCurrentItem() == 1 && deltaX > 0) {
                    return true;
                }
                lastX = ev.getX();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(noScroll){
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(noScroll){
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollble(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }
}
