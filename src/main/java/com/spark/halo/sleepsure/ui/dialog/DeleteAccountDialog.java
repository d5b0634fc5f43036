/*
 * Confirmation dialog for removing a device or deleting a secondary user account or invitation.
 * The type extra picks the message and the button label. Both buttons close the dialog with the
 * same result code, and a boolean extra says whether the deletion was confirmed.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class DeleteAccountDialog extends Activity implements View.OnClickListener {
    private final static String TAG = DeleteAccountDialog.class.getSimpleName();
    public final static String DELETE_TYPE_EXTRA = "DeleteAccountDialog.DELETE_TYPE_EXTRA";
    public final static String DELETE_STATUS_EXTRA = "DeleteAccountDialog.DELETE_STATUS_EXTRA";
    TextView contentText;
    Button actionButton;
    int deleteType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_secondary_account);
        // Reads 0 when the extra is missing. 0, or any value outside 1 to 4, matches no case below
        // and keeps the layout's default texts.
        deleteType = getIntent().getIntExtra(DeleteAccountDialog.DELETE_TYPE_EXTRA, 0);
        initViews();
    }


    protected void initViews() {
        contentText = findViewById(R.id.content_tv);
        actionButton = findViewById(R.id.next_bt);
        findViewById(R.id.next_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);

        switch (deleteType) {
            case 1: // remove device
                contentText.setText(R.string.Are_you_sure_you_want_to_permanently_remove_this_device);
                actionButton.setText(R.string.Remove_Device);
                break;
            case 2: // delete secondary user account
            // Type 3 shows the same message and label as type 2.
            case 3:
                contentText.setText(R.string.Are_you_sure_you_want_to_permanently_delete_this_User_Account_secondary);
                actionButton.setText(R.string.DELETE);
                break;
            case 4: // delete secondary user invitation
                contentText.setText(R.string.Do_you_want_to_delete_the_secondary_user_invitation);
                actionButton.setText(R.string.DELETE);
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Both branches use result code 14379, so the caller must read DELETE_STATUS_EXTRA: true
        // for the action button and false for Cancel.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.cancel_bt:
                intent.putExtra(DELETE_STATUS_EXTRA, false);
                setResult(14379, intent);
                onBackPressed();
                break;
            case R.id.next_bt:
                intent.putExtra(DELETE_STATUS_EXTRA, true);
                setResult(14379, intent);
                onBackPressed();
                break;
        }
    }
}
