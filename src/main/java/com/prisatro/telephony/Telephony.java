/*
 * Bridges Android telephony to native code through one listener instance. updateContext creates
 * that instance on its first valid call, binds the sent-status receiver to the given context and
 * subscribes to call and service state. Call-state changes are cached in static fields, mapped to
 * small integers and pushed to native code. sendSms registers each outgoing message under a serial
 * and a random code, sends it with a broadcast PendingIntent, and onReceiveSmsSend matches the
 * returned broadcast to run the caller's callback. updateContext must run first; otherwise sendSms
 * reports 622 at once.
 */
package com.prisatro.telephony;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.prisatro.corefacade.coremanagement.CoreManager;
import com.prisatro.corefacade.logger.KeyValueCollection;
import com.prisatro.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor is private, so the only instance is s_self, which both listens for phone state
 * and owns the pending SMS table.
 */
public class Telephony extends PhoneStateListener {
    private static final String TAG = "com.prisatro.telephony.Telephony";
    /**
     * The same action is used for the receiver's IntentFilter and for the intent wrapped in each
     * sent PendingIntent, so the system's sent-status broadcast reaches s_smsReceiver.
     */
    private static final String ACTION_SMS_SENT = "com.prisatro.app.SMS_SENT_ACTION";
    private static final String EXTRA_SERIAL = "com.prisatro.app.SMS_SERIAL";
    private static final String EXTRA_CODE = "com.prisatro.app.SMS_CODE";

    /**
     * Stays null until updateContext gets a context whose TelephonyManager is non-null; after that
     * it is never replaced.
     */
    private static Telephony s_self;
    private static int s_callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Starts as powered off, so isServiceAvailable returns false until the first service-state
     * callback.
     */
    private static int s_serviceState = ServiceState.STATE_POWER_OFF;
    private static TelephonyManager s_telephonyManager = null;
    /**
     * A single receiver instance, unregistered from the old context and registered on the new one
     * on each updateContext.
     */
    private static BroadcastReceiver s_smsReceiver;

    /**
     * Counts up from 0 under the s_self lock; each value keys one entry and is also the
     * PendingIntent request code, so sends get distinct PendingIntents.
     */
    private int     m_smsSerial = 0;
    private Context m_context;

    private class SmsEntry {
        int securityCode;
        String phoneNumber;
        SmsCallback callback;
    }

    /**
     * Pending sends keyed by serial; it is read and changed only inside synchronized(s_self)
     * blocks, and an entry leaves on a matching broadcast or when the send call throws.
     */
    private Map<Integer, SmsEntry> m_smsEntries = new HashMap<Integer, SmsEntry>();

    /**
     * result is the sent broadcast's result code (Activity.RESULT_OK on success), or 714 when
     * sending threw, or 622 when updateContext never succeeded.
     */
    public interface SmsCallback {
        public void onSmsSent(int result, String number);
    }

