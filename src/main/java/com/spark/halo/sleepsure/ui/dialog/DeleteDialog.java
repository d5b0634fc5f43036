/*
 * Confirmation screen run as an activity: the intent's delete type (1 removes a device, 2 deletes
 * a baby profile) picks the prompt and button text, and the screen sends back a boolean under
 * result code 30012. Both buttons set the same result, and only the next button with the yes radio
 * checked reports true.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class DeleteDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "DeleteDialog";

	TextView contentText;
	RadioButton yesRadio, noRadio;
	Button nextButton;

	/**
	 * Any value other than 1 or 2, including the default 0, leaves the layout's own texts in
	 * place.
	 */
	int deleteType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_delete);
		deleteType = getIntent().getIntExtra("DeleteDialog.DELETE_TYPE_EXTRA",
				0);
		initViews();
	}

	protected void initViews() {
		contentText = (TextView) findViewById(R.id.content_tv);
		yesRadio = (RadioButton) findViewById(R.id.yes_rb);
		noRadio = (RadioButton) findViewById(R.id.no_rb);
		nextButton = (Button) findViewById(R.id.next_bt);
		findViewById(R.id.next_bt).setOnClickListener(this);
		findViewById(R.id.cancel_bt).setOnClickListener(this);

		// 1: remove device, 2: delete baby profile
		if (deleteType == 1) {
			contentText
					.setText(R.string.Are_you_sure_you_want_to_permanently_remove_this_device);
			nextButton.setText(R.string.Remove_Device);
		} else if (deleteType == 2) {
			contentText
					.setText(R.string.Are_you_sure_you_want_to_permanently_delete_the_Baby_Profile);
			nextButton.setText(R.string.DELETE_PROFILE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.next_bt:
			// Leaving the no radio checked, or neither radio checked, reports false just like
			// cancel.
			if (yesRadio.isChecked()) {
				intent.putExtra("DeleteDialog.DELETE_STATUS_EXTRA", true);
			} else {
				intent.putExtra("DeleteDialog.DELETE_STATUS_EXTRA", false);
			}
			setResult(30012, intent);
			// setResult runs before onBackPressed, so the caller receives the extra set above when
			// the screen closes.
			onBackPressed();
			break;

		case R.id.cancel_bt:
			intent.putExtra("DeleteDialog.DELETE_STATUS_EXTRA", false);
			setResult(30012, intent);
			onBackPressed();
			break;
		}
	}

}
