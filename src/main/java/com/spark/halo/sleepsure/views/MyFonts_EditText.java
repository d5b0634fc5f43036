/*
 * An AppCompatEditText that sets a typeface from assets at construction: a fixed default font, or
 * the path from the fontPath attribute of the MyFonts_EditText styleable. The shorter constructors
 * chain to the three-argument one, passing the platform editTextStyle, so the standard edit-text
 * styling still applies.
 */
package com.spark.halo.sleepsure.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.halosleep.sleepsurealt.R;

public class MyFonts_EditText extends AppCompatEditText {
    private static final String TAG = MyFonts_EditText.class.getSimpleName();

    public MyFonts_EditText(Context context) {
        this(context, null);
    }

    public MyFonts_EditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MyFonts_EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MyFonts_EditText);

        String customFont = arr.getString(R.styleable.MyFonts_EditText_fontPath);
        boolean isBold = arr.getBoolean(R.styleable.MyFonts_EditText_fontPath, false);

        // Default font, replaced by the fontPath attribute when that is set.
        String assetPath = "fonts/Hurme Geometric Sans 4 W00 Lt.ttf";
        if (customFont != null) {
            assetPath = customFont;
        }

        // Skipped in the layout editor preview. At runtime a missing asset path makes
        // createFromAsset throw.
        if (isInEditMode() == false) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), assetPath);
            setTypeface(tf);
        }
        arr.recycle();
    }

}
