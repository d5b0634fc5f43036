/*
 * Login screen that binds the email form, refills remembered credentials, and hands email or
 * Google sign-in to LoginPresenter, which reports back through onLoginSuccess or its toast and
 * message calls. onCreate binds the views before creating the presenter, and onResume then writes
 * saved values into those views. On success the screen routes by guide status, account type and
 * the first baby record, and clears SocketManager.loginInvalidHandled before starting the next
 * activity. onStop asks the presenter to cancel its work and onDestroy closes its repository.
 */
package com.spark.halo.sleepsure.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.PrefsBaseActivity;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyActivity;
import com.spark.halo.sleepsure.ui.dialog.forgot_password.ForgotPasswordDialog;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.ui.sigin_up.welcome.SafetyInfoActivity;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import javax.inject.Inject;

public class LoginActivity extends PrefsBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, LoginView {

    /**
     * Assigned in onCreate to a presenter that receives this activity as both its view and its
     * activity.
     */
    @Inject
    LoginPresenter presenter;
    private String tag = LoginActivity.class.getSimpleName();
    EditText emailEditText;
    EditText passwordEditText;
    CheckBox rememberMeCheckBox;
    CheckBox showPasswordCheckBox;
    String email;
    /**
     * Request code for the forgot-password screen; Google sign-in uses request code 0, and
     * onActivityResult tells the two apart by these values.
     */
    private static int REQUEST_CODE_FORGOT_PASSWORD = 2389;
    boolean fromIntent;
    GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Raised while this screen is open; each navigation path out of onLoginSuccess sets it
        // back to false before starting the next activity.
        SocketManager.loginInvalidHandled = true;

