/*
 * Holds shared file names: two storage directories resolved once when the class loads, fixed photo
 * names, and four backup zip names that share one timestamp.
 */
package com.spark.halo.sleepsure.utils;

import java.util.Calendar;

/**
 * Initialize app file names
 */

public class AppFiles {
    /**
     * Empty until refreshBackupNames runs, so the initial names read like SleepSure_old_.zip.
     */
    private static String timestamp = "";

    public static final String primaryStoragePath = FileUtils.getUpdateZipDir();
    public static final String secondaryStoragePath = FileUtils.getImageDir();

    public static String oldBackupZipName = "SleepSure_old_" + timestamp + ".zip";
    public static String newBackupZipName = "SleepSure_new_" + timestamp + ".zip";
    public static String oldBsBackupZipName = "SleepSureBS_old_" + timestamp + ".zip";
    public static String newBsBackupZipName = "SleepSureBS_new_" + timestamp + ".zip";

    public static String photoSquareName = "halosleepsure_photo_square";
    public static String photoIconName = "halosleepsure_photo_icon";
    public static String photoSquareFileName = photoSquareName + ".png";
    public static String photoIconFileName = photoIconName + ".png";

    /**
     * Rebuilds all four backup names from one current-millisecond value; for example, 123 gives
     * SleepSure_old_123.zip and SleepSureBS_new_123.zip. Two calls within the same millisecond
     * produce the same names.
     */
    public static void refreshBackupNames() {
        timestamp = Calendar.getInstance().getTimeInMillis() + "";

        oldBackupZipName = "SleepSure_old_" + timestamp + ".zip";
        newBackupZipName = "SleepSure_new_" + timestamp + ".zip";

        oldBsBackupZipName = "SleepSureBS_old_" + timestamp + ".zip";
        newBsBackupZipName = "SleepSureBS_new_" + timestamp + ".zip";
    }
}
