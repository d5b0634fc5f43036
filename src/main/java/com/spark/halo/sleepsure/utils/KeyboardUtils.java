/*
 * Shows and hides the soft keyboard for an EditText, guarded by a shared static flag. showKeyboard
 * sets the flag, and only hideKeyboard clears it, so every show has to be matched by a hide before
 * another show takes effect.
 */
package com.spark.halo.sleepsure.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
   /**
    * showKeyboard sets this and hideKeyboard clears it. While it is true, showKeyboard
    * returns at once.
    */
   static boolean keyboardBusy = false;
    /**
     * Focus is requested before toggling the input method, so that the keyboard attaches to this
     * field.
     */
    public static void showKeyboard(EditText editText, Context context){

        if(keyboardBusy)return;
        keyboardBusy = true ;

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        // With a null context the field still gets focus and the flag stays set, but no keyboard
        // is shown.
        if (context!=null){
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
    public static void hideKeyboard(EditText editText, View contentView, Context context){
        // Turning off focusability takes focus away from the field. Leaving touch focus on lets a
        // later tap focus it again.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(true);
        InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The flag is reset only when the input method service is available. Without it, later
        // calls to showKeyboard keep returning early.
        if(imm != null){
            keyboardBusy = false ;
            imm.hideSoftInputFromWindow(contentView.getWindowToken(),0);
        }
    }
}
