/*
 * Bound service that takes token messages from clients through a Messenger and passes the URI in
 * each one to a session from SessionFactory.
 */
package com.cydefen.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class TokenReceiverService extends Service
{
    final private static String TAG = "tango.sdk.TokenReceiverService";
    /**
     * Clients put this in Message.what to have the message treated as a token; other values go to
     * the base Handler.
     */
    final private static int    MSG_ACCEPT_TOKEN = 1;
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.v(TAG, "handleMessage: " + msg);
            switch (msg.what)
            {
                case MSG_ACCEPT_TOKEN:
                {
                    Log.v(TAG, "MSG_ACCEPT_TOKEN");
                    final String uri = msg.getData().getString("uri");
                    // A message with no "uri" entry in its data Bundle is logged and dropped, with
                    // no session call.
                    if (null == uri)
                    {
                        Log.e(TAG, "MSG_ACCEPT_TOKEN: no 'uri' key in the message");
                    }
                    else
                    {
                        Session session = SessionFactory.getSession();
                        session.acceptURI(uri);
                    }
                }
                break;

                default:
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Every bind returns this one Messenger's binder, so all clients reach the same handler.
     */
    final Messenger m_messenger = new Messenger(new IncomingHandler());

    public IBinder onBind(Intent intent)
    {
        Log.v(TAG, "onBind("+intent+")");
        return m_messenger.getBinder();
    }
}
