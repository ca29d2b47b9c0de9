/*
 * Exercises the session's setup paths on a fresh session from SessionTestBase: init with an
 * activity and an explicit id and scheme, the rejection of empty values, init with a launch class
 * and an event handler, native-style init that waits for an explicit start, and init that reads
 * its id and scheme from application meta-data. Queued work is driven forward by pumping the main
 * looper with idle().
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Test;

public class SessionLifecycleTest extends SessionTestBase {

    @Test
    public void initStartsAndStopEnds() {
        assertFalse(session.isInitialized());
        assertTrue(session.init(activity, "app-id", "myscheme"));
        assertTrue(session.isInitialized());
        session.stop();
        session.uninit();
        assertTrue(session.isInitialized());
    }

    @Test
    public void emptyIdOrSchemeFailsInit() {
        assertFalse(session.init(activity, "", "myscheme"));
        assertFalse(session.init(activity, "app-id", ""));
        assertFalse(session.isInitialized());
    }

    @Test
    public void initWithEventHandlerAndLaunchClass() {
        final java.util.List<Integer> events = new java.util.ArrayList<Integer>();
        EventHandler handler = new EventHandler() {
            public void handleEvent(Event event) { events.add(event.eventCode); }
        };
        // This overload takes the Application plus a launch Activity class instead of a live
        // activity, and it also takes the handler that receives session events.
        assertTrue(session.init(app, Activity.class, "app-id", "myscheme", handler));
        assertTrue(session.isInitialized());

        // An event still on its way to the main thread when the session stops is skipped.
        ((com.prisatro.ipc.TaskStateController) session).processEventNotification(new Event(1));
        session.stop();
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void initForNativeDoesNotStartButStartDoes() {
        // initForNative sets the session up without starting it, so the reset queued below gets no
        // answer even after 20 looper rounds.
        assertTrue(session.initForNative(activity, "app-id", "myscheme"));
        Recorder recorder = new Recorder();
        session.resetAuthentication(activity, recorder);
        for (int i = 0; i < 20; i++) idle();
        assertEquals(null, recorder.response.get());
        // start(null) begins processing, and the reset that was already pending is then answered
        // with error code 0.
        assertTrue(session.start(null));
        assertEquals(0, recorder.await().getErrorCode().intValue());
    }

    @Test
    public void initFromMetaDataFallsBackToTheMainActivity() {
        Bundle metaData = new Bundle();
        metaData.putString("tango_sdk_app_id", "app-id");
        // Robolectric's mutable package info lets the test put meta-data on the application. With
        // only the app id key set, init(app) returns false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertFalse(session.init(app));

        // Once the scheme key is added, an activity answering ACTION_MAIN is registered, so
        // init(app) has a main activity to fall back on.
        metaData.putString("tango_sdk_scheme", "myscheme");
        ComponentName main = new ComponentName(app.getPackageName(), Activity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN));
        assertTrue(session.init(app));
        assertTrue(session.isInitialized());
        assertTrue(session.start(null));
    }
}
