// Robolectric shadows that stand in for the native methods of the SDK's classes: one per class that
// declares native methods, each handing on to the NativeCore stand-in. Listed in
// robolectric.properties; Robolectric turns System.loadLibrary into a no-op.
package com.cydefen.stubs;

import com.cydefen.sdk.ContentConverter;
import com.cydefen.sdk.MessagingAction;
import com.cydefen.sdk.SessionImpl;
import com.prisatro.ipc.CommunicatorStartActivity;
import com.prisatro.ipc.CommunicatorToService;
import com.prisatro.localstorage.LocalStorage;
import com.prisatro.network.Network;
import com.prisatro.telephony.Telephony;
import com.prisatro.util.Log;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class NativeShadows {

    @Implements(SessionImpl.class)
    public static class ShadowSessionImpl {
        @RealObject private SessionImpl m_session;

        @Implementation protected boolean nativeInit(String appId, String scheme, String secret) { return NativeCore.init(m_session, appId, scheme, secret); }
        @Implementation protected boolean nativeIsInitialized() { return NativeCore.isInitialized(); }
        @Implementation protected boolean nativeCreateSession() { return NativeCore.createSession(); }
        @Implementation protected void nativeDestroySession() { NativeCore.destroySession(); }
        @Implementation protected void nativeUninit() { NativeCore.uninit(); }
        @Implementation protected int nativeAuthenticate() { return NativeCore.authenticate(); }
        @Implementation protected int nativeResetAuthentication() { return NativeCore.resetAuthentication(); }
        @Implementation protected boolean nativeIsAuthenticated() { return NativeCore.isAuthenticated(); }
        @Implementation protected int nativeGetAccessToken() { return NativeCore.getAccessToken(); }
        @Implementation protected void nativeAcceptURI(String url) { NativeCore.acceptURI(url); }
        @Implementation protected int nativeGetMyProfile() { return NativeCore.getMyProfile(); }
        @Implementation protected int nativeGetFriendsProfiles() { return NativeCore.getFriendsProfiles(); }
        @Implementation protected int nativeGetCachedFriends() { return NativeCore.getCachedFriends(); }

        @Implementation protected int nativeSendMessages(String[] recipients, String message, String extra, String link, int[] platforms, MessagingAction[] messagingActions) {
            return NativeCore.sendMessages(recipients, message, extra, link, platforms, messagingActions);
        }

        @Implementation protected int nativeSendMessagesWithContent(String[] recipients, String message, String extra, String link, byte[] data, Map<String, String> dataParams, String contentType, byte[] preview, int flags, String serverKey, ContentConverter converter, String previewLocale) {
            return NativeCore.sendMessagesWithContent(recipients, message, extra, link, data, dataParams, contentType, preview, flags, serverKey, converter, previewLocale);
        }

        @Implementation protected int nativeSendInviteMessage(String[] recipients, String message, String extra) { return NativeCore.sendInvite(recipients, message, extra); }
        @Implementation protected int nativeSendBragMessage(String[] recipients, String message, String extra) { return NativeCore.sendBrag(recipients, message, extra); }
        @Implementation protected int nativeSendGiftMessage(String[] recipients, String message, String extra, String registerLink) { return NativeCore.sendGift(recipients, message, extra, registerLink); }
        @Implementation protected int nativeShare(String json) { return NativeCore.share(json); }
        @Implementation protected byte[] nativeHandleUrl(String url) { return NativeCore.handleUrl(url); }
        @Implementation protected int nativeSetPossessions(String json) { return NativeCore.setPossessions(json); }
        @Implementation protected int nativeGetAllPossessions() { return NativeCore.getAllPossessions(); }
        @Implementation protected int nativeSetRawMetrics(String json) { return NativeCore.setRawMetrics(json); }
        @Implementation protected int nativeGetComputedMetrics(String json) { return NativeCore.getComputedMetrics(json); }
        @Implementation protected int nativeGetLeaderboard(String json) { return NativeCore.getLeaderboard(json); }
        @Implementation protected int nativeValidatePurchase(String itemId, String receipt, String signature) { return NativeCore.validatePurchase(itemId, receipt, signature); }
        @Implementation protected boolean nativeInstallTango() { return NativeCore.installTango(); }
        @Implementation protected boolean nativeTangoIsInstalled() { return NativeCore.tangoIsInstalled(); }
        @Implementation protected boolean nativeTangoHasSdkSupport() { return NativeCore.tangoHasSdkSupport(); }
        @Implementation protected String nativeGetVersion() { return NativeCore.VERSION; }
        @Implementation protected String nativeGetEnvironmentName() { return NativeCore.ENVIRONMENT; }
    }

    @Implements(CommunicatorToService.class)
    public static class ShadowCommunicatorToService {
        @Implementation protected void acceptURI(String uri) { NativeCore.acceptURI(uri); }
        @Implementation protected void appStateChanged(int state) { android.util.Log.v("NativeCore", "app state " + state); }
    }

    @Implements(CommunicatorStartActivity.class)
    public static class ShadowCommunicatorStartActivity {
        @Implementation protected void acceptURI(String uri) { NativeCore.acceptURI(uri); }
    }

    @Implements(LocalStorage.class)
    public static class ShadowLocalStorage {
        @Implementation protected static void setDirs(String filesDir, String cacheDir, String storageDir) { NativeCore.setDirs(filesDir, cacheDir, storageDir); }
    }

    @Implements(Network.class)
    public static class ShadowNetwork extends org.robolectric.shadows.ShadowBroadcastReceiver {
        @Implementation protected void sendNetworkChangeMessage() { NativeCore.networkChanged(); }
    }

    @Implements(Telephony.class)
    public static class ShadowTelephony {
        @Implementation protected void onStateChangedNative(int tangoState) { NativeCore.callStateChanged(tangoState); }
        @Implementation protected void onSmsSentNative(int serial, boolean success, int result, String number) {
            android.util.Log.v("NativeCore", "sms " + serial + " to " + number + " sent: " + success + " (" + result + ")");
        }
    }

    @Implements(Log.class)
    public static class ShadowLog {
        @Implementation protected static boolean addWriter(String logDir) { return NativeCore.addWriter(logDir); }
        @Implementation protected static boolean removeWriter(String logDir) { return NativeCore.removeWriter(logDir); }
        @Implementation protected static void log(int level, int moduleId, String msg) { NativeCore.log(level, moduleId, msg); }
        @Implementation protected static boolean gzCompressFile(String input, String output, int gzipHeader) { return NativeCore.gzCompressFile(input, output, gzipHeader); }
    }
}
