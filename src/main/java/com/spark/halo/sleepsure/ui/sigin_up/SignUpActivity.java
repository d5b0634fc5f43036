/*
 * Checks the form on the phone, then sends it. A good reply saves the registered flag and the
 * email, and swaps the form for the verify panel, whose Continue and Resend buttons reuse the
 * email that was sent. Every server call goes through request, which runs it on an IO thread and
 * delivers the reply on the main thread. Each subscription joins the composite disposable, which
 * onDestroy clears.
 */
package com.spark.halo.sleepsure.ui.sigin_up;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.PrefsBaseActivity;
import com.spark.halo.sleepsure.response.ActivationResponse;
import com.spark.halo.sleepsure.response.ResendResponse;
import com.spark.halo.sleepsure.response.SignUpResponse;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.utils.EmailValidator;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.LogUploader;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Creates an account (first name, email, password, newsletter choice), then waits for the
 * activation link in the email: it asks the server whether the account is active, can send the
 * email again, and opens the login screen once the account is active.
 */
public class SignUpActivity extends PrefsBaseActivity implements View.OnClickListener {

    private final LogUploader api = LogUploaderFactory.createApi("");
    /**
     * Holds every subscription that request makes, so that onDestroy can drop replies still on
     * their way.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    EditText firstNameEditText;
    EditText emailEditText;
    EditText passwordEditText;
    CheckBox newsletterCheckBox;
    View signUpLayout;
    View verifyLayout;
    /**
     * Set in signUp only after all checks pass; it stays null until then.
     */
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Reached from account deletion: the signed-in state in memory goes too.
        if (getIntent().getBooleanExtra(IntentKeys.EXTRA_FROM_LOGOUT, false)) {
            clearAppState();
        }
        firstNameEditText = findViewById(R.id.first_name_et);
        emailEditText = findViewById(R.id.email_et);
        passwordEditText = findViewById(R.id.password_et);
        newsletterCheckBox = findViewById(R.id.newsletter_cb);
        signUpLayout = findViewById(R.id.sign_up_ll);
        verifyLayout = findViewById(R.id.verify_ll);
        findViewById(R.id.sign_up_bt).setOnClickListener(this);
        findViewById(R.id.log_in_tv).setOnClickListener(this);
        findViewById(R.id.continue_bt).setOnClickListener(this);
        findViewById(R.id.resend_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_up_bt) {
            signUp();
        } else if (id == R.id.log_in_tv) {
            openLogin();
        } else if (id == R.id.continue_bt) {
            // Continue and Resend send the kept email, not the email field, so an edit made after
            // sign-up is not used.
            request(api.verifyResult(email), this::onVerifyResult);
        } else if (id == R.id.resend_bt) {
            request(api.resendVerification(email), this::onResent);
        }
    }

    private void signUp() {
        // The password is trimmed like the other fields, so leading or trailing spaces are never
        // part of it.
        String name = firstNameEditText.getText().toString().trim();
        String account = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        // The checks run in order and only the first failure is shown: with both name and email
        // empty, only the name message appears.
        if (TextUtils.isEmpty(name)) {
            showToast("Please enter your name");
        } else if (TextUtils.isEmpty(account)) {
            showToast("Please enter your email");
        } else if (!EmailValidator.isValid(account)) {
            showToast("Please enter a valid email id");
        } else if (!EmailValidator.isValidLength(password) || !EmailValidator.containsRequiredChars(password)) {
            showToast("Password must be between 8 and 32 characters and must contain at least one capital letter, small letter, special character and number.");
        } else {
            // Stored before the call, so the verify text and the later buttons use exactly the
            // address that was sent.
            email = account;
            request(api.signUp(name, account, password, newsletterCheckBox.isChecked()), this::onSignedUp);
        }
    }

    /**
     * Shows the loading state, runs call on an IO thread, then hides loading and hands the reply
     * to onReply on the main thread.
     */
    private <T> void request(Observable<T> call, Consumer<T> onReply) {
        showLoading(true);
        // On an error only showMessage runs, with the throwable's message, or the text "null" when
        // it has none.
        disposables.add(call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    showLoading(false);
                    onReply.accept(reply);
                }, e -> showMessage("" + e.getMessage())));
    }

    private void onSignedUp(SignUpResponse response) {
        // Any non-zero code is a refusal: its message is shown and the form stays as it is.
        if (response.code != 0) {
            showToast("" + response.message);
            return;
        }
        // The title screens send a registered user (or one with a saved email) to the login.
        prefs.edit().putBoolean("com.spark.halo.sleepsure.PREF_REGISTERED", true)
                .putString("com.spark.halo.sleepsure.PREF_EMAIL", email).apply();
        ((TextView) findViewById(R.id.verify_tv)).setText(getString(R.string.Activation_email_sent, email));
        // Nothing in this class shows the form again, so the switch to the waiting step is one way
        // for this instance.
        signUpLayout.setVisibility(View.GONE);
        verifyLayout.setVisibility(View.VISIBLE);
    }

    private void onVerifyResult(ActivationResponse response) {
        if (response.code != 0) {
            showToast("" + response.message);
        } else if (response.signResultData != null && response.signResultData.status == 1) {
            openLogin();
        } else {
            showToast("Your account is not activated yet. Please open the link in the email.");
        }
    }

    private void onResent(ResendResponse response) {
        showToast(response.code == 0 ? "Email resent successfully." : "" + response.message);
    }

    /**
     * Finishing removes this screen, so going back from the login screen does not return here.
     */
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes the running calls, so no reply reaches the views of a destroyed
        // screen.
        disposables.clear();
        super.onDestroy();
    }
}
