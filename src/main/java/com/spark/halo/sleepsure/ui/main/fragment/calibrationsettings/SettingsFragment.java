/*
 * Shows and edits the per-baby and app settings. onResume pulls the account and baby from
 * AlertPresenter, hides four rows for account type 1, and refreshes the unit and language labels,
 * the On-The-Go switch, the seek bar and the checkbox. User edits write straight into the baby's
 * Setting model. The checkbox sets positionCheck, and releasing the seek bar sets activeLevel to
 * progress + 40. suppressListener and userChangeAllowed keep programmatic updates from being taken
 * as user edits. Language and unit are picked in separate activities; their results share request
 * code 12123 and are told apart by result code.
 */
package com.spark.halo.sleepsure.ui.main.fragment.calibrationsettings;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.model.Setting;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LanguageDialog;
import com.spark.halo.sleepsure.ui.dialog.UnitOfMeasureDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.alert.AlertPresenter;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.views.switchbutton.SwitchButton;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements
		View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {

	private View rootView;
	BabyCheckerService_1 babyCheckerService;
	/**
	 * Recreated in each onCreateView; onResume takes the account and baby beans from it.
	 */
	private AlertPresenter alertPresenter;
	AccountBean userBean;
	BabyBean babyBean;
	Setting setting;

	LinearLayout notificationsLayout;
	SwitchButton onTheGoSwitch;
	LinearLayout notWornLayout;
	TextView languageText;
	TextView unitText;

	SeekBar volumeSeekBar;
	CheckBox stomachPushCheckBox;
	LinearLayout sleepActivityLayout;
	LinearLayout sleepPositionLayout;

	private String logTag = SettingsFragment.class.getSimpleName();

	// 1: kg/cm, 2: lbs/in
	int unitOfMeasure = 2;

	/**
	 * False while syncOnTheGoSwitch sets the switch, so the resulting callback does not open a
	 * pairing screen.
	 */
	private boolean userChangeAllowed;
	/**
	 * True while loadSettingValues fills the controls, so the checkbox and seek bar handlers do
	 * not write the values back.
	 */
	boolean suppressListener;

	// WiFi管理者
	private WifiManager wifiManager;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull android.view.LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {

		mainActivity = (MainActivity) getActivity();
		babyCheckerService = MainActivity.getBleService();

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		alertPresenter = new AlertPresenter(this, mainActivity);
		bindViews(rootView);

		// The application context is used to obtain the WifiManager that the test Wi-Fi row
		// toggles.
		wifiManager = (WifiManager) mainActivity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return rootView;
	}

	protected void bindViews(View rootView) {
		notificationsLayout = (LinearLayout) rootView.findViewById(R.id.notifications_ll);
		onTheGoSwitch = (SwitchButton) rootView.findViewById(R.id.on_the_go_switch);

		notWornLayout = (LinearLayout) rootView.findViewById(R.id.not_worn_ll);
		languageText = (TextView) rootView.findViewById(R.id.laguage_tv);
		unitText = (TextView) rootView.findViewById(R.id.unit_tv);
		volumeSeekBar = (SeekBar) rootView.findViewById(R.id.volume_level_seekbar);
		stomachPushCheckBox = (CheckBox) rootView.findViewById(R.id.stomach_push_cb);
		sleepActivityLayout = (LinearLayout) rootView.findViewById(R.id.sleep_activity_ll);
		sleepPositionLayout = (LinearLayout) rootView.findViewById(R.id.sleep_position_ll);

		onTheGoSwitch.setOnCheckedChangeListener(this);
		rootView.findViewById(R.id.language_ll).setOnClickListener(this);
		rootView.findViewById(R.id.unit_ll).setOnClickListener(this);
		rootView.findViewById(R.id.notifications_ll).setOnClickListener(this);
		rootView.findViewById(R.id.not_worn_ll).setOnClickListener(this);

		rootView.findViewById(R.id.test_notify_ll).setOnClickListener(this);

		rootView.findViewById(R.id.test_wifi_ll).setOnClickListener(this);

		stomachPushCheckBox.setOnCheckedChangeListener(this);
		volumeSeekBar.setOnSeekBarChangeListener(this);


	}

	/**
	 * Handles indexes 0 to 3 only; any other index leaves the label as it was.
	 */
	private void updateLanguageText() {

		if (MyApplication.selectedIndex == 0) {
			languageText.setText(R.string.English_US);
		} else if (MyApplication.selectedIndex == 1) {
			languageText.setText(R.string.French);
		} else if (MyApplication.selectedIndex == 2) {
			languageText.setText(R.string.Spanish);
		} else if (MyApplication.selectedIndex == 3) {
			languageText.setText(R.string.Chinese_Mandarin);
		}
	}

	/**
	 * Only 1 and 2 change the label; any other value, such as the 0 default in onActivityResult,
	 * leaves the previous text.
	 */
	private void updateUnitText() {
		if (unitOfMeasure == 1) {
			unitText.setText(R.string.Kilograms_kgs_n_Centimeters_cm);
		} else if (unitOfMeasure == 2) {
			unitText.setText(R.string.Pounds_lbs_n_Inches_in);
		}
	}

	public void loadSettingValues() {
		suppressListener = true;
		Setting setting = babyBean.realmGet$setting();
		// The seek bar holds activeLevel minus 40: an activeLevel of 55 shows as progress 15, and
		// onStopTrackingTouch adds the 40 back.
		volumeSeekBar.setProgress(setting.realmGet$settingSleepActivity().realmGet$activeLevel() - 40);
		stomachPushCheckBox.setChecked(setting.realmGet$settingSleepPosition()
				.realmGet$positionCheck());
		suppressListener = false;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		HashMap<String, String> mRequestParams;
		switch (v.getId()) {
			case R.id.language_ll:
				intent = new Intent(mainActivity, LanguageDialog.class);
				intent.putExtra("LanguageDialog.LANGUAGE_EXTRA", MyApplication.selectedIndex);
				// Both dialogs use request code 12123; onActivityResult tells them apart by result
				// codes 20007 and 20008.
				startActivityForResult(intent, 12123);
				break;
			case R.id.notifications_ll:    //notification
				mainActivity.showAlertsSettingsFragment();
				break;
			case R.id.not_worn_ll:
				mainActivity.showCalibrateFragment(true);
				break;
			case R.id.unit_ll:
				intent = new Intent(mainActivity, UnitOfMeasureDialog.class);
				intent.putExtra("UnitOfMeasureDialog.UNIT_EXTRA", unitOfMeasure);
				startActivityForResult(intent, 12123);
				break;
			case R.id.test_notify_ll:
				// The test notification request sends an empty parameter map; the reply is only
				// logged.
				mRequestParams = new HashMap<>();

				HttpClient.getInstance().post(
						ApiUrls.TEST_NOTIFY_URL,
						new LoggingCallback<String>(mainActivity) {
							@Override
							protected void onSuccess(Call call, Response response, String s) {
								try {
									JSONObject jsonObject = new JSONObject(s);
									Log.i(logTag, "推送消息：" + jsonObject.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							protected void onError(Call call, int code, Exception e) {
								Log.i(logTag, "推送消息 erro：" + e.toString());
							}
						},
						mRequestParams
				);
				break;
			// Any Wi-Fi state other than ENABLED, including the enabling and disabling states,
			// takes the branch that turns Wi-Fi on.
			case R.id.test_wifi_ll:
				// 判断当前WiFi状态开启或者关闭
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					// 如果WiFi开启则关闭
					wifiManager.setWifiEnabled(false);
					ToastUtil.showShortToast(mainActivity,"wifi已关闭");
				} else {
					// 如果WiFi关闭则开启
					wifiManager.setWifiEnabled(true);
					ToastUtil.showShortToast(mainActivity,"wifi已打开");
				}
				break;
			default:
				break;

		}
	}

	/**
	 * The switch mirrors MyApplication.isLoggedIn. userChangeAllowed is false while it is set, so
	 * onCheckedChanged returns before pairing.
	 */
	private void syncOnTheGoSwitch() {
		userChangeAllowed = false;
		if (MyApplication.isLoggedIn) {
			onTheGoSwitch.setChecked(true);
		} else {
			onTheGoSwitch.setChecked(false);
		}
		userChangeAllowed = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		userBean = alertPresenter.getAccountBean();
		babyBean = alertPresenter.getBabyBean();
		setting = babyBean.realmGet$setting();
		unitOfMeasure = userBean.realmGet$unit();

		// Account type 1 hides the notification, not-worn, sleep activity and sleep position rows;
		// nothing in this class makes them visible again.
		if (userBean.realmGet$accountType() == 1) {
			notificationsLayout.setVisibility(View.GONE);
			notWornLayout.setVisibility(View.GONE);
			sleepActivityLayout.setVisibility(View.GONE);
			sleepPositionLayout.setVisibility(View.GONE);
		}

		updateUnitText();
		updateLanguageText();
		syncOnTheGoSwitch();
		// Runs last, after babyBean is loaded above, because it reads the setting from babyBean.
		loadSettingValues();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the checkbox and the On-The-Go switch register this listener, so the else branch
		// handles the switch.
		if (buttonView.getId() == R.id.stomach_push_cb) {
			if (suppressListener) {
				return;
			}
			babyBean.realmGet$setting()
					.realmGet$settingSleepPosition()
					.realmSet$positionCheck(isChecked);
		} else {
			if (!userChangeAllowed) {
				Log.e(logTag, "非手动点击");
				return;
			}

			// Turning the switch on opens phone pairing with argument 2; turning it off opens
			// base-station pairing.
			if (isChecked) {
				mainActivity.showPhonePairing(2);
			} else {
				Logger.error(logTag, "On-The-Go to  baseStationPairing triggered！！！！！！");
				mainActivity.showBaseStationPairing();
			}
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 12123 && resultCode == 20007) {
			// A missing data Intent leaves the language index and label unchanged; the unit branch
			// below does the same.
			if (data == null) return;
			MyApplication.selectedIndex = data.getIntExtra("LanguageDialog.LANGUAGE_EXTRA", 0);
			updateLanguageText();
		} else if (requestCode == 12123 && resultCode == 20008) {
			if (data == null) return;
			// A missing extra reads as 0; the field then becomes 0, and updateUnitText keeps the
			// old label.
			int tmp = data.getIntExtra("UnitOfMeasureDialog.UNIT_EXTRA", 0);
			if (unitOfMeasure != tmp) {
				unitOfMeasure = tmp;
			}
			updateUnitText();
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (suppressListener) {
			return;
		}
		// Runs only when the thumb is released, so one drag writes one value; for example,
		// progress 20 stores an activeLevel of 60.
		babyBean.realmGet$setting()
				.realmGet$settingSleepActivity()
				.realmSet$activeLevel(volumeSeekBar.getProgress() + 40);
	}
}
