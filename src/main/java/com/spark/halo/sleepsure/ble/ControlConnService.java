/*
 * Keeps a foreground notification up and starts or stops BabyCheckerService_1 in response to
 * Bluetooth adapter changes and two connect and disconnect broadcasts. In on-the-go mode, which is
 * read from PreferenceUtil, the saved band address is loaded from the shared multi-process
 * preferences file and handed to BabyCheckerService_1 as an intent extra. Adapter STATE_ON and
 * each start command try to start it, and STATE_OFF stops it. Every stop request also stops this
 * service. The static BabyCheckerService_1.connectionState is set to disconnected here on adapter
 * off and on the disconnect broadcast.
 */
package com.spark.halo.sleepsure.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class ControlConnService extends Service {
    private static final String TAG = "ControlConnService";
    /**
     * Registered not exported in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.error(ControlConnService.TAG, "action:" + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int curState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Log.i(ControlConnService.TAG, "BlueTooth state:  preState:" + preState + ControlConnService.this.bluetoothStateName(preState) + "  curState:" + curState + ControlConnService.this.bluetoothStateName(curState));
                // The turning states are ignored.
                // Both act only in on-the-go mode, and turning off also stops this service through
                // controlService.
                if (curState == BluetoothAdapter.STATE_ON) {
                    ControlConnService.this.startIfOnTheGo(true);
                } else if (curState == BluetoothAdapter.STATE_OFF) {
                    BabyCheckerService_1.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    ControlConnService.this.startIfOnTheGo(false);
                }
            } else if (action.equals("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_CONNECT")) {
                String address = intent.getStringExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1");
                ControlConnService.this.controlService(address, BabyCheckerService_1.class, true);
            } else if (action.equals("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT")) {
                // Stops both services even outside on-the-go mode, then marks the state
                // disconnected.
                ControlConnService.this.controlService(null, BabyCheckerService_1.class, false);
                BabyCheckerService_1.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            }
        }
    };

    /**
     * Used for logs only. For example, STATE_ON gives "(STATE_ON)" and unknown codes give "(UnKnown)".
     */
    private String bluetoothStateName(int state) {
        String result;
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                result = "STATE_OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                result = "STATE_TURNING_ON";
                break;
            case BluetoothAdapter.STATE_ON:
                result = "STATE_ON";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                result = "STATE_TURNING_OFF";
                break;
            default:
                result = "UnKnown";
                break;
        }
        return "(" + result + ")";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start
        // commands and broadcasts.
        Log.v(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        ContextCompat.registerReceiver(this, this.stateReceiver, createIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs on creation, so the notification is up before the first start command is handled.
        showForegroundNotification();
    }

    /**
     * Each start re-runs the on-the-go check. The intent itself is never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        startIfOnTheGo(true);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which again only triggers the on-the-go check.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(this.stateReceiver);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void startIfOnTheGo(boolean connection) {
        // Two different stores are read: the on-the-go flag comes from PreferenceUtil's
        // preferences and the address from this named file.
        SharedPreferences prefs = getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_MULTI_PROCESS);
        boolean onTheGoMode = PreferenceUtil.getPreferences(this).getBoolean("ON_THE_GO_SP", false);
        if (onTheGoMode) {
            // A missing address gives null, which controlService ignores when asked to open.
            String deviceBabyCheckerAddress = prefs.getString("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", null);
            Log.v(TAG, "准备连接脚环：" + deviceBabyCheckerAddress);
            controlService(deviceBabyCheckerAddress, BabyCheckerService_1.class, connection);
        }
    }

    /**
     * With open false the address is ignored and both the band service and this service stop. With
     * open true and a null address nothing happens. For example, when the adapter turns off in
     * on-the-go mode, startIfOnTheGo(false) stops both.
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
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private void showForegroundNotification() {
        NotificationCompat.Builder builder;
        String CHANNEL_ID = "sleepsure";
        // Channels exist from API 26 on; below that the channel id given to the builder has no
        // effect.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SleepSure notification", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        // Ongoing keeps the notification from being swiped away. PRIORITY_LOW applies only below
        // API 26, since from API 26 on the channel's IMPORTANCE_HIGH governs instead.
        builder.setSmallIcon(R.mipmap.app_icon).setContentTitle("On-the-go mode is running").setColor(Color.GRAY).setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // API 31+ requires a mutability flag. Older versions use FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // The id is fixed, so each call replaces the same notification.
        startForeground(32812, notification);
    }
}
