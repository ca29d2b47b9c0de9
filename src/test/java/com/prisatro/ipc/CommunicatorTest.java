/*
 * Tests the two messenger transports. CommunicatorToService finds the IPC protocol version by
 * attempting binds. CommunicatorStartActivity sends a URL as an ACTION_RUN activity intent after a
 * delay, and first launches the messenger's startup activity when the messenger process is not
 * running. Bind attempts are recorded by a ContextWrapper override, and started activities are
 * read back from Robolectric's shadow application.
 */
package com.prisatro.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void protocolVersionProbesV2ThenV1() {
        final List<String> asked = new ArrayList<String>();
        final List<String> bindable = new ArrayList<String>();
        CommunicatorToService communicator = CommunicatorToService.getInstance();
        communicator.init(new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
                // Records each bind as scheme@package, and the bind succeeds only for schemes
                // listed in bindable.
                asked.add(intent.getData().getScheme() + "@" + intent.getPackage());
                return bindable.contains(intent.getData().getScheme());
            }
        });
        // The schemes map to protocol versions as the asserts show: "one" binds for version 1 and
        // "two" for version 2.
        communicator.setPackageAndScheme("messenger.pkg", "one", "two");

        bindable.add("one");
        // Only the version 1 scheme binds, so probing tries "two" first, fails, then tries "one"
        // and reports 1.
        assertEquals(1, communicator.tangoIpcProtocolVersion());
        assertEquals(Arrays.asList("two@messenger.pkg", "one@messenger.pkg"), asked);

        bindable.clear();
        // With no scheme bindable, the version is 0.
        assertEquals(0, communicator.tangoIpcProtocolVersion());
        bindable.add("two");
        asked.clear();
        // With version 2 bindable, the first probe succeeds and "one" is never tried, so only one
        // bind is recorded.
        assertEquals(2, communicator.tangoIpcProtocolVersion());
        assertEquals(1, asked.size());
    }

    @Test
    public void v1SendStartsTheRunIntentAfterItsDelayLaunchingStartupFirst() {
        CommunicatorStartActivity communicator = CommunicatorStartActivity.getInstance();
        communicator.init(app);
        assertTrue(communicator.send("tangoapidev://authenticate?rid=1"));
        // Nothing starts at once, because the run intent is posted with a delay.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Advancing the looper by 300 ms lets the delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Robolectric gives the last started activity first.
        Intent run = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_RUN, run.getAction());
        assertEquals("tangoapidev://authenticate?rid=1", run.getDataString());
        // No messenger process is listed, so the startup activity was launched before the run
        // intent.
        Intent startup = shadowOf(app).getNextStartedActivity();
        assertEquals("com.prisatro.rockdev.Startup", startup.getComponent().getClassName());

        ActivityManager.RunningAppProcessInfo messenger = new ActivityManager.RunningAppProcessInfo();
        messenger.processName = "com.prisatro.rockdev";
        // With the messenger's process listed as running, the second send starts the run intent
        // and nothing else.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(messenger));
        communicator.send("tangoapidev://authenticate?rid=2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Intent.ACTION_RUN, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
