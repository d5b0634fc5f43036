/*
 * Informational dialog that closes when OK is pressed, without setting any result.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;

public class CannotOnTheGoDialog extends Activity implements View.OnClickListener {
    private final static String TAG = CannotOnTheGoDialog.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cannot_on_the_go);
        initViews();
    }


    protected void initViews() {
        findViewById(R.id.ok_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only ok_bt has a listener, so it is the only id that can arrive here.
        switch (v.getId()) {
            case R.id.ok_bt:
                onBackPressed();
                break;
        }
    }

}
