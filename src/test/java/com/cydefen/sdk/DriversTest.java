/*
 * Exercises the SDK's device drivers under Robolectric. It checks which storage and cache
 * directories LocalStorage picks and keeps, and how the connectivity receiver and Network track
 * the active network and Wi-Fi access point. It also checks how the phone call state switches
 * Wi-Fi, and how Telephony sends SMS and routes the sent-status broadcast back to the right
 * callback. Each test uses the app, activity and session from SessionTestBase and calls
 * session.init where the drivers need it. State is pushed in through shadows, and idle() is called
 * before asserting, so receivers have run. Log output is checked through ShadowLog under the SDK's
 * log tag.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.prisatro.localstorage.LocalStorage;
import com.prisatro.network.Network;
import com.prisatro.telephony.Telephony;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class DriversTest extends SessionTestBase {

    /**
     * True when any message logged under the SDK's tag since the last ShadowLog.clear contains the
     * text as a substring.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Tango").stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Builds a NetworkInfo for the given type whose detailed and coarse states agree, both
     * CONNECTED or both DISCONNECTED, with subtype 0 and marked available.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Sets the active network and broadcasts CONNECTIVITY_ACTION with the same info as its extra,
     * so a receiver sees the same network whichever source it reads. idle() lets the receiver run.
     */
    private void connectivityChange(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    @Test
    public void storageIsChosenOnceAndKept() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With external storage unmounted, the first choice falls to the private "storage" dir,
        // and the cache falls to the internal cache dir.
        String internal = LocalStorage.getStorageDir(app);
        assertEquals(app.getDir("storage", Context.MODE_PRIVATE).getAbsolutePath(), internal);
        assertFalse(LocalStorage.isUsingExternalStorage(app));
        assertEquals(app.getCacheDir().getAbsolutePath(), LocalStorage.getCacheDir(app));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounting external storage afterwards leaves the storage dir as first chosen, while
        // getCacheDir follows the current state on each call and now returns the external cache.
        assertEquals(internal, LocalStorage.getStorageDir(app));
        assertEquals(app.getExternalCacheDir().getAbsolutePath(), LocalStorage.getCacheDir(app));

        // Clearing the LocalStorage preferences makes the next init choose again, now with
        // external storage mounted. The dirs handed to the native core show the new choice:
        // external storage at index 2 and external cache at index 1.
        app.getSharedPreferences("LocalStorage", Context.MODE_PRIVATE).edit().clear().commit();
        session.init(activity, "app-id", "myscheme");
        String[] dirs = com.cydefen.stubs.NativeCore.dirs();
        assertEquals(app.getExternalFilesDir("storage").getAbsolutePath(), dirs[2]);
        assertEquals(app.getExternalCacheDir().getAbsolutePath(), dirs[1]);
        assertTrue(LocalStorage.isUsingExternalStorage(app));
    }

    @Test
    public void networkChangesAndWifiDuringACall() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo accessPoint = ShadowWifiInfo.newInstance();
        shadowOf(accessPoint).setBSSID("aa:bb:cc:dd:ee:ff");
        // The Wi-Fi connection reports a known BSSID and Wi-Fi is switched on before init, so the
        // later checks compare against this access point.
        shadowOf(wifi).setConnectionInfo(accessPoint);
        wifi.setWifiEnabled(true);
        session.init(activity, "app-id", "myscheme");

        // A connected Wi-Fi change sets the status to TYPE_WIFI, which is 1 as the log line shows,
        // and records the BSSID. An access point without that BSSID does not match.
        connectivityChange(network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(ConnectivityManager.TYPE_WIFI, Network.getNetworkStatus());
        assertEquals("aa:bb:cc:dd:ee:ff", Network.getNetworkBSSID());
        assertTrue(logged("network changed: type 1 BSSID aa:bb:cc:dd:ee:ff"));
        assertTrue(new Network().isSameWifiAccessPoint(accessPoint));
        assertFalse(new Network().isSameWifiAccessPoint(ShadowWifiInfo.newInstance()));

        // A call while on Wi-Fi leaves Wi-Fi on.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(wifi.isWifiEnabled());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        ShadowLog.clear();
        // A disconnected Wi-Fi change is not logged as a network change. Only the connected mobile
        // change that follows resets the BSSID to an empty string, and after that the old access
        // point no longer matches.
        connectivityChange(network(ConnectivityManager.TYPE_WIFI, false));
        assertFalse(logged("network changed"));
        connectivityChange(network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals("", Network.getNetworkBSSID());
        assertFalse(new Network().isSameWifiAccessPoint(accessPoint));

        // Off Wi-Fi, the call turns Wi-Fi off and its end puts the user's setting back.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(3, Telephony.getTangoState());
        assertFalse(wifi.isWifiEnabled());
        // The return to IDLE is the only step between these two asserts, so it is what switches
        // Wi-Fi back on.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void smsSentResultReachesItsCallbackOnce() {
        final List<String> results = new ArrayList<String>();
        Telephony.SmsCallback callback = new Telephony.SmsCallback() {
            public void onSmsSent(int result, String number) { results.add(result + " " + number); }
        };
        // Before the SMS stub is installed and before init, sendSms calls back at once with result
        // 622 for the number, with no idle needed. It still logs a UI event of type null_s_self.
        Telephony.sendSms("555", "before init", callback);
        assertEquals("622 555", results.get(0));
        assertTrue(logged("UI event: atm_event_type=null_s_self receiver_number=555"));

        // Once the SMS service stub is installed and the session is initialised, the text goes out
        // as a multipart message to 555, and a telephony_send_sms event is logged.
        com.cydefen.stubs.SmsService.install();
        session.init(activity, "app-id", "myscheme");
        Telephony.sendSms("555", "hello", callback);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("555", sent.getDestinationAddress());
        assertTrue(logged("atm_event_type=telephony_send_sms receiver_number=555"));
        // The saved intent of the first sent PendingIntent is the status broadcast. It names the
        // app's own package, so it is delivered inside the app.
        Intent result = shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
        assertEquals(app.getPackageName(), result.getPackage());

        // A sent-status broadcast without the extras, or with a null one, is logged and ignored.
        app.sendOrderedBroadcast(new Intent("com.prisatro.app.SMS_SENT_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        app.sendOrderedBroadcast(new Intent("com.prisatro.app.SMS_SENT_ACTION").putExtra("errorCode", (String) null), null, null, null, Activity.RESULT_OK, null, null);
        idle();

        // This copy has its SMS_CODE extra changed by one, so it matches no pending send, and the
        // callback count stays at the single pre-init result.
        Intent spoofed = new Intent(result).putExtra("com.prisatro.app.SMS_CODE", result.getIntExtra("com.prisatro.app.SMS_CODE", 0) + 1);
        app.sendOrderedBroadcast(spoofed, null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals(1, results.size());
        // The real intent delivers RESULT_OK, which is -1, giving "-1 555". Sending it a second
        // time adds nothing, so the list ends as ["622 555", "-1 555"].
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        idle();
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals(java.util.Arrays.asList("622 555", Activity.RESULT_OK + " 555"), results);

        ShadowLog.clear();
        // A send from native carries the id 7 and reports to the native stub rather than to a Java
        // callback. The stub logs "sms 7 to 556 sent: true (-1)", where -1 is RESULT_OK.
        Telephony.sendSmsFromNative("556", "from native", 7);
        PendingIntent sentIntent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        app.sendOrderedBroadcast(shadowOf(sentIntent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertTrue(ShadowLog.getLogsForTag("NativeCore").stream().anyMatch(item -> item.msg.equals("sms 7 to 556 sent: true (-1)")));

        // The SMS goes out even when the telemetry after it can't read the phone state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Telephony.sendSms("557", "no phone state", callback);
        sentIntent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        app.sendOrderedBroadcast(shadowOf(sentIntent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        // The callback still fires and gives the third result, after the pre-init 622 and the
        // first OK.
        assertEquals(Activity.RESULT_OK + " 557", results.get(2));
        assertEquals(3, results.size());

        assertFalse(Telephony.willMessageSpanMultipleSMS("short"));
        // A 400-character string, made by turning a new char array's '\0' chars into 'x', must
        // span more than one SMS, while "short" fits in one.
        assertTrue(Telephony.willMessageSpanMultipleSMS(new String(new char[400]).replace('\0', 'x')));
    }
}
