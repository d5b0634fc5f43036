/*
 * Screen for moving the sensor from the phone over to a base station. onCreateView builds a
 * PairingPresenter, and onResume uses it to load the account and its first baby record. The next
 * button drops the current tracker link and clears the login and on-the-go state, then keeps a
 * loading dialog up until the inherited unbind flow calls onUnbindResult. onUnbindResult closes
 * the dialog and opens the pairing result screen. The cancel button goes back to the sensor
 * screen.
 */
package com.spark.halo.sleepsure.ui.main.fragment.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.baby.BleUnbindFragment;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

public class BaseStationPairingFragment extends BleUnbindFragment implements View.OnClickListener, PairingCallback{
    private static final String TAG = "a";

    /**
     * Inflated once and kept across view re-creation, so the fragment keeps the same view tree
     * each time it is shown.
     */
    private View rootView;

    PairingPresenter presenter;
    AccountBean user;
    BabyBean babyBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before the presenter is built because the presenter keeps this activity reference.
        mainActivity = (MainActivity) getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_base_station_pairing,
                    container, false);
        }
        // A kept view may still sit in its old container; detaching it first stops Android from
        // rejecting it when the fragment adds it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        presenter = new PairingPresenter(this, mainActivity);
        bindClickListeners(rootView);
        return rootView;
    }

    protected void bindClickListeners(View parentView) {
        parentView.findViewById(R.id.next_bt).setOnClickListener(this);
        parentView.findViewById(R.id.cancel_bt).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter's inherited getAccountBean supplies the account each time the screen
        // resumes, so onClick always sees the current record.
        user = presenter.getAccountBean();
        // Expects the account to hold at least one baby record and always uses the first one; its
        // basestation value is what the next button reports as disconnected.
        babyBean = user.realmGet$babyBeanList().get(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_bt:
                // Reports the tracker as disconnected for this baby's base station before the BLE
                // link itself is closed.
                notifyTrackerDisconnected(babyBean.realmGet$basestation(), TAG);
                if (MainActivity.getBleService() != null) {
                    MainActivity.getBleService().disconnect();
                }
                // The same action string is broadcast by the phone pairing and result screens
                // whenever they tear down a tracker connection.
                Intent bleConnectionAppPause = new Intent("com.spark.halo.sleepsure" +
                        ".fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
                mainActivity.sendBroadcast(bleConnectionAppPause);
                // Clearing the login flag and the stored ON_THE_GO_SP preference leaves the app in
                // a not-on-the-go state until pairing succeeds again.
                MyApplication.isLoggedIn = false;
                PreferenceUtil.getPreferences(mainActivity).edit().putBoolean("ON_THE_GO_SP", false)
                        .apply();
                // The dialog is not dismissed here; onUnbindResult closes it when the unbind
                // outcome arrives.
                LoadingDialog.showLoading(mainActivity);
                break;
            case R.id.cancel_bt:
                mainActivity.showSensorFragment(false, false, true);
                break;
        }
    }

    Handler handler4 = new Handler();
    /**
     * When run, closes the loading dialog and shows a successful result with the same arguments
     * onUnbindResult passes on success.
     */
    Runnable successTask = new Runnable() {
        @Override
        public void run() {
            LoadingDialog.dismissLoading();
            mainActivity.showPairingResult(2, true, false);
        }
    };

    @Override
    public void onUnbindResult(boolean success, String message) {
        // The base class handles the result first; this screen then closes the loading dialog
        // opened by the next button and forwards the success flag to the result screen.
        super.onUnbindResult(success, message);
        LoadingDialog.dismissLoading();
        mainActivity.showPairingResult(2, success, false);
        // Only a failure adds a toast, and it carries the message from the unbind call.
        if (!success) {
            ToastUtil.showLongToast(mainActivity, "error:" + message);
        }
    }
}
