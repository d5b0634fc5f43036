/*
 * Draws a vertical wheel of strings around a selected item, lets the user drag it, and snaps it
 * back to rest afterwards. Dragging adds to offset; whenever offset passes half an item spacing
 * (minTextSize * 2.1) the list is rotated by one and offset is pulled back, so the selected item
 * stays at index size/2 of dataList. On release a SmoothScrollTask on the Timer posts a message
 * every 10 ms to handler. Each message moves offset 2 px toward zero; on reaching it, the handler
 * stops the task and calls the OnSelectListener with the centre string.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {

    private float maxTextSize = 80;   //最大文字大小
    private float minTextSize = 60;   //最小文字大小
    private float maxAlpha = 255;     //最大透明度
    private float minAlpha = 120;     //最小透明度
    private Timer timer;

    private List<String> dataList;   //用来显示的数据集
    private OnSelectListener listener;
    private Paint paint;
    private int viewWidth;   //控件宽度
    private int viewHeight;  //控件高度
    private int textColor = 0x033F5B;  //颜色
    /**
     * Pixel shift of the whole wheel from its resting position, positive meaning downward;
     * handleTouchMove keeps it within about half an item spacing either way.
     */
    private float offset = 0; //滚动总偏移量
    /**
     * Index in dataList drawn at the centre; setData puts it at size/2, and scrolling rotates the
     * list instead of moving this index.
     */
    private int selectedIndex;   //被选中的index
    /**
     * Non-null only while a snap-back animation is scheduled; cleared by handler when the
     * animation ends and by a new touch.
     */
    private SmoothScrollTask scrollTask;  //执行平滑滚动的线程任务
    private boolean measured = false;   //标记是否已经测量完大小

    public PickerView(Context context) {
        super(context);
        initPaint();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private void notifySelected() {
        if (listener != null)
            listener.onSelect(dataList.get(selectedIndex)); // 将选中的值通过回调接口返回
    }

    //设置数据
    public void setData(List<String> items) {
        dataList = items;
        selectedIndex = items.size() / 2;
        invalidate();
    }

    //设置选中项
    public void setSelected(int index) {
        selectedIndex = index;
        // Rotates the list until the requested item reaches index size/2, counting selectedIndex
        // toward the centre. Example: five items and index 4 give distance -2, so two scrollUp
        // calls move item 4 to index 2 and selectedIndex ends at 2.
        int distance = dataList.size() / 2 - selectedIndex;
        if (distance < 0) {
            for (int i = 0; i < -distance; i++) {
                scrollUp();
                selectedIndex--;
            }
        } else if (distance > 0) {
            for (int i = 0; i < distance; i++) {
                scrollDown();
                selectedIndex++;
            }
        }
        // 中间的就不用滚动了
        invalidate();
    }

    //设置选中项
    public void setSelected(String selected) {
        // Selects the first item equal to the string; if none matches, nothing changes and no
        // redraw is requested.
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).equals(selected)) {
                setSelected(i);
                break;
            }
        }
    }

    //向上滚
    private void scrollUp() {
        // Rotating the list rather than moving an index lets the wheel wrap endlessly: the top
        // item moves to the bottom.
        String first = dataList.get(0);
        dataList.remove(0);
        dataList.add(first);
    }

    //向下滚
    private void scrollDown() {
        // 将数据最后一位加入到第一位
        String last = dataList.get(dataList.size() - 1);
        dataList.remove(dataList.size() - 1);
        dataList.add(0, last);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 获取视图的高度和宽度
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // 根据控件高度计算出中间文字的大小
        maxTextSize = viewHeight / 9.0f;
        minTextSize = maxTextSize / 1.2f;
        // 标记已经测量完毕
        measured = true;
        invalidate();
    }

    //初始化画笔
    private void initPaint() {
        timer = new Timer();
        dataList = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cancelled java.util.Timer cannot schedule again, so a fresh one is created when the
        // view is attached after a detach.
        if (timer == null) {
            timer = new Timer();
            if (scrollTask != null) {
                scrollTask = new SmoothScrollTask(handler);
                timer.schedule(scrollTask, 0, 10);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Drops pending animation messages so no redraws run after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured) {
            // 绘制滚轮
            drawWheel(canvas);
        }
    }

    //绘制上中下滚轮
    private void drawWheel(Canvas canvas) {
        // 先绘制选中的text再往上往下绘制其余的text
        float scale = computeScale(viewHeight / 4.0f, offset);
        paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * scale);
        paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + offset);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Subtracting the midpoint of the font's top and bottom places the vertical centre of the
        // glyphs, rather than the baseline, on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        Paint mTextPaint = new Paint(Color.rgb(0x00, 0xc8, 0xfe));
        mTextPaint.setColor(Color.rgb(0x00, 0xc8, 0xfe));
        mTextPaint.setStrokeWidth(100);

        Typeface tf1 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cervo-Regular.otf");
        paint.setTypeface(tf1);

        canvas.drawText(dataList.get(selectedIndex), x, baseline, paint);

        // 绘制上方data
        for (int i = 1; (selectedIndex - i) >= 0; i++) {
            drawItem(canvas, i, -1);
        }
        // 绘制下方data
        for (int i = 1; (selectedIndex + i) < dataList.size(); i++) {
            drawItem(canvas, i, +1);
        }
    }

    //绘制 index 处的内容，滚轮的滚轮效果
    private void drawItem(Canvas canvas, int index, int rate) {
        // Distance from centre is index item spacings adjusted by offset in the direction of rate
        // (-1 above, +1 below), so every item moves by offset together with the centre one.
        float distance = minTextSize * 2.1f * index + rate * offset;
        float scale = computeScale(viewHeight / 4.8f, distance);
        paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * scale);
        paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));
        float y = (float) (viewHeight / 2.0 + rate * distance);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(dataList.get(selectedIndex + rate * index), (float) (viewWidth / 2.0), baseline, paint);
    }

    // 根据距离中心的偏移量计算绘制文字时的缩放倍数，离中心越远，offset越大，scale越小，文字也就越小
    private float computeScale(float dampingCoefficient, float offset) {
        // Scale is 1 - (offset / damping)^2 clamped at 0: offset 0 gives 1, half the damping gives
        // 0.75, and the damping or more gives 0.
        float scale = (float) (1 - Math.pow(offset / dampingCoefficient, 2));
        return scale < 0 ? 0 : scale;
    }

    private float lastTouchY;
    /**
     * Handles the Timer's messages on the looper of the thread that created the view, so offset is
     * only changed there and not on the Timer thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Below 2 px the wheel comes to rest; otherwise it steps 2 px toward zero, so offset 7
            // goes to 5, 3, 1 and then 0.
            if (Math.abs(offset) < 2) {
                offset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                offset -= offset / Math.abs(offset) * 2;
            }

            invalidate();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event);
                break;
        }
        // Returning true claims the gesture, so the move and up events keep arriving here.
        return true;
    }

    private void handleTouchDown(MotionEvent event) {
        // A new touch stops any snap-back in progress so the drag continues from the current
        // offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void handleTouchMove(MotionEvent event) {
        offset += (event.getY() - lastTouchY);
        // Example: minTextSize 50 gives spacing 105; offset 60 passes 52.5, so the last item moves
        // to the top and offset becomes -45, keeping the picture continuous.
        if (offset > (minTextSize * 2.1f)/ 2) {
            scrollDown();
            offset = offset - minTextSize * 2.1f;
        } else if (offset < (minTextSize * -2.1f / 2)) {
            scrollUp();
            offset = offset + minTextSize * 2.1f;
        }
        lastTouchY = event.getY();
        invalidate();
    }

    private void handleTouchUp(MotionEvent event) {
        // With no residual offset there is nothing to animate, so it returns without scheduling a
        // task.
        if (Math.abs(offset) < 0.0001) {
            offset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // Snap-back ticks every 10 ms starting at once; any earlier task is cancelled first so
        // only one runs at a time.
        scrollTask = new SmoothScrollTask(handler);
        timer.schedule(scrollTask, 0,10);
    }

    //回调接口
    public interface OnSelectListener {
        void onSelect(String text);
    }


    /**
     * Only posts a message on each tick; all state changes happen in handler.
     */
    class SmoothScrollTask extends TimerTask {

        Handler handler;

        public SmoothScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }
}
