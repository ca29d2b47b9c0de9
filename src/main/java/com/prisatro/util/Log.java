/*
 * Sends log messages at six severities, each tagged with an integer module id, either to a native
 * logger reached through JNI or to the Android system log. The d/e/i/v/w overloads taking a String
 * tag prefix the message with the tag and forward to the overloads taking an int module id. Those
 * forward to logTangoOrSystem, which checks the shared static flag m_useTangoLogs on every call.
 * When the flag is false, the severity is mapped to an Android priority. The native writers are
 * set up through addWriter and removeWriter.
 */
package com.prisatro.util;

import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;
import static android.util.Log.println;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Extends LogModule only to inherit its int module constants, so callers can write
 * Log.tango_client or any other token without importing a second class.
 */
public class Log extends LogModule {
    /**
     * Each severity is a distinct power of two from 1 to 32, but logTangoOrSystem and
     * severity2androidPriority compare for exact equality, so a combined value such as trace |
     * debug (3) is treated as no known level and maps to ERROR on the system path.
     */
    public static final int trace = 1 << 0;
    public static final int debug = 1 << 1;
    public static final int info = 1 << 2;
    public static final int warn = 1 << 3;
    public static final int error = 1 << 4;
    public static final int fatal = 1 << 5;
    
    /**
     * Starts false, so every d/e/i/v/w call goes to the Android system log until
     * setUseTangoLogs(true) is called; the native log methods are not affected by it.
     */
    private static boolean m_useTangoLogs = false;

    //
    // Don't call the JNI methods directly. Instead,
    // call Log.d(), Log.e() etc. But be sure to pass
    // in one of the module tokens present in the base
    // class. As an example, use Log.tango_client, instead of
    // 188
    //
    public static native boolean addWriter(String logDir);
    public static native boolean removeWriter(String logDir);
    /**
     * Takes the level as one of the six severity constants above and the module id as one of the
     * LogModule tokens; the public wrappers below are the intended entry points.
     */
    public static native void log(int level, int moduleId, String msg);

    // Compress file
    public static native boolean gzCompressFile(String input, String output, int gzip_hdr);
    

    //
    // The following methods accept an integer module token.
    // module token can be chosen from LogModule class.
    //

    public static int d(int moduleId, String msg) {
        // The level, module id and text all pass through unchanged; only logTangoOrSystem decides
        // which logger receives them.
        Log.logTangoOrSystem(debug, moduleId, msg); 

        // The return value is a constant 1 in every overload and does not report whether anything
        // was written.
        return 1; 
    }

    public static int e(int moduleId, String msg) {
        Log.logTangoOrSystem(error, moduleId, msg);

        return 1; 
    }

    public static int i(int moduleId, String msg) {
        Log.logTangoOrSystem(info, moduleId, msg);

        return 1; 
    }

    public static int v(int moduleId, String msg) {
        Log.logTangoOrSystem(trace, moduleId, msg);

        return 1; 
    }

    public static int w(int moduleId, String msg) {
        Log.logTangoOrSystem(warn, moduleId, msg);

        return 1; 
    }

    public static int d(int moduleId, String msg,
                         Throwable e)
    {
    	// The message and the full stack trace are joined into one string, so the whole trace goes
    	// out as a single log entry at this level.
    	Log.logTangoOrSystem(debug, moduleId, Log.addExceptionInfo(msg, e).toString());

        return 1;
    }
    
    public static int e(int moduleId, String msg,
            Throwable e)
    {
        Log.logTangoOrSystem(error, moduleId, Log.addExceptionInfo(msg, e).toString());

        return 1;
    }

    public static int i(int moduleId, String msg,
            Throwable e)
    {
        Log.logTangoOrSystem(info, moduleId, Log.addExceptionInfo(msg, e).toString());

        return 1;
    }

    public static int v(int moduleId, String msg,
            Throwable e)
    {
        Log.logTangoOrSystem(trace, moduleId, Log.addExceptionInfo(msg, e).toString());

        return 1;
    }

    public static int w(int moduleId, String msg,
            Throwable e)
    {
        Log.logTangoOrSystem(warn, moduleId, Log.addExceptionInfo(msg, e).toString());

        return 1;
    }


