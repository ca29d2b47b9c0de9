/*
 * Appends one line per call to filelogger.log under java.io.tmpdir, stamped to the millisecond.
 * The file is opened in append mode and closed on every call, and the class lock keeps concurrent
 * calls from interleaving. An IOException is logged rather than thrown.
 */
package com.prisatro.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to a file in java.io.tmpdir, the app's cache folder on Android.
 */
public class FileLogger {
    private static final String FILE_NAME = "filelogger.log";

    public static synchronized void toFile(String text) {
        File file = new File(System.getProperty("java.io.tmpdir"), FILE_NAME);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(stamp + " " + text + "\n");
        } catch (IOException e) {
            android.util.Log.e("FileLogger", "toFile failed: " + e);
        }
    }
}
