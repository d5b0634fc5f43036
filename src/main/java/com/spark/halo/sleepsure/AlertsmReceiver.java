/*
 * Turns one alerts broadcast into sound, vibration and status-bar notifications for a monitored
 * baby. onReceive reads the baby name, a heart value and a set of boolean flags from the intent.
 * The bell and shock flags fire playAlarmSound and vibrate once when at least one alert-kind flag
 * is set, and the push flag makes showNotification run once for each alert kind that is set. The
 * player, vibrator and notification manager are cached in fields. Each ringtone start schedules a
 * message on stopHandler that stops and releases that player three seconds later.
 */
package com.spark.halo.sleepsure;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;

import java.text.DecimalFormat;

/**
 * 广播接受者，用于接收广播发送的消息
 */
public class AlertsmReceiver extends BroadcastReceiver {

    private static final String tag = AlertsmReceiver.class.getSimpleName();
    /**
     * Only intents with this action are handled; any other action reaching onReceive is logged and
     * ignored.
     */
    public static final String ALERTS_ACTION = "com.spark.halo.sleepsure.alerts";
    public static final String ALERTS_BABY_NAME_EXTRA = "AlertsmReceiver.ALERTS_BABY_NAME_EXTRA";
    /**
     * Read as an int with default 0, so when the extra is missing the heart-rate messages show 0.
     */
    public static final String HEART_EXTRA = "AlertsmReceiver.HEART_EXTRA";

    /**
     * Delivery switches: bell and shock take effect only together with at least one alert-kind
     * flag below, while push gates every notification.
     */
    public static final String ALERTS_BELL_EXTRA = "AlertsmReceiver.ALERTS_BELL_EXTRA";
    public static final String ALERTS_SHOCK_EXTRA = "AlertsmReceiver.ALERTS_SHOCK_EXTRA";
    public static final String ALERTS_PUSH_EXTRA = "AlertsmReceiver.ALERTS_PUSH_EXTRA";

    /**
     * Alert-kind flags, each read with default false; when push is on, each one that is set yields
     * its own notification.
     */
    public static final String ALERTS_POSITION_EXTRA = "AlertsmReceiver.ALERTS_POSITION_EXTRA";
    public static final String ALERTS_ACTIVITY_EXTRA = "AlertsmReceiver.ALERTS_ACTIVITY_EXTRA";
    public static final String ALERTS_HEART_LOW_EXTRA = "AlertsmReceiver.ALERTS_HEART_LOW_EXTRA";
    public static final String ALERTS_HEART_HIGH_EXTRA = "AlertsmReceiver.ALERTS_HEART_HIGH_EXTRA";
    public static final String ALERTS_TEMP_LOW_EXTRA = "AlertsmReceiver.ALERTS_TEMP_LOW_EXTRA";
    public static final String ALERTS_TEMP_HIGH_EXTRA = "AlertsmReceiver.ALERTS_TEMP_HIGH_EXTRA";
    public static final String ALERTS_BATTERY_EXTRA = "AlertsmReceiver.ALERTS_BATTERY_EXTRA";
    public static final String ALERTS_RANGE_EXTRA = "AlertsmReceiver.ALERTS_RANGE_EXTRA";


