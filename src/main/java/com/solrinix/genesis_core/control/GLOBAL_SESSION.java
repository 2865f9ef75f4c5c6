package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.AppProfile;
import com.solrinix.genesis_core.model.SysBRShare;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The running app's state, shared by every screen: the registration (server address and client
 * code), the signed-in user, the device settings, the branch and till parameters, the server
 * connection and the local database.
 * <p>
 * Everything is read from one preferences file, named by the string app_name (the file that
 * LOCAL_SESSION reads): ini reads all of it; SetAuth sets the signed-in user.
 */
public class GLOBAL_SESSION {

    // The running app and the signed-in user
    public static String CURRENT_APPID = "";
    public static String CURRENT_MODULE = "";
    /** The signed-in user code (ERPConnection sends it). */
    public static String CURRENT_USER = "";
    /** The saved SIGN_TIME, "yyyy-MM-dd HH:mm:ss" local time; "" when not signed in. */
    public static String SIGNIN_TIME = "";
    public static String ACCOUNT_COMPANY = "";
    public static String ACCOUNT_BRANCH = "";

    // The registration (written by SetupActivity)
    /** The server address, ending in "/". */
    public static String SERVER_URL = "";
    /** The client code (the saved CLIENT_CODE). */
    public static String SERVER_CODE = "";
    public static String REGISTERED_APPID = "";

    // Device settings (written by SettingsActivity)
    /** SUNMI, HK716, BT, NET, CPCL_WIFI, CPCL_BT or CPCL_USB; anything else prints nothing. */
    public static String PRINTER_DEVICE = "";
    /** "host:port" of the network printer. */
    public static String PRINTER_NET_ADDRESS = "";
    public static String PRINTER_BT_ADDRESS = "";
    public static String PRINTER_CPCL_WIFI_ADDRESS = "";
    public static String PRINTER_CPCL_BT_ADDRESS = "";
    public static int PRINTER_CPCL_USB_PRODUCTID = 0;
    public static int PRINTER_CPCL_USB_VENDORID = 0;
    public static int PRINTER_CPCL_PAPER_TYPE = 0;
    public static int PRINTER_CPCL_PAPER_SIZE = 0;
    /** "INTERNAL" takes photos with Camera2Activity, anything else with the system camera. */
    public static String CAMERA_TYPE = "SYSTEM";
    public static String SLIP_LINE_CHAR = "=";
    public static int SLIP_LINE_CHAR_TOTALS = 32;
    public static int PHOTO_WIDTH = 800;
    public static int PHOTO_HEIGHT = 600;
    public static int COMPRESS_QUALITY = 80;
    public static int MAX_FILESIZE = 512000;
    public static boolean COMPRESS_IMAGE = true;
    public static boolean ASK_TO_CUT_SLIP = false;
    /** Set (saved as NEEDS_RESTART) when the settings changed; ReloadSettings clears it. */
    public static boolean NEEDS_RESTART = false;

    // Parameters of the signed-in user's branch and till (LoadLocalParameters)
    public static volatile SparseArray<String> BR_Param = new SparseArray<>();
    public static volatile SparseArray<String> USER_TIL_Param = new SparseArray<>();

    public static volatile SysBRShare SHARE_BRANCH = null;
    /** Built by ini; null (or an empty Primary_DB_NAME) until ini has run. */
    public static volatile AppProfile CurrentProfile = null;
    public static volatile ERPConnection connection = null;
    public static volatile CoreDB myDB = null;

