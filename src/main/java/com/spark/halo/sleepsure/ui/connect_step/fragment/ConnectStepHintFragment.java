/*
 * Shows the first connect-step hint. It inflates its layout once and reuses it when the view is
 * recreated, then renders part of the hint string in a bold asset font with an underline. A static
 * field tracks the most recently created fragment.
 */
package com.spark.halo.sleepsure.ui.connect_step.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity;
import com.spark.halo.sleepsure.views.FontSpan;

public class ConnectStepHintFragment extends Fragment {

    private static final String TAG = "a";
    private View rootView;
    TextView hintView;
    /**
     * Set by newInstance and cleared in onDestroy only if it still points to this fragment, so
     * destroying an older fragment does not clear a newer one.
     */
    private static ConnectStepHintFragment instance;

    ConnectStepActivity activity;

    public static ConnectStepHintFragment newInstance() {
        instance = new ConnectStepHintFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    public ConnectStepHintFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = (ConnectStepActivity)getActivity();
        // rootView survives view recreation, so it is removed from any previous parent before
        // being returned; Android rejects adding a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connectstep_0, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        initView(rootView);

        return rootView;
    }



    protected void initView(View rootView) {
        hintView = (TextView) rootView.findViewById(R.id.bs_should_be_tv);
        // activity is null when the fragment is not attached to a ConnectStepActivity, and then
        // the layout's default text stays.
        if (activity != null) {
            String defaultText = activity.getString(R.string.Used_in_the_same_room_as_the_Sensor);
            SpannableString ss = new SpannableString(defaultText);
            // Builds the asset path "fonts/HurmeGeometricSans4 Bold.otf" and loads the font on
            // every initView call.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "HurmeGeometricSans4 " + "Bold.otf");
            FontSpan typefaceSpan = new FontSpan(defaultText, typeface);
            // Characters 7 through 22 get both the font and the underline; the string must be at
            // least 23 characters long, or setSpan throws IndexOutOfBoundsException.
            ss.setSpan(typefaceSpan, 7, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            ss.setSpan(underlineSpan, 7, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            hintView.setText(ss);
        }
    }
}
