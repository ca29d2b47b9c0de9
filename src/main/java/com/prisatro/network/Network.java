/*
 * Tracks the device's active network and Wi-Fi access point, and turns Wi-Fi off during a call,
 * then restores it afterwards. updateContext must run first: it caches the connectivity and Wi-Fi
 * managers, the user's Wi-Fi setting and the active network in static fields. As a broadcast
 * receiver, onReceive updates those same fields on each connected-network event and then calls the
 * native sendNetworkChangeMessage. enforce3GWhileInCall and restoreCustomerWifiSettingAfterCall
 * bracket a call and share an enforcement flag and the saved Wi-Fi setting. Every access to the
 * static state holds the class lock.
 */
package com.prisatro.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prisatro.util.FileLogger;
import com.prisatro.util.Log;

public class Network extends BroadcastReceiver {
    private static final String TAG = "com.prisatro.network.Network";

    private static ConnectivityManager s_connectivityManager;
    private static NetworkInfo m_networkInUse = null;
    private static WifiManager m_wifiManager;
    private static boolean m_customWifiSetting = false;
    private static boolean m_beingEnforced = false;
    private static WifiInfo m_wifiInUse = null;
    
    /**
     * A null context only logs and changes nothing. The Wi-Fi manager is fetched only when a
     * connectivity manager is obtained. m_wifiInUse is set only when the active network is Wi-Fi;
     * otherwise any earlier value stays.
     */
    public static synchronized void updateContext(Context context) {
        if (context != null) {
            s_connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (s_connectivityManager != null) {
                m_wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }
            if (s_connectivityManager != null && m_wifiManager != null) {
                // Snapshot of whether the user had Wi-Fi on; restoreCustomerWifiSettingAfterCall
                // puts Wi-Fi back to this value.
                m_customWifiSetting = getCustomerWifiSetting();
            	m_networkInUse = s_connectivityManager.getActiveNetworkInfo();
            	if (m_networkInUse != null) {
            		String text = "Connectivity Manager set " + m_networkInUse.toString() + " ";
            		if (m_networkInUse.getType()==ConnectivityManager.TYPE_WIFI
            			&& m_wifiManager.getConnectionInfo()!=null) {
            			m_wifiInUse = m_wifiManager.getConnectionInfo();
            			text += "Wifi " + m_wifiInUse.getBSSID() ;
            		}
            		Log.i(TAG, text);
					FileLogger.toFile(text);
            	}          	
                
            } else {
                Log.e(TAG, "FATAL: getSystemService() = null");
            }
        } else {
            Log.e(TAG, "FATAL: updateContext(context = null)");
        }

    }

