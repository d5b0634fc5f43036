/*
 * Tells the user their session has ended and, on OK, logs out. The logout closes all activities,
 * clears the saved token, drops the socket, opens the login screen and resets the static state
 * held in MyApplication and MainActivity. An integer type from the intent picks the message.
 * Building the screen already disconnects BLE when the user is logged in, before OK is tapped.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

public class LoginInvalidDialog extends Activity implements View.OnClickListener {
    private static final String TAG = LoginInvalidDialog.class.getSimpleName();

    TextView contentText;

    /**
     * 0 and any unknown value show the login-invalid text, 1 shows a socket timeout and 2 shows a
     * logged-out message.
     */
    int invalidType = 0;

    /**
     * Read from the intent and logged, and both of its paths in the OK handler continue to the
     * same logout steps.
     */
    boolean startByResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_invalid_new);

        invalidType = getIntent().getIntExtra(
                "com.spark.halo.sleepsure.ui.dialog.INVALID_TYPE_EXTRA", 0);
        startByResult = getIntent().getBooleanExtra(
                "com.spark.halo.sleepsure.ui.dialog.START_BY_RESULT_EXTRA",
                false);
        Log.e(TAG, "Start result is：" + startByResult);
        // Only whether a stored token is present is logged, not its value.
        SharedPreferences preferences = PreferenceUtil
                .getPreferences(LoginInvalidDialog.this);
        String token = preferences.getString(
                "com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Log.e(TAG, "Token is：" + (TextUtils.isEmpty(token) ? "empty" : "present"));
        initViews();
    }

    protected void initViews() {
        contentText = (TextView) findViewById(R.id.content_tv);
        findViewById(R.id.ok_bt).setOnClickListener(this);

        if (invalidType == 0) {
            contentText.setText(R.string.Login_Invalid);
        } else if (invalidType == 1) {
            contentText.setText(R.string.Socket_connection_timeout);
        } else if (invalidType == 2) {
            contentText.setText(R.string.Your_account_is_logged_out);
        } else
            contentText.setText(R.string.Login_Invalid);
        // Runs as soon as the views are set up. If the user is logged in and a BLE service exists,
        // it disconnects and broadcasts the disconnect action.
        if (MyApplication.isLoggedIn && MainActivity.getBleService() != null) {
            MainActivity.getBleService().disconnect();
            sendBroadcast(new Intent("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_bt:
                if (startByResult) {
                    if (invalidType == 0||invalidType==2) {
                    } else if (invalidType == 1) {
                    }
                } else {
                    if (invalidType == 0||invalidType==2) {
                    } else if (invalidType == 1) {
                    }
                }

                Logger.error(TAG, "Login is Invalid！！！");
                // Existing activities are finished first, then preferences and the socket are
                // cleared, then the login screen starts, and this dialog finishes itself last.
                MyApplication.getInstance().finishAllActivities();
                SharedPreferences.Editor edit = PreferenceUtil.getPreferences(LoginInvalidDialog.this).edit();
                // Putting null for a key removes it from SharedPreferences, so later reads get
                // their default, and apply writes to disk asynchronously while the in-memory
                // values change at once.
                edit.putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
                edit.putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", false);
                edit.apply();

                SocketManager.disconnect();
                Intent intent = new Intent(LoginInvalidDialog.this,
                        LoginActivity.class);
                // Marks the login screen as opened by a logout.
                intent.putExtra(IntentKeys.EXTRA_LOGGED_OUT, true);
                startActivity(intent);

                resetAppState();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the static fields to a logged-out state: the login flag goes off, the selection goes
     * to 0, the user, device id and bitmaps are cleared, and the device list is emptied.
     * MainActivity's tracker and realtime data are cleared, with loadingData set true and bleReady
     * false. deviceList must be non-null for clear to succeed.
     */
    protected void resetAppState() {
        MyApplication.isLoggedIn = false;
        MyApplication.selectedIndex = 0;
        MyApplication.user = null;
        MyApplication.deviceList.clear();
        MyApplication.deviceId = null;
        MyApplication.photoBitmap = null;
        MyApplication.thumbBitmap = null;
        MyApplication.isFirstLaunch = false;
        MyApplication.isNetworkAvailable = false;

        MainActivity.trackerAddress2 = null;
        MainActivity.realtimeData = null;
        MainActivity.loadingData = true;
        MainActivity.bleReady = false;
    }
}
