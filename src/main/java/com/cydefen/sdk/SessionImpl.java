/*
 * Connects an app's session API to a native library. Init loads the library, gives the application
 * context to helper singletons and registers two broadcast receivers; start creates the native
 * session and a worker thread. Each request method calls a native function that returns an integer
 * request id. Asynchronous calls store a callback and AsyncMode for that id, while the Sync
 * variants store BlockingMode and wait on a lock condition. Results arrive through
 * postSessionUpdate, which queues them in responseMap; the worker drains that queue, posting
 * callbacks to the main looper or handing results to a waiting Sync caller. Calls must follow init
 * then start, and stop ends the worker before destroying the native session.
 */
package com.cydefen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.prisatro.adutil.AdUtil;
import com.prisatro.ipc.CommunicatorStartActivity;
import com.prisatro.ipc.CommunicatorToService;
import com.prisatro.ipc.TaskStateController;
import com.prisatro.iphelper.IpHelper;
import com.prisatro.localstorage.LocalStorage;
import com.prisatro.mail.MailSender;
import com.prisatro.network.Network;
import com.prisatro.telephony.Telephony;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TaskStateController so the IPC layer can deliver responses, events and foreground
 * requests straight into this object. Whether context and handler are null tells whether init and
 * start have run.
 */
public class SessionImpl implements Session, TaskStateController {
  private static final String TAG = "tango.sdk.Session";

  /**
   * Seconds a Sync call waits when it is given a wait of zero or less.
   */
  private static final int DEFAULT_TIMEOUT = 5;
  /**
   * Milliseconds the worker waits before it scans responses that it could not dispatch again.
   */
  private static final long RETRY_INTERVAL_MS = 100;
  /**
   * Guards the handoff of blocking responses between the worker thread and the Sync callers.
   * notEmpty is signalled each time a response is stored in blockingResponseMap.
   */
  private final Lock lock = new ReentrantLock();
  private final Condition notEmpty = lock.newCondition();

  /**
   * Both receivers are registered on the application context in initP; these fields keep the
   * registered objects referenced.
   */
  private Network m_networkReceiver;
  private LogCommandReceiver m_logCommandReceiver;
  
  /**
   * Queue of posted responses, keyed by request id and consumed by the worker thread. Its own
   * monitor, not lock, guards the wait/notify among postSessionUpdate, the worker and setStopped.
   */
  private final ConcurrentMap<Integer, Response> responseMap = new ConcurrentHashMap<Integer, Response>();
  /**
   * Results for Sync calls. The worker puts them here and the waiting caller removes them, both
   * under lock.
   */
  private final ConcurrentMap<Integer, Response> blockingResponseMap = new ConcurrentHashMap<Integer, Response>();
  /**
   * Callbacks of async requests, removed once their response has been posted to the main thread.
   */
  private final ConcurrentMap<Integer, Callback> callbackMap = new ConcurrentHashMap<Integer, Callback>();
  /**
   * Tells the worker how to deliver each request id. A queued response whose id has no entry here
   * is not dispatched and stays in responseMap.
   */
  private final ConcurrentMap<Integer, SessionMode> requestModeMap = new ConcurrentHashMap<Integer, SessionMode>();
    
  /**
   * Application context. It is non-null only after a successful initP, so it also serves as the
   * initialized flag.
   */
  private Context context;
  /**
   * Class of the activity that bringToForeground relaunches. Init sets it, and every request that
   * takes an activity overwrites it.
   */
  private Class lastActivity;
  private EventHandler m_eventHandler;
  /**
   * Main-looper handler. It is non-null only between start and stop, so it also serves as the
   * started flag.
   */
  private Handler handler;
  private PostSessionUpdateThread m_thread;

  /**
   * Package-private, so only code in this package can create a session.
   */
  SessionImpl() {}

  @Override
  public synchronized boolean init(Activity activity, String appId, String scheme) {
    Log.v(TAG, "init(activity=" + activity + " appName=" + appId + " callbackScheme=" + scheme + ")");

    // The activity's own class becomes the one brought back to the foreground later.
    if (!initP(activity, appId, scheme, activity.getClass())) {
      return false;
    }
    // Starts with no event handler. If start fails the library stays initialized, so a later start
    // can be retried.
    return start(null);
  }

  @Override
  public synchronized boolean init(Activity activity, String appId, String scheme, EventHandler eh) {
    Log.v(TAG, "init(activity=" + activity + " appName=" + appId + " callbackScheme=" + scheme + " eventHandler=" + eh + ")");

    if (!initP(activity, appId, scheme, activity.getClass())) {
      return false;
    }
    return start(eh);
  }

  @Override
  public synchronized boolean init(Context context, Class activityClass, String appId, String scheme, EventHandler eh) {
    Log.v(TAG, "init(context=" + context + " launchActivity=" + activityClass + " appName=" + appId + " callbackScheme=" + scheme + " eventHandler=" + eh + ")");

    // The given class, not the context's, is the one relaunched by bringToForeground.
    if (!initP(context, appId, scheme, activityClass)) {
      return false;
    }
    return start(eh);
  }

