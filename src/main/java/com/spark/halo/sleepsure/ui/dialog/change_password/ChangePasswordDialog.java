/*
 * Shows a full-width dialog activity that collects the current password, a new password and its
 * confirmation. It hands them to ChangePasswordPresenter, which validates them and calls the
 * server. When the server confirms the change, the presenter calls onPasswordChanged. That method
 * sets result code 20037 and closes the dialog. Cancel simply closes it.
 */
package com.spark.halo.sleepsure.ui.dialog.change_password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.dialog.BaseUiActivity;

public class ChangePasswordDialog extends BaseUiActivity implements View.OnClickListener, ChangePasswordView {

    private static final String TAG = "ChangePasswordDialog";

    ChangePasswordPresenter presenter;

    EditText currentPasswordEt;
    EditText newPasswordEt;
    EditText reconfirmPasswordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_password);

        presenter = new ChangePasswordPresenter(this);

        setDialogSize();
        bindViews();
    }

    /**
     * Widens the window to the screen width and lets its height wrap the content, once the layout
     * is set.
     */
    public void setDialogSize() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(params);
    }

    protected void bindViews() {
        currentPasswordEt = findViewById(R.id.current_password_et);
        newPasswordEt = findViewById(R.id.new_password_et);
        reconfirmPasswordEt = findViewById(R.id.reconfirm_new_password_et);
        findViewById(R.id.save_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                onBackPressed();
                break;
            case R.id.save_bt:
                // Each field is trimmed, so leading and trailing spaces are dropped. A field
                // holding only spaces becomes empty and triggers the presenter's matching prompt.
                String currentPassword = currentPasswordEt.getText().toString().trim();
                String newPassword = newPasswordEt.getText().toString().trim();
                String confirmPassword = reconfirmPasswordEt.getText().toString().trim();
                presenter.changePassword(currentPassword, newPassword, confirmPassword, this);
                break;
        }

    }

    @Override
    public void onPasswordChanged() {
        // No extras are attached. The caller can only use result code 20037 as the signal that the
        // password changed.
        setResult(20037, new Intent());
        onBackPressed();
    }
}
