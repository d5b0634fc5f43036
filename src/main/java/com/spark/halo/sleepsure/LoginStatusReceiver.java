/*
 * When the login-invalid broadcast arrives, launches LoginInvalidDialog in a new task; any other
 * action is only logged.
 */
package com.spark.halo.sleepsure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.spark.halo.sleepsure.ui.dialog.LoginInvalidDialog;

/**
 * 监听登录状态的广播，如果登录状态无效，则弹出提示窗口
 */
public class LoginStatusReceiver extends BroadcastReceiver {

    private static final String tag = LoginStatusReceiver.class.getSimpleName();
    public static final String ACTION_LOGIN_STATUS = "com.spark.halo.sleepsure.LoginStatusReceiver.login_is_invalid";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e(tag, "接收到广播消息:" + action);
        if (ACTION_LOGIN_STATUS.equals(action)) {
            Intent bannerIntent = new Intent(context, LoginInvalidDialog.class);
//        FLAG_ACTIVITY_NEW_TASK: 在新的任务栈中启动Activity
            bannerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a receiver context requires the new-task flag set above.
            context.startActivity(bannerIntent);

        }
    }
}
