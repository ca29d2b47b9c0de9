package com.prisatro.osutil;

import com.prisatro.util.Log;

public class OSUtilWrapper {

    static final String TAG = "OSUtilWrapper";

    /**
     * Sets new thread priority for a certain thread
     * @return true on success, false otherwise
     */
    public static boolean setPriority(int tid, int nativePr) {
        try {
            // Only IllegalArgumentException becomes false; any other exception thrown by
            // setThreadPriority reaches the caller.
            android.os.Process.setThreadPriority(tid, nativePr);
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed setting priority for thread tid=" + tid +
                    " prio=" + nativePr + " called from thread id " +
                    Thread.currentThread().getId() + " thread name " +
                    Thread.currentThread().getName());
            return false;
        }
    }

    /**
     * Gets the thread priority of a certain thread
     * @return thread priority on success or Integer.MAX_VALUE if failed
     */
    public static int getPriority(int tid) {
      // Integer.MAX_VALUE is the failure sentinel. It is returned unchanged when getThreadPriority
      // throws, and it is also the prio value in the error log.
      int nativePr = Integer.MAX_VALUE;
      try {
          nativePr = android.os.Process.getThreadPriority(tid);
      } catch (IllegalArgumentException e) {
          Log.e(TAG, "Failed getting priority for thread tid=" + tid +
                  " prio=" + nativePr + " called from thread id " +
                  Thread.currentThread().getId() + " thread name " +
                  Thread.currentThread().getName());
      }
      return nativePr;
    }

}
