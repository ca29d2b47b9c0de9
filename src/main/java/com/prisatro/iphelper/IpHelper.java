/*
 * Collects device, network, locale and screen facts and returns them as numbers or as
 * NUL-terminated UTF-8 strings written into caller-supplied byte arrays. Most string getters go
 * through getCStr, which truncates to fit the buffer. If a value is missing or a lookup throws,
 * the getter usually leaves the buffer unchanged. Methods that use s_appContext need updateContext
 * to have been called first, and they fail or throw after removeFromPreviousContext. getDevID
 * falls back through three identifiers in turn, and getDevIDBase64 wraps it in a 256-byte buffer
 * and encodes the result.
 */
package com.prisatro.iphelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prisatro.util.Log;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class IpHelper {
	private static String logTag = "IPHELPER";

	/**
	 * Shared by every Context-based getter; null until updateContext runs and again after
	 * removeFromPreviousContext.
	 */
	private static Context s_appContext;

	private static final boolean TANGO_ALLOW_LINKING = false;


	public static void updateContext(Context context)
	{
		Log.e(logTag, "updateContext " + context);
		s_appContext = context;
	}
	
	public static void removeFromPreviousContext()
	{
		s_appContext = null; // this context is soon going to be invalid - nullify so that stale context does not get accidentally used
	}

	/**
	 * Writes each non-loopback IPv4 address as 4 raw bytes, packed one after another, and returns
	 * how many were written. output should have room for at least one 4-byte slot. A
	 * SocketException yields 0.
	 */
	public static int getLocalIpv4Address(byte[] output)
	{
		try {  
			int addrCount = 0;
			Enumeration<NetworkInterface> nifList = NetworkInterface.getNetworkInterfaces();  

			while(nifList.hasMoreElements()) {  
				NetworkInterface ni = nifList.nextElement();
				Enumeration<InetAddress> addrList = ni.getInetAddresses();
				
				while(addrList.hasMoreElements()) {
					InetAddress addr = addrList.nextElement();
					if (!addr.isLoopbackAddress()) {	// include only non-local addrs
						byte[] addrbytes = addr.getAddress();
						// IPv4 addresses have 4 bytes and IPv6 addresses 16, so this keeps only
						// IPv4.
						if (addrbytes.length == 4) {
							output[addrCount*4+0] = addr.getAddress()[0];
							output[addrCount*4+1] = addr.getAddress()[1];
							output[addrCount*4+2] = addr.getAddress()[2];
							output[addrCount*4+3] = addr.getAddress()[3];
							addrCount++;
							
							// stop when there is no room for another 4-byte address
							if ((addrCount + 1) * 4 > output.length) {
								// Example: with a 12-byte output, after 2 addresses (2+1)*4=12
								// still fits, but after 3, 16>12, so it returns 3 with the buffer
								// full.
								return addrCount;
							}
						}
					}
				}
			}  
			return addrCount;  
		} catch(SocketException e) {  
			Log.e(logTag, e.toString());
			return 0;  
		}  
	} 
	
	/**
	 * Any failure, including an unset context, is logged and reported as 0.
	 */
	public static int getDpi()
	{
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) s_appContext.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
    		return metrics.densityDpi;
    	} catch (Exception e) {
    		Log.e(logTag, e.toString());
    		return 0;
    	}  
	}

	/**
	 * Width in pixels from the application's resources; like getScreenHeight it returns 0 when the
	 * lookup throws.
	 */
	public static int getScreenWidth()
	{
		try {   
    		return s_appContext.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    	} catch (Exception e) {
    		Log.e(logTag, e.toString());
    		return 0;
    	}  		
	}

	public static int getScreenHeight()
	{
		try {   
    		return s_appContext.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    	} catch (Exception e) {
    		Log.e(logTag, e.toString());
    		return 0;
    	}  		
	}

	/**
	 * Writes the model and product joined by an underscore, such as MODEL_PRODUCT, truncated to
	 * fit output.
	 */
	public static void getDevName(byte[] output) 
	{
		// add model and product to result
		String result = Build.MODEL + "_" + Build.PRODUCT;
		try {
			getCStr(output, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getOsVersion(byte[] output) 
	{
		String result = Build.VERSION.RELEASE;
		try {
			getCStr(output, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static public int getSdkInt() 
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns true on Android 2.1 (API level 7) and earlier.
	 */
	public static boolean needPersistentConnection() 
	{
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1;
	}
	
	public static void getMACAddr(byte[] output) 
	{
        Log.v(logTag, "getMACAddr");

		// The value is read only after the manager, connection info and address are all non-null;
		// an empty address also leaves output unchanged.
		WifiManager man = (WifiManager) s_appContext.getSystemService(Context.WIFI_SERVICE);
		if(man == null || man.getConnectionInfo() == null || man.getConnectionInfo().getMacAddress() == null)
	    	return; 
		
    	String mac = man.getConnectionInfo().getMacAddress();
    	if(mac == null || mac.length() <= 0) {
    		return;
    	}
    	
    	try {
    		getCStr(output, mac);
    	} catch (Exception e) {
    		Log.e(logTag, "Error performing getCStr: ", e);
    	}
	}
    
    public static void getAndroidID(byte[] output) 
    {
        Log.v(logTag, "getAndroidID");


    	// Only a non-empty id is written; otherwise, or if getCStr fails, an error is logged and
    	// output is left as it was.
    	String androidID = Settings.Secure.getString(s_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

    	if(androidID != null && androidID.length() > 0) {
    		try {
    			getCStr(output, androidID);
    			return;
    		} catch (Exception e) {
    			Log.e(logTag, "Error performing getCStr: ", e);
    		}
    	}
    	
    	Log.e(logTag, "Unable to retrieve a valid Android id");
    }
    
    public static void getAndroidDeviceID(byte[] output)
	{
        Log.v(logTag, "getAndroidDeviceID");

		TelephonyManager phone_manager = (TelephonyManager) s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(phone_manager == null || phone_manager.getDeviceId() == null)
			return;
		
    	String deviceID = phone_manager.getDeviceId();
    	// A device id of "0" is treated as no id, and output is left unchanged.
    	if(deviceID == null || deviceID.length() <= 0 || "0".equals(deviceID)) {
    		return;
    	}
    	
    	try {
    		getCStr(output, deviceID);
		} catch (Exception e) {
			Log.e(logTag, "Error performing getCStr: ", e);
		}
	}
	
	/**
	 * Tries three sources in order, stopping at the first that writes a value: the telephony
	 * device id, then Build.SERIAL on API 9 and later, then the Android id. output[0] must be zero
	 * on entry for the first check to work.
	 */
	public static void getDevID(byte[] output)
	{
        Log.v(logTag, "getDevID");

		int api_level = Build.VERSION.SDK_INT;

		// Try the telephony device id first, then Build.SERIAL, then the Android id.
		getAndroidDeviceID(output);
		// A non-zero first byte means getAndroidDeviceID wrote a non-empty string.
		if(output[0] != 0)
			return;

		// Only retrieve Android Serial if API is at least 9
		if(api_level >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Class<?> c = Class.forName("android.os.Build");
				Field serial = c.getField("SERIAL");
				// SERIAL is a static field, so Field.get ignores its argument; the field is read
				// through reflection rather than named directly.
				String serialno = (String) serial.get(serial);
				if(serialno != null && serialno.length() > 0) {
					try {
						getCStr(output, serialno);
						return;
					} catch (Exception e){
						Log.e(logTag, "Error performing getCStr: ", e);
					}
				}
			} catch (Exception e) {
				Log.e(logTag, "Unable to get build serial information");
			}
		}
        
		// Last fallback; if it also finds nothing, output keeps whatever it held on entry.
		getAndroidID(output);
	}
    
    /**
     * The new 256-byte buffer starts zeroed, so if no source writes anything getString returns an
     * empty string. Returns null only when an exception is thrown.
     */
    public static String getDevIDBase64() 
    {
    	byte [] name = new byte[256];
    	String devname = null;
    	
    	try {
			getDevID(name);
			String txtname = getString(name);
			// NO_WRAP keeps the encoded id on one line with no trailing newline.
			devname = Base64.encodeToString(txtname.getBytes(), Base64.NO_WRAP);
		} catch (Exception e) {
    		Log.e(logTag, "Error performing getString: ", e);
		}
    	
    	return devname;
    }
    
    /**
     * Country codes are upper-cased before being written; getSIMCountryCode does the same with the
     * SIM's value.
     */
    public static void getNetworkCountryCode(byte[] output)
    {
    	try{
    		TelephonyManager manager = (TelephonyManager) s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
    		String isoCode = manager.getNetworkCountryIso().toUpperCase();
    		getCStr(output, isoCode);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public static void getSIMCountryCode(byte[] output)
    {
    	try{
    		TelephonyManager manager = (TelephonyManager) s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
    		String code = manager.getSimCountryIso().toUpperCase();
    		getCStr(output, code);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public static void getLocaleCountryCode(byte[] output)
    {
    	try{
    		String code = Locale.getDefault().getCountry().toUpperCase();
    		getCStr(output, code);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
	public static void getLanguageCode(byte[] output)
	{
		try {
			String lang = Locale.getDefault().getLanguage();
			getCStr(output, lang);
		}catch(Exception e){
    		e.printStackTrace();
    	}
	}
     
    public static void getCarrierInfo(byte[] output)
    {
    	try{
    		TelephonyManager manager = (TelephonyManager) s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
    		
    		// When the SIM is not ready, output becomes an empty C string, so stale contents are
    		// cleared.
    		if(manager.getSimState() == TelephonyManager.SIM_STATE_READY)
    		{
	    		String code = manager.getSimOperator();
	    		if(code != null)
	    		{
	    			// Example: an operator string "310260" splits into "310" and "260", and their
	    			// join, "310260", is written. A string shorter than 3 characters makes
	    			// substring throw, which is caught and printed, and output is left unchanged.
	    			String mcc = code.substring(0, 3);
	    			String mnc = code.substring(3);
	    			getCStr(output, mcc + mnc);
	    		}
    		}
    		else
    			getCStr(output, "");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Writes language and country joined by an underscore, such as "en_US"; an empty country
     * leaves a trailing underscore.
     */
    public static void getLocale(byte[] output)
    {
    	try{
    		String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    		getCStr(output, lang);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	/**
	 * Copies at most output.length-1 bytes and always writes a terminating zero. Example: output
	 * of 4 bytes and "hello" give "hel\0". output must be at least 1 byte long.
	 */
	private static void getCStr(byte[] output, String str) throws Exception {
		byte[] utf8 = str.getBytes("UTF-8");
		int i = 0;
		
		for (; i < utf8.length && i < output.length - 1; i++) {
			output[i] = utf8[i];
		}
		// After the loop, i equals the number of bytes copied, so the terminator sits right after
		// them.
		output[i] = '\0';
	}

	/**
	 * Reads up to the first zero byte, or to the end of the array when there is none, and decodes
	 * those bytes as UTF-8.
	 */
	private static String getString(byte[] utf8) throws Exception {
		int i = 0;
		for (; i < utf8.length && utf8[i] != 0; i++);

		return new String(utf8, 0, i, "UTF-8");
	}
    
    public static boolean isSmartPhone()
    {
    	return true;
    }
    
    /**
     * True only when some activity can handle ACTION_CALL for "tel:" and the phone type is not
     * PHONE_TYPE_NONE.
     */
    public static boolean isTelephonyCapable(){  
        
        TelephonyManager manager = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);  
        
        PackageManager pm = s_appContext.getPackageManager();  
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));  
        
        boolean canHandlePhoneCalls = !(pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty());
        
        return (canHandlePhoneCalls && manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);  
    }
    
    /**
     * True when at least one default activity can handle ACTION_SENDTO for "smsto:".
     */
    public static boolean isSMSCapable(){  
    	
        PackageManager pm = s_appContext.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));  
        
        return !(pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty());  
    }
    
    public static void getUserAgent(byte[] output) 
    {
    	try {
    		String userAgent;
    		// On API 17 and later the static WebSettings lookup is used; older versions create a
    		// WebView to read its user-agent string.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			userAgent = WebSettings.getDefaultUserAgent(s_appContext);
    		} else {
    			WebView webview = new WebView(s_appContext);
    			userAgent = webview.getSettings().getUserAgentString();
    		}
			getCStr(output, userAgent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