  @Override
  public synchronized boolean init(Context context) {
    String packageName = context.getPackageName();
    
    Log.v(packageName, "init(context=" + context + ")");
    
    // Same already-initialized test as in initP, made early so the metadata is not read again.
    if (this.context != null) {
      Log.v(packageName, "init: already initialized, ignoring");
      return true;
    }
    
    Bundle md;
    try {
      // GET_META_DATA is needed for metaData to be filled in. Without it the Bundle is null and
      // both required keys count as missing.
      md = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(packageName, "init: cannot get metadata: could not find package '"+packageName+"'");
      return false;
    }

    String appId = null;
    String scheme = null;
    String mainClassName = null;
    
    if (md!=null) {
      appId = md.getString("tango_sdk_app_id");
      scheme = md.getString("tango_sdk_scheme");
      mainClassName = md.getString("tango_sdk_main_activity");
    }

    Log.v(packageName, "init: app_id="+appId+" scheme="+scheme+"' main_activity="+mainClassName);

    // TextUtils.isEmpty treats null as empty, so a missing key and an empty value both fail here.
    if (TextUtils.isEmpty(appId)) {
      Log.e(packageName, "init: no metadata key 'tango_sdk_app_id', cannot determine App ID");
      return false;
    }
    if (TextUtils.isEmpty(scheme)) {
      Log.e(packageName, "init: no metadata key 'tango_sdk_scheme', cannot determine App ID");
      return false;
    }

    if (TextUtils.isEmpty(mainClassName)) {
      Log.v(packageName, "init: no metadata key 'tango_sdk_main_activity', detecting action.MAIN");

      // The intent has only ACTION_MAIN and this package, so resolveActivity looks for a main
      // activity within the app. A null result or an empty name ends init with false.
      Intent mainIntent = new Intent(Intent.ACTION_MAIN);
      mainIntent.setPackage(packageName);

      ResolveInfo info = context.getPackageManager().resolveActivity(mainIntent, 0);
    
      if (info!=null && info.activityInfo!=null) {
        mainClassName = info.activityInfo.name;
        Log.v(packageName, "init: detected main activity "+mainClassName);
      }

      if (TextUtils.isEmpty(mainClassName)) {
        Log.e(packageName, "init: cannot detect main activity and no metadata key 'tango_sdk_main_activity'");
        return false;
      }
    }

    Class mainClass = null;
    try {
      // The metadata value must be a fully qualified class name that this class's loader can find.
      // Any lookup failure ends init with false.
      mainClass = Class.forName(mainClassName);
    } catch (Exception e) {
      Log.e(packageName, "init: cannot find class for main activity '"+mainClassName+"' : "+e+".");
      return false;
    }
    
    // Unlike the Activity overloads, this path does not call start, so no session exists until
    // start is called.
    return initP(context, appId, scheme, mainClass);
  }

  @Override
  public synchronized boolean initForNative(Activity activity, String appName, String callbackScheme) {
    Log.v(TAG, "initForNative(activity=" + activity + " appName=" + appName + " callbackScheme=" + callbackScheme + ")");
    // Only initializes. No native session or worker thread exists until start is called.
    return initP(activity, appName, callbackScheme, activity.getClass());
  }

  @Override
  public synchronized boolean initForNative(Context context, Class activityClass, String appName, String callbackScheme) {
    Log.v(TAG, "initForNative(context=" + context + " launchActivity=" + activityClass + " appName=" + appName + " callbackScheme=" + callbackScheme + ")");
    return initP(context, appName, callbackScheme, activityClass);
  }

  private boolean initP(Context context, String appName, String callbackScheme, Class lastActivityClass) {
    Log.v(TAG, "initP(context=" + context + " appName=" + appName + " callbackScheme=" + callbackScheme + ")");

    // Repeated init calls return true without reloading the library or registering receivers
    // again.
    if (this.context != null) {
      Log.w(TAG, "initP: already initialized, ignoring");
      return true;
    }

    try {
      Log.i(TAG, "initP: loading tango_sdk");
      // The library must be loaded before any native method below is called. If loading fails,
      // nothing else has been changed yet.
      System.loadLibrary("tango_sdk");
    } catch (UnsatisfiedLinkError ule) {
      Log.e(TAG, "initP: cannot load tango_sdk: " + ule);
      return false;
    }

    // Only the application context is kept, so the session does not keep an activity alive.
    context = context.getApplicationContext();
    if (!updateDriversContext(context)) {
      Log.e(TAG, "initP: updateDriverContext failed");
      return false;
    }

    // Runs after updateDriversContext, so the helper singletons already hold the context when the
    // native side initializes.
    if (!nativeInit(appName, callbackScheme, "")) {
      Log.e(TAG, "initP: nativeInit failed");
      return false;
    }

    registerNetworkReceiver(context);
    registerLogCommandReceiver(context, callbackScheme);
    this.lastActivity = lastActivityClass;
    // Assigned last, so any earlier failure leaves context null and a later init runs the whole
    // sequence again.
    this.context = context;

    return true;
  }

  @Override
  public boolean isInitialized()
  {
      try {
          // If the library was never loaded, the native call throws UnsatisfiedLinkError, which is
          // reported as false.
          return nativeIsInitialized();
      } catch (UnsatisfiedLinkError e) {
          Log.v(TAG, "SDK JNI library is not loaded");
          return false;
      }
  }
  
