/*
 * Scroll picker for a length from 0.5 to 50 in steps of 0.5 that returns the chosen value as a
 * double under result code 20008. The incoming value is mapped to its wheel position, and the unit
 * only changes the label, not the numbers.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LengthPickerDialog extends UnitDialogParent implements
		View.OnClickListener {
	private static final String TAG = LengthPickerDialog.class.getSimpleName();
	private StringScrollPicker picker;
	/**
	 * Lowest value on the wheel, at position 0, and the default when no value is passed.
	 */
	double startValue = 0.5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_length_picker);
		unit = getIntent().getIntExtra(
				"UnitDialogParent.UNIT_EXTRA",
				2);
		data = getIntent().getDoubleExtra("UnitDialogParent.DATA_EXTRA",
				startValue);
		initViews();
	}

	@Override
	protected void initViews() {
		super.initViews();

		picker = (StringScrollPicker) findViewById(R.id.select_view);
		// 2: inches
		if (unit == 2) {
			unitView.setText(R.string.in);

		} else {
			unitView.setText(R.string.cm);
		}

		populateLengths();
	}

	private void populateLengths() {
		List<String> stringItems = new ArrayList<String>();
		// Half steps are exact in a double, so the loop yields exactly 100 items, written as
		// "0.5", "1.0" and so on up to "50.0".
		for (double i = startValue; i <= 50; i = i + 0.5) {
			stringItems.add(i + "");
		}
		integerItems = stringItems.toArray(new String[stringItems.size()]);
		picker.setData(new ArrayList<String>(Arrays.asList(integerItems)));
		Log.e(TAG, "身高：" + data);
		Log.e(TAG, "身高index：" + (int) ((data - startValue) * 2));
		// Maps a value to its position, for example (10.0 - 0.5) * 2 = 19, which is the item
		// "10.0". A value between steps is truncated down to the lower position.
		picker.setSelectedPosition((int) ((data - startValue) * 2));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_bt:
			Intent intent = new Intent();
			intent.putExtra("UnitDialogParent.DATA_EXTRA",
					Double.parseDouble(picker.getSelectedItem().toString()));
			setResult(20008, intent);
			onBackPressed();
			break;

		case R.id.cancel_bt:
			finish();
			break;
		}
	}

}
