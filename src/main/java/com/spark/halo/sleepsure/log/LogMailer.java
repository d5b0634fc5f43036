package com.spark.halo.sleepsure.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Creates the log file that is exported for support.
 */
public class LogMailer {

    /**
     * The file lives at the path given, so nothing of the context is kept.
     */
    public LogMailer(Context context) {
    }

    /**
     * Creates the file (and its folders) and writes the header as its first line. Failures are
     * printed, as Logger does.
     */
    public void createLogFile(String filePath, String header) {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(header + "\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
