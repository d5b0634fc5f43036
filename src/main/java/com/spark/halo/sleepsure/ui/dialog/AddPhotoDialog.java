/*
 * Dialog-styled activity that offers the photo library or the camera and returns the choice to the
 * caller as a result code plus a type extra.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;

public class AddPhotoDialog extends Activity implements View.OnClickListener {
    private final static String TAG = AddPhotoDialog.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_photo);
        initViews();
    }


    protected void initViews() {
        findViewById(R.id.photo_library_bt).setOnClickListener(this);
        findViewById(R.id.camera_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.photo_library_bt:
                // Both choices return RESULT_COME_FROM_EDIT_IMAGE. The caller tells them apart by
                // PHOTO_TYPE_EXTRA: 1 for the library button and 2 for the camera button.
                Intent photoIntent = new Intent();
                photoIntent.putExtra(PHOTO_TYPE_EXTRA, TYPE_PHOTO_LIBRARY);
                setResult(RESULT_COME_FROM_EDIT_IMAGE, photoIntent);
                // setResult is called before onBackPressed, which finishes the activity.
                onBackPressed();
                break;
            case R.id.camera_bt:
                Intent videoIntent = new Intent();
                videoIntent.putExtra(PHOTO_TYPE_EXTRA, TYPE_VIDEO_LIBRARY);
                setResult(RESULT_COME_FROM_EDIT_IMAGE, videoIntent);
                onBackPressed();
                break;
            case R.id.cancel_bt:
                // No result is set, so the caller receives the default cancelled result.
                finish();
                break;
        }
    }



    public static final int TYPE_PHOTO_LIBRARY = 1;
    public static final int TYPE_VIDEO_LIBRARY = 2;

    public static final int RESULT_COME_FROM_EDIT_IMAGE = 39087;
    public static final String PHOTO_TYPE_EXTRA = "AddPhotoDialog.PHOTO_TYPE_EXTRA";
}
