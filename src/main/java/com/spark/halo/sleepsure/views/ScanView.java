/*
 * Viewfinder overlay for the barcode scanner. It masks everything outside the camera's framing
 * rectangle and, while scanning, draws corner brackets and a moving horizontal line inside it.
 * setCameraPreview registers a listener that refreshes the rectangles when the preview is sized,
 * and onDraw refreshes them again before drawing. drawResultBitmap shows a captured frame in the
 * rectangle instead of the animation until drawViewfinder recycles it and scanning resumes.
 */
package com.spark.halo.sleepsure.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.ViewfinderView;

public class ScanView extends ViewfinderView {
    /**
     * This field is static, so every instance uses the density from the most recently constructed
     * one.
     */
    private static float density;
    private int scanLinePosition = 0;
    private int cornerLength;
    protected Rect framingRect;
    protected Rect previewFramingRect;
    protected Bitmap resultBitmap;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected CameraPreview cameraPreview;



    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;

        // We're going to scale this unit by the density of the screen.
        cornerLength = (int) (density * 20);
    }

    @Override
    public void setCameraPreview(CameraPreview view) {
        this.cameraPreview = view;
        // Sizes arrive through this listener: previewSized fires once the preview has its framing
        // rectangle. The other callbacks do nothing.
        view.addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
                refreshSizes();
                invalidate();
            }

            @Override
            public void previewStarted() {

            }

            @Override
            public void previewStopped() {

            }

            @Override
            public void cameraError(Exception error) {

            }

            @Override
            public void cameraClosed() {

            }
        });
    }

    @Override
    protected void refreshSizes() {
        if(cameraPreview == null) {
            return;
        }
        Rect framingRect = cameraPreview.getFramingRect();
        Rect previewFraming = cameraPreview.getPreviewFramingRect();
        // Both rectangles are replaced together or not at all, so a null from the preview keeps
        // the previous pair.
        if(framingRect != null && previewFraming != null) {
            this.framingRect = framingRect;
            previewFramingRect = previewFraming;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();
        // Nothing is drawn until the preview has supplied both rectangles.
        if(framingRect == null || previewFramingRect == null) {
            return;
        }

        Rect frame = framingRect;

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four rectangles cover the areas above, left of, right of and below the frame. The +1 on
        // the right and bottom starts the mask just past the frame's edge pixels.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);
        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(160);
            // The alpha set here stays on the shared paint until the next setColor call replaces
            // it together with the color.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            drawCorners(canvas, frame);
            drawScanLine(canvas, frame);
        }
    }


    private void drawScanLine(Canvas canvas, Rect rect) {
        int delta = 5;   // 扫描间隔距离
        // The line moves 5 px per frame and wraps to the top once it reaches the frame height; a
        // 300 px tall frame wraps after 60 frames.
        scanLinePosition += delta;
        int middle = rect.bottom - rect.top;
        if (scanLinePosition >= middle) {
            scanLinePosition = 0;
        }
        // 此处使用一个矩形作为扫描线
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0, 199, 255));
        // Draws a 2 px tall band, 1 px wider than the frame on each side, centred on the current
        // offset.
        canvas.drawRect(rect.left - 1, rect.top + scanLinePosition - 1, rect.right + 1, rect.top + 1 + scanLinePosition, paint);
        // Invalidating from inside onDraw schedules the next frame, which keeps the line moving
        // for as long as no result bitmap is set.
        invalidate();
    }

    private void drawCorners(Canvas canvas, Rect rect) {

        // Each corner is two filled bars forming an L. Each bar is 20 px thick and cornerLength +
        // 10 px long, with its outer edge 40 px outside the frame. The offsets are raw pixels
        // while cornerLength scales with density: at density 2 each bar is 50 px long.
        paint.setColor(Color.rgb(0, 199, 255));

        // top left corner
        canvas.drawRect(rect.left - 40, rect.top  - 40, rect.left - 30 + cornerLength, rect.top + 10  - 30, paint);
        canvas.drawRect(rect.left - 40, rect.top  - 40, rect.left + 10  - 30, rect.top - 30 + cornerLength, paint);
        // top right corner
        canvas.drawRect(rect.right + 30 - cornerLength, rect.top  - 40, rect.right + 40, rect.top + 10  - 30, paint);
        canvas.drawRect(rect.right + 30 - 10, rect.top - 40, rect.right + 40, rect.top - 30 + cornerLength, paint);
        // bottom left corner
        canvas.drawRect(rect.left - 40, rect.bottom + 30 - 10, rect.left + cornerLength - 30, rect.bottom + 40, paint);
        canvas.drawRect(rect.left - 40, rect.bottom + 30 - cornerLength, rect.left + 10 - 30, rect.bottom + 40, paint);

        // bottom right corner
        canvas.drawRect(rect.right + 30 - cornerLength, rect.bottom + 30 - 10, rect.right + 40, rect.bottom + 40, paint);
        canvas.drawRect(rect.right + 30 - 10, rect.bottom + 30 - cornerLength, rect.right + 40, rect.bottom + 40, paint);

    }

    @Override
    public void drawViewfinder() {
        // The field is taken and cleared before recycling, so onDraw never sees a recycled bitmap.
        // The redraw then restarts the scanning animation.
        Bitmap resultBitmap = this.resultBitmap;
        this.resultBitmap = null;
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        invalidate();
    }

    @Override
    public void drawResultBitmap(Bitmap barcode) {
        // The bitmap is held until drawViewfinder recycles it. While it is set, onDraw draws it in
        // the frame in place of the corners and line, so the scan line stops moving.
        resultBitmap = barcode;
        invalidate();
    }
}
