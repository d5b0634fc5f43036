package com.spark.halo.sleepsure.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

/**
 * Foreground service that starts or stops BabyCheckerService_1 in response to Bluetooth adapter
 * changes and the pairing screen's connect and disconnect broadcasts.
 */
public class ControlConnService extends Service {
    private static final String TAG = "ControlConnService";
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.error(ControlConnService.TAG, "action:" + action);
            // action is never null here, since only the three filtered actions are delivered.
            if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                int preState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", -1);
                int curState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                Log.i(ControlConnService.TAG, "BlueTooth state:  preState:" + preState + ControlConnService.this.bluetoothStateName(preState) + "  curState:" + curState + ControlConnService.this.bluetoothStateName(curState));
                // 12 is STATE_ON and 10 is STATE_OFF; the turning states 11 and 13 are ignored.
                // Both act only in on-the-go mode, and turning off also stops this service through
                // controlService.
                if (curState == 12) {
                    ControlConnService.this.startIfOnTheGo(true);
                } else if (curState == 10) {
                    BabyCheckerService_1.connectionState = 0;
                    ControlConnService.this.startIfOnTheGo(false);
                }
            } else if (action.equals("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_CONNECT")) {
                // A missing address starts nothing.
                String address = intent.getStringExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1");
                ControlConnService.this.controlService(address, BabyCheckerService_1.class, true);
            } else if (action.equals("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT")) {
                // Stops the band service and this one, even outside on-the-go mode.
                ControlConnService.this.controlService(null, BabyCheckerService_1.class, false);
                BabyCheckerService_1.connectionState = 0;
            }
        }
    };

    /**
     * Used for logs only. For example, 12 gives "(STATE_ON)" and unknown codes give "(UnKnown)".
     */
    private String bluetoothStateName(int state) {
        String result;
        switch (state) {
            case 10:
                result = "STATE_OFF";
                break;
            case 11:
                result = "STATE_TURNING_ON";
                break;
            case 12:
                result = "STATE_ON";
                break;
            case 13:
                result = "STATE_TURNING_OFF";
                break;
            default:
                result = "UnKnown";
                break;
        }
        return "(" + result + ")";
    }

    /**
     * Binding is not supported; returning null gives clients no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        ContextCompat.registerReceiver(this, this.stateReceiver, createIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        showForegroundNotification();
    }

    /**
     * Each start re-runs the on-the-go check. 3 is START_REDELIVER_INTENT; the intent itself is
     * never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        startIfOnTheGo(true);
        return 3;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(this.stateReceiver);
        stopForeground(true);
    }

    /**
     * Does nothing unless ON_THE_GO_SP is true. A null stored address starts nothing, while
     * connection false stops both services regardless of address.
     */
    private void startIfOnTheGo(boolean connection) {
        SharedPreferences prefs = getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", 4);
        boolean onTheGoMode = PreferenceUtil.getPreferences(this).getBoolean("ON_THE_GO_SP", false);
        if (onTheGoMode) {
            String deviceBabyCheckerAddress = prefs.getString("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", null);
            Log.v(TAG, "准备连接脚环：" + deviceBabyCheckerAddress);
            controlService(deviceBabyCheckerAddress, BabyCheckerService_1.class, connection);
        }
    }

    /**
     * Stopping ignores the address and also stops this service. Starting needs a non-null address,
     * which is passed on as an extra.
     */
    private void controlService(String address, Class<?> service, boolean open) {
        Intent intent = new Intent(this, service);
        if (!open) {
            Logger.error(TAG, "Close BabyCheckerService_1, disconnect!");
            stopService(intent);
            stopSelf();
        } else if (address == null) {
        } else {
            intent.putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", address);
            startService(intent);
        }
    }

    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_CONNECT");
        intentFilter.addAction("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        return intentFilter;
    }

    private void showForegroundNotification() {
        NotificationCompat.Builder builder;
        String CHANNEL_ID = "sleepsure";
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 4 is IMPORTANCE_HIGH, visibility 1 is VISIBILITY_PUBLIC, and light -65536
            // is 0xFFFF0000, opaque red.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SleepSure notification", 4);
            channel.enableLights(true);
            channel.setLightColor(-65536);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(1);
            ((NotificationManager) getSystemService("notification")).createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        // Color -7829368 is 0xFF888888, grey; priority -1 is PRIORITY_LOW.
        builder.setSmallIcon(R.mipmap.app_icon).setContentTitle("On-the-go mode is running").setColor(-7829368).setPriority(-1).setOngoing(true);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // API 31+ requires a mutability flag: 67108864 is FLAG_IMMUTABLE. Older versions use
        // 134217728, FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, 0, notificationIntent, 67108864) : PendingIntent.getActivity(this, 0, notificationIntent, 134217728);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        startForeground(32812, notification);
    }
}
