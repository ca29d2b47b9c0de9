package com.prisatro.adutil;

import android.content.Context;

import com.prisatro.util.Log;

/**
 * Hands the Android advertising ID to native callers as a NUL-terminated UTF-8 string in a buffer
 * the caller supplies.
 */
public class AdUtil {
	private static final String logTag = "AdUtil";

	private static volatile Context s_appContext;
	private static volatile IAdvertisingHelper s_advertisingHelper = null;
	
	public static void updateContext(Context context, IAdvertisingHelper advertisingHelper)
	{
		s_appContext = context;
		s_advertisingHelper = advertisingHelper;
	}
	
	public static void removeFromPreviousContext()
	{
		s_appContext = null; // this context is soon going to be invalid - nullify so that stale context does not get accidentally used
		s_advertisingHelper = null; // this context is soon going to be invalid - nullify so that stale context does not get accidentally used
	}

    public static void getAndroidAdvertisingID(byte[] output) 
    {
    	// when s_advertisingHelper is not available, leave the output unchanged
    	if (s_advertisingHelper != null && s_appContext != null) {
	    	try {
	    		String result = s_advertisingHelper.getAndroidAdvertisingID(s_appContext);
	    		if (result != null) {
	        		getCStr(output, result);
	    		}
	    	} catch (Exception e) {
	    		Log.e(logTag, "Error getting Android AdvertisingID: ", e);
	    	}
    	}
    }
    
    /**
     * Copies at most output.length - 1 bytes, then the terminator. A 5-byte buffer gets "abcd\0"
     * for "abcdefg". The cut counts bytes, so it can split a multi-byte character. output must
     * hold at least one byte.
     */
    private static void getCStr(byte[] output, String str) throws Exception {
    	byte[] utf8 = str.getBytes("UTF-8");
    	int i = 0;
    	for (; i < utf8.length && i < output.length - 1; i++) {
    		output[i] = utf8[i];
    	}
    	output[i] = '\0';
    }
}
