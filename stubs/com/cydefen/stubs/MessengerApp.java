// Stand-in for the companion messenger app, a host program that is not to be had here. The host's
// part installs its package and its SDK service; on MSG_AUTH_TOKEN_SENT it signs its account in with
// the SocialServer stand-in and sends the reply URI as MSG_ACCEPT_TOKEN to the SDK's
// TokenReceiverService through that service's own binder.
package com.cydefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cydefen.sdk.TokenReceiverService;
import com.prisatro.ipc.CommunicatorToService;

import org.robolectric.Robolectric;

public class MessengerApp {
    private static final int MSG_ACCEPT_TOKEN = 1;

    /** Installs the messenger app with accountId signed in. */
    public static void install(Application application, final String accountId) {
        final String pkg = NativeCore.messengerPackage();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(application.getPackageManager()).installPackage(info);

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == CommunicatorToService.MSG_AUTH_TOKEN_SENT) {
                    reply(Uri.parse(msg.getData().getString("uri")), accountId);
                }
            }
        };
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(pkg, pkg + ".SdkService"), new Messenger(handler).getBinder());
    }

    private static void reply(Uri request, String accountId) {
        String token = SocialServer.signIn(accountId, request.getQueryParameter("app_id"));
        String reply = new Uri.Builder().scheme(request.getQueryParameter("scheme")).authority("auth")
                .appendQueryParameter("rid", request.getQueryParameter("rid"))
                .appendQueryParameter("token", token).build().toString();
        Bundle data = new Bundle();
        data.putString("uri", reply);
        Message msg = Message.obtain(null, MSG_ACCEPT_TOKEN);
        msg.setData(data);
        TokenReceiverService service = Robolectric.setupService(TokenReceiverService.class);
        try {
            new Messenger(service.onBind(new Intent())).send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
