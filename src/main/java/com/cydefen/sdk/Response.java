/*
 * Holds the outcome of one SDK request: its id, its error code and text, and the result body,
 * which is decoded from UTF-8 bytes and parsed into a JSON object.
 */
package com.cydefen.sdk;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	
    int requestId;
    int errorCode;
    String errorText;
    JSONObject result; 
	
    private final String TAG = "sdk.Response";
	
    public Response() {}
    
    public Response(int requestId, int errorCode, String errorText, byte[] resultString) {
        Log.v(TAG,"Response(requestId="+requestId+" errorCode="+errorCode+" errorText='"+errorText+"')");
            this.requestId = requestId;
            this.errorCode = errorCode;
            this.errorText = errorText;
            // The body is parsed only when errorCode is 0. Any other code gets an empty result
            // object, and the bytes are ignored.
            if ( this.errorCode == 0 ) {
                try {
                    String result_string = new String(resultString, "UTF-8");
                    this.result = new JSONObject(result_string);
                } catch (JSONException e) {
                    Log.e(TAG,"Response(): failed to parse result string: "+e);
                    // A body that is not valid JSON turns the success into the wrapper's
                    // invalid-JSON error with an empty result, so callers see a failure code
                    // instead of a null result.
                    this.errorCode = ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue();
                    this.errorText = "Can't parse result string in Java wrapper";
                    this.result = new JSONObject();
                } catch (UnsupportedEncodingException e) {
                    // On this path the given code is kept and result stays null.
                    Log.e(TAG,"Response(): Un supported Encoding Exception: ");
                }   
            } else {
                this.result = new JSONObject();
            }   
    }
    
    public Integer getRequestId() {
        return requestId;
    }
    
    public Integer getErrorCode() {
        return errorCode;
    }
    
    public String getErrorText() {
        return errorText;
    }
    
    public JSONObject getResult() {
        return result;
    }

}
