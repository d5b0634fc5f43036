/*
 * Setup step with back and next buttons; it caches one root view across view recreations and reads
 * the Wi-Fi SSID from its arguments. Back returns to the Wi-Fi result screen for that SSID. Next
 * prepares the activity for a fresh calibration and opens the sensor fragment.
 */
package com.spark.halo.sleepsure.ui.main.fragment.connect.step;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;

public class CleaningSensorFragment extends Fragment implements View.OnClickListener {

    MainActivity activity;
    private View rootView;
    int step = 1;
    String wifiSsid;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();

        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cleaning_sensor, container,false);
        }

        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }

        Bundle args = getArguments();
        if(args != null) {
            wifiSsid = args.getString("SetUpWiFiFragment.WIFI_SSID_EXTRA");
        }
        // A missing argument bundle or key leaves an empty SSID, so showWiFiResult is never passed
        // null.
        if(wifiSsid == null) {
            wifiSsid = "";
        }

        bindViews(rootView);

        return rootView;
    }

    protected void bindViews(View parent) {

        parent.findViewById(R.id.next_bt_new).setOnClickListener(this);
        parent.findViewById(R.id.back_bt_new).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_bt_new:

                activity.showWiFiResult(wifiSsid, true, false);
                break;

            case R.id.next_bt_new:
                // Flags calibration, clears the static realtime data and sets loadingData before
                // switching, so the sensor fragment opens with no earlier realtime data.
                activity.needCalibrate = true;
                MainActivity.realtimeData = null;
                MainActivity.loadingData = true;
                activity.showSensorFragment(false, true, true);
                break;
        }
    }
}
