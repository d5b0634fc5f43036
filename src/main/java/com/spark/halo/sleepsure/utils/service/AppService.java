/*
 * Runs as a started service that puts itself in the foreground as soon as it is created, with an
 * ongoing notification that opens MainActivity when tapped. onCreate registers the notification
 * channel on API 26 and later, builds the notification and its PendingIntent, and calls
 * startForeground before any start request is handled. Binding is refused by returning null. Each
 * start request does no work and only sets the restart policy.
 */
package com.spark.halo.sleepsure.utils.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;

public class AppService extends Service {
    private static final String TAG = AppService.class.getSimpleName();

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        startForegroundNotification();

    }

    /**
     * The channel is created first on API 26+, because a notification posted there to an
     * unregistered channel id is not shown. Both branches then pass the same channel id, which
     * older versions ignore.
     */
    private void startForegroundNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel cacheChannel = new NotificationChannel("HALO SleepSure", "SleepSure notification", NotificationManager.IMPORTANCE_HIGH);
            cacheChannel.enableLights(true);
            cacheChannel.setLightColor(0xffff0000);
            cacheChannel.setShowBadge(true);
            cacheChannel.setLockscreenVisibility(1);
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(cacheChannel);
            builder = new NotificationCompat.Builder(this, "HALO SleepSure");
        } else {
            builder = new NotificationCompat.Builder(this, "HALO SleepSure");
        }
        builder.setSmallIcon(R.mipmap.app_icon)
                .setContentTitle("SleepSure is running")
                .setColor(0xff888888)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is given.
        // Older versions keep FLAG_UPDATE_CURRENT, so reusing request code 0 refreshes the
        // intent's extras.
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent =  PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent =  PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        // The service must reach this call soon after it is started in the foreground, or the
        // system stops the app.
        startForeground(32812, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT asks the system to recreate the service and resend the last
        // intent if the process is killed.
        return START_REDELIVER_INTENT;
    }
}
