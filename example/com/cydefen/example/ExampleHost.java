/*
 * Runs the example end to end under Robolectric. It registers three server accounts, with alice as
 * the extra argument for bob and carol, installs the messenger app signed in as alice, and starts
 * ExampleActivity. It then drains the main looper until the screen leaves "Signing…", and fails
 * unless the text reads "Signed in as".
 */
package com.cydefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydefen.stubs.MessengerApp;
import com.cydefen.stubs.SocialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, run by Robolectric: the server's accounts, the messenger app signed in as
 * alice, then the app's screen until the answers came.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws InterruptedException {
        SocialServer.registerAccount("alice", "Alice", "Archer");
        SocialServer.registerAccount("bob", "Bob", "Baker", "alice");
        SocialServer.registerAccount("carol", "Carol", "Cook", "alice");
        MessengerApp.install(RuntimeEnvironment.getApplication(), "alice");

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Allows at most 500 rounds of idling plus a 10 ms sleep, so it gives up after at least 5
        // s of sleeping. Callbacks posted to the main thread only run when the looper is idled.
        for (int i = 0; i < 500 && activity.getScreenText().startsWith("Signing"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Screen: " + activity.getScreenText());
        if (!activity.getScreenText().startsWith("Signed in as")) {
            throw new AssertionError("the example did not sign in");
        }
    }
}