        setContentView(R.layout.activity_log_in);
        // Opens the private preferences file into the prefs field inherited from
        // PrefsBaseActivity.
        prefs = getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_PRIVATE);
        fromIntent = getIntent().getBooleanExtra(IntentKeys.FROM_INTENT, false);
        // Binds the form views and click listeners; it has to run before onResume, which writes
        // into the email and password fields.
        autoLoginByToken();

        // Asks Google for the profile and email, which the presenter later reads from the
        // signed-in account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile().requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        presenter = new LoginPresenter(this, this);
    }

    /**
     * Builds a readable device name for the login request: manufacturer "acme" with model "X1"
     * gives "Acme X1", while a model already starting with the manufacturer, such as "acme X1", is
     * used alone, giving "Acme X1" rather than "Acme acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input gives "", and a string already
     * starting in upper case comes back unchanged.
     */
    private String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    @Override
    protected void autoLoginByToken() {

        emailEditText = findViewById(R.id.email_et);
        passwordEditText = findViewById(R.id.password_et);

        rememberMeCheckBox = (CheckBox) findViewById(R.id.remember_me_cb);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.show_password_cb);

        findViewById(R.id.log_in_bt).setOnClickListener(this);
        findViewById(R.id.forgot_password_tv).setOnClickListener(this);
        findViewById(R.id.sign_up_bt).setOnClickListener(this);
        findViewById(R.id.facebook_ib).setOnClickListener(this);
        findViewById(R.id.google_ib).setOnClickListener(this);

        // The flag is 0 when never saved, and saveLoginInfo writes 1 for a ticked box and 2 for an
        // unticked one, so the box starts ticked unless the last successful login was made with it
        // unticked.
        int rememberMe = PreferenceUtil.getPreferences(this).getInt("com.spark.halo.sleepsure.PREF_REMEMBER_ME", 0);
        if (rememberMe == 0 || rememberMe == 1)
            rememberMeCheckBox.setChecked(true);
        else {
            rememberMeCheckBox.setChecked(false);
        }
        //password can shown or hide
        showPasswordCheckBox.setOnCheckedChangeListener(this);
        // Applies the current checkbox state once here, since the change listener fires only on
        // later toggles.
        if (showPasswordCheckBox.isChecked()) {
            passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_password_tv: {
                Intent intent = new Intent(this, ForgotPasswordDialog.class);
                startActivityForResult(intent, REQUEST_CODE_FORGOT_PASSWORD);
                break;
            }
            case R.id.google_ib: {
                signInWithGoogle();
                break;
            }
            case R.id.log_in_bt: {
                //返回输入的登录账号
                String email = emailEditText.getText().toString().trim();
                // Both fields are trimmed, so leading or trailing spaces in a password are not
                // sent; the email is also kept in the field for this activity.
                String password = passwordEditText.getText().toString().trim();
                this.email = email;
                // The presenter validates first and returns with a toast on an empty email, a
                // malformed email or an empty password, so nothing is sent in those cases.
                presenter.loginWithEmail(email, password, rememberMeCheckBox.isChecked(),getDeviceName(), this);
                break;
            }
            case R.id.sign_up_bt: {
                Intent intent = new Intent(this, SignUpActivity.class);
                startActivity(intent);
                // Finishing here replaces the login screen with sign-up, so back does not return
                // to it.
                finish();
                break;
            }
            default:
                break;
        }
    }

    private void signInWithGoogle() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 0 is what onActivityResult checks to pass the result to the Google handler.
        startActivityForResult(signInIntent, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.show_password_cb) {
            if (isChecked) {
                passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // move cursor at last
            passwordEditText.setSelection(passwordEditText.getText().length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only flag 1 refills the fields; the default 0 leaves them empty even though the
        // remember-me box starts ticked.
        if (PreferenceUtil.getPreferences(this).getInt("com.spark.halo.sleepsure.PREF_REMEMBER_ME", 0) == 1) {
            String email = PreferenceUtil.getPreferences(this).getString("com.spark.halo.sleepsure.PREF_EMAIL", "");
            String password = PreferenceUtil.getPreferences(this).getString("com.spark.halo.sleepsure.PREF_PASSWORD", "");
            emailEditText.setText(email);
            passwordEditText.setText(password);
        }

    }

    @Override
    protected void onStop() {
        // Cancels the presenter's pending work when the screen stops; the repository is closed
        // only later, in onDestroy.
        presenter.cancelTask();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        presenter.closeRepo();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // The returned task may hold a failure; the presenter unwraps it and catches the
            // ApiException itself.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            presenter.handleSignInResult(task, rememberMeCheckBox.isChecked(), this);
        } else if (requestCode == REQUEST_CODE_FORGOT_PASSWORD) {

        }

    }

    /**
     * Called by the presenter after the socket login succeeds. Routing: guide not finished goes to
     * SafetyInfoActivity; account type 1 goes to MainActivity; otherwise an empty baby list goes
     * to AddBabyActivity, a first baby with a basestation goes to MainActivity, and a first baby
     * without one goes to GetStartedActivity.
     */
    @Override
    public void onLoginSuccess() {
        Log.e(tag, "MyApplication.babyBeans.size():" + MyApplication.user.realmGet$babyBeanList().size() + "    账户类型：" + MyApplication.user.realmGet$accountType());
        if (presenter.isGuideShown()) {//用户完成了安全指导
            if (MyApplication.user.realmGet$accountType() == 1) {
                SocketManager.loginInvalidHandled = false;
                //跳转到主界面
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                if (MyApplication.user.realmGet$babyBeanList().size() == 0) { // 完成了安全指导但是没用添加宝宝信息
                    SocketManager.loginInvalidHandled = false;
                    //跳转到添加宝宝页面
                    startActivity(new Intent(this, AddBabyActivity.class));
                    finish();
                } else {
                    Log.e(tag, "MyApplication.babyBeans.get(0):" + MyApplication.user.realmGet$babyBeanList().get(0).toString());
                    String basestation = MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation();
                    // A basestation that is null or the literal text "null" both count as missing.
                    if (basestation != null && !basestation.equals("null")) { //完成了安全指导，而且有真正的第一条宝宝记录（basestation）
                        navigateAndFinish(0, MainActivity.class);
                    } else { // 完成了安全指导但是没有用真正的第一条宝宝记录
                        navigateAndFinish(0, GetStartedActivity.class);
                    }
                }
            }
        } else {//用户没完成安全指导
            SocketManager.loginInvalidHandled = false;
            startActivity(new Intent(this, SafetyInfoActivity.class));
            finish();
        }
    }

    /**
     * Clears loginInvalidHandled, starts the given activity and finishes this one, so back does
     * not lead to the login screen; the type argument does not change what happens.
     */
    public void navigateAndFinish(int type, Class activity) {
        SocketManager.loginInvalidHandled = false;
        Intent intent = new Intent(this, activity);
        startActivity(intent);
        finish();
    }


}
