/*
 * Error logging that always goes to logcat and, once setLogDir has given a non-empty directory,
 * also appends a timestamped line to that day's file. writeToFile is synchronized, so lines
 * written by different threads are not mixed together in a file.
 */
package com.garmerex.common.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to Android's log and, once a dir is set, appends the same line to a daily log file there.
 */
public class MyLog {
    private static final String LOG_FILE_PREFIX = "log_";
    private static final String LOG_FILE_SUFFIX = ".txt";

    /**
     * Null until setLogDir is called; null or empty turns file logging off.
     */
    private static String logDir;

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        writeToFile("E", tag, msg);
    }

    private static synchronized void writeToFile(String level, String tag, String msg) {
        // A local copy keeps the check and the use on the same value even if setLogDir runs at the
        // same time.
        String dir = logDir;
        if (dir == null || dir.isEmpty()) {
            return;
        }
        Date now = new Date();
        File file = new File(dir, LOG_FILE_PREFIX
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + LOG_FILE_SUFFIX);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                + " " + level + "/" + tag + ": " + msg + "\n";
        // Opened in append mode. A failed write is only logged as a warning and never reaches the
        // caller.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w("MyLog", "write log file fail: " + e.getMessage());
        }
    }
}
