package com.solrinix.gendopicking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import erpserver.ErpServer;

/**
 * Test environment: the ERP server replacement on a free port of 127.0.0.1, the app registered with
 * it and, where a test needs it, the signed-in session that a sign-in saves (tests begin behind the
 * licence check). Static session state is reset for every test.
 */
public final class TestEnv {
    public static final String APPID = "genDOPicking";
    public static final String CLIENT = "GENDO01";

    public final ErpServer server;
    public final Context context;

    private TestEnv(ErpServer server) {
        this.server = server;
        this.context = RuntimeEnvironment.getApplication();
    }

    /** Starts the server and resets GLOBAL_SESSION's static state; nothing is saved yet. */
    public static TestEnv start() throws Exception {
        GLOBAL_SESSION.BR_Param = new android.util.SparseArray<>();
        GLOBAL_SESSION.USER_TIL_Param = new android.util.SparseArray<>();
        GLOBAL_SESSION.SHARE_BRANCH = null;
        GLOBAL_SESSION.CurrentProfile = null;
        GLOBAL_SESSION.connection = null;
        GLOBAL_SESSION.myDB = null;
        GLOBAL_SESSION.SIGNIN_TIME = "";
        GLOBAL_SESSION.CURRENT_USER = "";
        TestEnv env = new TestEnv(ErpServer.start(0, Paths.get("stubs/erp-server/data.json")));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
        return env;
    }

    public String url() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    public SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** What SetupActivity saves on a registration. */
    public TestEnv registered() {
        prefs().edit().putString("SERVER_URL", url()).putString("CLIENT_CODE", CLIENT)
                .putString("REGISTERED_APPID", APPID).putString("APP_ID", APPID)
                .putString("APP_MODULE", "POS").commit();
        return this;
    }

    /** What AuthActivity saves after a sign-in that passed the licence check, signed in hoursAgo. */
    public TestEnv signedIn(String user, String userId, int hoursAgo) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
        prefs().edit().putString("USERCODE", user).putString("USERID", userId).putString("USERNAME", user + " Name")
                .putString("CO", "01").putString("BRANCH", "01").putString("ACCOUNT", "CASH")
                .putString("SIGN_TIME", time).commit();
        return this;
    }

    /** Registered, PICK1 signed in now, session loaded as the splash loads it. */
    public static TestEnv ready() throws Exception {
        TestEnv env = start().registered().signedIn("PICK1", "11", 0);
        GLOBAL_SESSION.SetAuth(APPID, "POS", "PICK1", "11", "01", "01");
        GLOBAL_SESSION.ini(env.context, APPID);
        return env;
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper, with short sleeps for background work, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Idles the main looper with short sleeps for a while, for work that must not change a state. */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The newest dialog that is showing, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** All text of a view tree, joined by newlines. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** The text of the newest showing dialog, or "". */
    public static String dialogText() {
        Dialog d = dialog();
        return d == null || d.getWindow() == null ? "" : texts(d.getWindow().getDecorView());
    }
}
