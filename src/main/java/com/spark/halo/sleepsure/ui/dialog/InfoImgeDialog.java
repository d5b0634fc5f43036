/*
 * Shows one of four fixed information messages, picked by an integer type from the intent, and
 * closes on its single button. The window is widened to full width before the views are filled,
 * and the type decides the title, the body and the button label.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class InfoImgeDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "InfoImgeDialog";

	private TextView titleText, contentText;
	private Button okButton;

	/**
	 * Defaults to 0, the sleep position message, and any value above 3 leaves the layout's own
	 * texts.
	 */
	int infoType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_info_img);

		infoType = getIntent().getIntExtra("InfoImgeDialog.INFO_TYPE_EXTRA",
				0);

		adjustWindowSize();
		initViews();
	}

	/**
	 * Changes the window's own attributes to the parent's width and the content's height, then
	 * reports the change through onWindowAttributesChanged.
	 */
	public void adjustWindowSize() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		onWindowAttributesChanged(params);
	}

	protected void initViews() {
		titleText = (TextView) findViewById(R.id.title_tv);
		contentText = (TextView) findViewById(R.id.content_tv);
		okButton = (Button) findViewById(R.id.ok_bt);
		findViewById(R.id.ok_bt).setOnClickListener(this);

		if (infoType == 0) {
			titleText.setText(R.string.Sleep_Position_Paused);
			contentText.setText(R.string.When_movement_is_high);
			okButton.setText(R.string.OK);
		} else if (infoType == 1) {
			titleText.setText(R.string.Skin_Temperature);
			contentText
					.setText(R.string.Depending_on_the_amblent_room_temperature_the_Sensor_may_take_up);
			okButton.setText(R.string.OK);
		} else if (infoType == 2) {
			titleText.setText(R.string.On_the_Go_Mode);
			contentText
					.setText(R.string.Connect_Sensor_directly_to_your_phone_via_Bluetooth_to_monitor);
			// The on-the-go and sensitivity messages label the button BACK instead of OK.
			okButton.setText(R.string.BACK);
		}else if(3==infoType){
			//敏感度单位dialog
			titleText.setText(R.string.SENSITIVITY_LEVEL);
			contentText
					.setText(R.string.For_very_active_sleeping_babies);
			okButton.setText(R.string.BACK);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_bt:
			// Closes without setting a result.
			onBackPressed();
			break;
		}
	}

}
