package com.spark.halo.sleepsure.views.wheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: a column of rows with the selected item in the middle one. Dragging moves the
 * selection row by row, a tap on a row selects it; when the finger lifts on another item than the
 * one it went down on, the listener is told. Subclasses draw the rows.
 */
public abstract class ScrollPickerView<T> extends View {

    public interface OnPickerSelectListener {
        void onPickerSelected(ScrollPickerView scrollPickerView, int position);
    }

    private static final int VISIBLE_COUNT = 5;
    private final Paint linePaint = new Paint();
    private final int touchSlop;
    private List<T> data = new ArrayList<>();
    private int selectedPosition;
    private OnPickerSelectListener listener;
    /** How far the rows are dragged past the selected one, in px (positive: down). */
    private float offset;
    private float downY, lastY;
    private int downPosition;
    private boolean dragging;

    public ScrollPickerView(Context context) {
        this(context, null);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setColor(0xFFD9DFEF);
        linePaint.setStrokeWidth(2);
    }

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        setSelectedPosition(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Moves the selection without telling the listener; clamped to the data. */
    public void setSelectedPosition(int position) {
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        offset = 0;
        invalidate();
    }

    public T getSelectedItem() {
        return data.isEmpty() ? null : data.get(selectedPosition);
    }

    public void setOnSelectedListener(OnPickerSelectListener listener) {
        this.listener = listener;
    }

    /** Draws data[position], relative rows from the middle one, in the row starting at top. */
    protected abstract void drawItem(Canvas canvas, List<T> data, int position, int relative, float top, float itemHeight);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowHeight = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(rowHeight * VISIBLE_COUNT, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = (float) getHeight() / VISIBLE_COUNT;
        int middle = VISIBLE_COUNT / 2;
        canvas.drawLine(0, middle * itemHeight, getWidth(), middle * itemHeight, linePaint);
        canvas.drawLine(0, (middle + 1) * itemHeight, getWidth(), (middle + 1) * itemHeight, linePaint);
        for (int relative = -middle - 1; relative <= middle + 1; relative++) {
            int position = selectedPosition + relative;
            if (position >= 0 && position < data.size()) {
                drawItem(canvas, data, position, relative, (middle + relative) * itemHeight + offset, itemHeight);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        float itemHeight = (float) getHeight() / VISIBLE_COUNT;
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = y;
                downPosition = selectedPosition;
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.abs(y - downY) > touchSlop;
                offset += y - lastY;
                lastY = y;
                // A row dragged past half its height becomes the selected one.
                while (offset > itemHeight / 2 && selectedPosition > 0) {
                    selectedPosition--;
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2 && selectedPosition < data.size() - 1) {
                    selectedPosition++;
                    offset += itemHeight;
                }
                if ((selectedPosition == 0 && offset > 0) || (selectedPosition == data.size() - 1 && offset < 0)) {
                    offset = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    setSelectedPosition(selectedPosition + (int) (y / itemHeight) - VISIBLE_COUNT / 2);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                if (selectedPosition != downPosition && listener != null) {
                    listener.onPickerSelected(this, selectedPosition);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
