/*
 * Copies every stored day's readings out of Realm, sorts them by time and prints one CSV line each
 * to the given path.
 */
package com.spark.halo.sleepsure.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;
import com.spark.halo.sleepsure.sleepdata.HistoryDataInfo;

import io.realm.Realm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Writes the readings kept with the stored history days as CSV: a header line, then one line per
 * reading, oldest first. Times follow the phone's 12/24-hour setting.
 */
public class CsvExporter {
    private static final String TAG = "CsvExporter";

    private final Context context;

    public CsvExporter(Context context) {
        this.context = context;
    }

    /**
     * Runs off the main thread. When the file can't be written, none is left behind.
     */
    public void export(String path) {
        List<HistoryDataInfo> readings = new ArrayList<>();
        // Readings are copied out with copyFromRealm before the instance closes, because managed
        // objects can't be read after close.
        Realm realm = Realm.getDefaultInstance();
        try {
            for (HistoryDataDay day : realm.where(HistoryDataDay.class).findAll()) {
                if (day.realmGet$historyDataInfoList() != null) {
                    readings.addAll(realm.copyFromRealm(day.realmGet$historyDataInfoList()));
                }
            }
        } finally {
            realm.close();
        }
        // List.sort is stable, so readings with equal times keep the order in which they were
        // collected.
        readings.sort(Comparator.comparing(HistoryDataInfo::realmGet$lastDataTime));

        // The English locale fixes the digits and the AM/PM marker whatever the phone's language:
        // 9 pm prints as 21:00:00 or as 09:00:00 PM.
        SimpleDateFormat time = new SimpleDateFormat(DateFormat.is24HourFormat(context)
                ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH);
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("time,heart rate,skin temperature,sleep position,activity status");
            for (HistoryDataInfo reading : readings) {
                // Fields are joined by commas without quoting, and the temperature has one
                // decimal, so 36.0 prints as "36.0".
                out.println(time.format(reading.realmGet$lastDataTime()) + "," + reading.realmGet$heartAvg() + ","
                        + String.format(Locale.ENGLISH, "%.1f", reading.realmGet$skinTemperature()) + ","
                        + reading.realmGet$sleepPos() + "," + reading.realmGet$activityStatus());
            }
            // PrintWriter hides IO errors, so checkError is the only way a failed write shows;
            // raising it as an IOException sends it to the delete below.
            if (out.checkError()) {
                throw new IOException("write error");
            }
        } catch (IOException e) {
            Logger.error(TAG, "CSV not written: " + e);
            file.delete();
        }
    }
}