    public void onReceive(Context context, Intent intent) {
        // The state is static and shared with the static methods, so all of them lock the class.
        synchronized (Network.class) {
            if (s_connectivityManager == null) {
                // ignore events that arrive before updateContext() has run
                Log.i(TAG, "Ignoring pre-init network event (normal during reboot)");
                return;
            }

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	Log.v(TAG, "Handling CONNECTIVITY_ACTION");
    			FileLogger.toFile("Handling CONNECTIVITY_ACTION");
                NetworkInfo networkInfo;

                networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                // only networks that are actually connected are reported as a change
                if (networkInfo != null && networkInfo.isConnected()) {
                   if (m_networkInUse!=null) {
    					String text = "old network " + m_networkInUse.toString();
    					Log.v(TAG, text);
    					FileLogger.toFile(text);
                	} 
                	{
    					String text = "send network changed " + networkInfo.toString()+ " ";
                		m_networkInUse = networkInfo;
                		// For a non-Wi-Fi network the cached access point is cleared, so
                		// isSameWifiAccessPoint then returns false and getNetworkBSSID returns an
                		// empty string.
                		if (networkInfo.getType()==ConnectivityManager.TYPE_WIFI) {
                			m_wifiInUse = m_wifiManager.getConnectionInfo();
                			text += "Wifi " + m_wifiInUse.getBSSID() + " ";
                		}
                		else m_wifiInUse = null;        		
    					Log.v(TAG, text);
    					FileLogger.toFile(text);
                	}
                	// Runs while the class lock is held; calls from the same thread back into the
                	// synchronized static methods still proceed, because Java monitors are
                	// reentrant.
                	sendNetworkChangeMessage();
                }
            	else {
    				String text = "ignored unconnected network change ";
            		if (networkInfo != null)
            			text += networkInfo.toString();
    				Log.v(TAG, text);
    				FileLogger.toFile(text);
            	}
            }
        }
    }
    /**
     * Compares BSSID strings exactly; returns false when either side lacks a BSSID, for example
     * when the cached network is not Wi-Fi.
     */
    public boolean isSameWifiAccessPoint(WifiInfo info) {
    	if (info == null || info.getBSSID() == null)
    		return false;
    	synchronized (Network.class) {
    		return ((m_wifiInUse != null && m_wifiInUse.getBSSID() != null) && (m_wifiInUse.getBSSID().compareTo(info.getBSSID()) == 0));
    	}
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or -1 when
     * updateContext has not run, there is no active network, or it is not available. Example:
     * available Wi-Fi gives TYPE_WIFI.
     */
    public static synchronized int getNetworkStatus() {
        int rc = -1;

        if (s_connectivityManager == null) {
            Log.e(TAG, "FATAL: s_connectivityManager() = null");
            return rc;
        }

        NetworkInfo networkInfo = s_connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            Log.e(TAG, "FATAL: getActiveNetworkInfo() = null");
            return rc;
        }

        if (networkInfo.isAvailable()) {
            rc = networkInfo.getType();
        }

        return rc;
    }

    /**
     * Uses the same checks and the same -1 result as getNetworkStatus, but returns the network's
     * subtype.
     */
    public static synchronized int getNetworkSubtype() {
        int rc = -1;

        if (s_connectivityManager == null) {
            Log.e(TAG, "FATAL: s_connectivityManager() = null");
            return rc;
        }

        NetworkInfo networkInfo = s_connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            Log.e(TAG, "FATAL: getActiveNetworkInfo() = null");
            return rc;
        }

        if (networkInfo.isAvailable()) {
            rc = networkInfo.getSubtype();
        }

        return rc;
    }
    
    /**
     * Returns an empty string when no Wi-Fi access point is cached; otherwise the cached BSSID.
     */
    public static synchronized String getNetworkBSSID() {
    	if (m_wifiInUse==null) {
            Log.e(TAG, "FATAL: m_wifiInUse() = null");
    		return "";
    	}
    	else return m_wifiInUse.getBSSID();
    }
    public native void sendNetworkChangeMessage();
    
    /**
     * A repeated call while enforcement is active returns at once, so the saved setting is not
     * overwritten with the already-disabled state. Otherwise Wi-Fi is turned off only when the
     * cached active network is not Wi-Fi; on Wi-Fi nothing changes and the flag stays false.
     * Returns true in every case.
     */
    public static synchronized boolean enforce3GWhileInCall() {
    	if (m_beingEnforced)
    		return true;
    	
		// Saved before Wi-Fi is disabled so that the restore step can bring back the user's state.
		m_customWifiSetting = getCustomerWifiSetting();
    	
    	if (s_connectivityManager != null && m_wifiManager != null && m_networkInUse!=null
    			&& m_networkInUse.getType()!=ConnectivityManager.TYPE_WIFI) {
            try {
        		m_wifiManager.setWifiEnabled(false);
        		m_beingEnforced = true;
        		Log.i(TAG, "enforce3GInCall disabled Wifi");
            } catch (RuntimeException ex) {
                Log.e(TAG, "Caught RuntimeException exception on disable Wifi service: ", ex);
            }
    	}

		return true;
    }
    
    /**
     * Clears the flag first, then changes Wi-Fi only if its current state differs from the saved
     * one. Example: saved true, currently disabled, so Wi-Fi is enabled again; saved false,
     * currently disabled, so nothing is done.
     */
    public static synchronized boolean restoreCustomerWifiSettingAfterCall() {
    	m_beingEnforced = false;

    	if (m_wifiManager!=null && m_wifiManager.isWifiEnabled() != m_customWifiSetting) { 	
    		try {
    			m_wifiManager.setWifiEnabled(m_customWifiSetting); 
	            Log.v(TAG, "restore CustomerWifiSettingAfterCall() to " + m_customWifiSetting);  
    		} catch (RuntimeException ex) {
                Log.e(TAG, "Caught RuntimeException exception on restoring Wifi service: ", ex);
            }
    	} 
    	
    	return true;
    }    
    
    /**
     * Treats Wi-Fi as on when it is enabled or still enabling, so a call that starts mid-enable
     * saves "on". Returns false before updateContext has obtained the Wi-Fi manager.
     */
    public static synchronized boolean getCustomerWifiSetting() {
    	boolean wifiSetting = false;
    	if (m_wifiManager == null) {
    		return wifiSetting;
    	}
    	
    	if (m_wifiManager.isWifiEnabled()) {
    		 wifiSetting = true;
    	} else {
    		if (m_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
    				|| m_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
   		 		wifiSetting = true;	
    		}	
    	}

    	return wifiSetting;
    }
}
