/*
 * Opens LoginInvalidDialog as a new-task activity when a firmware-update broadcast arrives; any
 * other action is only logged.
 */
package com.spark.halo.sleepsure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.spark.halo.sleepsure.ui.dialog.LoginInvalidDialog;

/**
 * 监听固件升级的广播，收到后弹出提示窗口
 */
public class FirmWareUpdateReceiver extends BroadcastReceiver {

    Context context;
    public static final String ACTION_FIRMWARE_UPDATE="com.spark.halo.sleepsure.FirmWareUpdateReceiver.FIRMWARE_UPDATE";

    private static final String tag = FirmWareUpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e(tag, "接收到广播消息，需要升级:" + action);
        if(ACTION_FIRMWARE_UPDATE.equals(action)){
            // Stores the context of the latest matching broadcast in a field.
            this.context = context;
            Intent bannerIntent = new Intent(context, LoginInvalidDialog.class);
            //        FLAG_ACTIVITY_NEW_TASK: 在新的任务栈中启动Activity
            bannerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A receiver's context is not an activity, so launching from it needs the
            // FLAG_ACTIVITY_NEW_TASK flag set just above.
            context.startActivity(bannerIntent);
        }
    }
}
