package com.cydefen.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The Session interface defines the com.cydefen.sdk API.
 * 
 */
public interface Session {  
    public final static String CONTENT_ROTATION = "me.tango.sdk.content.rotation";
    
    /**
     * Initialize the Tango SDK with a provided app id and callback scheme
     * 
     */
    public boolean init(Activity activity, String appId, String scheme);
    
    
    /**
     * Initialize the Tango SDK for native use with a provided app id and callback scheme
     */
    public boolean initForNative(Activity activity, String appId, String scheme);
    
    
    /**
     * Initialize the Tango SDK for native use with a provided app id and callback scheme.
     * This will primarily be used where the parent activity is not known.
     */
    public boolean initForNative(Context context, Class activityClass, String appId, String scheme);
    
    /**
     * Initialize the Tango SDK with the given context.
     * This will primarily be used where the parent activity is not known.
     */
    public boolean init(Context context);
        
    /**
     * Initialize the Tango SDK with a provided app id, callback scheme and event handler.
     * 
     * @param activity Android activity needed for authentication flow.
     * @param appId application id (provided by Tango)
     * @param scheme the app's URL scheme, on which answers come back
     * @param c closure to receive event notifications from the Session.
     * @return true if initialization is initiated, false otherwise.
     */
    public boolean init(Activity activity, String appId, String scheme, EventHandler c);

    /**
     * Initialize the Tango SDK with a provided app id, callback scheme and event handler.
     * This will primarily be used where the parent activity is not known.
     */
    public boolean init(Context context, Class activityClass, String appId, String scheme, EventHandler c);
    
    /**
     * @return Return initialization status.
     */
    public boolean isInitialized();
    
    /**
     * An explicit start call. It should be called in the
     * same Thread (e.g., Main thread) that Init has been called.
     */
    public boolean start(EventHandler c);
    
    /**
     * An explicit stop call.
     */
    public void stop();

    /**
     * An explicit uninit call. It should be called 
     * after stop 
     */
    public void uninit();
    
    /**
     * Passes a URI, e.g. a log command, to the Session.
     */
    public void acceptURI(String data);
    
    /**
     * Authenticate the current user session.
     * Closure callback will be invoked after completion.
     * 
     * @param activity UI context
     * @param c callback closure to get authentication status
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.
     */
    public int authenticate(Activity activity, final Callback c);
    
    /**
     * Reset the current user session.
     * Closure callback will be invoked after completion.
     * 
     * @param activity UI context
     * @param c callback closure to call after clearing the authentication info
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.
     */
    public int resetAuthentication(Activity activity, final Callback c);

    
    /**
     * Reset the current user session.
     * Call is synchronous.
     * 
     * @param activity UI context
     * @param timeout seconds to wait for the answer, 5 when zero or less
     * @return Response object with error_code specified
     */
    public Response resetAuthenticationSync(Activity activity, final int timeout);

    /**
     * @return true if authenticated, false otherwise.
     */
    public boolean isAuthenticated();
    
    /**
     * Retrieve the Profile object for the authenticated user via the callback closure.
     * 
     * @param activity UI context.
     * @param c callback closure for the user's profile.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
     */
    public int getMyProfile(Activity activity, final Callback c);

    /**
     * Retrieve the Profile object for the authenticated user.
     * Call is synchronous.
     * 
     * @param activity UI context.
     * @param timeout seconds to wait for the answer, 5 when zero or less
     * @return Response object with error_code specified
     */
    public Response getMyProfileSync(Activity activity, int timeout);

    /**
     * Retrieve the Profiles of the authenticated user's friends via the callback closure.
     * 
     * @param activity UI context.
     * @param c callback closure for the user's friends profiles.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
     */
    public int getFriendsProfiles(Activity activity, final Callback c);
    
    
    /**
     * Retrieve the Profiles of the authenticated user's friends.
     * Call is synchronous.
     * 
     * @param activity UI context.
     * @param timeout seconds to wait for the answer, 5 when zero or less
     * @return Response object with error_code specified
     */
    public Response getFriendsProfilesSync(Activity activity, int timeout);
    
    /**
     * Retrieve the cached profiles of the user's friends via the callback closure.
     * 
     * @param activity UI context.
     * @param c callback closure for the user's friends profiles.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
     */
    public int getCachedFriends(Activity activity, final Callback c);
    
    /**
     * Retrieve the cached profiles of the user's friends.
     * Call is synchronous.
     * 
     * @param activity UI context.
     * @param timeout seconds to wait for the answer, 5 when zero or less
     * @return Response object with error_code specified
     */
    public Response getCachedFriendsSync(Activity activity, int timeout);

    /**
     * Share specified message with the specified recipients.
     *                                                
     * @param recipients list of recipients
     * @param message message to be shared.
     * @param c callback closure for the result.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
     */
    public int share(final Activity activity, final SharingData message, final List<String>recipients, final Callback c);
    
    /**
     * Share a message given as a JSON string.
     *                                                
     * @param sharingJson message to be shared, in JSON form.
     * @param c callback closure for the result.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
     */
    public int share(final Activity activity, final String sharingJson, final Callback c);

