package com.prisatro.util;

/**
 * Reaches android.util.Log, which com.prisatro.util.Log hides by its name.
 */
public class AndroidUtilLogUnhider {
    public static int println(int priority, String tag, String msg) {
        return android.util.Log.println(priority, tag, msg);
    }
}
