/*
 * Receives Firebase Cloud Messaging data messages and turns each one into an alert.
 * handleNotification maps the payload type to localized text; then, according to the push, bell
 * and shock flags, it posts a notification, vibrates, and plays either the looping alarm tone or
 * the system notification sound. The alarm uses one MediaPlayer: onCreate prepares it,
 * toggleAlarm(true) starts it, and it stops after five seconds through stopRunnable, or earlier on
 * the TURN_OFF_RINGTONE broadcast. Stopping resets the player and prepares it again for the next
 * alert. A refreshed messaging token is sent to the server only when a user token is stored.
 */
package com.spark.halo.sleepsure.http;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.dialog.PopUpInfoDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.TimeZoneUtil;

import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Static, so other code can see whether the alarm is sounding; it is set true on start and
     * false on stop or on a player error.
     */
    public static boolean isAlarmPlaying = false;
    /**
     * Created with no looper argument, so it runs posted work on the thread that constructs the
     * service.
     */
    Handler handler = new Handler();
    /**
     * Posted five seconds after the alarm starts, so the alarm stops on its own if nobody turns it
     * off.
     */
    Runnable stopRunnable = () -> {
        stopAlarm();
    };
    /**
     * The only alarm player; prepareAlarmTone must prepare it before each start, and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    Ringtone ringtone;
    Vibrator vibrator = null;
    /**
     * 停止响铃广播
     */
    BroadcastReceiver turnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.spark.halo.sleepsure.http.MessagingService.TURN_OFF_RINGTONE".equals(action)) {
                stopAlarm();
            }
        }
    };

    /**
     * Removing pending callbacks first keeps the scheduled auto-stop from firing after a manual
     * stop.
     */
    private void stopAlarm() {
        handler.removeCallbacksAndMessages(null);
        toggleAlarm(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Preparing here, asynchronously, lets the tone be ready before the first alarm arrives.
        prepareAlarmTone();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spark.halo.sleepsure.http.MessagingService.TURN_OFF_RINGTONE");
        registerReceiver(turnOffReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending auto-stops are dropped before the player is released, so stopRunnable cannot run
        // against a released player.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + data);
            scheduleJob(data);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendToken(token);
    }

    /** As the main screen does (BluetoothScanner.uploadNotificationToken), when a user is signed in. */
    private void sendToken(String s) {
        // An empty stored user token means no one is signed in, and nothing is sent. Otherwise the
        // new messaging token goes to updateUserInfo together with the UTC offset in hours,
        // subscribed on the IO scheduler; success and failure are only logged.
        String token = PreferenceUtil.getPreferences(this).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        if (!token.isEmpty()) LogUploaderFactory.createApi("").updateUserInfo(token, s, TimeZoneUtil.getUtcOffsetHours())
                .subscribeOn(Schedulers.io()).subscribe(r -> Log.d(TAG, "token sent"), e -> Log.e(TAG, "token not sent", e));
    }

    private void scheduleJob(Map<String, String> remoteMessage) {
        Log.d(TAG, "scheduleJob.");
        // Runs on the thread that delivered the message, so the alert is built at once, with no
        // job queue.
        handleNotification(remoteMessage);
    }

    private void handleNotification(Map<String, String> body) {
        String title = body.get("name");
        String content = body.get("message");
        String moreInfo = body.get("additionalInfo");
        // The payload type is shifted by one before matching, so a payload type of 1 selects the
        // high heart rate branch (type 2). A missing or non-numeric type throws
        // NumberFormatException, and no alert is shown.
        int type = Integer.parseInt(body.get("type")) + 1;
        // The heart rate defaults to 0 when val.heart is absent.
        int heartRate = 0;
        if (body.get("val.heart") != null){
            heartRate = Integer.parseInt(body.get("val.heart"));
        }
        Double temp = null;
        if (body.get("val.temp") != null) {
            temp = Double.parseDouble(body.get("val.temp"));
        }
        // push, bell and shock must each be present and numeric; any value other than 1 counts as
        // off.
        final int isPush = Integer.parseInt(body.get("push")) == 1 ? 1 : 0;
        final int isBell = Integer.parseInt(body.get("bell")) == 1 ? 1 : 0;
        final int isVibration = Integer.parseInt(body.get("shock")) == 1 ? 1 : 0;

        // Each listed type replaces content and moreInfo with localized text, passing name as the
        // first format argument and, for heart rate types, the rate as the second. Example: type
        // 1, name X and val.heart 180 become type 2, with content Heart_Rate_High and a message
        // formatted with X and 180. Types not listed keep the raw message and additionalInfo.
        if (type == 2) {
            content = getResources().getString(R.string.Heart_Rate_High);
            moreInfo = String.format(getResources()
                    .getString(R.string.baby_has_a_high_heart_rate_measured), title, heartRate);
        } else if (type == 3) {
            content = getResources().getString(R.string.Heart_Rate_Low);
            moreInfo = String.format(getResources()
                    .getString(R.string.baby_has_a_low_heart_rate_measured), title, heartRate);
        } else if (type == 4) {
            content = getResources().getString(R.string.Stomach);
            moreInfo = String.format(getResources().getString(R.string.baby_is_on_stomach), title);
        } else if (type == 5) {
            DecimalFormat decimalFormat = new DecimalFormat("0");
            content = getResources().getString(R.string.Skin_Temp_High);
            moreInfo = String.format(getResources()
                    .getString(R.string.baby_has_a_high_skin_temperature_measured), title);

        } else if (type == 6) {
            DecimalFormat decimalFormat = new DecimalFormat("0");
            content = getResources().getString(R.string.Skin_Temp_Low);
            moreInfo = String.format(getResources()
                    .getString(R.string.baby_has_a_low_skin_temperature_measured), title);
        } else if (type == 7) {
            content = getResources().getString(R.string.Heart_Rate_High_Caution);
            moreInfo = String.format(getResources()
                    .getString(R.string.baby_has_a_heart_rate_measured_high_Caution), title, heartRate);
        } else if (type == 8) {
            content = getResources().getString(R.string.Heart_Rate_Low_Caution);
            moreInfo = String.format(getResources()
                    .getString(R.string.baby_has_a_heart_rate_measured_low_Caution), title, heartRate);
        } else if (type == 9) {
            content = getResources().getString(R.string.Stirring);
            moreInfo = String.format(getResources().getString(R.string.baby_is_stirring), title);
        } else if (type == 10) {
            content = getResources().getString(R.string.Active);
            moreInfo = String.format(getResources().getString(R.string.baby_is_active), title);
        } else if (type == 12) {
            // Types 12, 13 and 19 set only moreInfo, so their title is the payload's message
            // field, and they alert only if that field is non-empty.
            moreInfo = String.format(getResources().getString(R.string.Signal_Blocked));
        } else if (type == 13) {
            moreInfo = String.format(getResources().getString(R.string.Signal_Blocked_OTG));
        } else if (type == 15) {
            content = getResources().getString(R.string.sensor_battery_low_title);
            moreInfo = String.format(getResources().getString(R.string.sensor_battery_low), title);
        } else if (type == 16) {
            content = getResources().getString(R.string.sensor_battery_low_title);
            moreInfo = String.format(getResources().getString(R.string.sensor_battery_low), title);
        }else if (type == 19) {
            moreInfo = String.format(getResources().getString(R.string.not_worn_notification));
        }

        // Without both a title and a message, no notification, vibration or sound is produced,
        // even when the flags are on.
        if (content != null && !content.isEmpty() && moreInfo != null && !moreInfo.isEmpty()) {
            if (isPush != 0) {
                Log.d(TAG, "发送广播通知！");

                Intent intent = new Intent(MessagingService.this, PopUpInfoDialog.class);

                // These types open PopUpInfoDialog; the rest, including the heart rate and battery
                // types, open MainActivity. Both targets receive the type as an extra.
                if (type == 4 || type == 5 || type == 6 || type == 12 || type == 13 || type == 19 || type == 10) {
                    intent = new Intent(MessagingService.this, PopUpInfoDialog.class);
                } else {
                    intent = new Intent(MessagingService.this, MainActivity.class);
                }
                intent.putExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent resultIntent;

                // The request code is the type, so each alert type keeps its own PendingIntent;
                // Android 12 and later require a mutability flag, while older versions use a
                // one-shot intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                     resultIntent = PendingIntent.getActivity(
                            this,
                            type,
                            intent,
                            PendingIntent.FLAG_MUTABLE
                    );
                } else {
                     resultIntent = PendingIntent.getActivity(
                            this,
                            type,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT
                    );
                }

                RemoteViews bigView = new RemoteViews(getPackageName(),
                        R.layout.notification);
                bigView.setTextViewText(R.id.content_tv, moreInfo);
                bigView.setOnClickPendingIntent(R.id.more_info_tv, resultIntent);

                RemoteViews smallView = new RemoteViews(getPackageName(),
                        R.layout.notification_list);
                smallView.setTextViewText(R.id.title_tv, content);
                smallView.setTextViewText(R.id.content_tv, moreInfo);
                smallView.setOnClickPendingIntent(R.id.content_layout, resultIntent);


                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(content);
                bigTextStyle.bigText(moreInfo);
                bigTextStyle.build();

                // This channel id must match the one created below for Android 8 and later.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, "sleep_sure_channel_id_1")
                                .setSmallIcon(R.mipmap.app_icon)
                                .setContentTitle(content)
                                .setContentText(moreInfo)
                                .setContentInfo(moreInfo)
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setStyle(bigTextStyle)
                                .setContentIntent(resultIntent)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                ;

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // 如果是8.0的需要获取通道ID，进行通道开启
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    String id = "sleep_sure_channel_id_1";
                    String description = "SleepSure Notification";
                    NotificationChannel mChannel = new NotificationChannel(id, description, importance);
                    mChannel.setSound(null, null);
                    mChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(mChannel);
                } else {
                    mBuilder.setDefaults(8);
                }

                // Using the type as the notification id makes a new alert replace the previous one
                // of the same type instead of stacking.
                notificationManager.notify(type, mBuilder.build());
            }

            if (isVibration != 0) {
                Log.d(TAG, "震动提醒！");
                vibrate(MessagingService.this);
            }

            if (isBell != 0) {
                Log.d(TAG, "响铃提醒！");
                // 区分需要触发安全闹铃的notice
                if (type == 2 || type == 3) {
                    toggleAlarm(true);
                } else {
                    playSystemRingtone(MessagingService.this);
                }
            }
        }
    }

    /**
     * A ringtone still playing from an earlier alert is stopped before a new one is fetched, so
     * two never overlap.
     */
    private void playSystemRingtone(Context context) {
        Log.e(TAG, "警报通知，播放系统铃声！！！！！！");
        Uri path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, path);
        } else {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone = null;
            ringtone = RingtoneManager.getRingtone(context, path);
        }
        ringtone.play();
    }

    /**
     * Starting does nothing if the player is already playing, so repeated alerts neither restart
     * the tone nor extend the auto-stop. Stopping resets the player to its idle state, which is
     * why prepareAlarmTone runs again; calling stop while nothing plays leaves the player
     * prepared. Exceptions, such as an illegal player state, are logged and swallowed.
     */
    public void toggleAlarm(boolean play) {
        try {
            if (play) {
                if (!mediaPlayer.isPlaying()) {
                    isAlarmPlaying = true;
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                    // Clearing first leaves exactly one pending auto-stop, 5 * 1000 = 5000 ms
                    // later.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(stopRunnable, 5 * 1000);
                }
            } else {
                if (mediaPlayer.isPlaying()) {
                    isAlarmPlaying = false;
                    mediaPlayer.reset();
                    prepareAlarmTone();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 准备多媒体播放器。
     */
    private void prepareAlarmTone() {
        try {
            AssetFileDescriptor assetFileDescriptor = this.getResources()
                    .openRawResourceFd(R.raw.amber_alert_tone);
            mediaPlayer.setDataSource(
                    assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                }
            });
            // A start before the tone is ready, or after preparing failed, does not throw: the
            // player reports it here, and no tone plays.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so the player does not call its
                    // completion listener.
                    isAlarmPlaying = false;
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The vibrator service is fetched once and cached.
     */
    private void vibrate(Context context) {

        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // The pattern values are milliseconds alternating off and on: start at once, then three
        // 800 ms pulses with 500 ms gaps, 3400 ms in all; the repeat index -1 plays it once.
        long[] pattern = {0, 800, 500, 800, 500, 800};
        // On Lollipop and later the vibration is tagged as alarm usage; older versions get the
        // plain pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();
            vibrator.vibrate(pattern, -1, audioAttributes);
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }
}
