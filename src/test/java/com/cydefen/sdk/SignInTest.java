/*
 * Covers authentication against the stub messenger app and server: asynchronous and synchronous
 * sign-in, access tokens, reset, behaviour when the app is missing, cancellation and sync
 * timeouts, and the queries for app presence, version and environment. Callbacks and events are
 * checked to arrive on the main thread. Each asynchronous answer is collected with a Recorder that
 * drives the main looper.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cydefen.stubs.MessengerApp;
import com.cydefen.stubs.NativeCore;
import com.cydefen.stubs.SocialServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SignInTest extends SessionTestBase {

    @Test
    public void authenticateSignsInThroughTheMessengerApp() throws Exception {
        SocialServer.registerAccount("alice", "Alice", "Archer");
        MessengerApp.install(app, "alice");
        final List<Integer> events = new ArrayList<Integer>();
        session.init(activity, "app-id", "myscheme", new EventHandler() {
            public void handleEvent(Event event) {
                // Events are expected to be delivered on the main looper thread.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                events.add(event.eventCode);
            }
        });
        final AtomicReference<Boolean> onMain = new AtomicReference<Boolean>();
        // Overrides process to record which thread ran the callback before storing the Response.
        Recorder recorder = new Recorder() {
            @Override public void process(Response r) {
                onMain.set(Looper.getMainLooper().isCurrentThread());
                super.process(r);
            }
        };
        // authenticate returns a positive request id at once, and the answer comes later through
        // the callback.
        assertTrue(session.authenticate(activity, recorder) > 0);
        Response response = recorder.await();

        assertEquals(0, response.getErrorCode().intValue());
        assertEquals("alice", response.getResult().getJSONObject("Account").getString("AccountId"));
        assertTrue(onMain.get());
        assertTrue(session.isAuthenticated());
        // Extra rounds give any queued event time to reach the handler; exactly one authenticated
        // event is expected.
        for (int i = 0; i < 5; i++) idle();
        assertEquals(java.util.Collections.singletonList(NativeCore.EVENT_AUTHENTICATED), events);
        // After sign-in, the caller's activity is started again with FLAG_ACTIVITY_NEW_TASK.
        Intent foreground = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), foreground.getComponent().getClassName());
        assertTrue((foreground.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The int argument of the Sync calls is a timeout in seconds; the timeout test passes 1
        // and then measures a wait of at least 1000 ms.
        Response token = session.getAccessTokenSync(activity, 5);
        // Stub tokens begin with the app id followed by a dot.
        assertTrue(token.getResult().getString("AccessToken").startsWith("app-id."));
        assertEquals(0, new Recorder() {{ session.getAccessToken(activity, this); }}.await().getErrorCode().intValue());

        assertEquals(0, session.resetAuthenticationSync(activity, 5).getErrorCode().intValue());
        assertFalse(session.isAuthenticated());
        // After the reset, token requests fail with the not-authenticated error code.
        assertEquals(ErrorCode.TANGO_SDK_NOT_AUTHENTICATED.getValue(), session.getAccessTokenSync(activity, 5).getErrorCode().intValue());
    }

    @Test
    public void withoutTheMessengerAppTheAnswerIsAnError() {
        session.init(activity, "app-id", "myscheme");
        Response response = new Recorder() {{ session.authenticate(activity, this); }}.await();
        // With no messenger app installed, authenticate still answers through the callback, but
        // with the app-not-installed error.
        assertEquals(ErrorCode.TANGO_SDK_TANGO_APP_NOT_INSTALLED.getValue(), response.getErrorCode().intValue());
        assertFalse(session.isAuthenticated());
        assertFalse(session.tangoIsInstalled());
    }

    @Test
    public void authenticateSyncReturnsTheSameAnswerOffTheMainThread() throws Exception {
        SocialServer.registerAccount("alice", "Alice", "Archer");
        MessengerApp.install(app, "alice");
        session.init(activity, "app-id", "myscheme");
        final AtomicReference<Response> response = new AtomicReference<Response>();
        // The sync call blocks its own thread, so it runs on a second thread while this one keeps
        // idling the main looper that delivers the answer.
        Thread caller = new Thread() {
            public void run() { response.set(session.authenticateSync(activity, 5)); }
        };
        caller.start();
        while (caller.isAlive()) idle();
        assertEquals("alice", response.get().getResult().getJSONObject("Account").getString("AccountId"));
        assertTrue(session.isAuthenticated());

        Recorder reset = new Recorder();
        session.resetAuthentication(activity, reset);
        assertEquals(0, reset.await().getErrorCode().intValue());
        assertFalse(session.isAuthenticated());
    }

    @Test
    public void cancelledRequestNeverCallsBackAndSyncCallsTimeOut() {
        SocialServer.registerAccount("alice", "Alice", "Archer");
        MessengerApp.install(app, "alice");
        session.init(activity, "app-id", "myscheme");
        // The messenger's reply needs the main looper, which this thread holds while it waits.
        long start = System.currentTimeMillis();
        Response timedOut = session.authenticateSync(activity, 1);
        assertEquals(ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), timedOut.getErrorCode().intValue());
        // At least 1000 ms have passed, which shows that a timeout of 1 waits a full second.
        assertTrue(System.currentTimeMillis() - start >= 1000);

        Recorder recorder = new Recorder();
        // The request is cancelled as soon as it is sent. The session still ends up authenticated,
        // but the recorder never receives a callback.
        session.cancelRequest(session.authenticate(activity, recorder));
        for (int i = 0; i < 20; i++) idle();
        assertTrue(session.isAuthenticated());
        assertNull(recorder.response.get());

        // The cancelled answer stays queued; the worker waits instead of scanning it again and again.
        Thread worker = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("PostSessionUpdateThread")).findFirst().get();
        java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        long cpu = threads.getThreadCpuTime(worker.getId());
        for (int i = 0; i < 30; i++) idle();
        // Thirty idle rounds take at least 300 ms, yet the worker must use under 100 ms of CPU
        // time (100_000_000 ns), which shows it is blocked rather than spinning.
        assertTrue(threads.getThreadCpuTime(worker.getId()) - cpu < 100_000_000L);
    }

    @Test
    public void messengerAppPresenceVersionAndEnvironment() {
        session.init(activity, "app-id", "myscheme");
        assertFalse(session.tangoIsInstalled());
        // When the app is missing, the install call starts an ACTION_VIEW intent.
        assertTrue(session.installTango());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());

        MessengerApp.install(app, "alice");
        assertTrue(session.tangoIsInstalled());
        // Once the stub app is present, the presence and SDK-support checks pass, and the version
        // and environment come from the native stub.
        assertTrue(session.tangoHasSdkSupport());
        assertEquals(NativeCore.VERSION, session.getVersion());
        assertEquals(NativeCore.ENVIRONMENT, session.getEnvironmentName());
    }
}
