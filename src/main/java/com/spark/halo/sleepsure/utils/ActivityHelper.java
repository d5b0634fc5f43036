/*
 * Builds a permission request in steps: set the permissions and up to three callbacks, then call
 * request. request decides which callback runs, and whether the system dialog opens, from three
 * things: the grant state, the system's rationale flag, and a private record of what was asked
 * before.
 */
package com.spark.halo.sleepsure.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests for a screen. Permissions already granted run onGranted at once;
 * otherwise the whole set is asked for with request code 98, whose result the screen's
 * onRequestPermissionsResult reads. A permission asked for before and refused again runs onDenied; one the system will no
 * longer ask for runs onNeverAskAgain instead of asking.
 */
public class ActivityHelper {

    /**
     * onRequestPermissionsResult must match this code to find the answer to this request.
     */
    public static final int REQUEST_CODE = 98;
    /**
     * Each permission ever put to the user is stored in this file as true; this class never clears
     * it.
     */
    private static final String PREFS = "ActivityHelper.ASKED";

    private final Activity activity;
    private final Fragment fragment;
    /**
     * Empty by default, so calling request without withPermissions runs onGranted.
     */
    private String[] permissions = new String[0];
    private Runnable granted, denied, neverAskAgain;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public ActivityHelper(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public ActivityHelper withPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public ActivityHelper onGranted(Runnable granted) {
        this.granted = granted;
        return this;
    }

    public ActivityHelper onDenied(Runnable denied) {
        this.denied = denied;
        return this;
    }

    public ActivityHelper onNeverAskAgain(Runnable neverAskAgain) {
        this.neverAskAgain = neverAskAgain;
        return this;
    }

    public void request() {
        // With the fragment constructor the fragment must be attached, since requireActivity
        // throws when it is not.
        Activity host = activity != null ? activity : fragment.requireActivity();
        SharedPreferences asked = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<String> missing = new ArrayList<>();
        boolean refusedBefore = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(host, permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(host, permission);
            // Asked before and no rationale means the system will not show the dialog again. The
            // first such permission ends the request without asking for any.
            if (asked.getBoolean(permission, false) && !rationale) {
                run(neverAskAgain);
                return;
            }
            // A true rationale means the user refused it before but can still be asked.
            refusedBefore |= rationale;
            missing.add(permission);
        }
        if (missing.isEmpty()) {
            run(granted);
            return;
        }
        // onDenied runs before the dialog opens, not after the user's new answer.
        if (refusedBefore) {
            run(denied);
        }
        SharedPreferences.Editor editor = asked.edit();
        for (String permission : missing) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        // The whole set is passed, including permissions already granted.
        if (fragment != null) {
            fragment.requestPermissions(permissions, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
