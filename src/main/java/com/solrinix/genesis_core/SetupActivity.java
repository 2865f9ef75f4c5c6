/*
 * Lets the user enter a server address and a client code. The address is normalised with
 * ServerAddress, and both values are sent with the app id to the server's Register call on an
 * RxJava io thread. The reply comes back on the main thread. A "0" status saves the three values
 * in one commit and finishes; any other status, or an exception, shows a dialog and keeps the form
 * open for another try. SettingsActivity also uses the static ServerAddress, so both screens store
 * addresses in the same form.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.ERPConnection;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Registers the app: the server address and the client code are checked with the server and saved
 * (SERVER_URL, CLIENT_CODE, REGISTERED_APPID); then it returns Status "0" with RELOAD "Y".
 */
public class SetupActivity extends MyAppActivity {
    /**
     * Holds the registration call in progress so onDestroy can dispose it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private SharedPreferences settings;
    private TextInputEditText edtServerUrl, edtClientCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        loadStatus_Controls();
        settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        edtServerUrl = findViewById(R.id.edtServerUrl);
        edtClientCode = findViewById(R.id.edtClientCode);
        // Pre-filled from the last successful registration, and empty on first run.
        edtServerUrl.setText(settings.getString("SERVER_URL", ""));
        edtClientCode.setText(settings.getString("CLIENT_CODE", ""));
        Button btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(v -> Register());
    }

    /** "host:port" becomes "http://host:port/"; the saved address always ends in "/". */
    static String ServerAddress(String text) {
        String url = text.trim();
        if (url.isEmpty()) {
            return url;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private void Register() {
        // The address is normalised before the empty check, so input made only of whitespace is
        // rejected as empty.
        final String url = ServerAddress(Objects.requireNonNull(edtServerUrl.getText()).toString());
        final String code = Objects.requireNonNull(edtClientCode.getText()).toString().trim();
        // A saved APP_ID takes precedence over GLOBAL_SESSION.CURRENT_APPID; an empty id is
        // rejected below, before any network call.
        final String appId = settings.getString("APP_ID", GLOBAL_SESSION.CURRENT_APPID);
        if (url.isEmpty() || code.isEmpty()) {
            ErrorDialog("Enter the server address and the client code.");
            return;
        }
        if (appId.isEmpty()) {
            ErrorDialog("The app has no id (APP_ID): start it from its first screen.");
            return;
        }
        StatusView(true, "Registering...");
        // A new ERPConnection is built from the typed values for this attempt; nothing is saved
        // unless the server accepts.
        Observable.fromCallable(() -> new ERPConnection(url, code, appId).Register())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> result) {
                        StatusView(false, "");
                        // Key 0 is the status, with "0" meaning accepted. Key 1 carries the
                        // server's message, shown on failure as "[Register] <code>: <message>".
                        if ("0".equals(result.get(0))) {
                            // Previous values stay in place on any failure, because this is the
                            // only write.
                            settings.edit()
                                    .putString("SERVER_URL", url)
                                    .putString("CLIENT_CODE", code)
                                    .putString("REGISTERED_APPID", appId)
                                    .commit();
                            Intent data = new Intent();
                            data.putExtra("Status", "0");
                            // Only this success path adds RELOAD "Y" alongside Status "0".
                            data.putExtra("RELOAD", "Y");
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        } else {
                            ErrorDialog("[Register] " + result.get(0) + ": " + result.get(1));
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        StatusView(false, "");
                        // An exception without a message shows its class name instead.
                        ErrorDialog("[Register] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /** Leaving without registering closes the app (Status "X"). */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("Status", "X");
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
