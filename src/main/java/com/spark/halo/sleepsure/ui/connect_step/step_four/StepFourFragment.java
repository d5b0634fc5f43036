/*
 * Shows one fixed page of the connection steps. Its view is built from the step-four layout once
 * and returned again on each later onCreateView. A static field holds the instance made most
 * recently by newInstance and is cleared when that instance is destroyed.
 */
package com.spark.halo.sleepsure.ui.connect_step.step_four;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity;

public class StepFourFragment extends Fragment {

    private static final String TAG = "a";
    ConnectStepActivity activity;
    private View rootView;

    private static StepFourFragment instance;

    public static StepFourFragment newInstance(){
        instance = new StepFourFragment();
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only for the latest instance, so destroying an older
        // fragment leaves a newer one in place.
        if (instance == this) {
            instance = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (ConnectStepActivity) getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connectstep_4, container, false);

        }
        // A kept view may still sit in the container it had before, and it has to be detached
        // before it can be returned and added again.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }

        initViews(rootView);
        return rootView;
    }

    protected void initViews(View v) {

    }

}