    /** The application context ini last ran with (SetAuth and NeedsRestart read the settings through it). */
    private static Context appContext = null;

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(
                context.getString(com.solrinix.genesis_core.R.string.app_name), Context.MODE_PRIVATE);
    }

    private static String readString(SharedPreferences pref, String key, String def) {
        try {
            String value = pref.getString(key, def);
            return value == null ? def : value;
        } catch (Exception ex) {
            return def;
        }
    }

    private static int readInt(SharedPreferences pref, String key, int def) {
        try {
            return pref.getInt(key, def);
        } catch (Exception ex) {
            // saved as text
            String text = readString(pref, key, "");
            return text.trim().isEmpty() ? def : Utils.String2Int(text);
        }
    }

    private static boolean readBoolean(SharedPreferences pref, String key, boolean def) {
        try {
            return pref.getBoolean(key, def);
        } catch (Exception ex) {
            String text = readString(pref, key, "");
            return text.isEmpty() ? def : (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("Y"));
        }
    }

    /** The signed-in user's saved sign-in: SIGNIN_TIME, CURRENT_USER, ACCOUNT_COMPANY, ACCOUNT_BRANCH. */
    private static void readSignIn(SharedPreferences pref) {
        SIGNIN_TIME = readString(pref, "SIGN_TIME", "");
        CURRENT_USER = readString(pref, "USERCODE", "");
        ACCOUNT_COMPANY = readString(pref, "CO", "");
        ACCOUNT_BRANCH = readString(pref, "BRANCH", "");
    }

    /**
     * Reads the saved settings (registration, sign-in, device settings) and builds CurrentProfile,
     * connection and myDB. Never throws: on a failure CurrentProfile keeps an empty
     * Primary_DB_NAME, so the screens call ini again.
     */
    public static void ini(Context context, String appId) {
        try {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            SharedPreferences pref = settings(context);

            if (appId != null && !appId.isEmpty()) {
                CURRENT_APPID = appId;
            } else {
                appId = CURRENT_APPID;
            }
            String module = readString(pref, "APP_MODULE", "");
            if (!module.isEmpty()) {
                CURRENT_MODULE = module;
            }

            SERVER_URL = readString(pref, "SERVER_URL", "");
            SERVER_CODE = readString(pref, "CLIENT_CODE", "");
            REGISTERED_APPID = readString(pref, "REGISTERED_APPID", "");

            readSignIn(pref);

            PRINTER_DEVICE = readString(pref, "PRINTER_DEVICE", "");
            PRINTER_NET_ADDRESS = readString(pref, "PRINTER_NET_ADDRESS", "");
            PRINTER_BT_ADDRESS = readString(pref, "PRINTER_BT_ADDRESS", "");
            PRINTER_CPCL_WIFI_ADDRESS = readString(pref, "PRINTER_CPCL_WIFI_ADDRESS", "");
            PRINTER_CPCL_BT_ADDRESS = readString(pref, "PRINTER_CPCL_BT_ADDRESS", "");
            PRINTER_CPCL_USB_PRODUCTID = readInt(pref, "PRINTER_CPCL_USB_PRODUCTID", 0);
            PRINTER_CPCL_USB_VENDORID = readInt(pref, "PRINTER_CPCL_USB_VENDORID", 0);
            PRINTER_CPCL_PAPER_TYPE = readInt(pref, "PRINTER_CPCL_PAPER_TYPE", 0);
            PRINTER_CPCL_PAPER_SIZE = readInt(pref, "PRINTER_CPCL_PAPER_SIZE", 0);
            CAMERA_TYPE = readString(pref, "CAMERA_TYPE", "SYSTEM");
            SLIP_LINE_CHAR = readString(pref, "SLIP_LINE_CHAR", "=");
            SLIP_LINE_CHAR_TOTALS = readInt(pref, "SLIP_LINE_CHAR_TOTALS", 32);
            PHOTO_WIDTH = readInt(pref, "PHOTO_WIDTH", 800);
            PHOTO_HEIGHT = readInt(pref, "PHOTO_HEIGHT", 600);
            COMPRESS_QUALITY = readInt(pref, "COMPRESS_QUALITY", 80);
            MAX_FILESIZE = readInt(pref, "MAX_FILESIZE", 512000);
            COMPRESS_IMAGE = readBoolean(pref, "COMPRESS_IMAGE", true);
            ASK_TO_CUT_SLIP = readBoolean(pref, "ASK_TO_CUT_SLIP", false);
            NEEDS_RESTART = readBoolean(pref, "NEEDS_RESTART", false);

            AppProfile profile = new AppProfile();
            profile.ServerURL = SERVER_URL;
            profile.ClientCode = SERVER_CODE;
            profile.AppID = appId == null ? "" : appId;

            // One database object per application (a new one when the application changed).
            if (myDB == null || appContext != app) {
                myDB = new CoreDB(app);
            }
            appContext = app;
            try {
                connection = new ERPConnection(SERVER_URL, SERVER_CODE, profile.AppID);
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
            profile.Primary_DB_NAME = CoreDB.DATABASE_NAME;
            CurrentProfile = profile;
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Loads the user's branch parameters (BR_Param) and till parameters (USER_TIL_Param) from the
     * server. Returns a new array: [0] the server's code ("0" ok; "707", "707.1", "808" blocked),
     * [1] its message. A failure gives [0] "1" and [1] the error's message. Never throws.
     */
    public static SparseArray<String> LoadLocalParameters(Context context, String userCode) {
        SparseArray<String> result = new SparseArray<>();
        try {
            if (connection == null) {
                result.put(0, "1");
                result.put(1, "[Parameters] No server connection: the app is not set up.");
                return result;
            }
            JSONObject answer = connection.GetUserParameters(userCode);
            JSONObject br = answer.optJSONObject("BR_PARAM");
            if (br != null) {
                BR_Param = toParams(br);
            }
            JSONObject til = answer.optJSONObject("TIL_PARAM");
            if (til != null) {
                USER_TIL_Param = toParams(til);
            }
            result.put(0, Utils.JSON_String(answer, "CODE"));
            result.put(1, Utils.JSON_String(answer, "MESSAGE"));
        } catch (Exception ex) {
            result.put(0, "1");
            result.put(1, "[Parameters] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
        }
        return result;
    }

    /** {"181": "Y", ...} as a SparseArray keyed by the numbers; keys that are no number are left out. */
    private static SparseArray<String> toParams(JSONObject json) {
        SparseArray<String> params = new SparseArray<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                params.put(Integer.parseInt(key.trim()), Utils.JSON_String(json, key));
            } catch (NumberFormatException ex) {
                // not a parameter number
            }
        }
        return params;
    }

    /**
     * Signs the saved user out: the server is told on a background thread, then, on the main
     * thread, the saved sign-in (USERCODE, USERID, USERNAME, SIGN_TIME, CO, BRANCH, ACCOUNT) and
     * SIGNIN_TIME / CURRENT_USER are cleared and callback.onActionComplete(the server's answer) is
     * called, or onActionError(the error) when the server call failed. The local sign-out happens
     * in both cases.
     */
    public static void SignOut(Activity activity, String appId, final ActionListenerCallback callback) {
        final Context app = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        String saved = readString(settings(app), "USERCODE", "");
        final String user = saved.isEmpty() ? CURRENT_USER : saved;
        new Thread(() -> {
            SparseArray<String> answer = null;
            Throwable failure = null;
            try {
                answer = connection.SignOut(user);
                if (answer == null) {
                    answer = new SparseArray<>();
                    answer.put(0, "1");
                    answer.put(1, "No answer from the server");
                }
            } catch (Throwable e) {
                failure = e;
            }
            final SparseArray<String> result = answer;
            final Throwable error = failure;
            main.post(() -> {
                try {
                    settings(app).edit()
                            .remove("USERCODE")
                            .remove("USERID")
                            .remove("USERNAME")
                            .remove("SIGN_TIME")
                            .remove("CO")
                            .remove("BRANCH")
                            .remove("ACCOUNT")
                            .remove("SIGNIN_TIME")
                            .commit();
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
                SIGNIN_TIME = "";
                CURRENT_USER = "";
                if (callback != null) {
                    if (error == null) {
                        callback.onActionComplete(result);
                    } else {
                        callback.onActionError(error);
                    }
                }
            });
        }, "SignOut").start();
    }

    /**
     * Sets the running app and the signed-in user. SIGNIN_TIME is read from the saved SIGN_TIME
     * once ini has run (the first ini reads it itself).
     */
    public static void SetAuth(String appId, String module, String userCode, String userId, String co, String branch) {
        CURRENT_APPID = appId == null ? "" : appId;
        CURRENT_MODULE = module == null ? "" : module;
        CURRENT_USER = userCode == null ? "" : userCode;
        ACCOUNT_COMPANY = co == null ? "" : co;
        ACCOUNT_BRANCH = branch == null ? "" : branch;
        if (appContext != null) {
            try {
                SIGNIN_TIME = readString(settings(appContext), "SIGN_TIME", "");
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        }
    }

    /**
     * Time since SIGNIN_TIME, each entry a Long of whole units: [0] seconds, [1] minutes,
     * [2] hours, [3] days. An empty or unreadable SIGNIN_TIME gives Long.MAX_VALUE in each (expired).
     */
    public static List<Long> getSignInDuration() {
        List<Long> duration = new ArrayList<>();
        long millis;
        try {
            Date signIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(SIGNIN_TIME.trim());
            millis = System.currentTimeMillis() - signIn.getTime();
        } catch (Exception ex) {
            for (int i = 0; i < 4; i++) {
                duration.add(Long.MAX_VALUE);
            }
            return duration;
        }
        duration.add(millis / 1000L);
        duration.add(millis / 60000L);
        duration.add(millis / 3600000L);
        duration.add(millis / 86400000L);
        return duration;
    }

    /**
     * True when the settings must be (re)read: they were changed (the saved NEEDS_RESTART), or
     * ini has not run in this process (no CurrentProfile, as after the app was restarted straight
     * into a screen).
     */
    public static boolean NeedsRestart() {
        AppProfile profile = CurrentProfile;
        if (profile == null || profile.Primary_DB_NAME == null || profile.Primary_DB_NAME.isEmpty()) {
            return true;
        }
        if (appContext != null) {
            try {
                NEEDS_RESTART = readBoolean(settings(appContext), "NEEDS_RESTART", NEEDS_RESTART);
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        }
        return NEEDS_RESTART;
    }

    /** Reads the settings again (ini for the session's app) and clears NEEDS_RESTART. */
    public static void ReloadSettings(Context context, LOCAL_SESSION session) {
        try {
            String appId = (session != null && !session.APP_ID.isEmpty()) ? session.APP_ID : CURRENT_APPID;
            ini(context, appId);
            settings(context).edit().putBoolean("NEEDS_RESTART", false).commit();
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        NEEDS_RESTART = false;
    }
}
