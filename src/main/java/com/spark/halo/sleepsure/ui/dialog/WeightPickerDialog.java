/*
 * Two-wheel weight picker that reads a unit code and a starting value from the intent and returns
 * the chosen weight with result code 20007. The left wheel lists whole numbers from minWeight to
 * 50. The right wheel lists tenths 0..9, or ounces 0..15 when the unit is 2. populateWheels splits
 * the incoming value into the two wheel positions. onClick joins the two selected items back into
 * one double: as a decimal for unit 1, and as pounds plus ounces over 16 otherwise.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeightPickerDialog extends UnitDialogParent implements View.OnClickListener {
    private static final String TAG = "WeightPickerDialog";
    private TextView lbsUnitView;
    private StringScrollPicker picker;
    private StringScrollPicker picker_0;

    /**
     * First value on the left wheel; a wheel position equals the value minus minWeight.
     */
    int minWeight = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_weight_picker);
        // Defaults to 2, the pounds/ounces layout, when the extra is absent.
        unit = getIntent().getIntExtra("UnitDialogParent.UNIT_EXTRA", 2);
        data = getIntent().getDoubleExtra("UnitDialogParent.DATA_EXTRA", 0.0);
        // Runs after setContentView, which the parent's view lookups in initViews need.
        initViews();
    }

    @Override
    protected void initViews(){
        super.initViews();

        lbsUnitView = (TextView) findViewById(R.id.lbs_unit_tv);
        picker = (StringScrollPicker) findViewById(R.id.select_view_1);
        picker_0 = (StringScrollPicker) findViewById(R.id.select_view_0);


        // unit 2: pounds / ounces
        if(unit == 2){
            // set lbs | oz
            lbsUnitView.setText(R.string.lbs);
            unitView.setText(R.string.oz);
        }else{
            // set null | kg
            lbsUnitView.setText("");
            unitView.setText(R.string.kg);
        }

        populateWheels();
    }


    private void populateWheels(){

        // from minWeight to 50
        List<String> intList = new ArrayList<>();
        for(int i = minWeight; i <= 50; i++){
            intList.add("" + i);
        }
        integerItems = intList.toArray(new String[intList.size()]);


        int digits = 9;

        if(unit == 2){
            // 0..15 ounces
            digits = 15;

        }
        List<String> doubleList = new ArrayList<>();
        for(int i = 0; i <= digits; i++){
            doubleList.add("" + i);
        }
        decimalItems = doubleList.toArray(new String[doubleList.size()]);


        picker.setData(new ArrayList<String>(Arrays.asList(integerItems)));
        picker_0.setData(new ArrayList<String>(Arrays.asList(decimalItems)));
        // 设置选中那个位置item
        int integerPart = (int) data;
        // For a decimal unit, e.g. data 12.5, integerPart is 12 and decimalpart is 125 % 10 = 5,
        // so the wheels land on 12 and 5.
        int decimalpart = ((int)(data * 10)) % 10;
        if(unit == 2){
            // data is in ounces, 16 ounces to a pound
            integerPart = (int) data;
            // Here data is taken as a total of ounces; e.g. 35.0 gives 35 / 16 = 2 pounds and 35 %
            // 16 = 3 ounces.
            integerPart = integerPart / 16;

            decimalpart = (int) data;
            decimalpart %= 16;
        }

        // A zero value, including the 0.0 default, would need position -1 on the left wheel, so it
        // starts at 1 instead.
        if(integerPart == 0 && decimalpart == 0){
            integerPart = 1;
        }
        // Values above 50 give positions past the last item; nothing here clamps them.
        picker.setSelectedPosition(integerPart - minWeight);
        picker_0.setSelectedPosition(decimalpart);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_bt:
                finish();
                break;
            case R.id.save_bt:
                Intent intent = new Intent();

                double weight;
                // unit 1: kilograms / centimeters
                if(unit == 1){
                    String integerString = String.valueOf(picker.getSelectedItem());
                    String decimalString = String.valueOf(picker_0.getSelectedItem());

                    String weightString = integerString + "." + decimalString;
                    // For example, "12" and "5" join as "12.5" and parse to 12.5.
                    weight = Double.parseDouble(weightString);
                }else{
                    String integerString = picker_0.getSelectedItem().toString();
                    int oz = Integer.parseInt(integerString);

                    String poundsString = picker.getSelectedItem().toString();

                    // For example, 2 pounds and 3 ounces give 2 + 3 / 16.0 = 2.1875, a weight in
                    // pounds.
                    weight =
                            Double.parseDouble(poundsString) +  oz / 16.0;
                }
                intent.putExtra("UnitDialogParent.DATA_EXTRA", weight);
                setResult(20007, intent);
                onBackPressed();
                break;
        }
    }
}