  @Override
  public synchronized boolean start(EventHandler eh) {
    Log.v(TAG, "start");
    // A second start does nothing and keeps the first event handler.
    if (handler != null) {
      Log.v(TAG, "start: already started, ingoring");
      return true;
    }
    
    // The native session must exist before the worker starts draining responses for it.
    if (!nativeCreateSession()) {
      Log.e(TAG, "start: nativeCreateSession failed");
      return false;
    }
    
    m_eventHandler = eh;
    // Bound to the main looper, so callbacks and events run on the UI thread whichever thread
    // produced them.
    handler = new Handler(Looper.getMainLooper());
    m_thread = new PostSessionUpdateThread(this);
    m_thread.start();
    return true;
  }
  
  @Override
  public synchronized void stop() {
    Log.v(TAG, "stop");

    if (handler==null) {
      Log.v(TAG, "stop: already stopped, ignoring.");
      return;
    }

    if (m_thread!=null) {
      // The worker is stopped and joined first, so it can no longer post through handler or
      // dispatch responses while the session is torn down.
      m_thread.setStopped();
      try {
        m_thread.join();
      } catch (InterruptedException e) {}
      m_thread = null;
    }

    m_eventHandler = null;

    // Receivers and the init state stay in place, so start can be called again without another
    // init.
    nativeDestroySession();
    
    handler = null;
  }

  private void registerLogCommandReceiver(Context context, String scheme) {
    Log.v(TAG, "Registering LogCommand receiver for scheme "+scheme);
  
    // Matches VIEW intents whose URI uses the app's callback scheme.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme(scheme);
    m_logCommandReceiver = new LogCommandReceiver();
    context.registerReceiver(m_logCommandReceiver, filter);
  }

  private void registerNetworkReceiver(Context context) {
    Log.v(TAG, "Registering Network receiver for "+CONNECTIVITY_CHANGE_ACTION);
  
    // Listens for the system connectivity-change broadcast.
    IntentFilter filter = new IntentFilter(CONNECTIVITY_CHANGE_ACTION);
    m_networkReceiver = new Network();
    context.registerReceiver(m_networkReceiver, filter);
  }

  @Override
  public synchronized void uninit() {
    Log.v(TAG, "uninit");
    Log.w(TAG, "uninit: Uninit is deprectated, calling stop() instead");
    // Tears down only the session; the library and context stay initialized.
    stop();

  }

  // Delegations to native calls
  @Override
  public void acceptURI(String url) {
    nativeAcceptURI(url);
  } 

