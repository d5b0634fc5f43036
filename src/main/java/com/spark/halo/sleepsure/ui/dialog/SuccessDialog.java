/*
 * Confirmation activity with one OK button that returns result code 30187 with an empty intent and
 * closes through onBackPressed.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;

public class SuccessDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "SuccessDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_success);
        initViews();
    }


    protected void initViews(){
        findViewById(R.id.ok_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ok_bt:
                Intent intent = new Intent();
                // The intent carries no extras, so the caller can go only by the result code.
                setResult(30187, intent);
                onBackPressed();
                break;
        }
    }
}
