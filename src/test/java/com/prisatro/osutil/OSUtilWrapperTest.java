/*
 * Checks that OSUtilWrapper.setPriority applies a valid priority to the current thread, which
 * getPriority then reports, and refuses an out-of-range one without changing it.
 */
package com.prisatro.osutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OSUtilWrapperTest {

    @Test
    public void setPrioritySucceedsInRangeAndFailsOutOfIt() {
        int tid = Process.myTid();
        assertTrue(OSUtilWrapper.setPriority(tid, Process.THREAD_PRIORITY_BACKGROUND));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, OSUtilWrapper.getPriority(tid));

        // Android thread priorities run from -20 to 19, so 100 must be refused.
        assertFalse(OSUtilWrapper.setPriority(tid, 100));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, OSUtilWrapper.getPriority(tid));
    }
}
