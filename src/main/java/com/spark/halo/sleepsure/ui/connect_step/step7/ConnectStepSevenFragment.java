/*
 * Fragment for connection step seven, hosted by ConnectStepActivity. It inflates its layout once,
 * reuses it on later onCreateView calls, and runs initView each time it returns the view.
 */
package com.spark.halo.sleepsure.ui.connect_step.step7;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity;

public class ConnectStepSevenFragment extends Fragment {
    private final static String TAG = "a";
    private static ConnectStepSevenFragment instance;
    private View rootView;
    ConnectStepActivity activity;


    public static ConnectStepSevenFragment newInstance() {
        // Each call creates a new fragment and overwrites the static instance, so that field
        // refers only to the most recent one.
        instance = new ConnectStepSevenFragment();
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (ConnectStepActivity) getActivity();
        // A reused view is detached from its previous parent below, because Android lets a view
        // have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connectstep_7, container, false);
        }
        ViewGroup group = (ViewGroup) rootView.getParent();
        if (group != null) {
            group.removeView(rootView);
        }
        initView(rootView);
        return rootView;
    }

    protected void initView(View view) {

    }


}
