/*
 * Lets the user pick an alert type from a string-array resource on a wheel picker and returns its
 * index. The index passed in seeds both the starting wheel position and the value returned if the
 * user saves without moving the wheel.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.PickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertsTypeDialog extends Activity implements View.OnClickListener {
    private final static String TAG = AlertsTypeDialog.class.getSimpleName();
    private PickerView picker;
    protected String[] alerts;
    public final static String ALERTS_EXTRA = "AlertsTypeDialog.ALERTS_EXTRA";
    int initialType;
    int selectedIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alerts_type);
        // A missing extra defaults to index 1.
        initialType = this.getIntent().getIntExtra(ALERTS_EXTRA, 1);
        selectedIndex = initialType;
        initViews();
    }


    protected void initViews() {
        picker = findViewById(R.id.select_pv);
        findViewById(R.id.save_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        setupPicker();
    }


    private void setupPicker() {
        alerts = getResources().getStringArray(R.array.alerts_type);
        final List<String> list = Arrays.asList(alerts);
        ArrayList<String> arrayList = new ArrayList<>(list);
        picker.setData(arrayList);
        picker.setSelected(initialType);
        // The picker reports the chosen text rather than its position, so the index is recovered
        // by searching the list.
        picker.setOnSelectListener(pickers -> updateSelectedIndex(list, pickers));
    }



    /**
     * Sets selectedIndex to the first entry equal to the text, so with repeated entries the first
     * copy's index wins. If nothing matches, the previous index is kept.
     */
    private void updateSelectedIndex(List<String> list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(text)) {
                selectedIndex = i;
                return;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                finish();
                break;
            case R.id.save_bt:
                Intent intent = new Intent();
                // The index is returned with result code 3910; Cancel finishes without setting any
                // result.
                intent.putExtra(ALERTS_EXTRA, selectedIndex);
                setResult(3910, intent);
                onBackPressed();
                break;
        }
    }


}
