/*
 * Confirms with the user and then unbinds the base station paired with the first baby of
 * MyApplication.user. The Next button opens DeleteDialog for a result. Confirming calls
 * sendCalibration, which asks SocketManager to unbind using that baby's base station id and baby
 * id, while declining returns to the account screen. The socket reply arrives in
 * sendMessageSuccess, which runs on the UI thread; on success it clears a per-station, per-baby
 * preference flag, removes the station from the in-memory baby and navigates back. Each step reads
 * index 0 of the baby list, so at least one baby must exist.
 */
package com.spark.halo.sleepsure.ui.main.fragment.baseStation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ui.dialog.DeleteDialog;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

public class RemoveDeviceFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SocketManager.ResultListener {

    private View rootView;
    TextView contentText;
    MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_remove_device, container, false);
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        initViews(rootView);
        return rootView;
    }

    protected void initViews(View rootView) {
        contentText = rootView.findViewById(R.id.content_tv);

        rootView.findViewById(R.id.next_bt).setOnClickListener(this);
        rootView.findViewById(R.id.help_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.help_bt:
                activity.showHelpFragment(6);
                break;
            case R.id.next_bt:
                // The dialog is opened with request code 12823, and onActivityResult matches on
                // that value.
                intent = new Intent(activity, DeleteDialog.class);
                intent.putExtra("DeleteDialog.DELETE_TYPE_EXTRA",1);
                startActivityForResult(intent, 12823);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 30012 with non-null data is handled. A true status starts the unbind,
        // and a false status returns to the account fragment.
        if (requestCode == 12823 && resultCode == 30012) {
            if (data == null) {
                return;
            }
            if (data.getBooleanExtra("DeleteDialog.DELETE_STATUS_EXTRA", false)) {
                sendCalibration();
            } else {
                activity.showAccountFragment();
            }

        }
    }

    // Unbinds the paired base station of the first baby, if there is one
    private void sendCalibration() {
        // The station counts as unpaired both when it is null and when it is the literal string
        // "null". In that case a toast is shown and no socket request is sent.
        if (MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation() == null || MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation().equals("null")) {
            ToastUtil.showLongToast(activity, "no paried base station!");
            return;
        }
        // The loading dialog stays up until sendMessageSuccess dismisses it.
        LoadingDialog.showLoading(activity);
        SocketManager.unbindDevice(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation(), MyApplication.user.realmGet$babyBeanList().get(0).realmGet$babyid(), this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public void sendMessageSuccess(boolean success, String message) {
        // The result can arrive off the main thread, so the dialog, toast, preference and
        // navigation work is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissLoading();
                if (!success) {
                    ToastUtil.showLongToast(activity, "remove base station failed!");
                    return;
                }
                // The key is "CALIBRATE_SP" + station id + baby id. For station S1 and baby B2 it
                // becomes "CALIBRATE_SPS1B2". It must be built before the next line sets the
                // station to null, or the wrong key would be written.
                PreferenceUtil.getPreferences(activity).edit().putBoolean("CALIBRATE_SP" + MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation() + MyApplication.user.realmGet$babyBeanList().get(0).realmGet$babyid(), false).apply();
                // Only the in-memory bean is changed here. The screen then returns to the account
                // fragment.
                MyApplication.user.realmGet$babyBeanList().get(0).realmSet$basestation(null);
                activity.showAccountFragment();
            }
        });
    }
}
