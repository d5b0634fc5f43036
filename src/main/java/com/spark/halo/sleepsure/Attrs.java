package com.spark.halo.sleepsure;

import com.halosleep.sleepsurealt.R;

/**
 * The custom views' attribute sets (res/values/attrs_coreviews.xml), read by index.
 */
public final class Attrs {
    public static final class Styleables {
        public static final int[] HalfProgressBar = R.styleable.HalfProgressBar;
        public static final int[] MyFonts_TextView = R.styleable.MyFonts_TextView;
        public static final int[] MyFonts_EditText = R.styleable.MyFonts_EditText;
    }
}