    /**
     * Codes 1 to 8, one for each alert kind. showNotification uses them to pick the message text,
     * as the PendingIntent request code and as the notification id, so a repeated alert of one
     * kind replaces its earlier notification instead of adding another.
     */
    public int stomachAlertType = 1;
    public int activeAlertType = 2;
    public int lowHeartRateAlertType = 3;
    public int highHeartRateAlertType = 4;
    public int lowTempAlertType = 5;
    public int highTempAlertType = 6;
    public int lowBatteryAlertType = 7;
    public int rangeAlertType = 8;
    /**
     * Holds the last notification built; it is reassigned on every showNotification call.
     */
    Notification notification;
    private NotificationManager notificationManager;
    /**
     * Shared by playAlarmSound and stopHandler; null means a new player is created before the next
     * ringtone.
     */
    MediaPlayer mediaPlayer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null; comparing from the constant side then simply fails to match
        // instead of throwing.
        String action = intent.getAction();
        Log.e(tag, "接收到广播消息：" + action);
        if (ALERTS_ACTION.equals(action)) {
            //获取宝宝名
            String babyName = intent.getStringExtra(ALERTS_BABY_NAME_EXTRA);
            int heart = intent.getIntExtra(HEART_EXTRA, 0);
            //是否需要铃声提醒
            boolean needBell = intent.getBooleanExtra(ALERTS_BELL_EXTRA, false);
            //是否需要震动
            boolean needShock = intent.getBooleanExtra(ALERTS_SHOCK_EXTRA, false);
            //是否需要推送
            boolean needPush = intent.getBooleanExtra(ALERTS_PUSH_EXTRA, false);
            //睡姿提醒
            boolean needPosition = intent.getBooleanExtra(ALERTS_POSITION_EXTRA, false);
            //活动量提醒
            boolean needActivityAlerts = intent.getBooleanExtra(ALERTS_ACTIVITY_EXTRA, false);
            //心率高报警
            boolean needHeartHighAlerts = intent.getBooleanExtra(ALERTS_HEART_HIGH_EXTRA, false);
            //心率低报警
            boolean needHeartLowAlerts = intent.getBooleanExtra(ALERTS_HEART_LOW_EXTRA, false);

            boolean needTempLowAlerts = intent.getBooleanExtra(ALERTS_TEMP_LOW_EXTRA, false);

            boolean needTempHighAlerts = intent.getBooleanExtra(ALERTS_TEMP_HIGH_EXTRA, false);

            boolean needBatteryLowAlerts = intent.getBooleanExtra(ALERTS_BATTERY_EXTRA, false);

            boolean needRangeLostAlerts = intent.getBooleanExtra(ALERTS_RANGE_EXTRA, false);

            //铃声提醒
            if (needBell && (needPosition || needActivityAlerts || needHeartLowAlerts || needHeartHighAlerts || needTempLowAlerts || needTempHighAlerts || needBatteryLowAlerts || needRangeLostAlerts)) {
                // Bell and shock fire once per broadcast however many kinds are set: with position
                // and battery flags both on you get one ringtone, but with push on as well you get
                // two notifications.
                playAlarmSound(context);
            }

            //震动提醒
            if (needShock && (needPosition || needActivityAlerts || needHeartLowAlerts || needHeartHighAlerts || needTempLowAlerts || needTempHighAlerts || needBatteryLowAlerts || needRangeLostAlerts)) {
                vibrate(context);
            }

            //推送提醒
            if (needPush) {
                // Each flag is tested on its own rather than as else-if, so several kinds in one
                // broadcast post several notifications, each under its own id.
                if (needPosition)
                    showNotification(context, babyName, heart, stomachAlertType);
                if (needActivityAlerts)
                    showNotification(context, babyName, heart, activeAlertType);
                if (needHeartLowAlerts)
                    showNotification(context, babyName, heart, lowHeartRateAlertType);
                if (needHeartHighAlerts)
                    showNotification(context, babyName, heart, highHeartRateAlertType);
                if (needTempLowAlerts)//皮温太低
                    showNotification(context, babyName, heart, lowTempAlertType);
                if (needTempHighAlerts)//皮温太高
                    showNotification(context, babyName, heart, highTempAlertType);
                if (needBatteryLowAlerts)
                    showNotification(context, babyName, heart, lowBatteryAlertType);
                if (needRangeLostAlerts)
                    showNotification(context, babyName, heart, rangeAlertType);
            }
        }
    }

    /**
     * 脉冲
     */
    private void vibrate(Context context) {
        // The vibrator is fetched on first use and reused by later calls on this receiver
        // instance.
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Durations in milliseconds: start at once, then three 800 ms pulses separated by 500 ms
        // pauses, 3400 ms in total.
        long[] pattern = {0, 800, 500, 800, 500, 800};   // 停止 开启 停止 开启
        vibrator.vibrate(pattern,-1);           //传-1 表示不循环
    }

    /**
     * 播放铃声提示
     */
    private void playAlarmSound(Context context) {
        // The player is kept across calls so that a ringtone still playing is detected instead of
        // a second one being stacked on it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        Log.e(tag, "播放音乐");
        // While the previous ringtone is inside its three-second window, a new alert neither
        // restarts it nor overlaps it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.e(tag, "正在播放音乐 playing");
            return;
        }


        try {
            // Uses the phone's current default ringtone. A failure in the lookup, setDataSource or
            // prepare is caught and returns before start, so no stop message is queued.
            Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_RINGTONE);
            // reset returns the player to the idle state, which setDataSource needs when the
            // player has been used before.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, soundUri);
            mediaPlayer.prepare();
            // Looping keeps the tone going until stopHandler ends it, so the 3000 ms delay below
            // sets how long the sound actually lasts.
            mediaPlayer.setLooping(true);
            Log.e(tag,"mMediaPlayer:" + mediaPlayer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mediaPlayer.start();
        // The message carries this exact player, so the handler stops the one started here even if
        // the field changes in the meantime.
        Message msg = new Message();
        msg.obj = mediaPlayer;
        stopHandler.sendMessageDelayed(msg, 3000);
    }

    /**
     * Built without a Looper argument, this handler binds to the thread that constructs the
     * receiver. It stops and releases whatever player the message carries.
     */
    Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MediaPlayer player = (MediaPlayer) msg.obj;
            player.stop();
            player.release();
            // The field is cleared only while it still points to the released player, so the next
            // playAlarmSound builds a new instance.
            if (mediaPlayer == player) {
                mediaPlayer = null;
            }
        }
    };

    /**
     * Cached by vibrate and null until the first vibration.
     */
    Vibrator vibrator;

    /**
     * Builds and posts one notification for the alert code in notice, with heart filling the
     * heart-rate messages. The method is public, and a code outside 1 to 8 still posts a
     * notification, with empty text.
     */
    public void showNotification(Context context, String babyName, int heart, int notice) {
        Log.e(tag, "广播警报类型：" + notice);
        // The manager is looked up once and reused by later calls on this instance.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Tapping the notification opens MainActivity with the alert code in the "notice" extra.
        Intent nfIntent = new Intent(context, MainActivity.class);
        //通过putExtras()来传递一个Bundle对象
        Bundle data = new Bundle();
        // putSerializable boxes the int code into an Integer.
        data.putSerializable("notice", notice);
        nfIntent.putExtras(data);
        PendingIntent pi;
        // Android 12 and later require an explicit mutability flag. Extras do not count when
        // PendingIntents are matched, so the alert type is the request code and each type gets its
        // own PendingIntent. Below S, FLAG_UPDATE_CURRENT replaces its extras with the latest notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(context, notice, nfIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(context, notice,
                    nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //大图标
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon, null);

        String info = "";
        // A null name becomes empty, so a message reads " is active." rather than "null is
        // active.".
        if (babyName == null)
            babyName = "";

        // Each code selects its own text. The two heart-rate messages take the name and the heart
        // value, for example the low-heart message with heart 0 when the extra was missing.
        if (notice == stomachAlertType) {
            info = String.format(context.getString(R.string.baby_is_on_stomach), babyName);
        } else if (notice == activeAlertType) {
            info = babyName + " is active.";
        } else if (notice == lowHeartRateAlertType) {
            info = String.format(context.getString(R.string.baby_has_a_low_heart_rate_measured), babyName, heart);
        } else if (notice == highHeartRateAlertType) {
            info = String.format(context.getString(R.string.baby_has_a_high_heart_rate_measured), babyName, heart);
        } else if (notice == lowTempAlertType) {
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            info = String.format(context.getString(R.string.baby_has_a_low_skin_temperature_measured), babyName, decimalFormat.format(0));//皮肤温度
        } else if (notice == highTempAlertType) {
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            info = String.format(context.getString(R.string.baby_has_a_high_skin_temperature_measured), babyName, decimalFormat.format(0));//皮肤温度
        } else if (notice == lowBatteryAlertType) {
            info = babyName + "\' SleepSure Sensor has a low battery level and needs to be re-charged.";
        } else if (notice == rangeAlertType) {
            info = babyName + "\' SleepSure Sensor is out of range.";
        }

        // From API 26 a notification must name a channel. The channel is created on every call,
        // and the builder below posts under the same id.
        if (Build.VERSION.SDK_INT >= 26) {
            String id = "my_channel_01";
            String name = "SleepSure";
            NotificationChannel mChannel = null;
            mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            // 通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
            builder.setContentTitle("SleepSure")
                    .setContentText(info)
                    .setTicker(info)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.app_icon)
                    .setLargeIcon(icon)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);
            builder.setContentIntent(pi);
            notification = builder.build();
            // Posted with the alert code as its id, which matches the request code of its
            // PendingIntent.
            notificationManager.notify(notice, notification);

        } else {
            // Below API 26 the framework builder is used, with no channel.
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle("SleepSure")
                    .setContentText(info)
                    .setTicker(info)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.app_icon)
                    .setLargeIcon(icon)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);
            // 通知
            builder.setContentIntent(pi);
            notification = builder.build();
            notificationManager.notify(notice, notification);
        }

    }
}
