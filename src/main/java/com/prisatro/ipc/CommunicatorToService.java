/*
 * Sends URIs from this SDK to a service in another app, and checks whether that app is installed
 * and which IPC protocol version it supports. init supplies the Context, and setPackageAndScheme
 * supplies the target package and one intent scheme per protocol version. Each method that binds a
 * service or starts an activity logs and returns false when no Context has been set. send binds to
 * the service matched by an ACTION_RUN intent; an AuthTokenReceiverConnection then delivers the
 * URI as a Messenger message and unbinds. Calls in the other direction, acceptURI and
 * appStateChanged, are native methods.
 */
package com.prisatro.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.prisatro.util.Log;

public class CommunicatorToService {

    private String TAG = "CommunicatorToService";

    public final static int MSG_AUTH_TOKEN_SENT = 1;
    public final static int MSG_AUTH_TOKEN_ERROR = 2;
    /**
     * MSG_LAST also sizes m_tangoAPIScheme, giving it slots 0 to 2.
     */
    public final static int MSG_LAST = 2;

    public static final int APP_STATE_FOREGROUND = 1;
    public static final int APP_STATE_BACKGROUND = 2;

    private Context m_context = null;
    private String m_tangoPackageName = null;
    /**
     * Indexed by protocol version: slot 1 holds schemeV1 and slot 2 holds schemeV2, and slot 0 is
     * never written.
     */
    private String[] m_tangoAPIScheme = new String[MSG_LAST+1];
    private TaskStateController m_taskStateController = null;

    private static CommunicatorToService m_singleton = null;

    public static synchronized CommunicatorToService getInstance() {
        if (m_singleton == null) {
            m_singleton = new CommunicatorToService();
        }

        return m_singleton;
    }

    private CommunicatorToService() {
        Log.v(TAG, "constructor");
    }

    // interface for Tango -> SDK calls (callbacks)
    public native void acceptURI(String uri);

    public native void appStateChanged(int state);

    // interface for SDK -> Tango calls

    public void init(Context context) {
        // The log tag gains the host app's package name so that messages from several apps can be
        // told apart; with a null context the default tag stays.
        if (context != null) {
            TAG = context.getApplicationContext().getPackageName() + ".CommunicatorToService";
        }

        Log.v (TAG, "init: " + context);
        m_context = context;
    }

    public void setTaskStateController(TaskStateController taskStateController) {
        Log.v(TAG, "setTaskStateController: " + taskStateController);
        m_taskStateController = taskStateController;
    }

    /**
     * The package and schemes are used by tangoIpcProtocolVersion, canBindToService and
     * tangoIsInstalled, so this should run before those calls.
     */
    public void setPackageAndScheme(String pkg, String schemeV1, String schemeV2) {
        Log.v (TAG, "setPackageAndScheme: pkg=" + pkg + " schemeV1=" + schemeV1 + " schemeV2=" + schemeV2);
        m_tangoPackageName = pkg;
        m_tangoAPIScheme[1] = schemeV1;
        m_tangoAPIScheme[2] = schemeV2;
    }

    // May return false to synchronously signal that it can't be called.
    public boolean send(String intentUri, String destAppId) {
        Log.v(TAG, "send: " + intentUri + ", destAppID='" + destAppId + "'");

        // The data URI is carried in the intent so that it can match the target service's intent
        // filter.
        Uri uri = Uri.parse(intentUri);
        if (uri == null) {
            Log.e(TAG, "Uri cannot parse message '" + intentUri + "'");
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_RUN);
        intent.setDataAndType(uri, "application/data");
        // An empty or null destAppId leaves the intent implicit, and any service matching the
        // action, data and type may be chosen.
        if (! TextUtils.isEmpty(destAppId)) {
            intent.setPackage(destAppId);
        }

        // Each send gets its own connection object holding that URI, so concurrent sends do not
        // share data.
        ServiceConnection conn = new AuthTokenReceiverConnection(intentUri);

        if (m_context == null) {
            Log.e(TAG, "send: no context");
            return false;
        }

        if (!m_context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "bindService() failed for intent " + intent);
            return false;
        }

