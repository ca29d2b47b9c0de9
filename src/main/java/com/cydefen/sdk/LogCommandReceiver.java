package com.cydefen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Broadcast receiver that passes the data URI of a received log command
 * (logenable, logdisable, logsend) to the Session.
 */
public class LogCommandReceiver extends BroadcastReceiver {
    private static final String TAG = "tango.sdk.LogCommandReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG,"onReceive intent="+intent);
        Uri uri=intent.getData();
        if (uri != null) {
            String open_uri = uri.toString();
            Log.v(TAG,"passing "+open_uri+" to Session");
            SessionFactory.getSession().acceptURI(open_uri);
        }
    }

}
