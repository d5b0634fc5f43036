/*
 * Lets the user pick a Wi-Fi network name and password and passes both to ConnectingActivity.
 * onCreate reads the starting SSID from the launching intent and calls autoLoginByToken, which
 * binds the views and fills in the SSID and any password saved for it. Tapping the SSID opens
 * SelectNetworkDialog for a result, and a returned scan result replaces the SSID and reloads the
 * password saved for it. Next saves the password under the SSID, starts ConnectingActivity with
 * connection type 2 and both values, then closes this screen.
 */
package com.spark.halo.sleepsure;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.connect.WiFiResultView;
import com.spark.halo.sleepsure.ui.connect.WiFiResultPresenter;
import com.spark.halo.sleepsure.ui.connect.connecting.ConnectingActivity;
import com.spark.halo.sleepsure.ui.dialog.SelectNetworkDialog;
import com.spark.halo.sleepsure.utils.ActivityUtils;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class SetUpWiFiActivity extends BluetoothUpdateActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, WiFiResultView {
    private static final String tag = SetUpWiFiActivity.class.getSimpleName();
    // 选择网络的请求码与结果码
    private static final int REQUEST_SCAN_CODE = 2961;
    /**
     * The dialog must finish with this result code for its scan result to be used; any other
     * result leaves the SSID unchanged.
     */
    private static final int RESULT_SCAN_CODE = 9013;
    TextView ssidView;
    EditText passwordInput;
    CheckBox showPasswordCheckBox;
    /**
     * The SSID also serves as the preference key for its saved password.
     */
    String ssid;
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up_wi_fi);
        deviceManager = new WiFiResultPresenter(this);
        baby = deviceManager.getBabyBean();
        ActivityUtils.addActivity(this);
        ssid = getIntent().getStringExtra(IntentKeys.SSID_EXTRA);

        // A null SSID becomes empty, so setText and the preference lookup both receive a string.
        if (ssid == null)
            ssid = "";
        autoLoginByToken();

    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        ssidView = findViewById(R.id.ssid_tv);
        passwordInput = findViewById(R.id.password_et);
        showPasswordCheckBox = findViewById(R.id.show_password_cb);
        ssidView.setOnClickListener(this);
        findViewById(R.id.next_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        showPasswordCheckBox.setOnCheckedChangeListener(this);

        nameView.setText(baby.realmGet$name());
        batteryView.setVisibility(View.INVISIBLE);
        ssidView.setText(ssid);

        // The saved password is loaded first; the checkbox state is then applied and the cursor
        // moved to the end of the loaded text.
        loadSavedPassword();
        if (showPasswordCheckBox.isChecked()) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordInput.setSelection(passwordInput.getText().length());
    }

    public void loadSavedPassword() {
        // The same preference name is used for the save in onClick, and the two must match for
        // passwords to come back.
        String sharePreStr = "com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR";
        // Reads whatever was stored under the current SSID as a String; if the lookup yields null,
        // the field is cleared.
        password = (String) PreferenceUtil.getPreference(sharePreStr, ssid, SetUpWiFiActivity.this);
        if (password != null) {
            passwordInput.setText(password);
        } else {
            passwordInput.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ssid_tv:
                Intent intent = new Intent(this, SelectNetworkDialog.class);
                startActivityForResult(intent, REQUEST_SCAN_CODE);
                break;
            case R.id.cancel_bt:
                finish();
                break;
            case R.id.next_bt:
                // The SSID shown and the password typed are taken from the views at tap time and
                // saved, so loadSavedPassword refills the field next time for this SSID.
                ssid = ssidView.getText().toString();
                password = passwordInput.getText().toString();
                PreferenceUtil.putPreference("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", ssid, password, this);
                Intent intent1 = new Intent(this, ConnectingActivity.class);
                // The connection type and the three extra keys are literal strings here, not
                // shared constants.
                intent1.putExtra("ConnectingActivity.TYPE_CONN_EXTRA", 2);
                intent1.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", ssid);
                intent1.putExtra("ConnectingActivity.WIFI_PASSWROD_EXTRA", password);
                startActivity(intent1);
                // Finishing removes this screen, so going back from ConnectingActivity does not
                // return here.
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.show_password_cb:
                if (isChecked) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // After swapping the transformation method, the cursor is placed back at the end
                // of the text.
                passwordInput.setSelection(passwordInput.getText().length());
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN_CODE) {
            if (resultCode == RESULT_SCAN_CODE) {
                if (data == null) {
                    return;
                }
                // The dialog returns a ScanResult under this key; if it is missing, the result is
                // ignored.
                ScanResult scanResult = data.getParcelableExtra("SelectNetworkDialog.SCAN_NEWORK_EXTRA");

                if (scanResult != null) {
                    ssid = scanResult.SSID;
                    ssidView.setText(ssid);
                    // Refills the password saved for the newly chosen SSID, or clears the field if
                    // none is found.
                    loadSavedPassword();
                }
            }
        }
    }
}
