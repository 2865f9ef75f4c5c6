/*
 * Runs the sign-in screen. The user code and password are sent to the server on an RxJava io
 * thread, and the licence for the returned user is checked in the same call before anything
 * reaches the UI. The result comes back on the main thread. A passing licence writes the user's
 * fields to the app's SharedPreferences and finishes with a result; a refusal or an exception
 * shows an error dialog and keeps the form open. The shared GLOBAL_SESSION connection is created
 * here when it is missing, and the subscription is kept in a CompositeDisposable that onDestroy
 * clears.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.ERPConnection;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Signs a user in with the server, then checks the app's licence for that user. The licence is
 * checked on every sign-in, whatever the BY_PASS_LIC extra says. Only a sign-in that passes both
 * saves the session and returns Status "0"; a refusal is shown and the screen stays.
 */
public class AuthActivity extends MyAppActivity {
    /**
     * Holds the running sign-in call so onDestroy can dispose it before the activity goes away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private SharedPreferences settings;
    private TextInputEditText edtUserCode, edtPassword;

    /** What the server answered: the user, and the licence check for that user. */
    private static class SignInResult {
        JSONObject user;
        /**
         * Key 0 holds the status code, with "0" meaning accepted; key 1 holds the message shown on
         * refusal.
         */
        SparseArray<String> licence;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        loadStatus_Controls();
        settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        edtUserCode = findViewById(R.id.edtUserCode);
        edtPassword = findViewById(R.id.edtPassword);
        TextView txtServer = findViewById(R.id.txtServer);
        // Shows the server address saved by setup, or an empty string if there is none.
        txtServer.setText(settings.getString("SERVER_URL", ""));
        Button btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(v -> SignIn());
    }

    private void SignIn() {
        // Only the user code is trimmed; the password is sent exactly as typed, so leading or
        // trailing spaces count.
        final String userCode = Objects.requireNonNull(edtUserCode.getText()).toString().trim();
        final String password = Objects.requireNonNull(edtPassword.getText()).toString();
        // An APP_ID saved in the settings takes precedence over the built-in
        // GLOBAL_SESSION.CURRENT_APPID.
        final String appId = settings.getString("APP_ID", GLOBAL_SESSION.CURRENT_APPID);
        if (userCode.isEmpty() || password.isEmpty()) {
            ErrorDialog("Enter the user code and the password.");
            return;
        }
        // The shared connection is built only when it is missing. It is read again afterwards
        // because ini can still leave it null, and that case is reported as an unregistered app.
        if (GLOBAL_SESSION.connection == null) {
            GLOBAL_SESSION.ini(this, appId);
        }
        // Kept in a final local so the background callable works with this connection.
        final ERPConnection connection = GLOBAL_SESSION.connection;
        if (connection == null) {
            ErrorDialog("The app is not registered with a server.");
            return;
        }
        StatusView(true, "Signing In...");
        Observable.fromCallable(() -> {
                    SignInResult result = new SignInResult();
                    result.user = connection.SignIn(userCode, password);
                    // The licence is requested for the user code the server returned, falling back
                    // to the typed code when the reply has no USERCODE. An exception from either
                    // call goes to onError.
                    result.licence = connection.CheckLicence(appId, result.user.optString("USERCODE", userCode));
                    // On refusal, the session just opened is signed out again before the result is
                    // handed back.
                    if (!"0".equals(result.licence.get(0))) {
                        try {
                            connection.SignOut(userCode);
                        } catch (Exception ignored) {
                            // The refusal is what the user is shown; a failed sign-out adds nothing.
                        }
                    }
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SignInResult>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(@NonNull SignInResult result) {
                        StatusView(false, "");
                        if (!"0".equals(result.licence.get(0))) {
                            // Example: a licence of {0:"3", 1:"Expired"} shows "Licence refused
                            // [3]" in bold, with the message on the next line.
                            ErrorDialog("<b>Licence refused</b> [" + result.licence.get(0) + "]<br/>" + result.licence.get(1));
                            return;
                        }
                        JSONObject user = result.user;
                        // commit() writes synchronously, so the keys are stored before finish()
                        // runs. Fields missing from the reply are saved as empty strings by
                        // optString. SIGN_TIME uses Locale.US so its digits do not depend on the
                        // device locale.
                        settings.edit()
                                .putString("USERCODE", user.optString("USERCODE", userCode))
                                .putString("USERID", user.optString("USERID"))
                                .putString("USERNAME", user.optString("USERNAME"))
                                .putString("CO", user.optString("CO"))
                                .putString("BRANCH", user.optString("BRANCH"))
                                .putString("ACCOUNT", user.optString("ACCOUNT"))
                                .putString("SIGN_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                                .commit();
                        Intent data = new Intent();
                        // Status "0" marks success. The back button also returns RESULT_OK, but
                        // with Status "X", so the caller has to read the extra.
                        data.putExtra("Status", "0");
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        StatusView(false, "");
                        // An exception without a message shows its class name instead, e.g. "[Sign
                        // In] SocketTimeoutException".
                        ErrorDialog("[Sign In] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /** Leaving without signing in closes the app (Status "X"). */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("Status", "X");
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Disposing before the superclass call keeps a late reply from reaching views of an
        // activity that is being destroyed.
        disposables.clear();
        super.onDestroy();
    }
}
