package com.solrinix.gendopicking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (Robolectric) from the launcher activity, SplashActivity, against the
 * ERP server replacement, and prints the screen it reaches and that screen's texts. Not part of the
 * test run; the README's start command runs it:
 * mvn -B -q test -Dtest=AppRun [-Derp.url=http://127.0.0.1:PORT/] [-Dapp.user=PICK1]
 * Without erp.url it starts the server replacement itself. A new install reaches the setup screen;
 * app.user begins behind the licence check with that user's saved sign-in, as the tests do.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        TestEnv env = TestEnv.start();
        try {
            String url = System.getProperty("erp.url", env.url());
            String user = System.getProperty("app.user", "");
            if (!user.isEmpty()) {
                env.registered().signedIn(user, "", 0);
                env.prefs().edit().putString("SERVER_URL", url).commit();
            }
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (int i = 0; i < 100 && next == null; i++) {
                TestEnv.settle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull("the splash opened no screen", next);
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            TestEnv.settle();
            System.out.println("SCREEN: " + screen.getClass().getName());
            System.out.println(TestEnv.texts(screen.getWindow().getDecorView()));
            if (TestEnv.dialog() != null) {
                System.out.println("DIALOG:\n" + TestEnv.dialogText());
            }
        } finally {
            env.stop();
        }
    }
}
