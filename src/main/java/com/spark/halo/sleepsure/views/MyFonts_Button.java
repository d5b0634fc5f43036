/*
 * An AppCompatButton that loads its typeface from assets at construction, chosen by attributes of
 * the MyFonts_TextView styleable. The style flags are tested in a fixed order and the first true
 * one wins; a non-null fontPath then replaces that choice. The one- and two-argument constructors
 * chain into the three-argument one with a default style of 0, so all three paths run the same
 * lookup.
 */
package com.spark.halo.sleepsure.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.halosleep.sleepsurealt.R;

public class MyFonts_Button extends AppCompatButton {
    private static final String TAG = MyFonts_Button.class.getSimpleName();

    public MyFonts_Button(Context context) {
        this(context, null);
    }

    public MyFonts_Button(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @SuppressWarnings("ResourceType")
    public MyFonts_Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses the MyFonts_TextView attribute set: font path, bold, light, semibold and the
        // Poppins variants.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MyFonts_TextView);

        String customFont = arr.getString(R.styleable.MyFonts_TextView_fontPath);
        boolean lightFont = arr.getBoolean(R.styleable.MyFonts_TextView_hurmeLight, false);
        boolean boldFont = arr.getBoolean(R.styleable.MyFonts_TextView_hurmeBold, false);
        boolean semiBoldFont = arr.getBoolean(R.styleable.MyFonts_TextView_hurmeSemiBold, false);
        boolean poppinsRegular = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsRegular, false);
        boolean poppinsMedium = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsMedium, false);
        boolean poppinsSemiBold = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsSemiBold, false);
        boolean poppinsBold = arr.getBoolean(R.styleable.MyFonts_TextView_poppinsBold, false);

        // Poppins Medium is the fallback when no flag is set. When several flags are true, the
        // earliest test wins; for example, light and bold both set picks the light face.
        String assetPath = "fonts/Poppins-Medium.ttf";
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

        if (customFont != null) {
            assetPath = customFont;
        }

        // Skipped in the layout editor preview. At runtime an asset path that does not exist makes
        // createFromAsset throw, so fontPath must name a font file packaged in assets.
        if (isInEditMode() == false) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), assetPath);
            setTypeface(tf);
        }
        // Recycled only after every attribute has been read; the TypedArray must not be touched
        // afterwards.
        arr.recycle();
    }

}
