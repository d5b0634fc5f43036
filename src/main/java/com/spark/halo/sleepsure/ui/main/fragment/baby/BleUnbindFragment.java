/*
 * Tells the backend that the phone has disconnected from a tracker, then handles the reply.
 * notifyTrackerDisconnected posts the stored user token and the tracker MAC, reads the JSON code
 * from the response and reports the outcome through onUnbindResult, which on success resets
 * MainActivity's static loadingData and realtimeData. The fragment also holds a Handler and a task
 * that dismisses the loading dialog with an error toast. onDestroy drops every pending callback on
 * that Handler.
 */
package com.spark.halo.sleepsure.ui.main.fragment.baby;

import android.os.Handler;
import android.util.Log;

import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BleUnbindFragment extends BaseFragment {
    protected Handler handler = new Handler();
    protected Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            LoadingDialog.dismissLoading();
            // The toast is skipped when mainActivity is null, but the loading dialog is dismissed
            // either way.
            if (mainActivity != null) {
                ToastUtil.showLongToast(mainActivity, "Something went wrong, please try again later.");
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 通知后台手机连接tracker断开
     */
    public void notifyTrackerDisconnected(final String mac, final String logTag) {
        Log.e(logTag, "activity:" + mainActivity);
        // A missing stored token is sent as an empty string; the request still goes out.
        String token = PreferenceUtil.getPreferences(mainActivity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mac", mac);
        HttpClient.getInstance().post(ApiUrls.DISCONNECT_TRACKER_URL, new LoggingCallback<String>(mainActivity) {
            @Override
            protected void onSuccess(Call call, Response response, String responseString) {
                Log.e(logTag, "Phone disconnected with tracker：" + responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Code 0 means success. Any other code reports the server's msg text, and 104
                    // also shows a login-invalid toast. If code or msg is absent, the
                    // JSONException path reports "error" instead, so each parsed reply leads to
                    // exactly one onUnbindResult call.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        onUnbindResult(true, "success");
                    } else {
                        String message = jsonObject.getString("msg");
                        onUnbindResult(false, message);
                        if (code == 104) {
                            ToastUtil.showCenteredToast(BleUnbindFragment.this.mainActivity, "error:login is invalid");
                        }
                    }
                } catch (JSONException e) {
                    onUnbindResult(false, "error");
                    Log.e(logTag, "Phone disconnected with tracker JSONException：" + e);
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(Call call, int errorCode, Exception e) {
                onUnbindResult(false, e.getMessage());
                Log.e(logTag, "Phone disconnected with tracker JSONException：" + e);
            }

            @Override
            protected void onFailure(Call call, final IOException ex) {
                super.onFailure(call, ex);
                // The failure report is moved onto the UI thread. The message passed on is the
                // exception's own and may be null.
                BleUnbindFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUnbindResult(false, ex.getMessage());
                        Logger.error(logTag, "Phone disconnected with tracker JSONException：" + ex);
                    }
                });
            }
        }, params);

    }

    /**
     * 接收断开的结果：成功时重置loading标记并清空realtime数据
     */
    public void onUnbindResult(boolean result, String msg) {
        // Only a successful result has an effect here; a false result and its message are ignored
        // by this method.
        if (result) {
            MainActivity.loadingData = true;
            Log.e("BaseBleFragment", "unbindSuccess() loadingData:" + MainActivity.loadingData);
            MainActivity.realtimeData = null;
        }
    }

}
