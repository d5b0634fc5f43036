package com.spark.halo.sleepsure.utils;

import android.content.Context;

public class DimenUtils {

    /**
     * Density-independent pixels to whole pixels, rounded to the nearest.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
