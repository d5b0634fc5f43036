/*
 * Sets a typeface from assets once, when the view is constructed, using style flags and a path
 * read from the MyFonts_TextView styleable, which MyFonts_Button reads as well. Both shorter
 * constructors chain into the three-argument one with a default style of 0, so every inflation
 * path runs the same selection.
 */
package com.spark.halo.sleepsure.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.halosleep.sleepsurealt.R;

/**
 * TextView that loads its typeface from assets. Precedence is light, bold, semibold, then Poppins
 * regular, medium, semibold and bold. A custom path overrides all of them.
 */
public class MyFonts_TextView extends AppCompatTextView {
    private static final String TAG = MyFonts_TextView.class.getSimpleName();
    public MyFonts_TextView(Context context) {
        this(context, null);
    }

    public MyFonts_TextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @SuppressWarnings("ResourceType")
    public MyFonts_TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes come from the same set the Button uses.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MyFonts_TextView);

        String customFont = arr.getString(R.styleable.MyFonts_TextView_fontPath);
        boolean lightFont = arr.getBoolean(R.styleable.MyFonts_TextView_hurmeLight, false);
        boolean isRegular = arr.getBoolean(R.styleable.MyFonts_TextView_hurmeRegular, false);
        boolean boldFont = arr.getBoolean(R.styleable.MyFonts_TextView_hurmeBold, false);
        boolean semiBoldFont = arr.getBoolean(R.styleable.MyFonts_TextView_hurmeSemiBold, false);
        boolean poppinsRegular = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsRegular, false);
        boolean poppinsMedium = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsMedium, false);
        boolean poppinsSemiBold = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsSemiBold, false);
        boolean poppinsBold = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsBold, false);

        // The Hurme face at this path is the fallback when no flag is set, unlike the Button,
        // which falls back to Poppins Medium.
        String assetPath = "fonts/HurmeGeometricSans4.otf";
        if (lightFont) {
            assetPath = "fonts/HurmeGeometricSans4 Light.otf";
        } else if (boldFont) {
            assetPath = "fonts/HurmeGeometricSans4 Bold.otf";
        } else if (semiBoldFont) {
            assetPath = "fonts/HurmeGeometricSans4 SemiBold.otf";
        } else if (poppinsRegular) {
            assetPath = "fonts/Poppins-Regular.ttf";
        } else if (poppinsMedium) {
            assetPath = "fonts/Poppins-Medium.ttf";
        } else if (poppinsSemiBold) {
            assetPath = "fonts/Poppins-SemiBold.ttf";
        } else if (poppinsBold) {
            assetPath = "fonts/Poppins-Bold.ttf";
        }
        // fontPath is an asset-relative path, such as fonts/Poppins-Bold.ttf.
        if (customFont != null) {
            assetPath = customFont;
        }

        // Skipped in the layout editor preview. At runtime createFromAsset throws for a missing
        // asset, so fontPath values must name font files shipped in the app's assets.
        if (isInEditMode() == false) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), assetPath);
            setTypeface(tf);
        }
        arr.recycle();
    }
}
