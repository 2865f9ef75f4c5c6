/*
 * Acts as the launch screen. It stores the app id and module in shared preferences, sets up the
 * global session and passes three network permissions to Utils.workPermissions. It then sends the
 * user to setup, sign-in or the main screen. SetupActivity and AuthActivity are both started
 * through one result launcher. Its callback reads the Status, RELOAD and Message/MSG extras to
 * pick the next step, so routing loops through that callback until CheckUser opens MainActivity or
 * the activity finishes. curActivity and session are set in onCreate and again in onResume, and
 * the callback and helpers rebuild session from curActivity before reading it.
 */
package com.solrinix.gendopicking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.Objects;

public class SplashActivity extends MyAppActivity {

    /**
     * Written to preferences as APP_MODULE and passed to GLOBAL_SESSION.SetAuth and
     * Utils.isSigned.
     */
    private final String MODULE = "POS";
    /**
     * Written to preferences as APP_ID and used by GLOBAL_SESSION.ini, SetAuth and
     * Utils.is_registerd.
     */
    private final String APPID = "genDOPicking";
    private LOCAL_SESSION session;
    /**
     * Set to this in onCreate and onResume. The result callback, DBini and the dialogs use it as
     * context and to finish the screen, so it must be set before any launched screen returns.
     */
    private MyAppActivity curActivity = null;
    /**
     * Registered while the field is initialised, because the result API needs registration before
     * the activity starts. Both SetupActivity and AuthActivity report back through this callback.
     */
    protected ActivityResultLauncher<Intent> launchActivity
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The session is rebuilt from curActivity on every result, whatever the result
                    // code.
                    session = new LOCAL_SESSION(curActivity);
                    // Any result other than RESULT_OK is ignored and leaves the splash screen
                    // showing.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Bundle iBundle;
                        // The empty defaults matter: a missing Status matches no case below, and a
                        // missing RELOAD leads to CheckUser when Status is 0.
                        String Status = "", errMsg = "", Reload = "";

                        Intent intent = result.getData();

