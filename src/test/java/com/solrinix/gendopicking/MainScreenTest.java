/*
 * The tests build a signed-in session, open MainActivity and then check its title, its loaded
 * parameters, its dialogs and the screens it starts. Robolectric only records started activities
 * and services; it does not run them. So the tests open those screens themselves, start the
 * network service by hand and pass results back with receiveResult. The static helpers here are
 * also imported by PickImportTest.
 */
package com.solrinix.gendopicking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.view.PickingTerminalActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.services.NetworkCheckService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The main screen: its details, the reachability icon, the exit dialog, settings and resuming a slip. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private TestEnv env;

    @After
    public void tearDown() {
        // Only the environment in the env field is stopped. blockedUsersGetBlockDialog stops its
        // earlier environments itself.
        env.stop();
    }

    /**
     * Registers the app and signs the user in hoursAgo hours ago. It then sets GLOBAL_SESSION to
     * the same user and id and initialises it, so that code reading the global session sees this
     * sign-in.
     */
    static TestEnv session(String user, String userId, int hoursAgo) throws Exception {
        TestEnv env = TestEnv.start().registered().signedIn(user, userId, hoursAgo);
        GLOBAL_SESSION.SetAuth(TestEnv.APPID, "POS", user, userId, "01", "01");
        GLOBAL_SESSION.ini(env.context, TestEnv.APPID);
        return env;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views and the work it
        // starts on opening are in place.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static MainActivity openMain() {
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The screen counts as ready once its status overlay is no longer VISIBLE, which is when
        // the parameter load has finished.
        TestEnv.waitFor("parameters", () -> main.findViewById(R.id.statusOverlay).getVisibility() != View.VISIBLE);
        return main;
    }

    public static Intent nextForResult(Activity a) {
        // Returns the intent of the last screen that the activity started for a result. The caller
        // later passes that screen's result back with receiveResult.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static String rows(RecyclerView list, String click) {
        // The RecyclerView gets an exact 1080 by 6000 size and is laid out, because it creates no
        // child views for its rows without a layout. The tall height lets every row of a page
        // become a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        StringBuilder all = new StringBuilder();
        View hit = null;
        // Each row's texts are added and followed by "|". If several rows contain click, the last
        // one is clicked. For example, with click "P02" the result is "P02 - Mary Packer\n|" and
        // that row is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            String t = TestEnv.texts(list.getChildAt(i));
            all.append(t).append("|");
            if (click != null && t.contains(click)) {
                hit = list.getChildAt(i);
            }
        }
        if (hit != null) {
            hit.performClick();
        }
        return all.toString();
    }

    static int drawableOf(ImageView v) {
        // Returns the resource id that the shown drawable was created from, so that it can be
        // compared with R.drawable.cloud or cloud_cross.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    // User, sign-in time, branch and version shown; branch and till parameters loaded; no current slip, no resume.
    @Test
    public void mainScreenShowsSessionAndLoadsParameters() throws Exception {
        env = session("PICK1", "11", 2);
        MainActivity main = openMain();
        String title = ((TextView) main.findViewById(R.id.txtTitle)).getText().toString();
        assertTrue(title, title.contains("User: PICK1 Name") && title.contains("BRANCH: 01") && title.contains("V: 5.30.51"));
        assertTrue(title, title.contains("Sign In Time: " + env.prefs().getString("SIGN_TIME", "?")));
        // These are the defaults loaded from the server: BR 185 "N", BR 183 "Y" and TIL 98 "N".
        // importRules relies on the same values.
        assertEquals("N", GLOBAL_SESSION.BR_Param.get(185));
        assertEquals("Y", GLOBAL_SESSION.BR_Param.get(183));
        assertEquals("N", GLOBAL_SESSION.USER_TIL_Param.get(98));
        // The resume button stays hidden while no CURRENT_DOCNO is stored.
        assertEquals(View.GONE, main.findViewById(R.id.btnPicking).getVisibility());
        assertEquals(null, TestEnv.dialog());
    }

    // Blocked users (707, 707.1, 808) get the block dialog, which closes the screen.
    @Test
    public void blockedUsersGetBlockDialog() throws Exception {
        // Each row gives a user, that user's id and a piece of text that the block dialog must
        // contain.
        String[][] users = {{"BLOCK1", "12", "Blocked. Please Contact"}, {"WARN1", "13", "Overdue"}, {"LOCK1", "14", "Locked On This Device"}};
        for (String[] u : users) {
            // Each user needs its own fresh environment, so the one from the previous pass is
            // stopped first.
            if (env != null) {
                env.stop();
            }
            env = session(u[0], u[1], 1);
            MainActivity main = openMain();
            String text = TestEnv.dialogText();
            assertTrue(u[0] + ": " + text, text.startsWith("Blocked") && text.contains(u[2]));
            // The title is not filled in with the blocked user.
            assertFalse(((TextView) main.findViewById(R.id.txtTitle)).getText().toString().contains(u[0]));
            // The dialog's only way out closes the main screen.
            TestEnv.dialog().findViewById(R.id.btnYes).performClick();
            TestEnv.settle();
            assertTrue(u[0], main.isFinishing());
        }
    }

    // A sign-in older than 24 hours is signed out and the app goes back to the splash.
    @Test
    public void expiredSignInSignsOutToSplash() throws Exception {
        // The sign-in is 25 hours old, which is past the 24-hour limit.
        env = session("PICK1", "11", 25);
        // The screen is opened without openMain's wait on the status overlay. The test waits for
        // the screen to finish instead.
        MainActivity main = open(MainActivity.class, new Intent(env.context, MainActivity.class));
        TestEnv.waitFor("the splash", main::isFinishing);
        assertEquals(SplashActivity.class.getName(), started(shadowOf(main).getNextStartedActivity()));
        // Signing out clears the stored USERCODE and the session's SIGNIN_TIME.
        assertEquals("", env.prefs().getString("USERCODE", ""));
        assertEquals("", GLOBAL_SESSION.SIGNIN_TIME);
    }

    // The network check service's broadcast sets the cloud icon from the server's reachability.
    @Test
    public void serverReachabilityIcon() throws Exception {
        env = TestEnv.ready();
        MainActivity main = openMain();
        ImageView logo = main.findViewById(R.id.imgLogo);
        Application app = RuntimeEnvironment.getApplication();
        // The main screen only asked for the service to start, so the test builds it from that
        // same intent and runs it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NetworkCheckService.class.getName(), started(service));
        // The first check runs with no delay, so the icon turns to cloud while the server is up.
        ServiceController<NetworkCheckService> up = Robolectric.buildService(NetworkCheckService.class, service).create().startCommand(0, 1);
        TestEnv.waitFor("cloud", () -> drawableOf(logo) == R.drawable.cloud);
        // The first service is destroyed before the server stops, so that only the second
        // service's broadcasts decide the icon that follows.
        up.destroy();
        env.server.stop();
        // Now Ping fails, so the service broadcasts "unreachable" and the icon changes to
        // cloud_cross.
        ServiceController<NetworkCheckService> down = Robolectric.buildService(NetworkCheckService.class, service).create().startCommand(0, 2);
        TestEnv.waitFor("crossed cloud", () -> drawableOf(logo) == R.drawable.cloud_cross);
        // Destroying the service stops its background thread so that it does not outlive the test.
        down.destroy();
    }

    // The exit dialog (power button or back): [Close] keeps the sign-in, [Logout] signs out to the splash.
    @Test
    public void exitDialogCloseOrLogout() throws Exception {
        env = TestEnv.ready();
        MainActivity main = openMain();
        main.findViewById(R.id.btnPower).performClick();
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("Select Closing Method"));
        // btnNo is [Close]: the screen finishes, USERCODE is kept and no screen is started.
        TestEnv.dialog().findViewById(R.id.btnNo).performClick();
        TestEnv.settle();
        assertTrue(main.isFinishing());
        assertEquals("PICK1", env.prefs().getString("USERCODE", ""));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A second main screen opens in the same environment, because the sign-in is still stored.
        MainActivity again = openMain();
        again.onBackPressed();
        // btnYes is [Logout]. It finishes the screen, starts the splash and clears USERCODE.
        TestEnv.dialog().findViewById(R.id.btnYes).performClick();
        TestEnv.waitFor("the splash", again::isFinishing);
        assertEquals(SplashActivity.class.getName(), started(shadowOf(again).getNextStartedActivity()));
        assertEquals("", env.prefs().getString("USERCODE", ""));
    }

    // Settings saved from the main screen take effect at once, and the app goes back through the splash.
    @Test
    public void savedSettingsTakeEffectAndReturnToSplash() throws Exception {
        env = TestEnv.ready();
        MainActivity main = openMain();
        main.findViewById(R.id.btnSettings).performClick();
        Intent settings = nextForResult(main);
        assertEquals(SettingsActivity.class.getName(), started(settings));
        assertEquals("PICK1", settings.getStringExtra("USERCODE"));
        assertTrue(settings.getBooleanExtra("SHOW_RESET", false));
        SettingsActivity screen = open(SettingsActivity.class, settings);
        ((Spinner) screen.findViewById(R.id.spnPrinterDevice)).setSelection(4);
        screen.findViewById(R.id.btnSave).performClick();
        // Robolectric does not deliver results between activities, so the settings screen's result
        // is handed to the main screen by hand.
        shadowOf(main).receiveResult(settings, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestEnv.settle();
        assertEquals("NET", GLOBAL_SESSION.PRINTER_DEVICE);
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), started(shadowOf(main).getNextStartedActivity()));
    }

    // With a current slip stored, the main screen offers to resume picking and opens the terminal.
    @Test
    public void resumePickingWhileSlipStored() throws Exception {
        env = TestEnv.ready();
        // Storing a CURRENT_DOCNO, with the last client's company and branch, makes the main
        // screen offer to resume picking.
        env.prefs().edit().putString("CURRENT_DOCNO", "5001").putString("LAST_CLIENT_CO", "01")
                .putString("LAST_CLIENT_BRANCH", "01").commit();
        MainActivity main = openMain();
        View resume = main.findViewById(R.id.btnPicking);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        assertEquals(PickingTerminalActivity.class.getName(), started(nextForResult(main)));
    }
}
