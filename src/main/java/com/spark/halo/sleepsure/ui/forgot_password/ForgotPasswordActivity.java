/*
 * Keeps the email passed in the intent and offers two actions: the log-in text, which finishes
 * this screen, and a button that resends the password reset email through ForgotPasswordPresenter.
 */
package com.spark.halo.sleepsure.ui.forgot_password;

import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.PrefsBaseActivity;

public class ForgotPasswordActivity extends PrefsBaseActivity implements View.OnClickListener, ForgotPasswordView {
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    ForgotPasswordPresenter presenter;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        presenter = new ForgotPasswordPresenter(this);
        email = getIntent().getStringExtra("ForgotPasswordActivity.EMAIL_EXTRA");
        // Here autoLoginByToken only wires the two click listeners and performs no login.
        autoLoginByToken();
    }

    @Override
    protected void autoLoginByToken() {
        findViewById(R.id.log_in_tv).setOnClickListener(this);
        findViewById(R.id.resend_email_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.log_in_tv) {
            finish();
        } else if (id == R.id.resend_email_bt) {
            // isResend is true, so a successful send is confirmed with a toast and not through
            // onResetEmailSent.
            presenter.sendResetEmail(email, true, this);
        }
    }

    @Override
    public void onResetEmailSent(String email) {

    }
}
