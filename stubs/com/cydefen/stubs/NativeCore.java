// Stand-in for the SDK's native core library, which is not to be had here. It keeps the
// session's state, answers each request with a Response from its own thread, signs in through the
// messenger app, asks the SocialServer stand-in for the rest, and runs the log commands and the
// drivers' native calls in their plainest form.
package com.cydefen.stubs;

import android.net.Uri;
import android.text.TextUtils;

import com.cydefen.sdk.ContentConverter;
import com.cydefen.sdk.ErrorCode;
import com.cydefen.sdk.Event;
import com.cydefen.sdk.HandleUrlResultType;
import com.cydefen.sdk.MessagingAction;
import com.cydefen.sdk.Platform;
import com.cydefen.sdk.Response;
import com.cydefen.sdk.Session;
import com.cydefen.sdk.SessionImpl;
import com.prisatro.ipc.CommunicatorStartActivity;
import com.prisatro.ipc.CommunicatorToService;
import com.prisatro.mail.LogMail;
import com.prisatro.mail.MailSender;
import com.prisatro.network.Network;
import com.prisatro.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

public class NativeCore {
    private static final String TAG = "NativeCore";
    public static final String VERSION = "stand-in 1.0";
    public static final String ENVIRONMENT = "stand-in";
    public static final String SCHEME_V1 = "tangoapidev";
    public static final String SCHEME_V2 = "tangoapidev2";
    public static final String LOG_FILE = "sdk.log";
    public static final String LOG_MAIL_TO = "sdk-logs@example.com";
    public static final int EVENT_AUTHENTICATED = 1;
    public static final int TANGO_STATE_IDLE = 0;
    public static final int TANGO_STATE_OFFHOOK = 3;

    private static SessionImpl s_session;
    private static String s_appId;
    private static String s_scheme;
    private static boolean s_sessionCreated;
    private static String s_token;
    private static int s_nextRequestId = 1;
    private static String s_storageDir;
    private static String[] s_dirs;
    private static JSONArray s_cachedFriends = new JSONArray();
    private static final Set<String> s_writers = new CopyOnWriteArraySet<String>();
    private static ExecutorService s_thread;

    interface Request {
        JSONObject run(String token) throws Exception;
    }

    /** Forgets all state, the server's too: a host's new start. */
    public static synchronized void reset() {
        if (s_thread != null) {
            s_thread.shutdownNow();
        }
        s_thread = null;
        s_session = null;
        s_appId = s_scheme = s_token = s_storageDir = null;
        s_dirs = null;
        s_sessionCreated = false;
        s_nextRequestId = 1;
        s_cachedFriends = new JSONArray();
        s_writers.clear();
        SocialServer.reset();
    }

    public static String messengerPackage() {
        return ReflectionHelpers.getStaticField(CommunicatorStartActivity.class, "TANGO_PACKAGE");
    }

    // lifecycle

