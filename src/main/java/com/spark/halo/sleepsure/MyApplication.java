/*
 * Application subclass that stores itself as the static instance in onCreate and sets up Realm
 * with the configuration from RealmConfigProvider. It also holds app-wide static state that other
 * screens read and write: the user, the selected index, the device id, a sleep-history list, photo
 * bitmaps, and launch and network flags. A list of registered activities lets finishAllActivities
 * close them all at once.
 */
package com.spark.halo.sleepsure;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;

import com.spark.halo.sleepsure.bean.SleepHistoryData;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.utils.RealmConfigProvider;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }

        return instance;
    }

    private String className = MyApplication.class.getSimpleName();

    public static AccountBean user;
    public static int selectedIndex;

    public static String deviceId;

    public static ArrayList<SleepHistoryData> deviceList = new ArrayList<>();

    //判断是否登录
    public static boolean isLoggedIn;


    public static Bitmap photoBitmap;

    public static Bitmap thumbBitmap;
    public static boolean isFirstLaunch;

    public static boolean isNetworkAvailable;

    /**
     * Filled only by registerActivity and never emptied in this class, so finishAllActivities also
     * visits activities that have already finished.
     */
    private List<Activity> activities = new ArrayList<>();

    public void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishAllActivities() {
        // An exception inside the loop is printed, and any activities still left in the list are
        // not finished.
        try {
            for (Activity activity : activities) {
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object from this point on.
        instance = this;
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        // Realm.init has to run before setDefaultConfiguration and before any default Realm
        // instance is opened.
        initRealm();
    }

    private void initRealm() {
        Realm.init(getApplicationContext());
        Realm.setDefaultConfiguration(RealmConfigProvider.createRealmConfiguration());
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
