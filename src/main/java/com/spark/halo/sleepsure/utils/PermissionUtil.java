/*
 * Finds which of the given runtime permissions are not yet granted and asks the user for only
 * those.
 */
package com.spark.halo.sleepsure.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionUtil {

	//Request permission to verify
	public static boolean requestMissingPermissions(
			ArrayList<String> permissions, Activity thisActivity,
			int requestCode) {
		// Before Android 6.0 (API 23) permissions are granted at install time, so nothing is
		// requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		// Collect the permissions that have not been granted
		ArrayList<String> reqPermissions = new ArrayList<String>();
		for (String permission : permissions) {
			if (thisActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				reqPermissions.add(permission);
			}
		}

		// Requesting permissions that have not been received
		if (!reqPermissions.isEmpty()) {
			String [] permissionArray = new String[reqPermissions.size()];
			permissionArray = reqPermissions.toArray(permissionArray);

			ActivityCompat.requestPermissions(thisActivity, permissionArray, requestCode);
			// false means a request is pending. The user's answer reaches the activity's
			// onRequestPermissionsResult with requestCode, and the caller must continue there.
			return false;
		}

		return true;
	}

}
