/*
 * Base activity for the app's screens: it registers itself with the application in onCreate, runs
 * an optional token-based socket login guarded by a 30-second timer, and sends expired or rejected
 * sessions to a dialog whose result returns the user to login. autoLoginByToken reads the launch
 * flag, calls loginSocket and arms sessionExpiredTask. A login reply, success or failure, cancels
 * that timer, while the timer firing or error 104 opens LoginInvalidDialog. The loading, message
 * and toast helpers act directly on the main thread or post through runOnUiThread, and the
 * Bluetooth helpers check BLE support, adapter state and the connect permission.
 */
package com.spark.halo.sleepsure;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.spark.halo.sleepsure.socketstate.SocketState;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.dialog.LoginInvalidDialog;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

public abstract class BaseActivity extends AppCompatActivity implements LoadingView {
    private static final String logTag = "a";
    /**
     * Set from the launch intent in autoLoginByToken; loginSocket only attaches the
     * login-on-connect listener when it is true.
     */
    protected boolean tokenLogin;
    /**
     * Not assigned in this class; while true, autoLoginByToken skips the loading dialog and timer,
     * and loginSocket skips the login listener.
     */
    protected boolean dialogShown;
    /**
     * Holds sessionExpiredTask; all pending posts are removed when a login reply arrives or the
     * activity is destroyed.
     */
    Handler handler = new Handler();