    /**
     * Static synchronized locks the class object, not s_self, so it does not exclude the
     * instance's synchronized methods.
     */
    public static synchronized void updateContext(Context context) {
        if (context == null) {
            Log.e(TAG, "FATAL: updateContext(context = null)");
        } else {
            s_telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (s_telephonyManager == null) {
                Log.e(TAG, "FATAL: getSystemService() = null");
            } else {
                if (s_self == null) {
                    s_self = new Telephony();
                    s_smsReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            s_self.onReceiveSmsSend(context, intent, getResultCode());
                        }
                    };
                }

                // Skipped on the first call, when no context is bound yet; later calls unregister
                // first so the receiver is never left registered with two contexts.
                if (s_self.m_context != null) {
                    s_self.m_context.unregisterReceiver(s_smsReceiver);
                }

                s_self.m_context = context;

                context.registerReceiver(s_smsReceiver, new IntentFilter(ACTION_SMS_SENT));

                // Seeds the cache so getTangoState is current before the first listener callback.
                s_callState = s_telephonyManager.getCallState();
                s_telephonyManager.listen(s_self, PhoneStateListener.LISTEN_CALL_STATE
                        | PhoneStateListener.LISTEN_SERVICE_STATE);
                Log.v(TAG, "in updateContext(), phone listener is registered");
            }
        }
    }

    /*******************************
     * call state and its listener         
     *******************************/
    @Override
    public synchronized void onCallStateChanged (int state, String incomingNumber) {
        // Updates the cache before onStateChanged reads it, so native code gets the new state.
        s_callState = state;
        onStateChanged();
        super.onCallStateChanged(state, incomingNumber);
    }

    @Override
    public synchronized void onServiceStateChanged(ServiceState state) {
        // Only the state code is kept; isServiceAvailable compares it with STATE_IN_SERVICE.
        s_serviceState = state.getState();
        super.onServiceStateChanged(state);
    }

    public native void onStateChangedNative(int tangoState);    
    
    /**
     * Idle gives 0, ringing 2, off-hook 3; any other value also gives 0, so native code sees an
     * unknown state as idle.
     */
    private static int callState2TangoState(int callState){
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                return 0;
            case TelephonyManager.CALL_STATE_RINGING:
                return 2;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return 3;
            default:
                return 0;
        }
    }
    
    private void onStateChanged() {
        Log.v(TAG, "in onStateChanged(), call state is " + s_callState);
        onStateChangedNative(callState2TangoState(s_callState));
    }
    
    /**
     * Its result is mapped from the cached s_callState, e.g. a cached CALL_STATE_RINGING returns
     * 2.
     */
    public static synchronized int getTangoState(){
        int callState = s_callState;
        
        if (s_telephonyManager != null){
            s_telephonyManager.getCallState();
        }
        Log.v(TAG, "in getTangoState(), call state is " + callState);
        return callState2TangoState(callState);
    }

    /*******************************
     * send sms
     *******************************/
    public static void sendSms(String number, String message, SmsCallback callback) {
        // The callback always runs on one of the three paths: later from the broadcast, now with
        // 714 if sending throws, or now with 622 if there is no instance.
        if (s_self != null) {
            try {
                s_self.sendSms_(number, message, callback);
            }
            catch (Exception e) {
                // create may return null, in which case only the callback is run.
                KeyValueCollection kv = KeyValueCollection.create();
                if (kv != null)
                {
                    kv.add("atm_event_type", "send_sms_exception");
                    kv.add("receiver_number", number);
                    kv.add("exception", e.toString());
                    CoreManager.getService().getCoreLogger().logUIEvent(kv);
                    KeyValueCollection.destroy(kv);
                }
                callback.onSmsSent(714, number);
            }
        }
        else {
            KeyValueCollection kv = KeyValueCollection.create();
            if (kv != null)
            {
                kv.add("atm_event_type", "null_s_self");
                kv.add("receiver_number", number);
                CoreManager.getService().getCoreLogger().logUIEvent(kv);
                KeyValueCollection.destroy(kv);
            }
            callback.onSmsSent(622, number);
        }
    }
    
    /**
     * True when divideMessage splits the text into two or more parts, i.e. it would be sent as a
     * multipart SMS.
     */
    static public boolean willMessageSpanMultipleSMS
    (
        String message
    )
    {
        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> texts = sms.divideMessage(message);
        return texts.size() > 1;
    }

    /**
     * nativeSerial is captured by the callback so native code can match the result to its own
     * request; success is true only for Activity.RESULT_OK.
     */
    public static void sendSmsFromNative(String number, String message, final int nativeSerial) {
        Log.v(TAG, "in sendSMSFromNative(), number is:" + number + " message: " + message + ", serial is " + nativeSerial);
        sendSms(number, message, new SmsCallback() {
            public void onSmsSent(int result, String number) {
                s_self.onSmsSentNative(nativeSerial, result == Activity.RESULT_OK, result, number);
            }
        });
    }

    private native void onSmsSentNative
    (
        int nativeSerial,
        boolean success,
        int result,
        String number
    );

    /**
     * Reads the value cached by onServiceStateChanged; it makes no query of its own.
     */
    public static boolean isServiceAvailable() {
        return s_serviceState == ServiceState.STATE_IN_SERVICE;
    }
    /*******************************
     * singleton
     *******************************/
    private Telephony() {}
    
    /***************************
     * Telemetry
     ***************************/
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSignalStrength(KeyValueCollection kv) {
        // getAllCellInfo needs API 17, so on older devices no signal keys are added.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        List<CellInfo> allCellInfo = s_telephonyManager.getAllCellInfo();
        if(allCellInfo == null || allCellInfo.size() == 0) {
            return;
        }
        // Only the first reported cell is used; a cell of another type adds no keys.
        CellInfo cellInfo = allCellInfo.get(0);
        if (cellInfo instanceof CellInfoLte) {
            kv.add("network", "lte");
            kv.add("dbm", Integer.toString(((CellInfoLte) cellInfo).getCellSignalStrength().getDbm()));
            kv.add("asu", Integer.toString(((CellInfoLte) cellInfo).getCellSignalStrength().getAsuLevel()));
        } else if (cellInfo instanceof CellInfoGsm) {
            kv.add("network", "gsm");
            kv.add("dbm", Integer.toString(((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm()));
            kv.add("asu", Integer.toString(((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel()));
        } else if (cellInfo instanceof CellInfoCdma) {
            kv.add("network","cdma");
            kv.add("dbm", Integer.toString(((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm()));
            kv.add("asu", Integer.toString(((CellInfoCdma) cellInfo).getCellSignalStrength().getAsuLevel()));
        }
    }
    /*******************************
     * internal interface
     *******************************/
    private void sendSms_(String number, String message, SmsCallback callback) {
        Log.v(TAG, "in sendSMS(), number is:" + number + " message: " + message);

        int serial;
        int securityCode;
        // Taking the serial and storing the entry under one lock gives concurrent senders distinct
        // serials and makes the entry visible before any sent broadcast can be handled.
        synchronized (s_self) {
            serial = m_smsSerial;
            m_smsSerial += 1;

            // random code guards the sent-status broadcast against spoofing
            securityCode = new SecureRandom().nextInt();

            SmsEntry entry = new SmsEntry();
            entry.securityCode = securityCode;
            entry.phoneNumber = number;
            entry.callback = callback;
            m_smsEntries.put(serial, entry);
        }

        Intent intent = new Intent(ACTION_SMS_SENT);
        // Only this app's receiver gets the serial and code.
        intent.setPackage(m_context.getPackageName());
        // Both extras come back in the sent broadcast, and onReceiveSmsSend needs both to accept
        // it.
        intent.putExtra(EXTRA_SERIAL, serial);
        intent.putExtra(EXTRA_CODE, securityCode);

        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> texts = sms.divideMessage(message);
        ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
        // A single PendingIntent is put in the list, whatever the number of parts in texts.
        PendingIntent sendIntent = PendingIntent.getBroadcast(m_context, serial, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sendIntents.add(sendIntent);
        Log.v(TAG, "in sendSMS(), sending to number:" + number + " message: " + message + ", serial: " + serial + ", code " + securityCode);
        try {
            sms.sendMultipartTextMessage(number, null, texts, sendIntents, null);
        } catch (RuntimeException e) {
            // No sent broadcast follows a failed send, so its entry goes now.
            synchronized (s_self) {
                m_smsEntries.remove(serial);
            }
            // Rethrown so sendSms catches it, logs it and reports 714.
            throw e;
        }

        // The SMS is on its way: a telemetry read that fails (a missing permission, say) is only
        // logged, so the caller is not told the send failed.
        try {
            KeyValueCollection kv = KeyValueCollection.create();
            if (kv != null)
            {
                kv.add("atm_event_type", "telephony_send_sms");            
                kv.add("receiver_number", number);
                // The security code is logged as unique_id here and in onReceiveSmsSend, so the
                // send and result events can be paired in the logs.
                kv.add("unique_id", Integer.toString(securityCode));
                kv.add("call_state", Integer.toString(s_telephonyManager.getCallState()));
                kv.add("data_activity", Integer.toString(s_telephonyManager.getDataActivity()));
                kv.add("data_state", Integer.toString(s_telephonyManager.getDataState()));
                kv.add("sim_state", Integer.toString(s_telephonyManager.getSimState()));
                kv.add("roam", Boolean.toString(s_telephonyManager.isNetworkRoaming()));
                kv.add("msg_parts", Integer.toString(texts.size()));
                getSignalStrength(kv);

                CoreManager.getService().getCoreLogger().logUIEvent(kv);
                KeyValueCollection.destroy(kv);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "in sendSMS(), telemetry failed: " + e);
        }
    }

    private void onReceiveSmsSend(Context context, Intent intent, int result) {
        // A missing extra reads as -1; serials start at 0 and count up, so an intent without a
        // serial finds no entry.
        int serial = intent.getIntExtra(EXTRA_SERIAL, -1);
        int securityCode = intent.getIntExtra(EXTRA_CODE, -1);
        // Used only in the log line below.
        int errorCode = intent.getIntExtra("errorCode", 195948557);
        KeyValueCollection kv = KeyValueCollection.create();
        if (kv != null)
        {
            kv.add("atm_event_type", "telephony_sms_result_handler");
            kv.add("unique_id", Integer.toString(securityCode));
            kv.add("result_code", Integer.toString(result));
            CoreManager.getService().getCoreLogger().logUIEvent(kv);
            KeyValueCollection.destroy(kv);
        }
        String kv_string = "";
        // Falls back to an empty bundle so the loop simply runs zero times when the intent has no
        // extras.
        Bundle extras = intent.getExtras() == null ? Bundle.EMPTY : intent.getExtras();
        // Builds "key:value;" pairs, e.g. a serial extra of 3 gives "...SMS_SERIAL:3;".
        for (String key : extras.keySet()) {
            kv_string += key;
            kv_string += ":";
            String s = String.valueOf(extras.get(key));
            kv_string += s;
            kv_string += ";";
        }
        Log.v(TAG, "in onReceiveSmsSend(), serial is:" + serial + ", result is: " + result +
                " error code:"+errorCode+ " bundle size:"+ extras.size()+
                " kv: " + kv_string);

        SmsEntry entry = null;
        synchronized (s_self) {
            entry = m_smsEntries.get(serial);
            // A wrong code is treated as no entry; the entry stays stored, so a later broadcast
            // with the right code can still complete it.
            if (entry != null && entry.securityCode != securityCode) {
                Log.w(TAG, "SMS security code mismatched.  Expected: " + entry.securityCode + ", actual " + securityCode);
                entry = null;
            }

            if (entry != null) {
                // Removal under the lock means each serial's callback runs at most once even if
                // its broadcast repeats.
                m_smsEntries.remove(serial);
            }
        }

        // The callback runs after the lock is released, so its code never runs while holding
        // s_self.
        if (entry != null && entry.callback != null) {
            Log.v(TAG, "callback result code:" + result + " phone number: " + entry.phoneNumber);
            entry.callback.onSmsSent(result, entry.phoneNumber);
        }
    }
}
