/*
 * Shows a dialog activity that asks for an email address. It reuses ForgotPasswordPresenter and
 * the ForgotPasswordView contract from the full-screen forgot-password flow. Send passes the
 * trimmed email to sendResetEmail. Once the reset email is reported sent, the dialog opens
 * ForgotPasswordActivity with that email and finishes itself. Unlike the other dialogs here, it
 * does not resize its window.
 */
package com.spark.halo.sleepsure.ui.dialog.forgot_password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.dialog.BaseUiActivity;
import com.spark.halo.sleepsure.ui.forgot_password.ForgotPasswordActivity;
import com.spark.halo.sleepsure.ui.forgot_password.ForgotPasswordPresenter;
import com.spark.halo.sleepsure.ui.forgot_password.ForgotPasswordView;

public class ForgotPasswordDialog extends BaseUiActivity implements View.OnClickListener, ForgotPasswordView {

    private static final String TAG = "ForgotPasswordDialog";

    ForgotPasswordPresenter presenter;

    EditText emailEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forgot_password);

        presenter = new ForgotPasswordPresenter(this);

        bindViews();
    }

    protected void bindViews() {
        emailEt = findViewById(R.id.email_et);
        findViewById(R.id.send_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                onBackPressed();
                break;
            case R.id.send_bt:
                String email = emailEt.getText().toString().trim();
                // The email is trimmed so stray spaces around the address are not sent.
                presenter.sendResetEmail(email, false, this);
                break;
        }
    }

    @Override
    public void onResetEmailSent(String email) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        intent.putExtra("ForgotPasswordActivity.EMAIL_EXTRA", email);
        startActivity(intent);
        // Finishing removes the dialog from the back stack, so Back from ForgotPasswordActivity
        // does not reopen it.
        finish();
    }
}
