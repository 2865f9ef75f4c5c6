/*
 * Each step in the one test changes the same TestEnv a bit more: first only started, then
 * registered, then signed in. After each change it starts a fresh splash and reads which screen
 * the splash starts next.
 */
package com.solrinix.gendopicking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash opens setup when unregistered, sign-in when signed out, the main screen when signed in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private TestEnv env;

    @After
    public void tearDown() {
        // Stops the environment that the test started, so the next test begins fresh.
        env.stop();
    }

    /** Starts the splash as the launcher does and returns the screen it opens next. */
    static Intent startFromSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // The one-element array holds the intent, because a lambda cannot assign a local variable.
        // waitFor keeps polling until the splash has started something, and getNextStartedActivity
        // consumes the intent it reports.
        TestEnv.waitFor("the next screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void splashOpensSetupSignInOrMain() throws Exception {
        env = TestEnv.start();
        // Right after TestEnv.start(), with no registration, the splash opens setup.
        assertEquals(SetupActivity.class.getName(), startFromSplash().getComponent().getClassName());

        env.registered();
        Intent auth = startFromSplash();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // The sign-in screen is asked not to bypass the licence check: its BY_PASS_LIC extra is
        // "N".
        assertEquals("N", auth.getStringExtra("BY_PASS_LIC"));

        // A sign-in 1 hour old is still valid, so the splash goes straight to the main screen.
        env.signedIn("PICK1", "11", 1);
        assertEquals(MainActivity.class.getName(), startFromSplash().getComponent().getClassName());
    }
}
