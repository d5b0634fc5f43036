/*
 * Lets the user pick the Wi-Fi network and password that the base station will use. When the view
 * is created, it asks for permissions through PermissionRequester, and once they are granted it
 * fills in the phone's current SSID and any password stored for it. Tapping the more icon
 * broadcasts a request for the base station's AP list, guarded by a 32-second timeout. The list
 * comes back through onApListReceived and is shown in APListDialog, and the chosen network returns
 * through onActivityResult. The two scan flags decide whether an arriving list is used or dropped.
 * getWifiInfo and getPassword hand the current entries to the caller.
 */
package com.spark.halo.sleepsure.ui.connect_step.wifi_setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.bean.WifiBean;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity;
import com.spark.halo.sleepsure.ui.dialog.APListDialog;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.utils.NetworkUtils;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.WifiUtils;

import java.util.ArrayList;

public class WifiSetupFragment extends Fragment implements View.OnClickListener , CompoundButton.OnCheckedChangeListener, PairBSService.ApListListener, WifiView{

    private static final String TAG = "c";
    ConnectStepActivity activity;
    EditText passwordInput;
    CheckBox showPasswordCheckBox;
    /**
     * Copy of the last AP list accepted by onApListReceived; it is replaced, not appended to, on
     * each accepted list.
     */
    ArrayList<String> apList= new ArrayList<>();
    TextView ssidView;
    PermissionRequester permissionRequester;
    /**
     * Set only in onPermissionGranted and null before that.
     */
    WifiBean wifiInfo;
    private View rootView;
    String savedPassword;
    /**
     * Runs the scan timeout; onDestroy and an accepted list both clear everything posted to it.
     */
    Handler handler = new Handler();


    /**
     * Set when a scan times out. The next AP list to arrive is then dropped as stale. The flag
     * stays set until some list arrives or a new scan starts.
     */
    boolean ignoreNextScan;
    /** Set while a scan of this screen waits for its list; a list that no scan waits for is dropped. */
    boolean scanPending;
    private static WifiSetupFragment instance;

