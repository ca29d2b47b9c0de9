/*
 * Checks how AdUtil copies the advertising id from its helper into a caller's byte buffer. With no
 * helper, or with a helper that throws, the buffer keeps its contents. Otherwise the id is cut to
 * leave room for a zero terminator, so a 5-byte buffer given "abcdefg" ends up holding abcd and
 * then 0.
 */
package com.prisatro.adutil;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdUtilTest {

    @Test
    public void theHelpersIdIsCutToTheBufferAndNoHelperLeavesItUnchanged() {
        Context context = RuntimeEnvironment.getApplication();
        // The buffer is filled with 7s, so any write shows up.
        byte[] out = new byte[] {7, 7, 7, 7, 7};

        AdUtil.updateContext(context, null);
        AdUtil.getAndroidAdvertisingID(out);
        assertArrayEquals(new byte[] {7, 7, 7, 7, 7}, out);

        AdUtil.updateContext(context, new IAdvertisingHelper() {
            public String getAndroidAdvertisingID(Context c) { throw new IllegalStateException("no play services"); }
        });
        AdUtil.getAndroidAdvertisingID(out);
        assertArrayEquals(new byte[] {7, 7, 7, 7, 7}, out);

        AdUtil.updateContext(context, new IAdvertisingHelper() {
            public String getAndroidAdvertisingID(Context c) { return "abcdefg"; }
        });
        AdUtil.getAndroidAdvertisingID(out);
        assertArrayEquals(new byte[] {'a', 'b', 'c', 'd', 0}, out);

        // Undoes updateContext, so AdUtil no longer holds this context and helper.
        AdUtil.removeFromPreviousContext();
    }
}
