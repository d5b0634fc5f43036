/*
 * Draws one row of a string wheel picker each time ScrollPickerView calls drawItem. The middle row
 * (relative 0) is drawn at 20 sp in a dark colour, and every other row at 16 sp in grey. Each
 * row's text is centred in both directions.
 */
package com.spark.halo.sleepsure.views.wheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.List;

/**
 * Wheel picker of strings: the selected one large and dark, the others smaller and grey.
 */
public class StringScrollPicker extends ScrollPickerView<String> {
    /**
     * One Paint is shared by every row, so drawItem sets its size and colour again on each call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawItem(Canvas canvas, List<String> data, int position, int relative, float top, float itemHeight) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize((relative == 0 ? 20 : 16) * scaledDensity);
        paint.setColor(relative == 0 ? 0xFF033F5B : 0xFF9E9E9E);
        // The ascent is negative, so this centres the glyphs vertically. With top 0, itemHeight
        // 100, ascent -40 and descent 10, the baseline is 50 - (-30)/2 = 65.
        float baseline = top + itemHeight / 2 - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(String.valueOf(data.get(position)), getWidth() / 2f, baseline, paint);
    }
}
