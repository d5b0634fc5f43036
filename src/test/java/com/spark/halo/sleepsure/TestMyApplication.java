package com.spark.halo.sleepsure;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.Settings;

import com.spark.halo.sleepsure.host.AppStart;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's process start under Robolectric (which uses a "Test" + application class of the test class path):
 * MyApplication, then the manifest's content providers, as Android creates them at a process start; the
 * phone's Bluetooth LE and sounds (a default ringtone, and media the player can play).
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.System.putString(getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        try {
            AppStart.startProviders(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
