/*
 * Draws a circular gauge in a square whose side is getHeight(): a full gradient ring, a progress
 * arc from the bottom scaled by sweepRange, and a two-layer dot whose angle comes from progress.
 * setIsCel picks the scale used by both the arc and the dot formula. It does not redraw by itself,
 * so the new scale appears on the next draw. setProgress stores the value as given and, like
 * setIsShow, posts a redraw; with isShow false only a single-color ring is drawn.
 */
package com.spark.halo.sleepsure.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.halosleep.sleepsurealt.R;

public class HalfProgressBarRight extends View {
    private Paint paint;
    private int ringColor;
    private RectF rect;
    private int color2;
    /**
     * This is the divisor for the arc, which covers progress / sweepRange of a full turn. The
     * initial 1050 is replaced by 420 or 1076 once setIsCel runs.
     */
    private int sweepRange = 1050;
    private float strokeWidth = getResources().getDimensionPixelSize(R.dimen.progressStrokeWidth);
    private float progressStrokeWidth = getResources().getDimensionPixelSize(R.dimen.progressStrokeWidth);
    private float dotWidth = getResources().getDimensionPixelSize(R.dimen.circularDotWidth);
    private float innerDotWidth = getResources().getDimensionPixelSize(R.dimen.circularinDotWidth);
    boolean isShow = true;
    boolean isCel;

    private int progress = 80;
    private int dotColor;

    public HalfProgressBarRight(Context context) {
        super(context);
        paint = new Paint();
        rect = new RectF();
    }

    public HalfProgressBarRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        rect = new RectF();
        TypedArray mTypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.HalfProgressBar);
        color2 = mTypedArray.getColor(R.styleable.HalfProgressBar_ringColor2, 0xFFFF0000);
        ringColor = mTypedArray.getColor(R.styleable.HalfProgressBar_ringColor, 0xFFFF0000);
        dotColor = mTypedArray.getColor(R.styleable.HalfProgressBar_dotColor, 0xFFFF0000);
        mTypedArray.recycle();
    }

    public HalfProgressBarRight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        this.rect = new RectF();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HalfProgressBar);
        color2 = a.getColor(R.styleable.HalfProgressBar_ringColor2, 0xFFFF0000);
        ringColor = a.getColor(R.styleable.HalfProgressBar_ringColor, 0xFFFF0000);
        dotColor = a.getColor(R.styleable.HalfProgressBar_dotColor, 0xFFFF0000);
        a.recycle();
    }


    public synchronized int getProgress() {
        return progress;
    }


    public void setProgress(int p) {
        this.progress = p;
        postInvalidate();
    }

    /**
     * With isCel, 420 is the scale, so 210 sweeps half a turn. Otherwise 1076 is used, so 538
     * does. The same flag also picks the dot formula in onDraw.
     */
    public void setIsCel(boolean p) {
        this.isCel = p;
        if (isCel) {
            sweepRange = 420;
        } else {
            sweepRange = 1076;
        }
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.getWidth();
        float height = this.getHeight();
        paint.setAntiAlias(false);
        paint.setColor(ringColor);
        float radius = 0.0f;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        this.rect.left = 0.0f + strokeWidth / 2 + dotWidth / 2;
        this.rect.top = 0.0f + strokeWidth / 2 + dotWidth / 2;
        this.rect.right = height - strokeWidth / 2 - dotWidth / 2;
        this.rect.bottom = height - strokeWidth / 2 - dotWidth / 2;

        // radius is the ring radius after the inset, and it also serves as the center coordinate
        // for the dot.
        radius = height / 2 - dotWidth / 2 - strokeWidth / 2;
        SweepGradient sweepGradient;
        if (isShow) {
            sweepGradient = new SweepGradient(height / 2, height / 2, new int[]{0XFFF1CC8D, 0XFFF1CC8D, 0XFFF1CC8D, 0XFFF1CC8D, 0XFFF1CC8D, 0XFF7494BA, 0XFF7494BA, 0XFF7494BA, 0XFF7494BA, 0XFF7494BA, 0XFF7494BA, 0XFFDE7A7E, 0XFFDE7A7E, 0XFFDE7A7E, 0XFFDE7A7E, 0XFFDE7A7E, 0XFFDE7A7E}, null);
            paint.setShader(sweepGradient);
        } else {
            sweepGradient = new SweepGradient(radius, radius, new int[]{0xFFA59D9D, 0xFFA59D9D}, null);
            paint.setShader(sweepGradient);
        }
        // Arcs start at 90 degrees, the bottom of the oval, and run clockwise. For example, 210 of
        // 420 sweeps 180 degrees, up the left side to the top.
        canvas.drawArc(this.rect, 90, 360, false, paint);
        paint.setStrokeWidth(progressStrokeWidth);
        canvas.drawArc(this.rect, 90, (float) progress / (float) sweepRange * 360, false, paint);

        if (!isShow) {
            return;
        }
        paint.setColor(dotColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dotWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // With isCel the dot moves one degree per unit from 240, so 240 is 0 and 330 is 90.
        // Otherwise it moves 0.72 degrees per unit from 800, so 925 gives 90.
        float angle = 0;
        if (isCel) {
            angle = (float) (progress - 240) * 1f;
        } else {
            angle = (float) (progress - 800) * 0.72f;
        }

        sweepGradient = new SweepGradient(radius, radius, new int[]{0xFFFFFFFF, 0xFFFFFFFF}, null);
        paint.setShader(sweepGradient);
        // Adding 90 turns angle 0 into the bottom of the circle in screen coordinates, where y
        // grows downward. cos and sin are scaled by radius around (radius, radius) and get the
        // oval's inset, so angle 90 lands at the left.
        double radians = (angle + 90) * (Math.PI / 180);
        canvas.drawPoint((float) Math.cos(radians) * radius + radius + dotWidth / 2 + strokeWidth / 2, (float) Math.sin(radians) * radius + radius + dotWidth / 2 + strokeWidth / 2, paint);
        // A smaller point of innerDotWidth in a second color is drawn on top at the same spot, so
        // the marker shows as a ring.
        sweepGradient = new SweepGradient(radius, radius, new int[]{0xFF033F5B, 0xFF033F5B}, null);
        paint.setShader(sweepGradient);
        paint.setStrokeWidth(innerDotWidth);
        canvas.drawPoint((float) Math.cos(radians) * radius + radius + dotWidth / 2 + strokeWidth / 2, radius + (float) Math.sin(radians) * radius + dotWidth / 2 + strokeWidth / 2, paint);
    }
}
