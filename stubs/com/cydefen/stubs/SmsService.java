// Stand-in for the device's SMS service (ISms), which Robolectric does not provide: it answers
// subscription 1 as the preferred one, and no to its yes/no questions, so that SmsManager can split
// a message. Sending itself is recorded by Robolectric's ShadowSmsManager.
package com.cydefen.stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

public class SmsService {
    public static void install() {
        Object service = Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("getPreferredSmsSubscription") ? (Object) 1
                        : method.getReturnType() == boolean.class ? (Object) false : null);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", service);
    }
}
