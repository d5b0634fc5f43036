/*
 * Draws a circular gauge in a square whose side is getHeight(): a full gradient ring, a progress
 * arc over it scaled against max, and a two-layer dot placed by the progress value. setProgress
 * clamps to 0..max, and setIsShow switches between the colored ring with its dot and a
 * single-color ring without one. Both post an invalidate, so onDraw runs again with the new state.
 * Ring and dot colors come from the HalfProgressBar attributes in the two attribute constructors.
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

public class HalfProgressBarLeft extends View {
    private Paint paint;
    private int ringColor;
    private RectF rect;
    private int color2;
    /**
     * Progress maps onto 0..max, and the arc covers progress / max of a full turn; 100 of 200
     * sweeps 180 degrees.
     */
    private int max = 200;
    private float backgroundStrokeWidth = getResources().getDimensionPixelSize(R.dimen.progressStrokeWidth);
    private float progressStrokeWidth = getResources().getDimensionPixelSize(R.dimen.progressStrokeWidth);
    private float dotWidth = getResources().getDimensionPixelSize(R.dimen.circularDotWidth);
    private float innerDotWidth = getResources().getDimensionPixelSize(R.dimen.circularinDotWidth);
    boolean isShow = true;

    /**
     * This value holds until setProgress is first called, so the first draw sweeps 1000/200 of a
     * turn, which fills the whole ring.
     */
    private int progress = 1000;
    private int dotColor;

    public HalfProgressBarLeft(Context context) {
        super(context);
        paint = new Paint();
        rect = new RectF();
    }

    public HalfProgressBarLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
         paint = new Paint();
         rect = new RectF();
        // Dot, ring and color2 each default to opaque red.
        TypedArray mTypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.HalfProgressBar);
        color2 = mTypedArray.getColor(R.styleable.HalfProgressBar_ringColor2, 0xFFFF0000);
        ringColor = mTypedArray.getColor(R.styleable.HalfProgressBar_ringColor, 0xFFFF0000);
        dotColor = mTypedArray.getColor(R.styleable.HalfProgressBar_dotColor, 0xFFFF0000);
        mTypedArray.recycle();
    }
    public HalfProgressBarLeft(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        this.rect = new RectF();
        TypedArray a =  context.obtainStyledAttributes(attrs, R.styleable.HalfProgressBar);
        color2 = a.getColor(R.styleable.HalfProgressBar_ringColor2, 0xFFFF0000);
        ringColor = a.getColor(R.styleable.HalfProgressBar_ringColor, 0xFFFF0000);
        dotColor = a.getColor(R.styleable.HalfProgressBar_dotColor, 0xFFFF0000);
        a.recycle();
    }


    public synchronized int getProgress() {
        return progress;
    }


    /**
     * Clamps into 0..max before storing; -5 becomes 0 and 250 becomes 200. postInvalidate lets
     * this be called off the UI thread.
     */
    public void setProgress(int p) {
        if (p < 0) {
            p = 0;
        }
        if (p > max) {
            p = max;
        }
        if (p <= max) {
            this.progress = p;
            postInvalidate();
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
        paint.setStrokeWidth(backgroundStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        this.rect.left = 0.0f;
        // Top, right and bottom are inset by half the stroke plus half the dot, so the oval is
        // about that much shorter than height and the dot drawn on the ring stays within the view
        // vertically.
        this.rect.top = 0.0f + backgroundStrokeWidth / 2 + dotWidth / 2;
        this.rect.right = height - backgroundStrokeWidth / 2 - dotWidth / 2;
        this.rect.bottom = height - backgroundStrokeWidth / 2 - dotWidth / 2;
        // radius is the ring radius after the inset. The dot math below uses it both as the center
        // coordinate and as the length.
        radius = height / 2 - dotWidth / 2 - backgroundStrokeWidth / 2;
        SweepGradient sweepGradient;
        if (isShow) {
            // With null positions, the colors are spread evenly around the full 360 degrees from
            // the center at (height / 2, height / 2).
            sweepGradient = new SweepGradient(height / 2, height / 2, new int[]{0xFF7494BA, 0xFFD9DFEF, 0xFFD9DFEF, 0xFFD9DFEF, 0xFFD9DFEF, 0xFF587496, 0xFF587496, 0xFF587496, 0xFF587496, 0xFF7494BA}, null);
            paint.setShader(sweepGradient);
        } else {
            // In the hidden state the shader has one repeated color, and onDraw returns after the
            // arcs, so no dot is drawn.
            sweepGradient = new SweepGradient(radius, radius, new int[]{0xFFA59D9D, 0xFFA59D9D}, null);
            paint.setShader(sweepGradient);
        }

        // Both arcs start at 270 degrees, the top of the oval, and run clockwise with the same
        // shader. The first is a full circle; the second covers the progress fraction with its own
        // stroke width.
        canvas.drawArc(this.rect, 270, 360, false, paint);
        paint.setStrokeWidth(progressStrokeWidth);
        canvas.drawArc(this.rect, 270, (float) progress / (float) max * 360, false, paint);
        if (!isShow) {
            return;
        }
        paint.setColor(dotColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dotWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The dot angle in degrees is the distance from 200 times 1.125, so 200 gives 0, 40 gives
        // 180 and 0 gives 225. Over 0..200 this spans 0..225.
        float angle = Math.abs(progress - 200) * 1.125f;
        if (angle > 180) {
            // Above 180 degrees the dot is a single point drawn with the ring shader still set,
            // using the angle shifted back by 90 degrees.
            double radians = (angle - 90) * (Math.PI / 180);
            canvas.drawPoint((float)Math.cos(radians) * radius + radius, radius + (float)Math.sin(radians) * radius + dotWidth / 2 + backgroundStrokeWidth / 2, paint);
        } else {
             sweepGradient = new SweepGradient(radius, radius, new int[]{0xFFFFFFFF, 0xFFFFFFFF}, null);
            paint.setShader(sweepGradient);
            // For 0..180 the negated angle places the point at radius + sin(a)·radius across and
            // radius - cos(a)·radius down, plus the oval's inset. That puts 0 at the top and 90 at
            // the right.
            double radians = (-angle + 0) * (Math.PI / 180);
            canvas.drawPoint(radius - (float)Math.sin(radians) * radius + dotWidth / 2 + backgroundStrokeWidth / 2,radius -  (float)Math.cos(radians) * radius + dotWidth / 2 + backgroundStrokeWidth / 2, paint);
             // A second, smaller point of innerDotWidth in another color is drawn on the same
             // spot, so the marker shows as a ring.
             sweepGradient = new SweepGradient(radius, radius, new int[]{0xFF033F5B, 0xFF033F5B}, null);
            paint.setShader(sweepGradient);
            paint.setStrokeWidth(innerDotWidth);
            canvas.drawPoint(radius - (float)Math.sin(radians) * radius + dotWidth / 2 + backgroundStrokeWidth / 2,radius -  (float)Math.cos(radians) * radius + dotWidth / 2 + backgroundStrokeWidth / 2, paint);
        }

    }
}
