package com.spark.halo.sleepsure.http.downloadzip;

import android.content.Context;

import java.io.File;

/**
 * The firmware zips live in the app's files folder under the backup names of AppFiles.
 */
public class DownloadFileUtils {

    /**
     * Deletes every firmware zip an earlier download left ("SleepSure…zip", "SleepSureBS…zip").
     */
    public static void deleteOldZipFiles(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith("SleepSure") && file.getName().endsWith(".zip")) {
                file.delete();
            }
        }
    }
}
