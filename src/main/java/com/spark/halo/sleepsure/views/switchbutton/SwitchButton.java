package com.spark.halo.sleepsure.views.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Toggle switch: a rounded track with a round thumb, blue and right when checked, grey and left
 * when not. A click toggles it; CompoundButton keeps the checked state and calls the listener.
 */
public class SwitchButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
                resolveSize((int) (31 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float radius = h / 2;
        track.set(0, 0, getWidth(), h);
        paint.setAlpha(255);
        paint.setColor(isChecked() ? 0xFF7494BA : 0xFFBDBDBD);
        if (!isEnabled()) {
            paint.setAlpha(110);
        }
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(isEnabled() ? 0xFFFFFFFF : 0xFFEEEEEE);
        float cx = isChecked() ? getWidth() - radius : radius;
        canvas.drawCircle(cx, radius, radius - h / 10, paint);
    }
}
