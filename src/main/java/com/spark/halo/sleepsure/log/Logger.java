/*
 * Sends each message to Logcat at the chosen level and appends the same text, led by the time of
 * day, to a private log.txt in the app's files directory. init stores the context, prepares the
 * time format and starts log.txt afresh with a header, while initWithUri only stores its
 * arguments. Each write opens the file, appends one line and closes it, and I/O errors are printed
 * rather than thrown to the caller. Until a context is set, messages reach Logcat only.
 */
package com.spark.halo.sleepsure.log;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具
 */
public class Logger {
    /**
     * Set by either init method; writeLine skips file output while it is null.
     */
    static Context context;
    static String tag;
    static Uri uri;
    static SimpleDateFormat dateFormat;
    /**
     * When true, every level method returns before logging to either Logcat or the file.
     */
    private static boolean disabled;

    /**
     * context must be non-null, because writeHeader opens the file through it without a null
     * check.
     */
    public static void init(Context context) {
        Logger.context = context;
        dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
        writeHeader();
    }

    /**
     * Unlike init, writes no header, so new lines are appended after whatever log.txt already
     * holds.
     */
    public static void initWithUri(Context context, Uri uri, String tag) {
        Logger.context = context;
        Logger.tag = tag;
        Logger.uri = uri;

    }

    private static void writeHeader() {
        FileOutputStream fileOutputStream = null;
        BufferedWriter bufferedWriter = null;

        try {
            Date date = new Date();
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
            }
            final String type = "HaloSleepSure Alt Log " + dateFormat.format(date);
            // MODE_PRIVATE truncates any existing log.txt, so each init starts a new log whose
            // first line is the header.
            fileOutputStream = context.openFileOutput("log.txt",
                    Context.MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write(type + "\r\n");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    // Closing the writer flushes the buffered text; without it the header would
                    // never reach the file.
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Prefixes the text with a space and the time of day: tag a and message x logged at
     * 9:05:03.007 give " 09:05:03.007 a  x" followed by CRLF.
     */
    private static void writeLine(String type, int id) {

        if (context == null) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        BufferedWriter bufferedWriter = null;
        try {
            Date date = new Date();
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
            }
            type = " " + dateFormat.format(date) + " " + type;


            // MODE_APPEND adds to the end, and opening and closing on every call means each line
            // is written out before the call returns.
            fileOutputStream = context.openFileOutput("log.txt", Context.MODE_APPEND);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write(type + "\r\n");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * debug 调试
     */
    public static void debug(String tag, String msg) {
        if (disabled) {
            return;
        }
        Log.d(tag, msg);
        // Two spaces separate tag and message in the file line; the other level methods build it
        // the same way.
        writeLine((tag + "  " + msg), 0);
    }

    /**
     * verbose 调试
     */
    public static void verbose(String tag, String msg) {
        if (disabled) {
            return;
        }

        Log.v(tag, msg);
        writeLine((tag + "  " + msg), 0);
    }

    /**
     * info 调试
     */
    public static void info(String tag, String msg) {
        if (disabled) {
            return;
        }
        Log.i(tag, msg);
        writeLine((tag + "  " + msg), 0);
    }

    /**
     * warn 调试
     */
    public static void warn(String tag, String msg) {
        if (disabled) {
            return;
        }
        Log.w(tag,  msg);
        writeLine((tag + "  " + msg), 0);
    }

    /**
     * error 调试
     */
    public static void error(String tag, String msg) {
        if (disabled) {
            return;
        }
        Log.e(tag, msg);
        writeLine((tag + "  " + msg), 0);
    }
}
