/*
 * Runs the leg-band calibration screen. Tapping the calibrate button posts a calibration request,
 * registers for the socket calibration result and arms a 60-second timeout on handler.
 * onCalibrated cancels that timeout. On success it polls baseStationOk every 200 ms for up to 5
 * seconds, and onRealtimeDataReceived sets that flag from each realtime packet's wear status. A
 * positive poll stores a per-base-station, per-baby flag in preferences and switches MainActivity
 * to the sensor view. Failure, timeout or an error reply shows the failed state instead.
 */
package com.spark.halo.sleepsure.ui.main.fragment.calibrationsettings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.ble.SleepBandManager;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class CalibrateFragment extends Fragment implements
		View.OnClickListener,
		SleepBandManager.CalibrationCallback,
		SleepBandManager.CommandListener,
		SocketManager.CalibrationListener,
		SocketManager.TrackerDataListener {

	MainActivity activity;
	BabyCheckerService_1 babyCheckerService;

	TextView calibrationFailedText;
	Button calibrateButton;
	Button helpButton;
	TextView contentText;

	/**
	 * Read from the fragment arguments in onCreateView and shown on every resume;
	 * showCalibrationState never writes it back.
	 */
	boolean calibrated;
	/**
	 * Written by onRealtimeDataReceived and read by pollRunnable; onCalibrated resets it before
	 * polling starts.
	 */
	boolean baseStationOk;

	/**
	 * Bundle key for the initial calibrated state that onCreateView reads.
	 */
	public static String CALIBRATE_STATE_KEY = "CalibrateFragment.CALIBRATE_STATE";
	private View rootView;
	private String logTag = CalibrateFragment.class.getSimpleName();


	Handler handler = new Handler();
	/**
	 * Runs after 60 seconds, or at once when the request fails or returns a nonzero code. It
	 * clears every pending callback on handler, so a queued 60-second copy cannot fire a second
	 * time.
	 */
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			LoadingDialog.dismissLoading();
			showCalibrationState(false);
			handler.removeCallbacksAndMessages(null);

			if(!MyApplication.isLoggedIn){
				// 解除校验结果监听
				SocketManager.setCalibrationListener(null);
			}

		}
	};

	/**
	 * Counts failed polls since the last successful onCalibrated, which resets it to 0.
	 */
	int retryCount = 0;
	Handler retryHandler = new Handler();

	// 每200ms检查一次基站状态,最多5秒
	Runnable pollRunnable = new Runnable(){

		@Override
		public void run() {
			if(baseStationOk){
				LoadingDialog.dismissLoading();
				showCalibrationState(true);
				activity.needCalibrate = false;
				activity.showSensorFragment(true,false,false);
				// The key joins "CALIBRATE_SP", the first baby's base station and its baby id, so
				// each base station and baby pair keeps its own flag.
				PreferenceUtil.getPreferences(activity)
						.edit()
						.putBoolean(
								"CALIBRATE_SP" + MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation() + MyApplication.user.realmGet$babyBeanList().get(0).realmGet$babyid(),
								true
						).apply();
				return;
			}

			retryCount++;
			// Each failed check adds 200 ms, so the 25th failed check reaches 25 × 200 = 5000 and
			// stops the polling with the failed state.
			if(retryCount * 200 >= 5000){
				Log.e(logTag,"校准失败！！！");
				LoadingDialog.dismissLoading();
				showCalibrationState(false);
			}else{
				retryHandler.postDelayed(this,200);
			}
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull android.view.LayoutInflater inflater,
	                              ViewGroup container, Bundle savedInstanceState) {

		activity = (MainActivity) getActivity();
		babyCheckerService = MainActivity.getBleService();

		// The inflated view is reused when the view is recreated; the parent check below detaches
		// it from its old container, because a view can belong to only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_calibrate, container, false);
		}

		// Command events are registered only when MainActivity already holds a BLE service.
		if(babyCheckerService != null){
			babyCheckerService.addCommandListener(this);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		Bundle bundle = getArguments();
		if(bundle != null){
			calibrated = bundle.getBoolean(CALIBRATE_STATE_KEY);
		}

		// This listener feeds onRealtimeDataReceived, which is the only place in the class that
		// can set baseStationOk to true.
		SocketManager.addTrackerDataListener(this);
		bindViews(rootView);
		return rootView;
	}


	protected void bindViews(View rootView) {
		calibrationFailedText = (TextView) rootView.findViewById(R.id.calibration_failed_tv);
		calibrateButton = (Button) rootView.findViewById(R.id.calibrate_bt);
		helpButton = (Button) rootView.findViewById(R.id.help_bt);
		contentText = (TextView) rootView.findViewById(R.id.content_tv);

		calibrateButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		rootView.findViewById(R.id.blue_bt).setOnClickListener(this);


		rootView.findViewById(R.id.red_bt).setOnClickListener(this);
		rootView.findViewById(R.id.yellow_bt).setOnClickListener(this);
		rootView.findViewById(R.id.off_bt).setOnClickListener(this);


		String baseStationVersion = MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation();


	}


	@Override
	public void onResume() {
		super.onResume();
		showCalibrationState(calibrated);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			// CALIBRATE, or NEXT in the failed state: the base station calibrates (the request
			// AlertPresenter.startCalibration sends); the result comes to onCalibrated.
			case R.id.calibrate_bt:
				BabyBean baby = MyApplication.user.realmGet$babyBeanList().get(0);
				Map<String, String> params = new HashMap<>();
				params.put("token", PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", ""));
				params.put("babyid", "" + baby.realmGet$babyid());
				params.put("base_mac", baby.realmGet$basestation());
				SocketManager.setCalibrationListener(this);
				LoadingDialog.showLoading(activity);
				// The timeout is armed before the request goes out, so a reply that never comes
				// still ends the loading dialog; onCalibrated removes it.
				handler.postDelayed(timeoutRunnable, 60 * 1000);
				HttpClient.getInstance().post(ApiUrls.CALIBRATION_URL, new LoggingCallback<ApiResponse>(activity) {
					@Override
					protected void onSuccess(Call call, Response response, ApiResponse result) {
						// Any code but 0: the calibration did not start.
						if (result.code != 0) handler.post(timeoutRunnable);
					}

					@Override
					protected void onError(Call call, int code, Exception e) {
						handler.post(timeoutRunnable);
					}
				}, params);
				break;
			case R.id.help_bt:
				Uri uri = Uri.parse("https://support.vendor.example");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drops a pending timeout or poll, so neither one touches the views after the fragment is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		retryHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * True hides the failure text and labels the button CALIBRATE. False shows the failure text
	 * and labels it NEXT. Either label triggers the same calibrate_bt case in onClick.
	 */
	public void showCalibrationState(boolean calibrated)
	{
		helpButton.setText(R.string.HELP);
		if (calibrated)
		{
			calibrationFailedText.setVisibility(View.GONE);
			calibrateButton.setText(R.string.CALIBRATE);
			contentText.setText(R.string.Put_baby_on_back_the_safest_sleeping_position_comfortably_secure_the_Leg_Band);
		}
		else
		{
			calibrationFailedText.setVisibility(View.VISIBLE);
			calibrateButton.setText(R.string.NEXT);
			contentText.setText(R.string.Check_that_Leg_Band_is_secured_around_baby_s_calf);
		}
	}


	@Override
	public void calibrate(final boolean success) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onCalibrated(final int cmd,final boolean success) {
		// Detaches the listener and clears handler before the UI work runs, so the pending timeout
		// cannot also report a failure.
		SocketManager.setCalibrationListener(null);
		handler.removeCallbacksAndMessages(null);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(logTag,"基站校准结果：" + success);
				if(success){
					// Cleared so the poll waits for a realtime packet that arrives after this
					// result.
					baseStationOk = false;
					retryCount = 0;
					retryHandler.postDelayed(pollRunnable,200);
				}else{
					LoadingDialog.dismissLoading();
					showCalibrationState(success);
				}
			}
		});
	}


	@Override
	public void onRealtimeDataReceived(RealTimeDataBean realTimeDataBean) {
		// Wear status 1 counts as OK; any other value clears the flag, even during a poll.
		baseStationOk = realTimeDataBean.getWearStatus() == 1;
	}
}
