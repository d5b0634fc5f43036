/*
 * Shows the outcome of a WiFi setup attempt and sends the user on through the host MainActivity.
 * onCreateView reads the SSID, the success flag and the noBond flag from the arguments. initViews
 * uses them to show either the success layout or the failure layout, with its text and image
 * picked by noBond. Button clicks route on the same flags: success goes on to sensor charging, and
 * failure returns to step 2 or step 0.
 */
package com.spark.halo.sleepsure.ui.main.fragment.connect.step;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;

public class WiFiResultFragment extends Fragment implements View.OnClickListener {

    MainActivity mainActivity;
    private View rootView;


    LinearLayout successLayout;
    LinearLayout failedLayout;

    TextView failedTitleText;
    TextView failedContentText;
    ImageView failedImage;

    TextView ssidText;
    String ssid;
    boolean pairingSuccess;
    /**
     * True when the failure is a base station pairing failure
     * rather than a WiFi set up failure.
     */
    boolean noBond;

    int stepCount = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();
        // The inflated view is reused between calls and detached from its old parent before being
        // returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_wi_fi_result, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        Bundle mBundle = getArguments();
        // Bundle.getBoolean returns false for absent keys. With no arguments, both flags stay
        // false and the failure layout shows the WiFi setup failure text.
        if(mBundle != null) {
            ssid = mBundle.getString("SetUpWiFiFragment.WIFI_SSID_EXTRA");
            pairingSuccess = mBundle.getBoolean(("WiFiResultFragment.PAIRING_RESULT_EXTRA"));
            noBond = mBundle.getBoolean(("WiFiResultFragment.IS_NO_BOND_EXTRA"));
        }
        if(ssid == null) {
            ssid = "";
        }

        initViews(rootView);
        return rootView;
    }

    protected void initViews(View rootView) {
        successLayout = rootView.findViewById(R.id.success_ll);
        failedLayout = rootView.findViewById(R.id.failed_ll);
        failedTitleText = rootView.findViewById(R.id.failed_title_tv);
        failedContentText = rootView.findViewById(R.id.failed_content_tv);
        failedImage = rootView.findViewById(R.id.failed_iv);
        ssidText = rootView.findViewById(R.id.wifi_ssid_tv);
        rootView.findViewById(R.id.next_bt).setOnClickListener(this);
        rootView.findViewById(R.id.failed_next_bt).setOnClickListener(this);
        rootView.findViewById(R.id.failed_help_bt).setOnClickListener(this);

        // Only one of the two layouts is visible at a time, and the SSID label is filled only on
        // success.
        if(pairingSuccess) {
            successLayout.setVisibility(View.VISIBLE);
            failedLayout.setVisibility(View.GONE);
            ssidText.setText(ssid);
        } else {
            successLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.VISIBLE);
            // noBond selects the pairing-failure message and image. Otherwise the WiFi failure
            // message with the plugged-in image is shown.
            if(noBond) {
                failedTitleText.setText(R.string.BASE_STATION_PAIR_FAILED);
                failedContentText.setText(R.string.Choose_Pair_on_the_pop_up_during_set_up);
                failedImage.setImageResource(R.drawable.phone_and_base_station);
            } else {
                failedTitleText.setText(R.string.WIFI_SET_UP_FAILED);
                failedContentText.setText(R.string.Unplug_Base_station_from_wall_wait_for_1_minute);
                failedImage.setImageResource(R.drawable.base_station_plugged_in);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.next_bt:
                // From the success view, goes on to the sensor charging step with the same SSID.
                mainActivity.showSensorCharging(ssid);
                break;

            case R.id.failed_next_bt:
                // A pairing failure goes back to step 2 and any other failure to step 0, both
                // through showStepFragment.
                if(noBond) {
                    mainActivity.showStepFragment(2);
                } else {
                    mainActivity.showStepFragment(0);
                }
                break;

            case R.id.failed_help_bt:
                // Opens the help page in whichever app handles ACTION_VIEW for this URI.
                Uri uri = Uri.parse("https://support.vendor.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            default:
                break;
        }
    }
}
