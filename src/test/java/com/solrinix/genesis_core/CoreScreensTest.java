/*
 * Drives the splash, setup, sign-in and settings screens under Robolectric against the test
 * environment's server. Small helpers type into views and click buttons. Each test then checks
 * result intents, dialog text, stored preferences and session fields. Background work is awaited
 * with TestEnv.waitFor and a condition. Dialogs are read through TestEnv.dialog() and closed with
 * their btnYes button. Every test assigns env as its first step, because tearDown calls env.stop()
 * unconditionally.
 */
package com.solrinix.genesis_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {
    /**
     * Set by each test from TestEnv.start() or TestEnv.ready(), and stopped in tearDown.
     */
    private TestEnv env;

    @After
    public void tearDown() {
        // Runs after every test, so a test must assign env before anything that could fail, or
        // this line throws on null.
        env.stop();
    }

    /**
     * The cast means id must name a TextView or a subclass such as EditText; any earlier text is
     * replaced.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick calls the view's click listener directly, with no touch events involved.
        a.findViewById(id).performClick();
    }

    private static void waitForDialog(String what) {
        // The label is handed to TestEnv.waitFor so the wait names what it expected; the condition
        // is only that some dialog exists.
        TestEnv.waitFor(what, () -> TestEnv.dialog() != null);
    }

    private static void closeDialog() {
        // The caller must make sure a dialog is showing, since a null from dialog() would throw
        // here.
        TestEnv.dialog().findViewById(R.id.btnYes).performClick();
    }

    // The splash opens setup; setup registers with the server; its result makes the splash open sign-in.
    @Test
    public void splashRegistersThroughSetupThenOpensSignIn() throws Exception {
        env = TestEnv.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // keep the intent it found.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // The splash starts setup for a result, so the intent is taken from
        // getNextStartedActivityForResult and stored, as the next call would move past it.
        TestEnv.waitFor("setup", () -> (next[0] = shadowOf(splash).getNextStartedActivityForResult()) != null);
        assertEquals(SetupActivity.class.getName(), next[0].intent.getComponent().getClassName());

        // Building setup from the splash's own intent gives it whatever extras the splash passed.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next[0].intent).setup().get();
        // The address is typed without a scheme; the assertion below expects setup to store it in
        // the same form as env.url().
        type(setup, R.id.edtServerUrl, "127.0.0.1:" + env.server.port());
        type(setup, R.id.edtClientCode, TestEnv.CLIENT);
        click(setup, R.id.btnRegister);
        // Setup finishing is the sign that it has set its result.
        TestEnv.waitFor("registration", setup::isFinishing);
        Intent result = shadowOf(setup).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("0", result.getStringExtra("Status"));
        assertEquals(env.url(), env.prefs().getString("SERVER_URL", ""));

        // Delivers setup's result to the splash as the framework would; registration is checked
        // and sign-in expected only after this step.
        shadowOf(splash).receiveResult(next[0].intent, Activity.RESULT_OK, result);
        assertTrue(Utils.is_registerd(TestEnv.APPID));
        TestEnv.waitFor("sign-in", () -> (next[0] = shadowOf(splash).getNextStartedActivityForResult()) != null);
        assertEquals(AuthActivity.class.getName(), next[0].intent.getComponent().getClassName());
        assertEquals("N", next[0].intent.getStringExtra("BY_PASS_LIC"));
    }

    // Registration error path: a client code the server does not know is shown and nothing is registered.
    @Test
    public void setupRefusesUnknownClientCode() throws Exception {
        env = TestEnv.start();
        // APP_ID is written first so setup has an app id without going through the splash.
        env.prefs().edit().putString("APP_ID", TestEnv.APPID).commit();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        type(setup, R.id.edtServerUrl, env.url());
        type(setup, R.id.edtClientCode, "WRONG01");
        click(setup, R.id.btnRegister);
        waitForDialog("the refusal");
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("Not Registered"));
        // Setup stays open after the refusal, so the user can correct the code.
        assertFalse(setup.isFinishing());
        // Reloads the global session so is_registerd reflects what setup stored.
        GLOBAL_SESSION.ini(env.context, TestEnv.APPID);
        assertFalse(Utils.is_registerd(TestEnv.APPID));
    }

    // Sign-in with the licence check in force ends in the refusal; a wrong password is shown; no session saved.
    @Test
    public void signInEndsInLicenceRefusal() throws Exception {
        env = TestEnv.start().registered();
        GLOBAL_SESSION.ini(env.context, TestEnv.APPID);
        Intent intent = new Intent(env.context, AuthActivity.class).putExtra("BY_PASS_LIC", "N");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        type(auth, R.id.edtUserCode, "PICK1");
        type(auth, R.id.edtPassword, "wrong");
        click(auth, R.id.btnSignIn);
        waitForDialog("the wrong password");
        // The first dialog must not mention the licence, showing the password is checked before
        // the licence.
        assertFalse(TestEnv.dialogText().contains("Licence"));
        // Closing matters: waitForDialog only checks that a dialog exists, so one left open would
        // satisfy the next wait at once.
        closeDialog();

        type(auth, R.id.edtPassword, "pick123");
        click(auth, R.id.btnSignIn);
        waitForDialog("the licence refusal");
        String text = TestEnv.dialogText();
        assertTrue(text, text.contains("Licence refused") && text.contains("Not Licensed For User PICK1"));
        assertFalse(auth.isFinishing());
        // Fresh LOCAL_SESSION objects read the stored values, so empty USERCODE and SIGN_TIME mean
        // the refused sign-in saved nothing.
        assertEquals("", new LOCAL_SESSION(env.context).USERCODE);
        assertEquals("", new LOCAL_SESSION(env.context).SIGN_TIME);
    }

    // Settings saved are what GLOBAL_SESSION reads after NeedsRestart/ReloadSettings; bad input stays; save and reset return "xx".
    @Test
    public void settingsSaveReloadAndReset() throws Exception {
        env = TestEnv.ready();
        assertFalse(GLOBAL_SESSION.NeedsRestart());
        Intent intent = new Intent(env.context, SettingsActivity.class)
                .putExtra("USERCODE", "PICK1").putExtra("SHOW_RESET", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((Spinner) settings.findViewById(R.id.spnPrinterDevice)).setSelection(4);
        type(settings, R.id.edtPrinterNet, "127.0.0.1:9100");
        // 101 is refused with a dialog while 70 is accepted further down.
        type(settings, R.id.edtCompressQuality, "101");
        click(settings, R.id.btnSave);
        waitForDialog("the quality error");
        assertFalse(settings.isFinishing());
        closeDialog();
        type(settings, R.id.edtCompressQuality, "70");
        click(settings, R.id.btnSave);
        // No wait is needed: a valid save finishes the activity within the click.
        assertTrue(settings.isFinishing());
        assertEquals("xx", shadowOf(settings).getResultIntent().getStringExtra("Status"));

        // Saving raises NeedsRestart; ReloadSettings clears it and loads the saved values into
        // GLOBAL_SESSION.
        assertTrue(GLOBAL_SESSION.NeedsRestart());
        GLOBAL_SESSION.ReloadSettings(env.context, new LOCAL_SESSION(env.context));
        assertFalse(GLOBAL_SESSION.NeedsRestart());
        assertEquals("NET", GLOBAL_SESSION.PRINTER_DEVICE);
        assertEquals("127.0.0.1:9100", GLOBAL_SESSION.PRINTER_NET_ADDRESS);
        assertEquals(70, GLOBAL_SESSION.COMPRESS_QUALITY);

        // A new activity is built from the same intent, since the previous one is finishing;
        // SHOW_RESET is true there.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        click(settings, R.id.btnReset);
        // The confirmation dialog is read right after the click, so reset shows it without any
        // background step.
        Dialog query = TestEnv.dialog();
        query.findViewById(R.id.btnYes).performClick();
        assertEquals("xx", shadowOf(settings).getResultIntent().getStringExtra("Status"));
        GLOBAL_SESSION.ReloadSettings(env.context, new LOCAL_SESSION(env.context));
        assertFalse(Utils.is_registerd(TestEnv.APPID));
        assertEquals("", new LOCAL_SESSION(env.context).USERCODE);
    }
}