                        // A null result intent skips the whole switch.
                        if (intent != null) {
                            iBundle = intent.getExtras();
                            if (iBundle != null) {
                                if (intent.hasExtra("RELOAD")) {
                                    Reload = intent.getStringExtra("RELOAD");
                                }
                                if (intent.hasExtra("Status")) {
                                    Status = intent.getStringExtra("Status");
                                }
                                if (intent.hasExtra("Message")) {
                                    errMsg = intent.getStringExtra("Message");
                                }
                                // MSG is read after Message, so when both are present MSG wins.
                                if (intent.hasExtra("MSG")) {
                                    errMsg = intent.getStringExtra("MSG");
                                }
                            }

                            // Status is trimmed and upper-cased before matching, so " x " selects
                            // the X case. An unmatched value, including the empty default, does
                            // nothing.
                            switch (Objects.requireNonNull(Status).trim().toUpperCase()) {
                                // Status 0 with any non-empty RELOAD value reruns Refresh, which
                                // re-initialises and checks registration. Otherwise it goes
                                // straight to the sign-in check.
                                case "0":
                                    if (!Objects.requireNonNull(Reload).isEmpty()) {
                                        Refresh();
                                    } else {
                                        CheckUser();
                                    }
                                    break;
                                // Status 1 ends the splash screen. When a message came back, it is
                                // first shown in an error dialog that finishes the screen on close
                                // or on error.
                                case "1":
                                    if (!Objects.requireNonNull(errMsg).isEmpty()) {
                                        ErrorDialog(errMsg, new MyAppActivity.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
                                                curActivity.finish();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                curActivity.finish();
                                            }
                                        });
                                    } else {
                                        curActivity.finish();
                                    }
                                    break;
                                // Status 77 matches but takes no action, leaving the screen as it
                                // is.
                                case "77":
                                    break;
                                // Status X finishes the screen with no message.
                                case "X":
                                    curActivity.finish();
                                    break;
                                // Status Z launches AuthActivity again, with BY_PASS_LIC set to N,
                                // through the same launcher so its result returns to this
                                // callback.
                                case "Z":
                                    Intent iAUTHActivity = new Intent(curActivity, AuthActivity.class);
                                    iAUTHActivity.putExtra("BY_PASS_LIC", "N");
                                    launchActivity.launch(iAUTHActivity);
                                    break;
                                // Status XX repeats the steps of Refresh: it re-initialises the
                                // global session, then runs the sign-in check when APPID is
                                // registered, or opens SetupActivity when it is not.
                                case "XX":
                                    DBini();
                                    if (Utils.is_registerd(APPID)) {
                                        CheckUser();
                                    } else {
                                        try {
                                            launchActivity.launch(new Intent(SplashActivity.this, SetupActivity.class));
                                        } catch (Exception ex) {
                                            ex.fillInStackTrace();
                                            Toast.makeText(SplashActivity.this, "Button OK: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                                        }

                                    }
                                    break;
                            }
                        }
                    }
                }
            }
    );

    /**
     * Initialises GLOBAL_SESSION for APPID with curActivity as context. Exceptions are swallowed,
     * so callers carry on even when initialisation fails.
     */
    void DBini() {
        try {
            GLOBAL_SESSION.ini(curActivity, APPID);
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this comes
        // before super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        // An exception in any step below skips the remaining steps and is shown as a toast
        // prefixed "Splash:".
        try {
            this.Binding(SplashActivity.class);
            //Set the status & title bar invisible
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // curActivity and session must be set before DBini and SetAuth below use them.
            this.curActivity = this;
            this.session = new LOCAL_SESSION(this);

            //Some setting here
            SharedPreferences.Editor iSetting = curActivity.getSharedPreferences(
                    curActivity.getResources().getString(com.solrinix.genesis_core.R.string.app_name),
                    Context.MODE_PRIVATE
            ).edit();
            // Both values go into the preferences file named after the core library's app_name
            // string. apply() writes them asynchronously.
            iSetting.putString("APP_ID", APPID);
            iSetting.putString("APP_MODULE", MODULE);
            iSetting.apply();

            // Registers the auth details held in the stored session with GLOBAL_SESSION before any
            // sign-in check runs.
            GLOBAL_SESSION.SetAuth(APPID, MODULE, session.USERCODE, session.USERID, session.CO, session.BRANCH);

            DBini();
            Utils.workPermissions(this, new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE
            });

            RunInApp_Update();

        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "Splash: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Each return to the foreground, including right after onCreate, resets curActivity
            // and session and re-initialises the global session.
            this.curActivity = this;
            this.session = new LOCAL_SESSION(this);
            DBini();
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-initialises the global session, then routes: a registered APPID goes to CheckUser,
     * otherwise SetupActivity is launched for a result. A failed launch becomes a toast prefixed
     * "[Refresh]".
     */
    private void Refresh() {
        DBini();
        if (Utils.is_registerd(APPID)) {
            CheckUser();
        } else {
            try {
                launchActivity.launch(new Intent(SplashActivity.this, SetupActivity.class));
            } catch (Exception ex) {
                ex.fillInStackTrace();
                Toast.makeText(SplashActivity.this, "[Refresh]" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Rebuilds the session. When Utils.isSigned accepts it for MODULE, it refreshes the
     * GLOBAL_SESSION auth, opens MainActivity and finishes the splash screen. Otherwise it
     * launches AuthActivity, whose result comes back into the launcher callback.
     */
    void CheckUser() {
        session = new LOCAL_SESSION(curActivity);
        if (Utils.isSigned(session, MODULE)) {
            GLOBAL_SESSION.SetAuth(APPID, MODULE, session.USERCODE, session.USERID, session.CO, session.BRANCH);
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            Intent iAUTHActivity = new Intent(SplashActivity.this, AuthActivity.class);
            iAUTHActivity.putExtra("BY_PASS_LIC", "N");
            launchActivity.launch(iAUTHActivity);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; other codes go only to super.
        switch (requestCode) {
            case 1:
                try {
                    boolean Granted = true;
                    StringBuilder deniedList = new StringBuilder();
                    int i, cnt = 0;

                    // Each denied permission adds a numbered HTML line; for example, two denials
                    // give "1 - <b>first</b><br>2 - <b>second</b><br>". An empty results array
                    // counts as all granted.
                    for (i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Granted = false;
                            cnt += 1;
                            deniedList.append(cnt).append(" - <b>").append(permissions[i]).append("</b><br>");
                        }
                    }

                    // When every permission is granted, routing continues through Refresh.
                    if (Granted) {
                        Refresh();
                    } else {
                        String msg = "<h2><font color='#ff0000'>Permission Required!</font></h2><br/>"
                                + deniedList;
                        DialogListenerCallback dialogCallback = new DialogListenerCallback() {
                            @Override
                            public void onError(Throwable e) {
                            }

                            // Closing the dialog opens this package's page in the system app
                            // settings and finishes the splash screen.
                            @Override
                            public void onClose() {
                                Intent iSetupIntent = new Intent();
                                iSetupIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                iSetupIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(iSetupIntent);
                                curActivity.finish();
                            }
                        };
                        ErrorDialog(msg, dialogCallback);
                    }

                } catch (Exception e) {
                    // Any exception while handling the results shows its message in a dialog that
                    // has no callback.
                    ErrorDialog(e.getMessage());
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
