/*
 * Tests how IpHelper copies device data into C-style byte buffers. The default locale is cut to
 * fit and given a zero terminator, the device id falls back from a placeholder value to the build
 * serial, and the first non-loopback IPv4 address is written into a buffer that has room for only
 * one address.
 */
package com.prisatro.iphelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IpHelperTest {

    /**
     * Reads the buffer as a zero-terminated string, or as the whole buffer when it holds no zero
     * byte.
     */
    private static String cString(byte[] buffer) {
        int end = 0;
        while (end < buffer.length && buffer[end] != 0) end++;
        return new String(buffer, 0, end);
    }

    @Test
    public void aCutStringKeepsItsTerminator() {
        Locale saved = Locale.getDefault();
        // fr_CA is five characters, so a 4-byte buffer keeps the first three plus the terminator.
        Locale.setDefault(new Locale("fr", "CA"));
        byte[] out = new byte[] {9, 9, 9, 9};
        IpHelper.getLocale(out);
        // The default locale is restored before asserting, so a failure cannot leave fr_CA in
        // place for later tests.
        Locale.setDefault(saved);
        assertArrayEquals(new byte[] {'f', 'r', '_', 0}, out);
    }

    @Test
    public void getDevIdFallsThroughToTheNextSource() {
        Context context = RuntimeEnvironment.getApplication();
        IpHelper.updateContext(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Build.SERIAL is a static final field, so the test sets it through reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "serial-42");

        // A device id of "0" is passed over, and the serial is used instead.
        shadowOf(tm).setDeviceId("0");
        byte[] out = new byte[64];
        IpHelper.getDevID(out);
        assertEquals("serial-42", cString(out));

        // Any other id, such as imei-7, is copied as it is.
        shadowOf(tm).setDeviceId("imei-7");
        out = new byte[64];
        IpHelper.getDevID(out);
        assertEquals("imei-7", cString(out));
    }

    @Test
    public void getLocalIpv4AddressStopsWhenTheBufferIsFull() throws Exception {
        byte[] first = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                // The expected value is the first non-loopback 4-byte address across all
                // interfaces, in enumeration order.
                if (first == null && !addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                    first = addr.getAddress();
                }
            }
        }
        // Six bytes hold one 4-byte address but not two, so the returned count is 1 when the host
        // has such an address and 0 otherwise.
        byte[] out = new byte[6];
        assertEquals(first == null ? 0 : 1, IpHelper.getLocalIpv4Address(out));
        if (first != null) {
            assertArrayEquals(first, java.util.Arrays.copyOf(out, 4));
        }
    }
}