    static synchronized boolean init(SessionImpl session, String appId, String scheme, String secret) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scheme)) {
            return false;
        }
        s_session = session;
        s_appId = appId;
        s_scheme = scheme;
        CommunicatorToService.getInstance().setPackageAndScheme(messengerPackage(), SCHEME_V1, SCHEME_V2);
        return true;
    }

    static synchronized boolean isInitialized() {
        return s_appId != null;
    }

    static synchronized boolean createSession() {
        s_sessionCreated = isInitialized();
        return s_sessionCreated;
    }

    static synchronized void destroySession() {
        s_sessionCreated = false;
    }

    static synchronized void uninit() {
        destroySession();
        s_appId = s_scheme = null;
    }

    // answers

    private static synchronized int nextRequestId() {
        return s_nextRequestId++;
    }

    private static synchronized void answer(final int requestId, final int code, final String text, final JSONObject result) {
        if (s_thread == null) {
            s_thread = Executors.newSingleThreadExecutor();
        }
        final SessionImpl session = s_session;
        s_thread.execute(new Runnable() {
            public void run() {
                byte[] bytes = result == null ? null : result.toString().getBytes(StandardCharsets.UTF_8);
                session.postSessionUpdate(new Response(requestId, code, text, bytes));
            }
        });
    }

    private static int error(ErrorCode code, String text) {
        int requestId = nextRequestId();
        answer(requestId, code.getValue(), text, null);
        return requestId;
    }

    /** A request that needs the sign-in token: run on the core's thread, then answered. */
    static int request(final Request request) {
        final String token;
        synchronized (NativeCore.class) {
            token = s_token;
        }
        if (token == null) {
            return error(ErrorCode.TANGO_SDK_NOT_AUTHENTICATED, "not authenticated");
        }
        final int requestId = nextRequestId();
        try {
            answer(requestId, 0, "", request.run(token));
        } catch (Exception e) {
            answer(requestId, ErrorCode.TANGO_SDK_INVALID_ARGUMENT.getValue(), e.toString(), null);
        }
        return requestId;
    }

    // sign-in

    static int authenticate() {
        CommunicatorToService communicator = CommunicatorToService.getInstance();
        if (!communicator.tangoIsInstalled()) {
            return error(ErrorCode.TANGO_SDK_TANGO_APP_NOT_INSTALLED, "messenger app not installed");
        }
        int version = communicator.tangoIpcProtocolVersion();
        if (version == 0) {
            return error(ErrorCode.TANGO_SDK_TANGO_APP_NO_SDK_SUPPORT, "messenger app has no SDK support");
        }
        int requestId = nextRequestId();
        String uri = new Uri.Builder().scheme(version == 2 ? SCHEME_V2 : SCHEME_V1).authority("authenticate")
                .appendQueryParameter("rid", Integer.toString(requestId))
                .appendQueryParameter("app_id", s_appId)
                .appendQueryParameter("scheme", s_scheme).build().toString();
        boolean sent = version == 2 ? communicator.send(uri, messengerPackage())
                : CommunicatorStartActivity.getInstance().send(uri);
        if (!sent) {
            answer(requestId, ErrorCode.TANGO_SDK_IPC_SEND_FAILED.getValue(), "cannot reach the messenger app", null);
        }
        return requestId;
    }

    static synchronized boolean isAuthenticated() {
        return s_token != null;
    }

    static int resetAuthentication() {
        synchronized (NativeCore.class) {
            s_token = null;
            s_cachedFriends = new JSONArray();
        }
        int requestId = nextRequestId();
        answer(requestId, 0, "", new JSONObject());
        return requestId;
    }

    static int getAccessToken() {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                return new JSONObject().put("AccessToken", token);
            }
        });
    }

    /** Sign-in replies (rid and token) and log commands (action). */
    static void acceptURI(String uriString) {
        Log.v(TAG, "acceptURI: " + uriString);
        Uri uri = Uri.parse(uriString);
        String action = uri.getQueryParameter("action");
        if (action != null) {
            logCommand(action);
            return;
        }
        String rid = uri.getQueryParameter("rid");
        String token = uri.getQueryParameter("token");
        if (rid == null || token == null || SocialServer.account(token) == null) {
            Log.e(TAG, "acceptURI: not a valid sign-in reply: " + uriString);
            return;
        }
        JSONObject result;
        synchronized (NativeCore.class) {
            s_token = token;
            try {
                result = new JSONObject().put("Account", SocialServer.profile(token));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer(Integer.parseInt(rid), 0, "", result);
        s_session.processEventNotification(new Event(EVENT_AUTHENTICATED));
        CommunicatorToService.getInstance().bringToForeground();
    }

    // profiles

    static int getMyProfile() {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                return new JSONObject().put("Profile", SocialServer.profile(token));
            }
        });
    }

    static int getFriendsProfiles() {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                JSONArray friends = SocialServer.friends(token);
                synchronized (NativeCore.class) {
                    s_cachedFriends = friends;
                }
                return new JSONObject().put("Friends", friends);
            }
        });
    }

    static int getCachedFriends() {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                synchronized (NativeCore.class) {
                    return new JSONObject().put("Friends", s_cachedFriends);
                }
            }
        });
    }

    // messages

    /** The link each message carries: handleUrl parses it back. */
    private static String link(String type, Map<String, String> userParameters) {
        Uri.Builder builder = new Uri.Builder().scheme(s_scheme).authority("message")
                .appendQueryParameter("sdk_type", type).appendQueryParameter("sdk_app_id", s_appId);
        if (userParameters != null) {
            for (Map.Entry<String, String> parameter : userParameters.entrySet()) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return builder.build().toString();
    }

    private static int send(final String type, final String[] recipients, final String message, final String linkCaption,
            final String notification, final Map<String, String> userParameters, final JSONObject extra) {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                JSONObject json = extra == null ? new JSONObject() : extra;
                json.put("Type", type).put("Message", message).put("LinkCaption", linkCaption)
                        .put("Notification", notification).put("Link", link(type, userParameters));
                return SocialServer.deliver(token, recipients, json);
            }
        });
    }

    /** Each platform's action URL and MIME type, by the platform's name. */
    private static JSONObject actions(Map<Platform, MessagingAction> actions) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Platform, MessagingAction> action : actions.entrySet()) {
            json.put(action.getKey().name(), new JSONObject().put("Url", action.getValue().getActionUrl())
                    .put("Mime", action.getValue().getMimeType()));
        }
        return json;
    }

    static int sendMessages(String[] recipients, String message, String linkCaption, String notification,
            int[] platforms, MessagingAction[] platformActions) {
        Map<Platform, MessagingAction> actions = new HashMap<Platform, MessagingAction>();
        for (int i = 0; i < platforms.length; i++) {
            for (Platform platform : Platform.values()) {
                if (platform.getValue() == platforms[i]) {
                    actions.put(platform, platformActions[i]);
                }
            }
        }
        try {
            return send("message", recipients, message, linkCaption, notification, null,
                    new JSONObject().put("Actions", actions(actions)));
        } catch (JSONException e) {
            return error(ErrorCode.TANGO_SDK_INVALID_ARGUMENT, e.toString());
        }
    }

    static int sendMessagesWithContent(String[] recipients, String message, String linkCaption, String notification,
            byte[] data, Map<String, String> userParameters, String contentType, byte[] preview, int rotation,
            String serverKey, ContentConverter converter, String fallbackUri) {
        try {
            String url = SocialServer.upload(data);
            JSONObject extra = new JSONObject().put("Content", url).put("ContentType", contentType);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(ContentConverter.CONTENT_URL, url);
            params.put(ContentConverter.CONTENT_MIME_TYPE, contentType);
            params.put(Session.CONTENT_ROTATION, Integer.toString(rotation));
            if (preview != null) {
                String thumbnailUrl = SocialServer.upload(preview);
                extra.put("Thumbnail", thumbnailUrl);
                params.put(ContentConverter.CONTENT_THUMBNAIL_URL, thumbnailUrl);
                params.put(ContentConverter.CONTENT_THUMBNAIL_MIME_TYPE, contentType);
            }
            if (converter != null) {
                Map<Platform, MessagingAction> actions = converter.processConvert(params);
                if (actions != null) {
                    extra.put("Actions", actions(actions));
                }
            }
            extra.put("Fallback", fallbackUri);
            return send("message", recipients, message, linkCaption, notification, userParameters, extra);
        } catch (JSONException e) {
            return error(ErrorCode.TANGO_SDK_INVALID_ARGUMENT, e.toString());
        }
    }

    static int sendInvite(String[] recipients, String linkCaption, String notification) {
        return send("invite", recipients, null, linkCaption, notification, null, null);
    }

    static int sendBrag(String[] recipients, String linkCaption, String notification) {
        return send("brag", recipients, null, linkCaption, notification, null, null);
    }

    static int sendGift(String[] recipients, String message, String linkCaption, String notification) {
        return send("gift", recipients, message, linkCaption, notification, null, null);
    }

    /** Posts the shared texts, attachment and parameters to the recipients or the display target. */
    static int share(final String sharingJson) {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                JSONObject sharing = new JSONObject(sharingJson);
                JSONObject post = new JSONObject();
                for (String key : new String[] {"caption_text", "link_text", "notification_text", "attachment"}) {
                    if (sharing.has(key)) {
                        post.put(key, sharing.get(key));
                    }
                }
                Map<String, String> userParameters = new HashMap<String, String>();
                JSONObject parameters = sharing.optJSONObject("parameters");
                for (Iterator<String> it = parameters == null ? null : parameters.keys(); it != null && it.hasNext();) {
                    String key = it.next();
                    userParameters.put(key, parameters.getString(key));
                }
                post.put("Type", "share").put("Link", link("share", userParameters));
                JSONArray recipients = sharing.optJSONArray("recipients");
                if (recipients == null) {
                    return SocialServer.post(token, sharing.optString("display_target", "my_feed"), post);
                }
                String[] to = new String[recipients.length()];
                for (int i = 0; i < to.length; i++) {
                    to[i] = recipients.getString(i);
                }
                return SocialServer.deliver(token, to, post);
            }
        });
    }

    static byte[] handleUrl(String url) {
        JSONObject result = new JSONObject();
        try {
            Uri uri = Uri.parse(url);
            JSONObject sdk = new JSONObject();
            JSONObject user = new JSONObject();
            boolean ours = s_scheme != null && s_scheme.equals(uri.getScheme()) && uri.isHierarchical();
            if (ours) {
                for (String key : uri.getQueryParameterNames()) {
                    (key.startsWith("sdk_") ? sdk : user).put(key, uri.getQueryParameter(key));
                }
            }
            result.put("handle_url_result_type", (ours ? HandleUrlResultType.HANDLE_URL_RESULT_SUCCESS
                    : HandleUrlResultType.HANDLE_URL_RESULT_ERROR).getValue());
            result.put("sdk_parameters", sdk).put("user_parameters", user);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    // possessions, metrics, purchases

    static int setPossessions(final String json) {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                JSONArray items = new JSONObject(json).getJSONArray("Possessions");
                return new JSONObject().put("Possessions", SocialServer.setPossessions(token, items));
            }
        });
    }

    static int getAllPossessions() {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                return new JSONObject().put("Possessions", SocialServer.possessions(token));
            }
        });
    }

    static int setRawMetrics(final String json) {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                JSONArray metrics = new JSONObject(json).getJSONArray("RawMetrics");
                for (int i = 0; i < metrics.length(); i++) {
                    JSONObject metric = metrics.getJSONObject(i);
                    SocialServer.recordMetric(token, metric.getString("MetricId"), metric.getDouble("Value"));
                }
                return new JSONObject().put("Recorded", metrics.length());
            }
        });
    }

    static int getComputedMetrics(final String json) {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                JSONObject asked = new JSONObject(json);
                JSONArray accounts = asked.getJSONArray("EncodedAccountIds");
                JSONArray metrics = asked.getJSONArray("ComputedMetrics");
                JSONArray result = new JSONArray();
                for (int a = 0; a < accounts.length(); a++) {
                    for (int m = 0; m < metrics.length(); m++) {
                        JSONObject metric = metrics.getJSONObject(m);
                        JSONArray rollUps = metric.getJSONArray("RollUps");
                        for (int r = 0; r < rollUps.length(); r++) {
                            Double value = SocialServer.rollUp(accounts.getString(a), metric.getString("MetricId"), rollUps.getInt(r));
                            if (value != null) {
                                result.put(new JSONObject().put("AccountId", accounts.getString(a))
                                        .put("MetricId", metric.getString("MetricId"))
                                        .put("RollUp", rollUps.getInt(r)).put("Value", value));
                            }
                        }
                    }
                }
                return new JSONObject().put("ComputedMetrics", result);
            }
        });
    }

    /** Ranks the account and its friends by each metric's roll-up, descending unless ascending. */
    static int getLeaderboard(final String json) {
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                JSONArray metrics = new JSONObject(json).getJSONArray("ComputedMetrics");
                JSONArray boards = new JSONArray();
                for (int m = 0; m < metrics.length(); m++) {
                    final JSONObject metric = metrics.getJSONObject(m);
                    final Map<String, Double> values = new HashMap<String, Double>();
                    for (String id : SocialServer.accountAndFriends(token)) {
                        Double value = SocialServer.rollUp(id, metric.getString("MetricId"), metric.getInt("RollUp"));
                        if (value != null) {
                            values.put(id, value);
                        }
                    }
                    List<String> ranked = new ArrayList<String>(values.keySet());
                    final int sign = metric.optBoolean("Ascending") ? 1 : -1;
                    Collections.sort(ranked, new Comparator<String>() {
                        public int compare(String a, String b) {
                            return sign * Double.compare(values.get(a), values.get(b));
                        }
                    });
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < ranked.size(); i++) {
                        items.put(new JSONObject().put("Rank", i + 1).put("AccountId", ranked.get(i))
                                .put("Value", values.get(ranked.get(i))));
                    }
                    boards.put(new JSONObject().put("MetricId", metric.getString("MetricId"))
                            .put("RollUp", metric.getInt("RollUp")).put("Items", items));
                }
                return new JSONObject().put("Leaderboard", boards);
            }
        });
    }

    static int validatePurchase(final String itemId, final String receipt, String signature) {
        if (!SocialServer.isPaid(receipt)) {
            return error(ErrorCode.TANGO_SDK_PURCHASE_NOT_VALID, "purchase not paid");
        }
        return request(new Request() {
            public JSONObject run(String token) throws Exception {
                return new JSONObject().put("ItemId", itemId).put("Valid", true);
            }
        });
    }

    // the messenger app's presence

    static boolean installTango() {
        return CommunicatorToService.getInstance().installTango();
    }

    static boolean tangoIsInstalled() {
        return CommunicatorToService.getInstance().tangoIsInstalled();
    }

    static boolean tangoHasSdkSupport() {
        return CommunicatorToService.getInstance().tangoIpcProtocolVersion() > 0;
    }

    // log commands and the drivers' native calls

    private static void logCommand(String action) {
        String dir;
        synchronized (NativeCore.class) {
            dir = s_storageDir;
        }
        if (action.equalsIgnoreCase("logenable")) {
            Log.setUseTangoLogs(true);
            Log.addWriter(dir);
        } else if (action.equalsIgnoreCase("logdisable")) {
            Log.removeWriter(dir);
            Log.setUseTangoLogs(false);
        } else if (action.equalsIgnoreCase("logsend")) {
            String log = new File(dir, LOG_FILE).getAbsolutePath();
            if (Log.gzCompressFile(log, log + ".gz", 1)) {
                MailSender.getInstance().prepare(new LogMail(new String[] {LOG_MAIL_TO},
                        "SDK log of " + s_appId, "The SDK log is attached.", log + ".gz"));
            }
        }
    }

    static synchronized void setDirs(String filesDir, String cacheDir, String storageDir) {
        s_dirs = new String[] {filesDir, cacheDir, storageDir};
        s_storageDir = storageDir;
    }

    /** The files, cache and storage folders that LocalStorage gave. */
    public static synchronized String[] dirs() {
        return s_dirs;
    }

    static boolean addWriter(String logDir) {
        return logDir != null && s_writers.add(logDir);
    }

    static boolean removeWriter(String logDir) {
        return s_writers.remove(logDir);
    }

    static synchronized void log(int level, int moduleId, String msg) {
        for (String dir : s_writers) {
            try (FileWriter writer = new FileWriter(new File(dir, LOG_FILE), true)) {
                writer.write(System.currentTimeMillis() + " level=" + level + " module=" + moduleId + " " + msg + "\n");
            } catch (IOException e) {
                android.util.Log.e(TAG, "log: " + e);
            }
        }
    }

    static boolean gzCompressFile(String input, String output, int gzipHeader) {
        try (InputStream in = new FileInputStream(input);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(output))) {
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            android.util.Log.e(TAG, "gzCompressFile: " + e);
            return false;
        }
    }

    static void networkChanged() {
        Log.i(TAG, "network changed: type " + Network.getNetworkStatus() + " BSSID " + Network.getNetworkBSSID());
    }

    static void callStateChanged(int tangoState) {
        Log.v(TAG, "call state " + tangoState);
        if (tangoState == TANGO_STATE_OFFHOOK) {
            Network.enforce3GWhileInCall();
        } else if (tangoState == TANGO_STATE_IDLE) {
            Network.restoreCustomerWifiSettingAfterCall();
        }
    }
}