    /**
     * Authenticate the current device user session.
     * Call is synchronous.
     * 
     * @param activity UI context
     * @param timeout seconds to wait for the answer, 5 when zero or less
     * @return Response object with error_code specified
     */
    public Response authenticateSync(Activity activity, int timeout);
        
    /**
     * Share specified message with the specified recipients.
     *                                                
     * Call is synchronous.    
     *                                                 
     * @param recipients list of recipients
     * @param message message to be shared.
     * @return Response object with error_code specified     
     */
    public Response sendMessageToRecipientsSync(Activity activity,
    		int timeout,
			List<String> recipients,
			String message,
            String linkCaption,
            String notificationMessage,
			Map<Platform,MessagingAction> platformActions);

    /**
     * Share specified message with the specified recipients.
     *                                                
     * @param recipients list of recipients
     * @param message message to be shared.
     * @param callback callback closure for the result.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.   
     */
    public int sendMessageToRecipients(Activity activity,
			List<String> recipients,
			String message,
            String linkCaption,
            String notificationMessage,
			Map<Platform,MessagingAction> platformActions,
			Callback callback);
    
    /**
     * Share specified message with content with the specified recipients.
     *                                                 
     * @param recipients list of recipients
     * @param message message to be shared.
     * @param callback callback closure for the result.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
     */
    public int sendMessageToRecipients(Activity activity,
			List<String> recipients,
			String message,
            String linkCaption,
            String notificationMessage,
            byte [] imageBytes,
            String imageCaption,
            byte [] thumbnailBytes,
            int rotation,
            String uri,
            ContentConverter converter,
			String fallbackIntentUri,
			Callback callback);
    
    /**
     * Share specified message with content and user parameters with the specified recipients.
     *                                                 
     * @param recipients list of recipients
     * @param message message to be shared.
     * @param callback callback closure for the result.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
     */
    public int sendMessageToRecipients(Activity activity,
			List<String> recipients,
			String message,
            String linkCaption,
            String notificationMessage,
            byte [] imageBytes,
            Map<String,String> userParameters,
            String imageCaption,
            byte [] thumbnailBytes,
            int rotation,
            String uri,
            ContentConverter converter,
			String fallbackIntentUri,
			Callback callback);
    
    /**
     * Share specified message with content with the specified recipients.
     *                                                
     * Call is synchronous.    
     *                                                 
     * @param recipients list of recipients
     * @param message message to be shared.
     * @return Response object with error_code specified     
     */
    public Response sendMessageToRecipientsSync(Activity activity,
    		int timeout,
			List<String> recipients,
			String message,
            String linkCaption,
            String notificationMessage,
            byte [] imageBytes,
            String imageCaption,
            byte [] thumbnailBytes,
            int rotation,
            String uri,
            ContentConverter converter,
			String fallbackIntentUri);
    
    /**
     * Share specified message with content and user parameters with the specified recipients.
     *                                                
     * Call is synchronous.    
     *                                                 
     * @param recipients list of recipients
     * @param message message to be shared.
     * @return Response object with error_code specified     
     */
    public Response sendMessageToRecipientsSync(Activity activity,
    		int timeout,
			List<String> recipients,
			String message,
            String linkCaption,
            String notificationMessage,
            byte [] imageBytes,
            Map<String,String> userParameters,
            String imageCaption,
            byte [] thumbnailBytes,
            int rotation,
            String uri,
            ContentConverter converter,
			String fallbackIntentUri);
    
    
   /**
    * Send an invite message to the specified recipients.
     *                                                
     * @param recipients list of recipients
     * @param callback callback closure for the result.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.   
    */
	public int sendInviteMessageToRecipients(
			Activity activity,
			List<String> recipients,
            String linkCaption,
            String notificationMessage,
			Callback callback);

	/**
	 * Send an invite message to the specified recipients.
     *                                                
     * Call is synchronous.    
     *                                                 
     * @param recipients list of recipients
     * @return Response object with error_code specified     
	 */
	public Response sendInviteMessageToRecipientsSync(
			Activity activity,
			int timeout,
			List<String> recipients,
            String linkCaption,
            String notificationMessage);

	/**
	 * Send a brag message to the specified recipients.
     *                                                
     * @param recipients list of recipients
     * @param callback callback closure for the result.
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
	 */
	public int sendBragMessageToRecipients(
			Activity activity,
			List<String> recipients,
            String linkCaption,
            String notificationMessage,
			Callback callback);

	/**
	 * Send a brag message to the specified recipients.
     * 
     * Call is synchronous.    
     *                                                 
     * @param recipients list of recipients
     * @return Response object with error_code specified     
	 */
	public Response sendBragMessageToRecipientsSync(
			Activity activity,
			int timeout,
			List<String> recipients,
            String linkCaption,
            String notificationMessage);

	
	/**
	 * Send specified message to the specified recipients as a gift.
     *                                                
     * @param recipients list of recipients
     * @param message message to be shared.
     * @param callback callback closure for the result.
     * 
     * @return a session Id which then can be used to mark a specific SDK call, e.g., cancellation of the call.     
	 */
	public int sendGiftMessageToRecipients(
			Activity activity,
			List<String> recipients,
			String message,
            String linkCaption,
            String notificationMessage,
			Callback callback);
	
