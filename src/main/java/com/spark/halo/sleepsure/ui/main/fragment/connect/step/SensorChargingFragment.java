/*
 * Two-page setup step, with the current page held in step as 1 or 2. The next_bt and back_bt
 * buttons page between attaching_1_ll and attaching_2_ll and leave the screen at either end, while
 * next_bt_new and back_bt_new skip the paging. The root view is cached across view recreations,
 * and the SSID argument is kept for going back to the Wi-Fi result screen.
 */
package com.spark.halo.sleepsure.ui.main.fragment.connect.step;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;

public class SensorChargingFragment extends Fragment implements View.OnClickListener {

    MainActivity activity;
    private View rootView;
    int step = 1;
    LinearLayout attaching1Layout;
    LinearLayout attaching2Layout;
    String wifiSsid;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();

        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor_charging, container,false);
        }

        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }

        Bundle args = getArguments();
        if(args != null) {
            wifiSsid = args.getString("SetUpWiFiFragment.WIFI_SSID_EXTRA");
        }
        // Defaulted to an empty string so the showWiFiResult calls never get null.
        if(wifiSsid == null) {
            wifiSsid = "";
        }

        bindViews(rootView);

        return rootView;
    }

    protected void bindViews(View parent) {

        attaching1Layout = parent.findViewById(R.id.attaching_1_ll);
        attaching2Layout = parent.findViewById(R.id.attaching_2_ll);

        parent.findViewById(R.id.next_bt).setOnClickListener(this);
        parent.findViewById(R.id.back_bt).setOnClickListener(this);

        parent.findViewById(R.id.next_bt_new).setOnClickListener(this);
        parent.findViewById(R.id.back_bt_new).setOnClickListener(this);


        SpannableString spannableString = new SpannableString(getString(R.string.Correct));
        StyleSpan normalBoldSpan = new StyleSpan(Typeface.BOLD);
        StyleSpan normalItalicSpan = new StyleSpan(Typeface.ITALIC);
        StyleSpan boldItalicSpan = new StyleSpan(Typeface.BOLD_ITALIC);
        // Bolds characters 0 to 6 of the Correct string; the resource must be at least seven
        // characters long, or setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(normalBoldSpan, 0, 7, SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView wiFiDetailTv = parent.findViewById(R.id.correct_tv);
        wiFiDetailTv.setText(spannableString);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_bt:

                // On page 2, back returns to page 1; on page 1 it leaves for the Wi-Fi result
                // screen.
                if(step == 2) {
                    step = 1;

                    attaching1Layout.setVisibility(View.VISIBLE);
                    attaching2Layout.setVisibility(View.GONE);
                } else if(step == 1) {

                    activity.showWiFiResult(wifiSsid, true, false);
                }
                break;

            case R.id.back_bt_new:
                activity.showWiFiResult(wifiSsid, true, false);
                break;

            case R.id.next_bt_new:
                // Unlike next_bt, this goes to the sensor cleaning step rather than the sensor screen.
                activity.showCleaningSensor(wifiSsid);
                break;

            case R.id.next_bt:

                // Example: the first press moves step from 1 to 2 and swaps the layouts; the
                // second press opens the sensor fragment.
                if(step == 1) {
                    step = 2;

                    attaching1Layout.setVisibility(View.GONE);
                    attaching2Layout.setVisibility(View.VISIBLE);
                } else if(step == 2) {

                    // Same preparation as the cleaning step's next button: calibration is flagged,
                    // the static realtime data cleared and loadingData set before the sensor
                    // fragment opens.
                    activity.needCalibrate = true;
                    MainActivity.realtimeData = null;
                    MainActivity.loadingData = true;
                    activity.showSensorFragment(false, true, true);
                    // Reset to page 1 because the cached root view and this field survive, so if
                    // this instance is shown again it starts on the first page.
                    step = 1;
                    attaching1Layout.setVisibility(View.VISIBLE);
                    attaching2Layout.setVisibility(View.GONE);
                }
                break;
        }
    }
}
