/*
 * Shared Robolectric fixture for the session tests. Before each test it clears the static session
 * and telephony singletons, resets the native stub, builds a fresh activity and fetches a new
 * session; after each test it stops that session. Recorder collects an asynchronous Response, and
 * await pumps the main looper until that Response arrives. signedIn prepares stub accounts and the
 * messenger app, then authenticates, so a test can start signed in.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.cydefen.stubs.MessengerApp;
import com.cydefen.stubs.NativeCore;
import com.cydefen.stubs.SocialServer;
import com.prisatro.telephony.Telephony;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts from a new session: Robolectric gives each test a new Application while the
 * static singletons live on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTestBase {
    protected Application app;
    protected Activity activity;
    protected Session session;

    /** Records the Response given to it. */
    protected static class Recorder implements Callback {
        /**
         * An AtomicReference makes the stored Response visible to whichever thread reads it; null
         * means no callback has run yet.
         */
        final AtomicReference<Response> response = new AtomicReference<Response>();

        public void process(Response r) {
            response.set(r);
        }

        /** Runs the main looper until the callback ran. */
        public Response await() {
            // This loops up to 500 rounds, each an idle plus a 10 ms sleep, so a missing callback
            // fails after roughly five seconds instead of hanging.
            for (int i = 0; i < 500 && response.get() == null; i++) {
                idle();
            }
            assertNotNull("no callback", response.get());
            return response.get();
        }
    }

    protected static void idle() {
        // Runs the tasks already queued on the main looper. The short sleep that follows gives
        // background threads time to post more work before the next round.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void newSession() {
        // The factory keeps its session in a static field, and the field outlives the per-test
        // Application. Clearing it forces getSession to build a new session for this test.
        ReflectionHelpers.setStaticField(SessionFactory.class, "s_session", null);
        // Same reset for the telephony singleton, so no state from an earlier test's Application
        // carries over.
        ReflectionHelpers.setStaticField(Telephony.class, "s_self", null);
        NativeCore.reset();
        com.prisatro.util.Log.setUseTangoLogs(false);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = SessionFactory.getSession();
    }

    @After
    public void stopSession() {
        // Stops whatever the test started, before the next test clears the singletons.
        session.stop();
    }

    /** Registers alice (signed in to the messenger app) with her friends bob and carol, and inits. */
    protected void signedIn() {
        SocialServer.registerAccount("alice", "Alice", "Archer");
        SocialServer.registerAccount("bob", "Bob", "Baker", "alice");
        SocialServer.registerAccount("carol", "Carol", "Cook", "alice");
        // The messenger stub is installed with alice as its signed-in account.
        MessengerApp.install(app, "alice");
        session.init(activity, "app-id", "myscheme");
        // The anonymous Recorder passes itself as the callback from its instance initializer;
        // await then pumps the looper until authenticate answers.
        Response response = new Recorder() {{ session.authenticate(activity, this); }}.await();
        org.junit.Assert.assertEquals(0, response.getErrorCode().intValue());
    }
}