    public static WifiSetupFragment newInstance(){
        instance = new WifiSetupFragment();
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a ConnectStepActivity or the cast throws.
        activity = (ConnectStepActivity) getActivity();
        // The view is inflated once and kept, so the SSID and password typed earlier survive when
        // the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connectstep_5, container, false);
        }
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }

        // The views must exist before the permission request, because a grant writes into ssidView
        // and passwordInput.
        initViews(rootView);

        permissionRequester = new PermissionRequester(WifiSetupFragment.this, activity);
        // Runs on every onCreateView, so the request is made again each time the view is
        // recreated.
        permissionRequester.requestPermissions();

        // Registers for AP list replies; onDestroy removes the registration so a reply no longer
        // reaches this fragment after it is gone.
        PairBSService.addListener(this);

        return rootView;
    }

    protected void initViews(View v) {
        ssidView = (TextView) v.findViewById(R.id.ssid_tv);
        passwordInput = (EditText) v.findViewById(R.id.password_et);
        showPasswordCheckBox = (CheckBox) v.findViewById(R.id.show_password_cb);

        ssidView.setOnClickListener(this);

        showPasswordCheckBox.setOnCheckedChangeListener(this);
        v.findViewById(R.id.ssid_more_iv).setOnClickListener(this);

        // Makes the initial masking match the checkbox's starting state, the same rule
        // onCheckedChanged applies later.
        if (showPasswordCheckBox.isChecked()) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Changing the transformation method can move the cursor, so it is put back after the last
        // character.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Stored passwords are kept per SSID under a fixed preference name. If nothing is stored for
     * this SSID, the field is emptied so a password typed for another network does not stay.
     */
    public void restorePassword(String ssid) {
        savedPassword = (String) PreferenceUtil.getPreference("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR",ssid,activity);
        if(savedPassword!=null) {
            passwordInput.setText(savedPassword);
        }else {
            passwordInput.setText("");
        }
    }


    /**
     * The order matters: the flags are reset before the broadcast, so a reply that comes quickly
     * is accepted as the answer to this scan.
     */
    public void scanApList() {
        Log.e(TAG, "通知基站扫描AP列表" );
        ignoreNextScan = false;
        scanPending = true;
        // 32 * 1000 = 32000 ms. If no list is accepted by then, timeoutRunnable ends the wait.
        handler.postDelayed(timeoutRunnable, 32*1000);
        // Non-cancellable, so the user cannot leave the wait open while the timeout is still
        // pending.
        showLoadingDialog(true, false);
        // The request goes out as a broadcast with this action string, and the reply comes back
        // through onApListReceived.
        Intent intent = new Intent("PairBSService.GET_AP_LIST");
        activity.sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending scan timeout so it cannot run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        PairBSService.removeListener(this);
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in onApListReceived, and only a
        // result with code 4912 and data is taken. The chosen SSID replaces the field and its
        // stored password is loaded.
        if (requestCode == 1 && resultCode == 4912 && data != null) {
            String selectedAp = data.getStringExtra("APListDialog.SELECTED_AP_EXTRA");
            ssidView.setText(selectedAp);
            restorePassword(selectedAp);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.show_password_cb) {
            if (isChecked) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            passwordInput.setSelection(passwordInput.getText().length());
        }
    }

    @Override
    public void onPermissionGranted() {
        // Reached from PermissionRequester once the permissions are granted.
        wifiInfo = WifiUtils.getWifiDetails(activity);
        Logger.error(TAG,"Currently Connected wifiSSID："+wifiInfo.getSsid());
        Logger.info(TAG,"Current IP Address："+ NetworkUtils.getIpAddress(activity));
        // The phone's current network is the default choice; the user can still replace it from
        // the AP list.
        ssidView.setText(wifiInfo.getSsid());
        restorePassword(wifiInfo.getSsid());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ssid_more_iv) {
            scanApList();
        }
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            LoadingDialog.showLoading(activity);
        } else {
            LoadingDialog.dismissLoading();
        }
    }

    @Override
    public void showLoadingDialog(boolean show, boolean canCancel) {
        if (show) {
            LoadingDialog.showLoading(activity, canCancel);
        } else {
            LoadingDialog.dismissLoading();
        }
    }

    @Override
    public void showMessage(final String message) {
        // Loading can be hidden and a toast shown only on the UI thread, so calls from other
        // threads are posted through runOnUiThread. Null or empty messages only hide the loading
        // dialog.
        if (isMainThread()) {
            showLoading(false);
            if (message != null && !message.equals("")) {
                showToast(message);
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                    if (message != null && !message.equals("")) {
                        showToast(message);
                    }
                }
            });
        }
    }

    @Override
    public void showToast(final String message) {
        // Called by PermissionRequester's denial handlers as well as by showMessage, and may be
        // reached off the UI thread.
        if (isMainThread()) {
            ToastUtil.showLongToast(activity, message);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongToast(activity, message);
                }
            });
        }
    }

    /**
     * Check if it is in the UI thread
     * @return true when called on the main thread
     */
    protected boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }


    /**
     * The SSID in the field wins over the one read from the phone, so a network picked from the AP
     * list is what the caller gets. It must not be called before onPermissionGranted has set
     * wifiInfo.
     */
    public WifiBean getWifiInfo(){
        wifiInfo.setSsid(ssidView.getText().toString());
        return wifiInfo;
    }

    public String getPassword(){
        return passwordInput.getText().toString();
    }

    @Override
    public void onApListReceived(ArrayList<String> apList) {
        // Example: a scan starts at 0 s and times out at 32 s, which sets ignoreNextScan and
        // clears scanPending. A list that then arrives at 40 s is dropped here and the flag is
        // cleared. A list that arrives while no scan is waiting is dropped by the next check.
        if (ignoreNextScan) {
            ignoreNextScan = false;
            return;
        }
        if (!scanPending) {
            return;
        }
        scanPending = false;
        // Passing null removes every callback and message on the handler, including the scan
        // timeout.
        handler.removeCallbacksAndMessages(null);
        showLoading(false);

        // A null list means the base station reported nothing, so the user gets a toast instead of
        // the dialog.
        if (apList != null) {
            this.apList.clear();
            this.apList.addAll(apList);
            Intent intent = new Intent(activity, APListDialog.class);
            intent.putExtra("APListDialog.AP_LIST_EXTRA", apList);
            // Request code 1 routes the user's choice back to onActivityResult.
            startActivityForResult(intent, 1);
            Logger.verbose(TAG, "AP list scanned by the base station：" + apList.toString());
        } else {
            if(activity!=null) {
                Toast.makeText(activity, activity.getText(R.string.wifi_list_not_scanned), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ends a scan that got no answer in time: it hides the loading dialog and marks the next
     * arriving list as stale.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ignoreNextScan = true;
            scanPending = false;
            showLoading(false);
            if(activity!=null) {
                Toast.makeText(activity, "Something went wrong, please try again later.!", Toast.LENGTH_LONG).show();
            }
        }
    };
}
