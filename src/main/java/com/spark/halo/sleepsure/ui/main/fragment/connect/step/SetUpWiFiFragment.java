/*
 * Collects a WiFi network name and password and hands them to a connecting screen. Each password
 * is remembered in shared preferences, keyed by its SSID. The SSID comes first from the fragment
 * arguments and can then be replaced by picking a network in a selection dialog. Each time the
 * SSID changes, restoreSavedPassword refills the password field for that network. The network
 * picker and the connecting screen are both started with request code 9013, so onActivityResult
 * tells them apart by result code: 3891 carries the connection outcome to the host activity, and
 * 9013 carries the chosen ScanResult.
 */
package com.spark.halo.sleepsure.ui.main.fragment.connect.step;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect.connecting.ConnectingActivity;
import com.spark.halo.sleepsure.ui.dialog.SelectNetworkDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class SetUpWiFiFragment  extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    MainActivity mainActivity;
    private View rootView;

    TextView ssidText;
    EditText passwordEdit;
    CheckBox showPasswordCheckBox;
    String ssid;
    String password;

    int setupStep = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();
        // The inflated view is kept across onCreateView calls. It is detached from any earlier
        // parent because a view that already has a parent cannot be added to another container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_set_up_wi_fi, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        Bundle mBundle = getArguments();
        if(mBundle != null) {
            ssid = mBundle.getString("SetUpWiFiFragment.WIFI_SSID_EXTRA");
        }
        // A missing argument leaves ssid null. It is set to empty so that setText and the
        // preference lookup keyed by ssid never get null.
        if(ssid == null) {
            ssid = "";
        }

        initViews(rootView);
        return rootView;
    }

    protected void initViews(View rootView) {

        ssidText = rootView.findViewById(R.id.ssid_tv);
        passwordEdit = rootView.findViewById(R.id.password_et);
        showPasswordCheckBox = rootView.findViewById(R.id.show_password_cb);

        ssidText.setOnClickListener(this);
        rootView.findViewById(R.id.next_bt).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_bt).setOnClickListener(this);

        showPasswordCheckBox.setOnCheckedChangeListener(this);

        ssidText.setText(ssid);
        // Needs ssid, mainActivity and passwordEdit to be set already, so it runs after the view
        // lookups and after onCreateView has read the arguments.
        restoreSavedPassword();

        // A reused view may keep the checkbox checked from an earlier display, so the masking is
        // set to match the box's current state instead of assuming the password is hidden.
        if(showPasswordCheckBox.isChecked()) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the caret after the last character; for a restored eight-character password that is
        // index 8.
        passwordEdit.setSelection(passwordEdit.getText().length());
    }

    public void restoreSavedPassword() {
        // Reads the password saved under the current ssid as key. A null result clears the field,
        // so a password typed for another network does not remain.
        password = (String) PreferenceUtil.getPreference("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", ssid, mainActivity);
        if(password != null) {
            passwordEdit.setText(password);
        } else {
            passwordEdit.setText("");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.next_bt:
                // The SSID is read from the label, which the picker result may have changed. The
                // pair is stored before launching, so a later visit to the same network refills
                // the password.
                ssid = ssidText.getText().toString();
                password = passwordEdit.getText().toString();
                PreferenceUtil.putPreference("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", ssid, password, mainActivity);
                Intent intent = new Intent(mainActivity, ConnectingActivity.class);
                intent.putExtra("ConnectingActivity.TYPE_CONN_EXTRA", 2);
                intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", ssid);
                intent.putExtra("ConnectingActivity.WIFI_PASSWROD_EXTRA", password);
                intent.putExtra("ConnectingActivity.IS_FRAGMENT_CONN", true);

                startActivityForResult(intent, 9013);
                break;

            case R.id.ssid_tv:
                Intent intent2 = new Intent(mainActivity, SelectNetworkDialog.class);
                startActivityForResult(intent2, 9013);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 9013 && resultCode == 3891 ) {

            // A 3891 result without an intent is ignored, and no result page is shown.
            if(data == null) return;

            // show connect result page
            boolean connectResult = data.getBooleanExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", false);
            Logger.error("SetUpWiFiFragment", " SetUpWiFiFragment reslut:" + connectResult);
            // Uses the ssid captured when Next was pressed.
            mainActivity.showWiFiResult(ssid, connectResult, false);

        } else if(requestCode == 9013 && resultCode == 9013 ) {

            if(data == null) return;
            // result from WiFi select dialog
            ScanResult scanResult = data.getParcelableExtra("SelectNetworkDialog.SCAN_NEWORK_EXTRA");
            if(scanResult != null) {
                // A picked network replaces the label and reloads its saved password. A null
                // ScanResult leaves both unchanged.
                ssid = scanResult.SSID;
                ssidText.setText(ssid);
                restoreSavedPassword();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.show_password_cb:
                // Checked shows the password as plain text and unchecked masks it. The caret is
                // then moved back to the end, as in initViews.
                if(isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
                break;

            default:
                break;
        }

    }
}
