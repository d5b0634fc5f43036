package com.spark.halo.sleepsure.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.halosleep.sleepsurealt.R;

/**
 * Button whose typeface is loaded from an asset chosen by boolean XML flags. The first true flag
 * in the if-chain wins.
 */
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

        // Uses the MyFonts_TextView attribute set by index: 0 font path, 1 bold, 2 light, 4
        // semibold, 5-8 Poppins variants.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MyFonts_TextView);

        String customFont = arr.getString(0);
        boolean lightFont = arr.getBoolean(2, false);
        boolean boldFont = arr.getBoolean(1, false);
        boolean semiBoldFont = arr.getBoolean(4, false);
        boolean poppinsRegular = arr.getBoolean(7, false);
        boolean poppinsMedium = arr.getBoolean(6, false);
        boolean poppinsSemiBold = arr.getBoolean(8, false);
        boolean poppinsBold = arr.getBoolean(5, false);

        // Used when no flag is set.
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

        // An explicit path overrides every flag. It is resolved relative to the assets folder.
        if (customFont != null) {
            assetPath = customFont;
        }

        // Assets are not loaded in the layout editor preview. createFromAsset throws if the path
        // does not exist.
        if (isInEditMode() == false) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), assetPath);
            setTypeface(tf);
        }
        arr.recycle();
    }

}
