/*
 * Shows the push-notification step inside MainActivity and hides the activity's title bar while
 * the step is on screen. When Next is tapped, it hands the activity step -1 and then asks the
 * system for notification permission.
 */
package com.spark.halo.sleepsure.ui.connect_step.pushnoti;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;

public class PushNotiFragment extends Fragment {
    private View rootView;
    Button nextButton;
    MainActivity activity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // The inflated view is kept in a field and reused on later onCreateView calls instead of
        // being inflated again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_push_noti, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so a reused view is detached from its old container
        // before it is returned.
        if (parent != null) parent.removeView(rootView);

        LinearLayout title_ll = getActivity().findViewById(R.id.title_ll);
        title_ll.setVisibility(View.GONE);

        nextButton = rootView.findViewById(R.id.next_bt);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
            @Override
            public void onClick(View v) {
                activity.showStepFragment(-1);
                // Request code 2 is the value the activity's permission-result callback receives
                // for this prompt.
                ActivityCompat.requestPermissions(activity,new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                },2);
            }
        });

        return rootView;
    }
}
