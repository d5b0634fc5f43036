/*
 * Drives MessagingService directly with data messages built by RemoteMessage.Builder and checks
 * what it does once the main looper runs. With push, bell and shock all at "1", the first test
 * expects a notification that opens MainActivity, a running vibrator and the static isAlarmPlaying
 * flag set, then clears the flag with the turn-off broadcast. The second test keeps the tone from
 * ever preparing and expects the bell alone to leave the flag false.
 */
package com.spark.halo.sleepsure.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/** FCM (a host not rebuilt) hands MessagingService a data message. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void aHighHeartRateMessageNotifiesVibratesAndSoundsUntilTurnedOff() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // Runs whatever the service posted to the main looper while being created, so that work is
        // done before the message arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> data = new HashMap<>();
        data.put("type", "1");
        data.put("push", "1");
        data.put("bell", "1");
        data.put("shock", "1");
        data.put("name", "Mia");
        data.put("val.heart", "190");
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").setData(data).build());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(2);
        assertEquals("sleep_sure_channel_id_1", shown.getChannelId());
        assertEquals(service.getString(R.string.Heart_Rate_High), shown.extras.getString(Notification.EXTRA_TITLE));
        // The expected text fills the resource format with the name and the integer 190, so the
        // service has to produce the same text from the string "190".
        assertEquals(String.format(service.getString(R.string.baby_has_a_high_heart_rate_measured), "Mia", 190),
                shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(MessagingService.isAlarmPlaying);

        // The turn-off action is sent as an ordinary broadcast; idling the looper below is what
        // delivers it before the flag is read.
        service.sendBroadcast(new Intent("com.spark.halo.sleepsure.http.MessagingService.TURN_OFF_RINGTONE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MessagingService.isAlarmPlaying);
    }

    @Test
    public void aBellAlertWhileTheToneIsStillLoadingLeavesNoAlarmPlaying() {
        // As on a phone: the tone never finishes preparing, and a start before that reports error -38.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        // EMULATE makes a call in the wrong player state report through the error listener, as a
        // device does, instead of throwing inside the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("type", "1");
        data.put("push", "0");
        data.put("bell", "1");
        data.put("shock", "0");
        data.put("name", "Mia");
        data.put("val.heart", "190");
        try {
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").setData(data).build());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(MessagingService.isAlarmPlaying);
        } finally {
            // Because isAlarmPlaying is static it outlives this test, so it is cleared whatever
            // the assertion did.
            MessagingService.isAlarmPlaying = false;
        }
    }
}
