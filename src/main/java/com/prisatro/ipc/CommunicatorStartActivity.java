/*
 * Posts a URI as an activity-launching intent a short time after it is requested, so the caller's
 * thread is not blocked while the activity starts. init stores the Context and creates the Handler
 * that does the delayed work. send only queues a message, and sendOperation turns it into an
 * ACTION_RUN intent on the handler's thread. For one scheme, sendOperation first starts the
 * Startup activity of the package in TANGO_PACKAGE when no process of that name is found. init
 * must run before send; otherwise send returns false.
 */
package com.prisatro.ipc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.prisatro.util.Log;

import java.util.List;

public class CommunicatorStartActivity {

    private static final String TAG = "Tango.CommunicatorStartActivity";

    private static final int MSG_SEND = 1;
    private static final String TANGO_PACKAGE = "com.prisatro.rockdev";

    /**
     * Lazily created in getInstance; the class keeps one shared instance.
     */
    private static CommunicatorStartActivity m_singleton = null;

    private Handler m_handler;

    public static synchronized CommunicatorStartActivity getInstance() {
        if (m_singleton == null) {
            m_singleton = new CommunicatorStartActivity();
        }

        return m_singleton;
    }

    Activity m_observer;
    Context m_context;

    private CommunicatorStartActivity() {
        m_observer = null;
        m_context = null;
        Log.v(TAG, "constructor");
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that calls init, so sendOperation
     * later runs on that thread.
     */
    public void init(Context context) {
        Log.v(TAG, "init: context=" + context);
        m_context = context;

        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG, "handleMessage what=" + msg.what);
                if (msg.what == MSG_SEND) {
                    sendOperation((String) msg.obj);
                }
            }
        };
    }

    public void registerObserver(Activity observer) {
        m_observer = observer;
    }

    public void unregisterObserver(Activity observer) {
        m_observer = null;
    }

    public native void acceptURI(String uri);

    // returns false if send is not possible (no Context, or interrupted by the handler / Looper)
    public boolean send(String intentUri) {
        Log.v(TAG, "send: " + intentUri);

        // init sets m_context and m_handler together, so this check also keeps m_handler from
        // being used before it exists.
        if (m_context == null) {
            Log.e(TAG, "send: no context, maybe not initialized?");
            return false;
        }

        // send the message with the delay of 300ms during which the application can handle other stuff
        Message msg = Message.obtain(m_handler, MSG_SEND, intentUri);
        // sendMessageDelayed returns false when the handler's Looper is exiting, and send passes
        // that result on to its caller.
        return m_handler.sendMessageDelayed(msg, 300);
    }

    // private: this is the message processing part of the send() method
    private void sendOperation(String intentUri) {
        Log.v(TAG, "sendOperation: " + intentUri);
        Uri uri = Uri.parse(intentUri);
        // FLAG_ACTIVITY_NEW_TASK is needed because m_context may not be an Activity, and
        // startActivity from a non-Activity context requires a new task.
        Intent intent = new Intent(Intent.ACTION_RUN);
        intent.setDataAndType(uri, "application/data");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The launcher is started before the data intent, so the target app is already starting
        // when the URI intent arrives; failures of either start are only logged.
        if (uri.getScheme().equals("tangoapidev") && isAppRunning(TANGO_PACKAGE) == false) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.setComponent(new ComponentName(TANGO_PACKAGE, TANGO_PACKAGE + ".Startup"));
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                m_context.startActivity(mainIntent);
            } catch (Exception e) {
                Log.e(TAG, "startAuthTokenActivity: " + e);
            }
        }

        try {
            m_context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "startAuthTokenActivity: " + e);
        }
    }

    /**
     * Returns false when there is no Context or no ActivityManager; otherwise true only if some
     * running process name equals packageName exactly.
     */
    private boolean isAppRunning(String packageName) {
        if (m_context == null) {
            Log.e(TAG, "isAppRunning: no context");
            return false;
        }

        ActivityManager mgr = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mgr == null) {
            Log.e(TAG, "isAppRunning: can't get Activity Manager, maybe wrong context?");
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
        for (int i = 0; i < processes.size(); i++) {
            if (processes.get(i).processName.equals(packageName)) {
                Log.v(TAG, "isAppRunning: found a process for " + packageName);
                return true;
            }
        }

        return false;
    }
}
