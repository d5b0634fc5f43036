/*
 * Lets the user pick one of four languages on a scroll picker and returns the chosen index under
 * result code 20007. The incoming index preselects the wheel, and the returned index uses the same
 * order: English, French, Spanish, Chinese Mandarin.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import java.util.ArrayList;
import java.util.Arrays;

public class LanguageDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "LanguageDialog";

	private StringScrollPicker picker;
	protected String[] languageNames;

	/**
	 * This is an index into languageNames, and it is 0 (English) when the extra is missing.
	 */
	int selectedLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_languge);

		selectedLanguage = getIntent().getIntExtra(
				"LanguageDialog.LANGUAGE_EXTRA", 0);

		initViews();
	}

	protected void initViews() {
		picker = (StringScrollPicker) findViewById(R.id.select_view);
		findViewById(R.id.save_bt).setOnClickListener(this);
		findViewById(R.id.cancel_bt).setOnClickListener(this);
		populateLanguages();
	}

	private void populateLanguages() {
		// Only the position is returned, so this array order is what the caller's index refers to.
		languageNames = new String[] {
				getString(R.string.English).toUpperCase(),
				getString(R.string.French).toUpperCase(),
				getString(R.string.Spanish).toUpperCase(),
				getString(R.string.Chinese_Mandarin).toUpperCase() };
		picker.setData(new ArrayList<String>(Arrays.asList(languageNames)));
		picker.setSelectedPosition(selectedLanguage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_bt:
			Intent intent = new Intent();
			intent.putExtra("LanguageDialog.LANGUAGE_EXTRA",
					picker.getSelectedPosition());
			setResult(20007, intent);
			onBackPressed();
			break;

		case R.id.cancel_bt:
			// Finishes without setting a result.
			finish();
			break;
		}
	}

}
