package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved session of this device: the sign-in (USERCODE .. ACCOUNT, written by the sign-in and
 * cleared by GLOBAL_SESSION.SignOut), the running app (APP_ID) and the current pick slip
 * (CURRENT_DOCNO, LAST_CLIENT_CO, LAST_CLIENT_BRANCH).
 * Every construction re-reads the preferences file named by the string app_name, so a new
 * instance always shows what was saved last. A missing key reads as "".
 */
public class LOCAL_SESSION {

    public String USERCODE = "";
    public String USERID = "";
    public String USERNAME = "";
    /** Sign-in time, "yyyy-MM-dd HH:mm:ss" local time. */
    public String SIGN_TIME = "";
    public String CO = "";
    public String BRANCH = "";
    public String ACCOUNT = "";
    public String APP_ID = "";
    public String CURRENT_DOCNO = "";
    public String LAST_CLIENT_CO = "";
    public String LAST_CLIENT_BRANCH = "";

    public LOCAL_SESSION(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getString(com.solrinix.genesis_core.R.string.app_name), Context.MODE_PRIVATE);
        USERCODE = read(pref, "USERCODE");
        USERID = read(pref, "USERID");
        USERNAME = read(pref, "USERNAME");
        SIGN_TIME = read(pref, "SIGN_TIME");
        CO = read(pref, "CO");
        BRANCH = read(pref, "BRANCH");
        ACCOUNT = read(pref, "ACCOUNT");
        APP_ID = read(pref, "APP_ID");
        CURRENT_DOCNO = read(pref, "CURRENT_DOCNO");
        LAST_CLIENT_CO = read(pref, "LAST_CLIENT_CO");
        LAST_CLIENT_BRANCH = read(pref, "LAST_CLIENT_BRANCH");
    }

    /** The saved text of a key; "" when the key is absent or not a String. */
    private static String read(SharedPreferences pref, String key) {
        try {
            String value = pref.getString(key, "");
            return value == null ? "" : value;
        } catch (Exception ex) {
            return "";
        }
    }
}
