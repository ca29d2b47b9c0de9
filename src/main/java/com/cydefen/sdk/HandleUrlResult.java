/*
 * Parses a JSON result of URL handling into a result type and two string maps, SDK parameters and
 * user parameters. It can also write them back as JSON under the same three keys. The constructor
 * fills every field once. The getters hand out the live maps, so changes made through them show up
 * in later toJSONString output.
 */
package com.cydefen.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleUrlResult {
	private final static String TAG = "tango.sdk.Session";
    private static String keyHandleUrlType = "handle_url_result_type";
    private static String keySdkParameters = "sdk_parameters";
    private static String keyUserParameters= "user_parameters";
	
	
	private HandleUrlResultType handleUrlResultType;
	private Map<String, String> sdkParameters;
	private Map<String, String> userParameters;
	
	public HandleUrlResult(String json) {
		// These defaults are set before parsing. If the JSON is malformed or a key is missing, the
		// object keeps the error type plus whatever entries were read before the failure.
		handleUrlResultType = HandleUrlResultType.HANDLE_URL_RESULT_ERROR;
		sdkParameters = new HashMap<String,String>();
		userParameters = new HashMap<String,String>();
	    try {
	    	JSONObject jsonObject = new JSONObject(json);
	    	// The stored integer is used as a position in the enum's declaration order; for
	    	// example, 0 selects the first constant.
	    	handleUrlResultType = HandleUrlResultType.values()[jsonObject.getInt(keyHandleUrlType)];
	        
			//Parsing Sdk.Parameters
			JSONObject parameters = jsonObject.getJSONObject(keySdkParameters);
			// Every key of the sdk_parameters object is copied with its value read as a string.
			// The user_parameters block below does the same.
			Iterator<String> it = parameters.keys();
			// Parse each key of the object and place it in our map;
			while (it.hasNext()) {
			    String name = it.next();
			    String value = parameters.getString(name);
			    sdkParameters.put(name, value);
			}
			
			//Parsing User Parameters
			JSONObject userParameterJsonObject = jsonObject.getJSONObject(keyUserParameters);
			Iterator<String> i = userParameterJsonObject.keys();
			// Parse each key of the object and place it in our map;
			while (i.hasNext()) {
			    String name = i.next();
			    String value = userParameterJsonObject.getString(name);
			    userParameters.put(name, value);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Cannot parse the json result");
		}
	    
	}
	
	public HandleUrlResultType getHandleUrlResultType() {
		return handleUrlResultType;		
	}
	
	public Map<String, String> getSdkParameters() {
		return sdkParameters;
	}
	
	public Map<String, String> getUserParameters() {
		return userParameters;
	}
	
	public String toJSONString() {
		// convert to a JSON object string; empty on failure
		String json = "";
		JSONObject result = new JSONObject();
		try {
			// The type is written as its getValue() number. On a JSONException the method returns
			// the empty string instead of partial JSON.
			result.put(keyHandleUrlType, handleUrlResultType.getValue());
			result.put(keySdkParameters, new JSONObject(sdkParameters));
			result.put(keyUserParameters, new JSONObject(userParameters));
			json = result.toString();
		} catch (JSONException e) {
		}		
		return json;
	}
    
}
