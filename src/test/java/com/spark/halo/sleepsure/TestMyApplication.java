package com.spark.halo.sleepsure;

import com.spark.halo.sleepsure.host.AppStart;

/**
 * The app's process start under Robolectric (which uses a "Test" + application class of the test class path):
 * MyApplication, then the manifest's content providers, as Android creates them at a process start.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppStart.startProviders(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