    // 自动登录超时后提示登录过期
    Runnable sessionExpiredTask = new Runnable() {
        @Override
        public void run() {
            showLoginInvalid(true);
        }
    };
    MainActivity mainActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().registerActivity(this);
    }

    // 自动登录，有30秒倒计时，倒计时结束后提示登录过期
    protected void autoLoginByToken() {
        // Without the extra, tokenLogin is false and nothing else runs. With it true and
        // dialogShown false, the connect starts, the loading dialog shows with back not disabled,
        // and the expiry check is scheduled 30000 ms later.
        this.tokenLogin = getIntent().getBooleanExtra("com.spark.halo.sleepsure.TitleLoadingActivity.USER_TOKEN_LOGIN", false);
        if (tokenLogin) {
            // A missing saved token yields null, which is passed on to connect unchanged.
            String token = PreferenceUtil.getPreferences(this).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
            loginSocket(token, this);
            if (!dialogShown) {
                showLoadingDialog(true, false);
                handler.postDelayed(sessionExpiredTask, 30000);
            }
        }
    }

    // 登录socket
    public void loginSocket(String token, Context context) {
        // Only logs; the actual login is driven by the status listener below.
        SocketManager.ConnectedListener connectListener = new SocketManager.ConnectedListener() {
            @Override
            public void onConnected() {
                Log.i(logTag, "socket连接成功");
            }
        };
        if (tokenLogin && !dialogShown) {
            SocketManager.ConnectStatusListener connectStatusListener = new SocketManager.ConnectStatusListener() {
                @Override
                public void onSocketStateChanged(SocketState socketState) {
                    Log.i(logTag, "Socket连接有变化：" + socketState);
                    // Other states only log. On the first connected state the listener unregisters
                    // itself, so a later reconnect does not send a second login.
                    if (socketState == SocketState.SocketConnected) {
                        SocketManager.removeConnectStatusListener(this);
                        Log.i(logTag, "重连成功，登录Socket");
                        // The token is read again from preferences here instead of using the
                        // method's parameter.
                        String token = PreferenceUtil.getPreferences(BaseActivity.this).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
                        SocketManager.login(token, new SocketManager.LoginListener() {
                            @Override
                            public void onLoginResult(boolean success, int errCode, String msg) {
                                showLoading(false);
                                // Clears every pending post, including sessionExpiredTask, so the
                                // expiry dialog cannot follow a reply.
                                handler.removeCallbacksAndMessages(null);
                                if (success) {
                                    Log.i(logTag, "登录Socket成功");
                                } else {
                                    Log.e(logTag, "登录Socket失败！");
                                    // Only code 104 shows the dialog, in its non-expired variant
                                    // (type 2); other failures are just logged.
                                    if (errCode == 104) {
                                        showLoginInvalid(false);
                                    }
                                }
                            }
                        });
                    }
                }
            };
            SocketManager.addConnectStatusListener(connectStatusListener);
        }
        // Connect runs in every case, after the status listener is added, so the connected state
        // reaches it.
        SocketManager.connect(token, context, connectListener);
    }

    public void showLoginInvalid(boolean expired) {
        Intent invalidDialogIntent = new Intent(this, LoginInvalidDialog.class);
        if (expired) {
            invalidDialogIntent.putExtra("com.spark.halo.sleepsure.ui.dialog.INVALID_TYPE_EXTRA", 1);
        } else {
            invalidDialogIntent.putExtra("com.spark.halo.sleepsure.ui.dialog.INVALID_TYPE_EXTRA", 2);
        }
        invalidDialogIntent.putExtra("com.spark.halo.sleepsure.ui.dialog.START_BY_RESULT_EXTRA", true);
        // Request code 3905 is what onActivityResult matches to act on the dialog's answer.
        startActivityForResult(invalidDialogIntent, 3905);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 32109 for request 3905 triggers the logout; any other result leaves the
        // session as it is.
        if (requestCode == 3905 && resultCode == 32109) {
            // Clears the token and sets the swipe pager flag to false; apply writes
            // asynchronously.
            PreferenceUtil.getPreferences(this).edit()
                    .putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null)
                    .putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", false)
                    .apply();
            SocketManager.disconnect();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra(IntentKeys.EXTRA_RELOGIN, true);
            startActivity(loginIntent);
            // Resets the static state on MyApplication and MainActivity so the next login starts
            // from empty values.
            clearAppState();
            FragmentManager fm = getSupportFragmentManager();
            int stackCount = fm.getBackStackEntryCount();
            // The count is read once, and each popBackStack call enqueues one pop, so every entry
            // present now is removed.
            for (int i = 0; i < stackCount; i++) {
                fm.popBackStack();
            }
            finish();
        }
    }

    protected void clearAppState() {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending expiry check so it cannot open a dialog for a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void showLoading(boolean show) {
        // The same pattern holds in every UI helper here: a direct call on the main thread,
        // otherwise a post through runOnUiThread.
        if (isOnMainThread()) {
            if (show) {
                LoadingDialog.showLoading(this);
            } else {
                LoadingDialog.dismissLoading();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        LoadingDialog.showLoading(BaseActivity.this);
                    } else {
                        LoadingDialog.dismissLoading();
                    }
                }
            });
        }
    }

    @Override
    public void showLoadingDialog(boolean show, boolean disableBack) {
        if (isOnMainThread()) {
            if (show) {
                // disableBack is forwarded to LoadingDialog; autoLoginByToken passes false.
                LoadingDialog.showLoading(this, disableBack);
            } else {
                LoadingDialog.dismissLoading();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        LoadingDialog.showLoading(BaseActivity.this, disableBack);
                    } else {
                        LoadingDialog.dismissLoading();
                    }
                }
            });
        }
    }

    public void showMessage(final String message) {
        if (isOnMainThread()) {
            // Always hides the loading dialog first; a null or empty message produces no toast.
            showLoading(false);
            if (message != null && !message.equals("")) {
                showToast(message);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                    if (message != null && !message.equals("")) {
                        showToast(message);
                    }
                }
            });
        }
    }

    public void showToast(final String message) {
        if (isOnMainThread()) {
            ToastUtil.showLongToast(this, message);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongToast(BaseActivity.this, message);
                }
            });
        }
    }

    protected boolean isOnMainThread() {
        // Compares the current thread with the main looper's thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    protected void checkBleSupport(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("Device doesn't have BLE support!");
            // finish does not stop the caller, whose code continues after this returns.
            finish();
        }
    }

    protected boolean isBluetoothEnabled(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False when the device has no adapter at all.
        return (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled();
    }

    protected void requestBluetoothEnable() {
        // Below API 31 the permission result is ignored and the enable prompt starts directly. On
        // 31 or later a denied permission triggers a request with code 2, and the enable prompt is
        // not shown on this call.
        if (ContextCompat.checkSelfPermission(this, permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= 31) {
            requestPermissions(new String[]{permission.BLUETOOTH_CONNECT}, 2);
            return;
        }
        // Request code 0 is used for the system enable prompt.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
    }
}
