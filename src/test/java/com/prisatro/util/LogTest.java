/*
 * Checks how Log reports through android.util.Log when the Tango log path is off, where each
 * message is prefixed with its module id and logged at its level's priority. Also checks the
 * private severity mapping and how addExceptionInfo appends an exception.
 */
package com.prisatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Returns the newest entry captured under the tag Tango; an empty capture would throw on index
     * -1.
     */
    private static ShadowLog.LogItem last() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Tango");
        return items.get(items.size() - 1);
    }

    @Test
    public void systemLogPathPutsTheModuleIdInTheTextAtTheLevelsPriority() {
        Log.setUseTangoLogs(false);
        Log.d(188, "hi");
        assertEquals("moduleId: 188 : hi", last().msg);
        assertEquals(android.util.Log.DEBUG, last().type);

        // A string tag goes after the module id of Log.tango_client.
        Log.w("Tag", "careful");
        assertEquals("moduleId: " + Log.tango_client + " : Tag : careful", last().msg);
        assertEquals(android.util.Log.WARN, last().type);

        Log.v(1, "x");
        assertEquals(android.util.Log.VERBOSE, last().type);
        Log.i(1, "x");
        assertEquals(android.util.Log.INFO, last().type);
        Log.e(1, "x");
        assertEquals(android.util.Log.ERROR, last().type);
    }

    @Test
    public void severityMappingFallsBackToErrorForACombinedSeverity() throws Exception {
        Method m = Log.class.getDeclaredMethod("severity2androidPriority", int.class);
        m.setAccessible(true);
        // Android priorities 7, 2 and 6 are ASSERT, VERBOSE and ERROR; debug OR info matches no
        // single severity, so it falls back to 6.
        assertEquals(7, m.invoke(null, Log.fatal));
        assertEquals(2, m.invoke(null, Log.trace));
        assertEquals(6, m.invoke(null, Log.debug | Log.info));
    }

    @Test
    public void addExceptionInfoAppendsTheStackTraceAndSkipsNulls() {
        String text = Log.addExceptionInfo("boom", new IllegalStateException("why")).toString();
        // The exception text follows the prefix directly, with no separator.
        assertTrue(text.startsWith("boomjava.lang.IllegalStateException: why"));
        assertEquals("", Log.addExceptionInfo(null, null).toString());

        Log.e(3, "failed: ", new RuntimeException("bad"));
        assertTrue(last().msg.startsWith("moduleId: 3 : failed: java.lang.RuntimeException: bad"));
    }
}
