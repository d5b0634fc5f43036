/*
 * Shows the help menu inside MainActivity, where each row opens the help center in a browser or
 * starts a tour or how-to activity. The back button returns to a screen chosen by preFragmentId,
 * which is read from the arguments on each onCreateView. The root view is inflated once and
 * cached, then detached from any old parent before it is returned again.
 */
package com.spark.halo.sleepsure.ui.main.fragment.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding.MonitoringScreenActivity;
import com.spark.halo.sleepsure.ui.guide_step.product_feature_tour.ProductFeatureWelcomeActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;

public class HelpFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    MainActivity activity;
    /**
     * Picks the back target: 6 goes to the account page, 14 stays put, 15 shows the firmware
     * update result and any other value shows the sensor page; 6 is used when there are no
     * arguments.
     */
    int preFragmentId = 6;

    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is cast to MainActivity, so this fragment may only be attached to it.
        activity = (MainActivity) getActivity();
        // The inflated view is kept across onCreateView calls, so it is built only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_help, container, false);
        }
        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so the cached view is removed from its old container;
        // returning it while still attached would throw an IllegalStateException.
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Listeners are bound again on each call; setting the same listener on the cached views
        // twice has no extra effect.
        bindClicks(rootView);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, so a bundle without it sets 0, and back
            // then falls to the sensor page branch.
            preFragmentId = bundle.getInt("HelpFragment.PRE_FRAGMENT");
        }
        return rootView;
    }

    protected void bindClicks(View rootView) {
        rootView.findViewById(R.id.back_ib).setOnClickListener(this);
        rootView.findViewById(R.id.quick_start_guide_ll).setOnClickListener(this);
        rootView.findViewById(R.id.how_to_videos_ll).setOnClickListener(this);
        rootView.findViewById(R.id.help_center_ll).setOnClickListener(this);
        rootView.findViewById(R.id.contact_us_ll).setOnClickListener(this);

        rootView.findViewById(R.id.product_feature_tour_ll).setOnClickListener(this);
        rootView.findViewById(R.id.monitoring_tour_ll).setOnClickListener(this);
        rootView.findViewById(R.id.attach_leg_band_ll).setOnClickListener(this);
        rootView.findViewById(R.id.bs_sounds_lights_ll).setOnClickListener(this);
        rootView.findViewById(R.id.cleaning_sensor_ll).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ib:
                if (preFragmentId == 6) {
                    activity.showAccountFragment();
                } else if (preFragmentId == 14) {
                    // nothing to go back to
                } else if (preFragmentId == 15) {
                    activity.showFirmwareUpdateResult(MyApplication.deviceId,false);
                } else {
                    activity.showSensorPage();
                }
                break;
            case R.id.help_center_ll:
                // Opens the help center page in whatever app handles ACTION_VIEW for that web
                // address.
                openUrl("https://support.vendor.example");
                break;

            case R.id.product_feature_tour_ll:
                //产品介绍导览
                Intent intent1 = new Intent(activity, ProductFeatureWelcomeActivity.class);
                // The boolean extra marks that the tour was opened from help.
                intent1.putExtra("FROM_HELP_TO_PRODUCTFEATURE",true);
                startActivity(intent1);
                break;
            case R.id.monitoring_tour_ll:
                //监测导览
                Intent intent2 = new Intent(activity, MonitoringScreenActivity.class);
                intent2.putExtra("FROM_HELP_TO_MONITORINGONBOARDING",true);
                startActivity(intent2);
                break;
            case R.id.attach_leg_band_ll:
                //如何安装腿带
                Intent intent3 = new Intent(activity, AttachLegBandActivity.class);
                startActivity(intent3);
                break;
            case R.id.bs_sounds_lights_ll:
                //基站声光刺激设备
                Intent intent4 = new Intent(activity, BS_SoundsLightsActivity.class);
                startActivity(intent4);
                break;
            case R.id.cleaning_sensor_ll:
                //如何清洁传感器
                Intent intent5 = new Intent(activity, CleaningSensorActivity.class);
                startActivity(intent5);
                break;
        }
    }

    /**
     * Parses the address into a Uri and starts an ACTION_VIEW intent from this fragment, leaving
     * it to the system to choose a handler.
     */
    public void openUrl(String linkUrl){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(linkUrl);
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