  @Override
  public int authenticate(final Activity activity, final Callback callback) {
    // Each request method records the calling activity's class so bringToForeground can relaunch
    // it.
    lastActivity = activity.getClass();
    final int requestId = nativeAuthenticate();
    // The callback is stored before the mode. The worker dispatches only once the mode is visible,
    // so it then finds the callback stored here, even if the response was posted before these
    // lines ran.
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response authenticateSync(Activity activity, int wait) {
    lastActivity = activity.getClass();
    int requestId = nativeAuthenticate();
    // Blocks the calling thread for up to wait seconds, or DEFAULT_TIMEOUT when wait is zero or
    // less, and returns either the result or a timeout Response.
    return getBlockingResponse(requestId, wait);
  }
  
  @Override
  public int share(Activity activity, SharingData sharingData, List<String> recipients, Callback callback) {
    String json = sharingData.toJSONStringWithRecipients(activity, recipients);
    // A SharingData that cannot be turned into JSON yields 0, and no native request is made.
    if (json==null) {
      Log.v(TAG, "share(): cannot convert SharingData object into JSON");
      return 0;
    }
    return share(activity, json, callback);
  }
  
  @Override
  public int share(Activity activity, String jsonString, Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeShare(jsonString);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public int resetAuthentication(final Activity activity, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeResetAuthentication();
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response resetAuthenticationSync(Activity activity, int wait) {
    lastActivity = activity.getClass();
    int requestId = nativeResetAuthentication();
    return getBlockingResponse(requestId, wait);
  }
  
  @Override
  public boolean isAuthenticated() {
    return nativeIsAuthenticated();
  }
  
  @Override
  public int getMyProfile(final Activity activity, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeGetMyProfile();
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response getMyProfileSync(Activity activity, int wait) {
    lastActivity = activity.getClass();
    int requestId = nativeGetMyProfile();
    return getBlockingResponse(requestId, wait);
  }
  
  @Override
  public int getFriendsProfiles(final Activity activity, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeGetFriendsProfiles();
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response getFriendsProfilesSync(Activity activity, int wait) {
    lastActivity = activity.getClass();
    int requestId = nativeGetFriendsProfiles();
    return getBlockingResponse(requestId, wait);
  }
  
  @Override
  public int getCachedFriends(final Activity activity, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeGetCachedFriends();
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response getCachedFriendsSync(Activity activity, int wait) {
    lastActivity = activity.getClass();
    int requestId = nativeGetCachedFriends();
    return getBlockingResponse(requestId, wait);
  }  
  
  @Override
  public int sendMessageToRecipients(final Activity activity, final List<String> recipients, final String message, final String extra, final String link, final Map<Platform, MessagingAction> messagingActionsByPlatform, final Callback callback) {
    lastActivity = activity.getClass();

    // Splits the map into two parallel arrays, both filled from the same entry at each index. For
    // example, two entries give platformInts [p0, p1] and messagingActions [a0, a1] in the map's
    // iteration order. A null map gives an empty int array and a null action array.
    int[] platformInts = new int[messagingActionsByPlatform != null ? messagingActionsByPlatform.size() : 0];
    
    MessagingAction[] messagingActions = null;
    if(messagingActionsByPlatform != null) {
    	int actionIndex = 0;
    	messagingActions = new MessagingAction[messagingActionsByPlatform.size()];
    	for (Map.Entry<Platform, MessagingAction> entry: messagingActionsByPlatform.entrySet()) {
    		platformInts[actionIndex] = entry.getKey().getValue();
    		messagingActions[actionIndex++] = entry.getValue();
    	}
    }
    
    // The recipient list is copied into an array for the native call. A null list throws
    // NullPointerException here.
    final int requestId = nativeSendMessages(recipients.toArray(new String[recipients.size()]), message, extra, link, platformInts, messagingActions);
	callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response sendMessageToRecipientsSync(final Activity activity, final int timeout, final List<String> recipients, final String message, final String extra, final String link, final Map<Platform, MessagingAction> messagingActionsByPlatform) {
    lastActivity = activity.getClass();

    int[] platformInts = new int[messagingActionsByPlatform != null ? messagingActionsByPlatform.size() : 0];

    MessagingAction[] messagingActions = null;
    if(messagingActionsByPlatform != null) {
    	int actionIndex = 0;
    	messagingActions = new MessagingAction[messagingActionsByPlatform.size()];
    	for (Map.Entry<Platform, MessagingAction> entry: messagingActionsByPlatform.entrySet()) {
    		platformInts[actionIndex] = entry.getKey().getValue();
    		messagingActions[actionIndex++] = entry.getValue();
    	}
    }

    final int requestId = nativeSendMessages(recipients.toArray(new String[recipients.size()]), message, extra, link, platformInts, messagingActions);
    return getBlockingResponse(requestId, timeout);
  }
  
  @Override
  public int sendMessageToRecipients(final Activity activity, final List<String> recipients, final String message, final String extra, final String link, final byte[] data, final String contentType, final byte[] preview, int flags, final String serverKey, ContentConverter converter, final String previewLocale, final Callback callback)
  {
    // Delegates with null dataParams to the overload that takes parameters.
    return sendMessageToRecipients(activity, recipients, message, extra, link, data, null, contentType, preview, flags, serverKey, converter, previewLocale, callback);
  }
  
  @Override
  public Response sendMessageToRecipientsSync(final Activity activity, final int timeout, final List<String> recipients, final String message, final String extra, final String link, final byte[] data, final String contentType, final byte[] preview, int flags, final String serverKey, final ContentConverter converter, final String previewLocale) {
    // Delegates with null dataParams to the Sync overload that takes parameters.
    return sendMessageToRecipientsSync(activity, timeout, recipients, message, extra, link, data, null, contentType, preview, flags, serverKey, converter, previewLocale);
  }
  
  @Override
  public int sendMessageToRecipients(final Activity activity, final List<String> recipients, final String message, final String extra, final String link, final byte[] data, final Map<String, String> dataParams, final String contentType, final byte[] preview, int flags, final String serverKey, ContentConverter converter, final String previewLocale, final Callback callback)
  {
    lastActivity = activity.getClass();

    // All content arguments, including the ContentConverter, go to the native side in one call
    // that returns the request id.
    int requestId = nativeSendMessagesWithContent(recipients.toArray(new String[recipients.size()]), message, extra, link, data, dataParams, contentType, preview, flags, serverKey, converter, previewLocale);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }

  @Override
  public Response sendMessageToRecipientsSync(final Activity activity, final int timeout, final List<String> recipients, final String message, final String extra, final String link, final byte[] data, final Map<String, String> dataParams, final String contentType, final byte[] preview, int flags, final String serverKey, final ContentConverter converter, final String previewLocale) {
    lastActivity = activity.getClass();

    int requestId = nativeSendMessagesWithContent(recipients.toArray(new String[recipients.size()]), message, extra, link, data, dataParams, contentType, preview, flags, serverKey, converter, previewLocale);
    return getBlockingResponse(requestId, timeout);
  }
  
  @Override
  public int sendInviteMessageToRecipients(final Activity activity, final List<String> recipients, final String message, final String extra, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeSendInviteMessage(recipients.toArray(new String[recipients.size()]), message, extra);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response sendInviteMessageToRecipientsSync(final Activity activity, final int timeout, final List<String> recipients, final String message, final String extra) {
    lastActivity = activity.getClass();
    final int requestId = nativeSendInviteMessage(recipients.toArray(new String[recipients.size()]), message, extra);
    return getBlockingResponse(requestId, timeout);
  }
  
  @Override
  public int sendBragMessageToRecipients(final Activity activity, final List<String> recipients, final String message, final String extra, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeSendBragMessage(recipients.toArray(new String[recipients.size()]), message, extra);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response sendBragMessageToRecipientsSync(final Activity activity, final int timeout, final List<String> recipients, final String message, final String extra) {
    lastActivity = activity.getClass();
    final int requestId = nativeSendBragMessage(recipients.toArray(new String[recipients.size()]), message, extra);
    return getBlockingResponse(requestId, timeout);
  }
  
  @Override
  public int sendGiftMessageToRecipients(final Activity activity, final List<String> recipients, final String message, final String extra, final String registerLink, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeSendGiftMessage(recipients.toArray(new String[recipients.size()]), message, extra, registerLink);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response sendGiftMessageToRecipientsSync(final Activity activity, final int timeout, final List<String> recipients, final String extra, final String registerLink, final String message){
    lastActivity = activity.getClass();
    final int requestId = nativeSendGiftMessage(recipients.toArray(new String[recipients.size()]), message, extra, registerLink);
    return getBlockingResponse(requestId, timeout);
  }
  
  @Override
  public HandleUrlResult handleUrl(String url) {
    // The native side returns bytes that are decoded as UTF-8 and handed to HandleUrlResult.
    byte[] result = nativeHandleUrl(url);
    HandleUrlResult handleUrlResult = null;
    String jsonString = "";
    try {
      jsonString = new String(result, "UTF-8");
      handleUrlResult = new HandleUrlResult(jsonString);
    } catch (UnsupportedEncodingException e) {
        Log.v(TAG, "Unsupported Encoding");
    } 
    return handleUrlResult;
  }
  
  @Override
  public synchronized void cancelRequest(int requestId) {
    // With its mode entry gone, the worker no longer dispatches a response for this id.
    callbackMap.remove(requestId);
    requestModeMap.remove(requestId);
    
  }
  
  @Override
  public boolean installTango() {
    Log.v(TAG, "installTango");
    return nativeInstallTango();  
  }
  
  @Override
  public boolean tangoIsInstalled() {
    Log.v(TAG, "tangoIsInstalled");
    return nativeTangoIsInstalled();
  }

  @Override
  public boolean tangoHasSdkSupport() {
    Log.v(TAG, "tangoHasSdkSupport");
    return nativeTangoHasSdkSupport();
  }
  
  @Override
  public String getVersion() {
    return nativeGetVersion();
  }   

  @Override
  public String getEnvironmentName() {
 return nativeGetEnvironmentName();
}
  
  // Possessions
  @Override
  public int getAllPossessions(final Activity activity, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeGetAllPossessions();
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response getAllPossessionsSync(Activity activity, int timeout) 
  {
    lastActivity = activity.getClass();
    final int requestId = nativeGetAllPossessions();
    return getBlockingResponse(requestId, timeout);
  }
  
  
  @Override
  public int setPossessions(final Activity activity, List<Possession> possessions, Callback callback) 
  {
    lastActivity = activity.getClass();
    // A list that cannot be serialized yields 0 instead of a request id, and no native call is
    // made.
    String jsonArray = convertPossessionsToJSONArray(possessions);
    if(null == jsonArray)
    	return 0;
    final int requestId = nativeSetPossessions(jsonArray);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response setPossessionsSync(Activity activity, int timeout, List<Possession> possessions) 
  {
    lastActivity = activity.getClass();
    String jsonArray = convertPossessionsToJSONArray(possessions);
    if(null == jsonArray)
    	return new Response(0, ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), "List of possessions cannot be represented as JSON object", null);
    final int requestId = nativeSetPossessions(jsonArray);
    return getBlockingResponse(requestId, timeout);
  }

  private String convertPossessionsToJSONArray(List<Possession> possessions)
  {
    // Produces {"Possessions":[...]} with one element per possession's JSON object; an empty list
    // gives an empty array. Any exception, including one from a null list, is logged and turned
    // into null.
    JSONObject json = null;
    try {
    	JSONArray array = new JSONArray();
    	for (Possession possession : possessions)
    	{
    		array.put(possession.getJSONObject());
    	}
    	json = new JSONObject();
    	json.put("Possessions", array);
    	return json.toString();
    } catch (Exception e) {
    	Log.e(TAG, "convertPossessionsToJSONArray failed: "+e);
    	return null;
    }
  }

  // Metrics
  @Override
  public int getComputedMetrics(final Activity activity,
                final List<String> encodedAccountIds, final List<Metrics> metrics, final Callback callback) 
  {
    lastActivity = activity.getClass();
    // Account ids and metrics are serialized together into one payload. If that fails, 0 is
    // returned and no request is made.
    String jsonArray = convertMetricsToComputedJSONArray(encodedAccountIds, metrics);
    if(null == jsonArray)
    	return 0;
    final int requestId = nativeGetComputedMetrics(jsonArray);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    
    return requestId;
  }
  
  @Override
  public int getLeaderboard(final Activity activity, final List<LeaderboardMetric> leaderboardMetrics, final Callback callback) 
  {
    lastActivity = activity.getClass();
    String jsonArray = convertLeaderboardMetricsToJSONArray(leaderboardMetrics);
    if(null == jsonArray)
    	return 0;
    final int requestId = nativeGetLeaderboard(jsonArray);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);

    return requestId;
  }
  
  @Override
  public Response getLeaderboardSync(Activity activity, int timeout, List<LeaderboardMetric> leaderboardMetrics)
  {
	  lastActivity = activity.getClass();
	  // Same failure handling as getComputedMetricsSync, with a message naming leaderboard
	  // metrics.
	  String jsonArray = convertLeaderboardMetricsToJSONArray(leaderboardMetrics);
	  if(null == jsonArray)
	    return new Response(0, ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), "List of leaderboard metrics cannot be represented as JSON object", null);
	  final int requestId = nativeGetLeaderboard(jsonArray);
	  return getBlockingResponse(requestId, timeout);
  }

  @Override
  public Response getComputedMetricsSync(Activity activity, int timeout, List<String> encodedAccountIds, List<Metrics> metrics)
  {
    lastActivity = activity.getClass();
    String jsonArray = convertMetricsToComputedJSONArray(encodedAccountIds, metrics);
    if(null == jsonArray)
    	return new Response(0, ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), "List of metrics cannot be represented as JSON object", null);
    final int requestId = nativeGetComputedMetrics(jsonArray);
    return getBlockingResponse(requestId, timeout);
  }
  
  /**
   * Builds {"ComputedMetrics":[...]} from the leaderboard entries. Any exception yields null.
   */
  private String convertLeaderboardMetricsToJSONArray(List<LeaderboardMetric> leaderboardMetrics)
  {
    String jsonString = null;
    JSONObject json = null;
    try {
    	JSONArray array = new JSONArray();
    	// An empty list gives {"ComputedMetrics":[]}.
    	for (LeaderboardMetric metric : leaderboardMetrics)
    	{
    		array.put(metric.toJSON());
    	}
    	json = new JSONObject();
    	json.put("ComputedMetrics", array);
    	jsonString = json.toString();
    } catch (Exception e) {
    	Log.e(TAG, "convertLeaderboardMetricsToJSONArray failed: "+e);
    }
    return jsonString;
  }
  
  private String convertMetricsToComputedJSONArray(List<String> encodedAccountIds, List<Metrics> metrics)
  {
    // Produces {"EncodedAccountIds":[ids...],"ComputedMetrics":[...]}, with each metric
    // contributing its computed JSON form. A null list or a failing entry makes the whole result
    // null.
    JSONObject json = null;
    JSONArray accountArray = null;
    try {
    	accountArray = new JSONArray();
    	for (String accountId : encodedAccountIds)
    	{
    		accountArray.put(accountId);
    	}
    	JSONArray metricArray = new JSONArray();
    	for (Metrics metricEntry : metrics)
    	{
    		metricArray.put(metricEntry.getComputedJSONObject());
    	}
    	json = new JSONObject();
    	json.put("EncodedAccountIds", accountArray);
    	json.put("ComputedMetrics", metricArray);
    	return json.toString();
    } catch (Exception e) {
    	Log.e(TAG, "convertMetricsToComputedJSONArray failed: "+e);
    	return null;
    }
  }

  @Override
  public int setRawMetrics(final Activity activity, final List<Metrics> metrics, final Callback callback)
  {
    lastActivity = activity.getClass();
    String jsonArray = convertMetricsToRawJSONArray(metrics);
    if(null == jsonArray)
    	return 0;
    final int requestId = nativeSetRawMetrics(jsonArray);
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);

    return requestId;
  }

  @Override
  public Response setRawMetricsSync(Activity activity, int timeout, List<Metrics> metrics)
  {
    lastActivity = activity.getClass();
    String jsonArray = convertMetricsToRawJSONArray(metrics);
    if(null == jsonArray)
    	return new Response(0, ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), "List of metrics cannot be represented as JSON object", null);
    final int requestId = nativeSetRawMetrics(jsonArray);
    return getBlockingResponse(requestId, timeout);
  }
  
  private String convertMetricsToRawJSONArray(List<Metrics> metrics) 
  {
    // Produces {"RawMetrics":[...]} from each entry's raw JSON form, so the same Metrics list
    // gives a different payload here than in the computed variant.
    JSONObject json = null;
    try {
        JSONArray metricArray = new JSONArray();
        for (Metrics metricEntry : metrics)
        {
        	metricArray.put(metricEntry.getRawJSONObject());
        }
        json = new JSONObject();
        json.put("RawMetrics", metricArray);
        return json.toString();
    } catch (Exception e) {
    	Log.e(TAG, "convertMetricsToRawJSONArray failed: "+e);
    	return null;
    }
  }

  @Override
  public int validatePurchase(final Activity activity, final PurchasedItem purchasedItem, final Callback callback) {

    lastActivity = activity.getClass();
    // Item id, receipt and signature go to the native side as three separate strings.
    int requestId = nativeValidatePurchase(purchasedItem.getItemId(), purchasedItem.getReceipt(), purchasedItem.getSignature());    
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);    
    return requestId;
  }
  
  @Override
  public Response validatePurchaseSync(Activity activity, int timeout, PurchasedItem purchasedItem) 
  {
    lastActivity = activity.getClass();
    int requestId = nativeValidatePurchase(purchasedItem.getItemId(), purchasedItem.getReceipt(), purchasedItem.getSignature());    
    return getBlockingResponse(requestId, timeout);
  }

  @Override
  public int getAccessToken(final Activity activity, final Callback callback) {
    lastActivity = activity.getClass();
    final int requestId = nativeGetAccessToken();
    callbackMap.put(requestId, callback);
    requestModeMap.put(requestId, SessionMode.AsyncMode);
    return requestId;
  }
  
  @Override
  public Response getAccessTokenSync(Activity activity, int timeout) {
      lastActivity = activity.getClass();
      final int requestId = nativeGetAccessToken();
      return getBlockingResponse(requestId, timeout);
  }
  
  private boolean updateDriversContext(Context context) {
    Log.v(TAG, "updateDriversContext(" + context + ")");

    if (context == null) {
      Log.e(TAG, "updateDriversContext: invalid parameter, no context");
      return false;
    }

    try {
      // Each helper receives the same application context. An exception from any of them makes
      // initP fail before the native init runs.
      LocalStorage.updateContext(context);
      IpHelper.updateContext(context);
      CommunicatorToService.getInstance().init(context);
      // Registers this object so that the TaskStateController methods below receive responses,
      // events and foreground requests.
      CommunicatorToService.getInstance().setTaskStateController(this);
      CommunicatorStartActivity.getInstance().init(context);
      MailSender.getInstance().init(context);
      Network.updateContext(context);
      AdUtil.updateContext(context, null);
      Telephony.updateContext(context);
    } catch (Exception e) {
      Log.e(TAG, "updateDriverContext failed: " + e);
      return false;
    }

    return true;
  }

  // private methods
    private Response getBlockingResponse(int requestId, int wait) {

        // Setting BlockingMode is what lets the worker hand the result over. Until this line runs,
        // a response for this id stays in responseMap and is retried every RETRY_INTERVAL_MS.
        requestModeMap.put(requestId, SessionMode.BlockingMode);
        Response response = null;
        /* wait for this time in seconds */
        int timeout = wait > 0 ? wait : DEFAULT_TIMEOUT;
        
        // With wait 10 each await lasts up to 10 s. With wait 0 or -1 it lasts 5 s.
        try {
            lock.lock();
            // signalAll wakes every blocked caller, so each one rechecks for its own id. A wake-up
            // meant for another request starts a new await with the full timeout.
            while(!blockingResponseMap.containsKey(requestId)) {
                // give up once the wait has timed out without a response
                if (!notEmpty.await(timeout, TimeUnit.SECONDS) && !blockingResponseMap.containsKey(requestId)) {
                    // Returned from inside the try, so the finally block still unlocks.
                    return new Response(requestId, ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), "operation timeout", null);
                }
            }

            // The result is removed as it is taken, so each one reaches only one caller.
            response = blockingResponseMap.get(requestId);
            blockingResponseMap.remove(requestId);
            
        } 
        
        catch (Exception e) {
            // An interrupt or any other exception while waiting is reported as a timeout.
            response = new Response(requestId, ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), "operation timeout", null);
        } 
        finally {
            lock.unlock();
        }
        return response;
    	
    }

    // TaskStateController implementation
    @Override
    public void postSessionUpdate(final Response response) {
      Log.v(TAG, "postSessionUpdate: rid=" + response.getRequestId());

      synchronized(responseMap) {
        // A later response with the same request id replaces one still queued.
        responseMap.put(response.requestId, response);
        // Wakes the worker thread waiting in run.
        responseMap.notifyAll();
      }
    }

    /**
     * Single consumer of responseMap. start creates and starts it, and stop stops and joins it.
     */
    private class PostSessionUpdateThread extends Thread {

      private SessionImpl m_instance;
      /**
       * Read and written only while holding responseMap's monitor, which makes the change from
       * setStopped visible to the worker.
       */
      private boolean m_running;
  
      public PostSessionUpdateThread(SessionImpl instance) {
        super("PostSessionUpdateThread");
        m_instance = instance;
        m_running = true;
      }

      public void setStopped() {
        synchronized(m_instance.responseMap) {
          m_running = false;
          // Wakes the worker whether it waits on an empty queue or in the retry pause.
          m_instance.responseMap.notifyAll();
        }
      }

      private boolean isRunning() {
        synchronized(m_instance.responseMap) {
          return m_running;
        }
      }
    
      @Override
      public void run() {
        while (isRunning()) {
          // Wait for a response to process
          synchronized (m_instance.responseMap) {
            // Waiting in a loop covers spurious wake-ups and notifications that leave the queue
            // empty.
            while (m_instance.responseMap.isEmpty() && m_running) {
              try {
                m_instance.responseMap.wait();
              } catch (Exception e) {
              }
            }

            // Checked after every wait, so a stop takes effect even while responses are queued;
            // those responses are then left undispatched.
            if (!m_running) {
              Log.v(TAG, "detected stop request, stopping thread");
              return;
            }

            // The whole scan runs under responseMap's monitor, so postSessionUpdate blocks until
            // the scan ends or the retry wait releases the monitor.
            Iterator<Map.Entry<Integer, Response>> it = m_instance.responseMap.entrySet().iterator();
            while(it.hasNext()) {
              Map.Entry<Integer, Response> pairs = it.next();
              Integer rid = pairs.getKey();
              final Response response = pairs.getValue();
              // responses with error code 1 stay queued
              if (m_instance.requestModeMap.containsKey(rid) && 
                  response.getErrorCode().intValue() != 1) {

                if (m_instance.requestModeMap.get(rid) == SessionMode.AsyncMode) {
                  // lookup callback
                  final Callback callback = m_instance.callbackMap.get(response.requestId);
                  if (callback == null) {
                    continue;
                  }
  
                  // callback.process runs later on the main thread; the worker does not wait for
                  // it.
                  Runnable r = new Runnable() {
                    @Override
                    public void run() {
                      callback.process(response);
                    }
                  };
  
                  // callback for Async
                  handler.post(r);
                  m_instance.callbackMap.remove(response.requestId);

                } else {
                  // The handoff takes the lock that Sync callers wait on, so signalAll reaches
                  // them.
                  m_instance.lock.lock();
                  // Blocking Case
                  m_instance.blockingResponseMap.put(rid, response);
                  m_instance.notEmpty.signalAll();
                  m_instance.lock.unlock();
                }            

                // A dispatched entry leaves both maps. Removal through the iterator is allowed on
                // a ConcurrentHashMap during iteration.
                m_instance.requestModeMap.remove(rid);
                it.remove();
              } 
            }

            // Responses still queued wait for a new post or a short while, with the monitor
            // released, instead of being scanned again at once.
            if (!m_instance.responseMap.isEmpty()) {
              try {
                m_instance.responseMap.wait(RETRY_INTERVAL_MS);
              } catch (InterruptedException e) {
              }
            }
          }
        }
      }
    }

    // TaskStateController implementation
    @Override
    public void processEventNotification(final Event event) {
      Log.v(TAG, "processEventNotification: eid=" + event.eventCode);

      // Events that arrive with no handler, before start or after stop, are dropped.
      if (m_eventHandler==null) {
        Log.v(TAG, "processEventNotification: eid=" + event.eventCode + ": no event handler, skipping");
        return;
      }
    
      Runnable r = new Runnable() {
        @Override
        public void run() {
          // stop may have cleared the handler since the post: the event is then skipped.
          EventHandler eventHandler = m_eventHandler;
          if (eventHandler != null) {
            eventHandler.handleEvent(event);
          }
        }
      };
    
      // handler is the main-looper handler created in start.
      handler.post(r);
    }
  
    // TaskStateController implementation
    // bring the caller activity to foreground, if possible; otherwise - launch it
    @Override
    public void bringToForeground() {
      Log.v(TAG, "bringToForeground()");
   
      // Nothing can be launched before initP has stored the context.
      if (context == null) {
        Log.e(TAG, "bringToForeground: no context");
        return;
      }
    
      if (lastActivity==null) {
        Log.e(TAG, "bringToForeground: last activity is not set");
        return;
      }
    
      // Targets the class recorded by init or by the latest request.
      Intent intent = new Intent(context, lastActivity);
      // NEW_TASK is needed because the activity is started from a non-activity context. SINGLE_TOP
      // reuses the instance if it is already on top instead of creating another.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    
      try {
        Log.v(TAG, "bringAppToForeground: " + intent);
        // Launch failures are logged and kept from reaching the IPC caller.
        context.getApplicationContext().startActivity(intent);
      } catch (Exception e) {
        Log.e(TAG, "bringAppToForeground failed: " + e);
      }
    }

  /**
   * Each request native returns the id under which its response is later passed to
   * postSessionUpdate.
   */
  private native int nativeAuthenticate();
  
  private native int nativeResetAuthentication();
  
  private native int nativeGetMyProfile();
  
  private native int nativeGetFriendsProfiles();
  
  private native int nativeGetCachedFriends();
  
  private native void nativeAcceptURI(String url);
    
  private native int nativeSendMessages(String[] recipients, String message, String extra, String link, int[] platforms, MessagingAction[] messagingActions);

  private native int nativeSendMessagesWithContent(String[] recipients, String message, String extra, String link, byte[] data, Map<String, String> dataParams, String contentType, byte[] preview, int flags, String serverKey, ContentConverter converter, String previewLocale);

  private native int nativeSendInviteMessage(String[] recipients, String message, String extra);
  
  private native int nativeSendBragMessage(String[] recipients, String message, String extra);
  
  private native int nativeSendGiftMessage(String[] recipients, String message, String extra, String registerLink);

  /**
   * Returns bytes that handleUrl decodes as UTF-8.
   */
  private native byte[] nativeHandleUrl(String url);
  
  private native int nativeGetAllPossessions();

  private native int nativeShare(String jsonString);
  
  private native int nativeSetPossessions(String possessions);

  private native int nativeGetComputedMetrics(String encodedAccountIds);
  
  private native int nativeGetLeaderboard(String leaderboardMetrics);

  private native int nativeSetRawMetrics(String rawMetrics);
  
  private native int nativeValidatePurchase(String itemId, String receipt, String signature);
  
  private native boolean nativeIsAuthenticated();

  private native boolean nativeInit(String appId, String callbackScheme, String secretKey);
    
  private native boolean nativeIsInitialized();
    
  /**
   * Called only from start; its result decides whether the worker thread is created.
   */
  private native boolean nativeCreateSession();
  
  private native void nativeDestroySession();

  private native void nativeUninit();  
  
  private native boolean nativeInstallTango();

  private native boolean nativeTangoIsInstalled();

  private native boolean nativeTangoHasSdkSupport();
  
  private native int nativeGetAccessToken();
  
  private native String nativeGetVersion();
  
  private native String nativeGetEnvironmentName();
  
  /**
   * Broadcast action matched by the filter in registerNetworkReceiver.
   */
  private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
}