	/**
	 * Send specified message to the specified recipients as a gift.
     * 
     * Call is synchronous.    
     *                                                 
     * @param recipients list of recipients
     * @param message message to be shared.
     * 
     * @return Response object with error_code specified 
	 */
	public Response sendGiftMessageToRecipientsSync(
			Activity activity,
			int timeout,
			List<String> recipients,
            String linkCaption,
            String notificationMessage,
			String message);
	
	/**
	 * Handle a Tango Session transition URL so the session state is updated.
	 * 
	 * @return the result type and the SDK and user parameters of the transition.
	 */	
    public HandleUrlResult handleUrl(String urlString);
    
    /**
     * Gets all possessions of the user.
     */    
    public int getAllPossessions(Activity activity, final Callback c);
    
    /**
     * Gets all possessions of the user.
     * Call is synchronous.    
     *                                                 
     * @param activity
     * @param timeout seconds to wait for the answer, 5 when zero or less
     * @return Response object with error_code specified
     */
    
    public Response getAllPossessionsSync(Activity activity, int timeout);
    
    /**
     * Sets possessions of the user.
     */
    
    public int setPossessions(Activity activity, List<Possession> possessions, final Callback c);
    
    /**
     * 
     * Sets possessions of the user.
     * Call is synchronous.
     * 
     * @param activity
     * @param timeout seconds to wait for the answer, 5 when zero or less
     * @return Response object synchronous call with error_code specified
     */
    
    public Response setPossessionsSync(Activity activity, int timeout, List<Possession> possessions);
    
    /**
     * send a request to the server asking for computed metrics 
     * session uses currently logged in user
     *  
     * @param encodedAccountIds
     * @param metrics
     * @return a session Id which then can be used to mark a specific SDK call
     */
    public int getComputedMetrics(Activity activity, List<String> encodedAccountIds, List<Metrics> metrics, final Callback c);
    
    /**
     * send a request to the server asking for computed metrics 
     * session uses currently logged in user
     *  
     * @param encodedAccountIds
     * @param metrics
     * @return Response object with error_code specified
     */
    public Response getComputedMetricsSync(Activity activity, int timeout, List<String> encodedAccountIds, List<Metrics> metrics);
    
    /**
     * Send a request to the server asking for leaderboard items in the order specified 
     * @param order
     * @return a session Id which then can be used to mark a specific SDK call
     */
    public int getLeaderboard(Activity activity,  List<LeaderboardMetric> order, final Callback c);

    
    /**
     * Send a request to the server asking for leaderboard items in the order specified 
     * @param order
     * @return Response object with error_code specified
     */
    public Response getLeaderboardSync(Activity activity, int timeout, List<LeaderboardMetric> order);
    
    /**
     * set user's Raw metrics on the tango server
     * session uses currently logged in user
     *  
     * @param metrics
     * @return a session Id which then can be used to mark a specific SDK call
     */
    public int setRawMetrics(Activity activity, List<Metrics> metrics, final Callback c);
    
    /**
     * set user's Raw metrics on the tango server
     * session uses currently logged in user
     *  
     * @param metrics
     * @return Response object with error_code specified
     */
    public Response setRawMetricsSync(Activity activity, int timeout, List<Metrics> metrics);
    
    /**
     * Send the purchase details for validation
     *  
     * @param purchaseItem the purchased item
     * @return a session Id which then can be used to mark a specific SDK call
     */
    public int validatePurchase(Activity activity, PurchasedItem purchaseItem, final Callback c);
    
   
    /**
     * Send the purchase details for validation
     *  
     * @param purchaseItem the purchased item
     * @return Response object with error_code specified
     */
    public Response validatePurchaseSync(Activity activity, int timeout, PurchasedItem purchaseItem);
    
    
    /*
     * Try to cancel the request corresponding to callId
     */
    public void cancelRequest(int callId);
    
    public int getAccessToken(Activity activity, final Callback callback);
    
    public Response getAccessTokenSync(Activity activity, int timeout);
    
    /**
     * Launches an install intent for the Tango application.
     * @return true if it is able to start the installation activity, false otherwise.
     */
    public boolean installTango();
    
    /**
     * 
     * @return true if Tango is installed on the current device.  False otherwise.
     */
    public boolean tangoIsInstalled();
 
    /**
     * 
     * @return true if the version of Tango currently installed on the device supports the Tango SDK, false otherwise.
     */
    public boolean tangoHasSdkSupport();
    
    
    /**
     * Gets the Tango SDK version.
     */
	public String getVersion();
	
    /**
     * Gets the Environment in use by the Tango SDK.
     */
	public String getEnvironmentName();


    /*
     * tell the Java session about a response that is potentially relevant 
     * to the caller 
     */
    public void postSessionUpdate(Response response);
    
    /**
     * Propagate EventNotification to Callback from Native layer
     * */
    public void processEventNotification(Event ev);
}
