/*
 * Asks the user to confirm dismissing notifications and returns the answer under result code
 * 45128. The caller passes a type and a serializable list of KeyValueItem entries. For type 3,
 * items with code 3 or 4 reveal a sleep position or skin temperature box, and the dismiss button
 * stays disabled until one is checked. Every other type shows a signal-blocked message with no
 * options and an enabled button. The check handler sets two flags and the click handler sends them
 * back, while the no button closes without setting a result.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.KeyValueItem;

import java.util.ArrayList;

/**
 * 弹出关闭通知选择dialog
 */
public class DismissNotificationsDialog extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "DismissNotificationsDialog";

    TextView titleText, contentText;
    TextView sleepPositionSelectText, skinTemperatureSelectText;
    CheckBox sleepPositionCheckBox, skinTempCheckBox;
    Button yesDismissButton;

    /**
     * Only the codes of these items are read, and a missing extra becomes an empty list.
     */
    ArrayList<KeyValueItem> dismissItems;
    /**
     * Defaults to 1 when the extra is absent, which takes the non-3 branch in initViews.
     */
    int dismissType;

    /**
     * Both start false and reach the caller unchanged if no box is toggled.
     */
    boolean sleepPositionSelected, skinTempSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dismiss_notifications);

        dismissType = getIntent().getIntExtra(
                "DismissNotificationsDialog.DISMISS_ARR_TYPE_EXTRA",
                1);
        // The cast is unchecked, so a list with another element type only fails later, when
        // initViews calls getCode on an item.
        dismissItems = (ArrayList<KeyValueItem>) getIntent()
                .getSerializableExtra(
                        "DismissNotificationsDialog.DISMISS_ARR_LIST_EXTRA");
        // Replacing null lets the loop in initViews run over an empty list instead of throwing.
        if (dismissItems == null) {
            dismissItems = new ArrayList<KeyValueItem>();
        }
        initViews();
    }

    protected void initViews() {
        titleText = (TextView) findViewById(R.id.title_tv);
        contentText = (TextView) findViewById(R.id.content_tv);
        sleepPositionSelectText = (TextView) findViewById(R.id.sleep_position_select_tv);
        skinTemperatureSelectText = (TextView) findViewById(R.id.skin_temperature_select_tv);
        sleepPositionCheckBox = (CheckBox) findViewById(R.id.sleep_position_cb);
        skinTempCheckBox = (CheckBox) findViewById(R.id.skin_temp_cb);
        yesDismissButton = (Button) findViewById(R.id.yes_dismiss_bt);

        sleepPositionCheckBox.setOnCheckedChangeListener(this);
        skinTempCheckBox.setOnCheckedChangeListener(this);
        yesDismissButton.setOnClickListener(this);
        findViewById(R.id.no_cancel_bt).setOnClickListener(this);
        // The options start INVISIBLE so they keep their space, and the loop then reveals only
        // those the items ask for. For example, items with codes 3 and 7 show only the sleep
        // position box and disable the button, and code 7 is ignored.
        if (dismissType == 3) {
            if (MyApplication.isLoggedIn) {
                contentText.setText(R.string.When_a_notification_is_dismissed_onthego);
            } else {
                contentText.setText(R.string.When_a_notification_is_dismissed);
            }
            sleepPositionSelectText.setVisibility(View.INVISIBLE);
            skinTemperatureSelectText.setVisibility(View.INVISIBLE);
            skinTempCheckBox.setVisibility(View.INVISIBLE);
            sleepPositionCheckBox.setVisibility(View.INVISIBLE);

            // set arr items
            for (KeyValueItem item : dismissItems) {
                if (item.getCode() == 3) {
                    sleepPositionSelectText.setVisibility(View.VISIBLE);
                    sleepPositionCheckBox.setVisibility(View.VISIBLE);
                    yesDismissButton.setEnabled(false);
                } else if (item.getCode() == 4) {
                    skinTemperatureSelectText.setVisibility(View.VISIBLE);
                    skinTempCheckBox.setVisibility(View.VISIBLE);
                    yesDismissButton.setEnabled(false);
                }
            }

        } else {
            contentText
                    .setText(R.string.When_a_notification_is_dismissed_Signal_Blocked);
            sleepPositionSelectText.setVisibility(View.GONE);
            skinTemperatureSelectText.setVisibility(View.GONE);
            skinTempCheckBox.setVisibility(View.GONE);
            sleepPositionCheckBox.setVisibility(View.GONE);
            yesDismissButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yes_dismiss_bt:
                // The type goes back with both flags so the caller can tell which kind of
                // dismissal the answer belongs to.
                Intent intent = new Intent();
                intent.putExtra(
                        "DismissNotificationsDialog.DISMISS_ARR_TYPE_EXTRA",
                        dismissType);
                intent.putExtra(
                        "DismissNotificationsDialog.DISMISS_ARR_SELECT_POSITION",
                        sleepPositionSelected);
                intent.putExtra(
                        "DismissNotificationsDialog.DISMISS_ARR_SELECT_SKIN_TEMP",
                        skinTempSelected);
                setResult(45128, intent);
                finish();
                break;

            case R.id.no_cancel_bt:
                // finish without setResult leaves the caller with a canceled result.
                finish();
                break;

            case R.id.sleep_position_select_tv:
                sleepPositionSelected = !sleepPositionSelected;
                setSelectedStyle(sleepPositionSelected, sleepPositionSelectText);
                break;

            case R.id.skin_temperature_select_tv:
                skinTempSelected = !skinTempSelected;
                setSelectedStyle(skinTempSelected, skinTemperatureSelectText);
                break;
        }
    }

    /**
     * Swaps the text colour and background between the selected look (white text on the blue
     * drawable) and the unselected look (blue text on the uncoloured drawable).
     */
    public void setSelectedStyle(boolean isSelect, TextView textView) {
        if (isSelect) {
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setBackgroundResource(R.drawable.button_bg_snooze_blue);
        } else {
            textView.setTextColor(getResources().getColor(R.color.blue_text));
            textView.setBackgroundResource(R.drawable.button_bg_snooze_nocolor);
        }
    }

    /**
     * Each box sets its own flag. The dismiss button stays enabled while either flag is set.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sleep_position_cb:
                if (isChecked) {
                    sleepPositionSelected = true;
                    yesDismissButton.setEnabled(true);
                } else {
                    sleepPositionSelected = false;
                    // Unchecking one box leaves the button enabled only while the other flag is
                    // set. For example, with skin temperature checked, clearing sleep position
                    // keeps the button enabled.
                    yesDismissButton.setEnabled(skinTempSelected);
                }
                break;

            case R.id.skin_temp_cb:
                if (isChecked) {
                    skinTempSelected = true;
                    yesDismissButton.setEnabled(true);
                } else {
                    skinTempSelected = false;
                    yesDismissButton.setEnabled(sleepPositionSelected);
                }
                break;
        }
    }

}
