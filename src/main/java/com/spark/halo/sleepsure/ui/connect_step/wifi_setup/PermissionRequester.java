/*
 * Asks the user for the runtime permissions the Wi-Fi setup screen needs and reports the outcome
 * to a WifiView. The set of permissions is chosen by Android version. The constructor wraps the
 * activity in an ActivityHelper, and requestPermissions builds one request on it with three
 * callbacks. A grant forwards to the view's onPermissionGranted, while a plain denial and a
 * never-ask-again denial both show the same toast through the view and log an error.
 */
package com.spark.halo.sleepsure.ui.connect_step.wifi_setup;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.log.Logger;

import com.spark.halo.sleepsure.utils.ActivityHelper;

public class PermissionRequester {
    private static final String TAG = "a";
    WifiView callback;
    Activity activity;
    private ActivityHelper permissionHelper;

    /**
     * The callback receives both the grant and the denial toasts; the activity supplies the helper
     * and the string resources.
     */
    public PermissionRequester(WifiView callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
        permissionHelper = new ActivityHelper(this.activity);
    }

    /**
     * The result arrives later through the callbacks registered here, not as a return value. Every
     * branch registers the same three handlers and differs only in which permissions it asks for.
     */
    protected void requestPermissions() {
        // Greater than R (API 30) means API 31 or later. This test comes before the Q test because
        // the Q test would also match those versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {//A版本大于11
            // Android 12 and above: location plus Bluetooth scan and connect permissions.
            permissionHelper
                    .withPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    )
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "Authorized");
                            // A grant leads to the view reading the current Wi-Fi details.
                            onAuthorized();
                        }
                    })
                    .onDenied(new Runnable() {
                        @Override
                        public void run() {
                            // A denial gives the user a toast and nothing more, so the view never
                            // gets onPermissionGranted and the SSID field is not filled in.
                            onDenied();
                        }
                    }).onNeverAskAgain(new Runnable() {
                        @Override
                        public void run() {
                            onNeverAskAgain();
                        }
            }).request();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and 11: fine and coarse location.
            permissionHelper
                    .withPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "Authorized");
                            onAuthorized();
                        }
                    })
                    .onDenied(new Runnable() {
                @Override
                public void run() {
                    // Same handler as in the other branches; the user is only told that the
                    // required permission is missing.
                    onDenied();
                }
            }).onNeverAskAgain(new Runnable() {
                        @Override
                        public void run() {
                            // A permanent refusal is handled like a plain denial here, except for
                            // the log text.
                            onNeverAskAgain();
                        }
                    }).request();
        } else {
            // Below Android 10: fine location only.
            permissionHelper
                    .withPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "Authorized");
                            onAuthorized();
                        }
                    })
                    .onDenied(new Runnable() {
                        @Override
                        public void run() {
                            onDenied();
                        }
                    }).onNeverAskAgain(new Runnable() {
                        @Override
                        public void run() {
                            onNeverAskAgain();
                        }
                    }).request();
        }
    }

    /**
     * Successful authorization
     */
    private void onAuthorized() {
        // In WifiSetupFragment this fills the SSID field and restores any password saved for that
        // SSID.
        callback.onPermissionGranted();
    }

    /**
     * Denied authorization
     */
    private void onDenied() {
        // Uses the view's showToast, which posts to the UI thread when it is called from
        // elsewhere.
        callback.showToast(activity.getResources().getString(R.string.scan_no_required_permission));
        Logger.error(TAG, "Authorization Denied！！！->onDenied");
    }

    /**
     * Denied authorization with "never ask again"
     */
    private void onNeverAskAgain() {
        // Shows the same message as onDenied; the two handlers differ only in the log line.
        callback.showToast(activity.getResources().getString(R.string.scan_no_required_permission));
        Logger.error(TAG, "Authorization Denied！！！->onNeverAskAgain");
    }
}