        // True only means the bind request was accepted; the URI is delivered later in
        // onServiceConnected, and delivery failures there are only logged.
        return true;
    }

    public void bringToForeground() {
        Log.v (TAG, "bringToForeground");

        if (m_taskStateController == null) {
            Log.e (TAG, "bringToForeground: TaskStateController is not set, ignoring");
            return;
        }

        m_taskStateController.bringToForeground();
    }

    /**
     * Tries the newest version first. Example: if only the schemeV1 service can be bound, v=2
     * fails, v=1 succeeds, and 1 is returned; if neither can be bound, 0 is returned.
     */
    public int tangoIpcProtocolVersion() {
        for (int v = 2; v >= 1; v--) {
            if (canBindToService(m_tangoAPIScheme[v])) {
                Log.v (TAG, "Tango supports IPC version " + v);
                return v;
            }
        }
        Log.v (TAG, "Tango does not have SDK support");
        return 0;
    }

    /**
     * Probes by binding for real with BIND_AUTO_CREATE, so a matching service may be created; the
     * anonymous connection unbinds itself as soon as it connects.
     */
    private boolean canBindToService(String scheme)
    {
        if (m_context == null) {
            Log.e(TAG, "canBindToService: no context, returning false");
            return false;
        }

        Uri uri = new Uri.Builder().scheme(scheme).build();

        Intent intent = new Intent(Intent.ACTION_RUN);
        intent.setDataAndType(uri, "application/data");
        // Android 5 and later refuse to bind an implicit service intent.
        intent.setPackage(m_tangoPackageName);

        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                try {
                    m_context.unbindService(this);
                } catch (Exception e) {
                    Log.v(TAG, "unbindService failed: " + e);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };

        // The result reflects only whether the system accepted the bind request, not whether the
        // service later connected.
        boolean res = m_context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        Log.v (TAG, "canBindToService: bindService() for intent " + intent + " returned " + res);
        return res;
    }

    public boolean tangoIsInstalled () {
        if (m_context == null) {
            Log.e(TAG, "tangoIsInstalled: no context, returning false");
            return false;
        }

        PackageManager pm = m_context.getPackageManager();
        boolean res = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed.
            pm.getPackageInfo(m_tangoPackageName, PackageManager.GET_ACTIVITIES);
            Log.v (TAG, "tangoIsInstalled: found package '" + m_tangoPackageName + "'");
            res = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.v (TAG, "tangoIsInstalled: cannot find package '" + m_tangoPackageName + "'");
        }

        return res;
    }

    // private
    private class AuthTokenReceiverConnection implements ServiceConnection {

        /**
         * The URI string passed to send, delivered once when the service connects.
         */
        private String m_data = null;

        public AuthTokenReceiverConnection(String data) {
            m_data = data;
        }

        /**
         * Runs on the main thread once the bind completes: it wraps the URI in a Bundle under the
         * key "uri", sends it through a Messenger built on the binder, then unbinds so that each
         * send uses one short-lived binding.
         */
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.v(TAG, "onServiceConnected()");

            // send a message containing the auth token to the service (Tango)
            if (m_data == null) {
                Log.e (TAG, "Internal error: no token data");
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("uri", m_data);

            // The what field is MSG_AUTH_TOKEN_SENT, and arg1 and arg2 are unused zeros.
            Message msg = Message.obtain(null, MSG_AUTH_TOKEN_SENT, 0, 0);
            msg.setData(bundle);

            Messenger svc = new Messenger(binder);
            try {
                svc.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "send to the service failed: " + e);
            }

            // Unbinding happens even when the send failed, so a failed delivery does not keep the
            // binding alive.
            try {
                m_context.unbindService(this);
            } catch (Exception e) {
                Log.v(TAG, "unbindService() failed: " + e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG, "onServiceDisconnected() (recipient process crashed?)");
        }
    }

    /**
     * Opens a fixed web address with ACTION_VIEW; returns false when there is no Context or when
     * startActivity throws, for example when no activity can handle the intent.
     */
    public boolean installTango() {
        Log.v (TAG, "installTango");

        if (m_context == null) {
            Log.e (TAG, "installTango: no context");
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://install.example/?src=sdk-android"));
        // NEW_TASK lets this start from an application Context as well as an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            m_context.startActivity(intent);
        } catch (Exception e) {
            Log.e (TAG, "installTango: startActivity failed: " + e);
            return false;
        }

        return true;
    }
}