    //
    // The following methods accept a String tag. This is for compatibility
    // with Android method naming convention. They log under the tango_client module.
    //

    public static int d(String tag, String msg) {
        // For example, d("Cam", "opened") logs "Cam : opened" under module 188, and with the
        // system log it appears as "moduleId: 188 : Cam : opened"; a null tag or msg becomes the
        // text "null" through string concatenation.
        return d(tango_client, tag + " : " + msg);
    }

    public static int e(String tag, String msg) {
        return e(tango_client, tag + " : " + msg);
    }

    public static int i(String tag, String msg) {
        return i(tango_client, tag + " : " + msg);
    }

    public static int v(String tag, String msg) {
        return v(tango_client, tag + " : " + msg);
    }

    public static int w(String tag, String msg) {
        return w(tango_client, tag + " : " + msg);
    }

    public static int d(String tag, String msg,
                         Throwable e)
    {
        // Passes the Throwable on, so the tag prefix comes first and the stack trace follows the
        // message text.
        return d(tango_client, tag + " : " + msg, e);
    }

    public static int e(String tag, String msg,
            Throwable e)
    {
        return e(tango_client, tag + " : " + msg, e);
    }

    public static int i(String tag, String msg,
            Throwable e)
    {
        return i(tango_client, tag + " : " + msg, e);
    }

    public static int v(String tag, String msg,
            Throwable e)
    {
        return v(tango_client, tag + " : " + msg, e);
    }

    public static int w(String tag, String msg,
            Throwable e)
    {
        return w(tango_client, tag + " : " + msg, e);
    }

    /**
     * Either argument may be null: a null msg or a null e is simply skipped, and with both null
     * the result is an empty builder. The trace is appended directly after msg with no separator,
     * so "failed" followed by an IOException trace reads "failedjava.io.IOException: ..." on one
     * line before the "at" frames.
     */
    protected static StringBuilder addExceptionInfo(String msg, Throwable e) {
        StringBuilder sb = new StringBuilder();
        if(msg != null) {
            sb.append(msg);
        }

        if(e != null) {
            StringWriter s = new StringWriter();
            PrintWriter p = new PrintWriter(s);
            e.printStackTrace(p);
            // The text is read from the StringWriter, which keeps everything printStackTrace wrote
            // to it.
            String ex = s.toString();
            p.close();
            sb.append(ex);
        }

        return sb;
    }

    public static void log(int moduleId, String msg) {
        // Always goes to the native logger at info, whatever m_useTangoLogs holds, unlike the
        // d/e/i/v/w methods.
        Log.log(info, moduleId, msg);
    }


    /**
     * The flag is static, so the change applies to every later call from any caller.
     */
    public static void setUseTangoLogs(boolean useTangoLogs) {
        Log.m_useTangoLogs = useTangoLogs;
    }

    
    /**
     * Reads the flag again on each call, so toggling it takes effect from the next message onward.
     */
    private static void logTangoOrSystem(int level, int moduleId, String msg) {
        if(Log.m_useTangoLogs) {
            Log.log(level, moduleId, msg);
        } else {
            // Log to system log instead
            println(severity2androidPriority(level), "Tango", "moduleId: " + moduleId + " : " + msg);
        }
    }

    // Maps a severity to the android.util.Log priority value
    private static int severity2androidPriority(int level) {
        // Any level that is not exactly one of the six constants falls back to ERROR.
        int priority = ERROR;

        // trace maps to VERBOSE and fatal to ASSERT; no d/e/i/v/w method here passes fatal, so
        // ASSERT is reached only if another caller uses that value.
        switch (level) {
            case Log.trace:
                priority = VERBOSE;
                break;

            case Log.debug:
                priority = DEBUG;
                break;

            case Log.info:
                priority = INFO;
                break;

            case Log.warn:
                priority = WARN;
                break;

            case Log.error:
                priority = ERROR;
                break;

            case Log.fatal:
                priority = ASSERT;
                break;
        }
        
        // Any value outside the six cases keeps the ERROR default set before the switch.
        return priority;
    }
}
