package com.spark.halo.sleepsure.views.wheelView;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StringScrollPickerTest {

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragAndTapSelectRowsAndTellTheListenerOnce() {
        StringScrollPicker picker = new StringScrollPicker(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(picker);
        picker.setData(new ArrayList<>(Arrays.asList("0", "1", "2", "3", "4", "5")));
        picker.setSelectedPosition(2);
        picker.layout(0, 0, 100, 250); // five rows of 50 px, the middle one from 100 to 150
        List<Integer> told = new ArrayList<>();
        picker.setOnSelectedListener((view, position) -> told.add(position));

        // Dragging up by two rows brings the item two below into the middle.
        touch(picker, MotionEvent.ACTION_DOWN, 125);
        touch(picker, MotionEvent.ACTION_MOVE, 70);
        touch(picker, MotionEvent.ACTION_MOVE, 25);
        touch(picker, MotionEvent.ACTION_UP, 25);
        assertEquals("4", picker.getSelectedItem());
        assertEquals(Arrays.asList(4), told);

        // A drag past the end stops at the last item; a tap on the top row goes two rows back.
        touch(picker, MotionEvent.ACTION_DOWN, 200);
        touch(picker, MotionEvent.ACTION_MOVE, 0);
        touch(picker, MotionEvent.ACTION_UP, 0);
        assertEquals(5, picker.getSelectedPosition());
        touch(picker, MotionEvent.ACTION_DOWN, 20);
        touch(picker, MotionEvent.ACTION_UP, 20);
        assertEquals(Arrays.asList(4, 5, 3), told);

        // Shorter data keeps the selection inside it.
        picker.setData(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals("b", picker.getSelectedItem());
    }
}
