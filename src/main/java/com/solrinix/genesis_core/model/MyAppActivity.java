package com.solrinix.genesis_core.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.SlipPrinter;
import com.solrinix.genesis_core.view.BoldDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every screen: the status overlay, the message dialogs, the hardware scanner and the
 * slip printer.
 */
public class MyAppActivity extends AppCompatActivity {
    private static final String LOG_TAG = "MyAppActivity";

    /** The broadcast the handheld's scanner sends for each scan (configure the scanner to send it). */
    public static final String SCAN_ACTION = "com.solrinix.genesis_core.SCAN";
    /** The String extra of SCAN_ACTION that holds the scanned code. */
    public static final String SCAN_EXTRA = "SCAN_DATA";
    /** What a scan listener gets as its source. */
    public static final String SCAN_SOURCE = "SCANNER";

    public interface DialogListenerCallback {
        void onClose();

        void onError(Throwable e);
    }

    public interface OnScanListener {
        void onScan(String code, String source);
    }

    public SlipPrinter myPrinter = new SlipPrinter(this);

    private Class<?> restartScreen;
    private View statusOverlay;
    private TextView statusText;
    private final List<BoldDialog> openDialogs = new ArrayList<>();
    private OnScanListener scanListener;
    private boolean scanReceiverOn = false;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra(SCAN_EXTRA);
            if (scanListener != null) {
                scanListener.onScan(code == null ? "" : code.trim(), SCAN_SOURCE);
            }
        }
    };

    private final ActivityResultLauncher<IntentSenderRequest> updateLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> Log.i(LOG_TAG, "In-app update result " + result.getResultCode()));

    /** Remembers the screen the app restarts to (its first screen). */
    public void Binding(Class<?> screen) {
        restartScreen = screen;
    }

    /** Nothing in this app names a broker, topic or handler: there is no MQTT to start. */
    public void IniMQTT() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(SCAN_ACTION);
        // The scanner is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(scanReceiver, filter);
        }
        scanReceiverOn = true;
    }

    @Override
    protected void onPause() {
        if (scanReceiverOn) {
            unregisterReceiver(scanReceiver);
            scanReceiverOn = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismissAll();
        super.onDestroy();
    }

    /** Each scan is passed to the listener on the main thread while the screen is resumed. */
    public void setOnScanListner(OnScanListener listener) {
        scanListener = listener;
    }

    /** Finds the status overlay of the layout (include layout/status_overlay); absent is allowed. */
    public void loadStatus_Controls() {
        statusOverlay = findViewById(R.id.statusOverlay);
        statusText = findViewById(R.id.txtStatus);
        ProgressBar progress = findViewById(R.id.prgStatus);
        if (progress != null) {
            progress.setIndeterminate(true);
        }
    }

    /** Shows (blocking the screen) or hides the status overlay with the given HTML text. */
    public void StatusView(boolean show, String html) {
        if (statusOverlay == null) {
            loadStatus_Controls();
        }
        if (statusText != null) {
            statusText.setText(html(html));
        }
        if (statusOverlay != null) {
            statusOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                statusOverlay.bringToFront();
            }
        }
    }

    /** Sets the status text from any thread. */
    public void publishStatus(String html) {
        runOnUiThread(() -> {
            if (statusText == null) {
                loadStatus_Controls();
            }
            if (statusText != null) {
                statusText.setText(html(html));
            }
        });
    }

    public void ErrorDialog(String message) {
        ErrorDialog(message, null);
    }

    public void ErrorDialog(String message, DialogListenerCallback callback) {
        openDialog("Error", message, R.drawable.error_100px, true, callback);
    }

    public void SuccessDialog(String message) {
        SuccessDialog(message, null);
    }

    public void SuccessDialog(String message, DialogListenerCallback callback) {
        openDialog(getString(R.string.app_name), message, R.drawable.info_48px, true, callback);
    }

    /** Closes every open dialog of this screen without calling their callbacks. */
    public void CloseDialogs() {
        dismissAll();
    }

    /**
     * A blocked user: the dialog cannot be cancelled; closing it closes this screen (closeScreen
     * true) or the whole app (false).
     */
    public void BlockDialog(String message, boolean closeScreen) {
        openDialog("Blocked", message, R.drawable.error_100px, false, closing(closeScreen, !closeScreen));
    }

    public void FatalError(String code, String message, boolean closeScreen) {
        String text = (code == null || code.isEmpty() ? "" : "<b>[" + code + "]</b><br/>") + (message == null ? "" : message);
        openDialog("Error", text, R.drawable.error_100px, !closeScreen, closing(closeScreen, false));
    }

    public void FatalError(String message, boolean closeScreen) {
        FatalError("", message, closeScreen);
    }

    /** Asks Play whether an update of this app is available and starts it if so; failures are only logged. */
    public void RunInApp_Update() {
        try {
            AppUpdateManager manager = AppUpdateManagerFactory.create(this);
            manager.getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        try {
                            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                manager.startUpdateFlowForResult(info, updateLauncher,
                                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                            }
                        } catch (Throwable e) {
                            Log.w(LOG_TAG, "In-app update not started", e);
                        }
                    })
                    .addOnFailureListener(e -> Log.w(LOG_TAG, "In-app update check failed: " + e.getMessage()));
        } catch (Throwable e) {
            Log.w(LOG_TAG, "In-app update not available", e);
        }
    }

    private DialogListenerCallback closing(boolean closeScreen, boolean closeApp) {
        return new DialogListenerCallback() {
            @Override
            public void onClose() {
                if (closeApp) {
                    finishAffinity();
                } else if (closeScreen) {
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                onClose();
            }
        };
    }

    private static CharSequence html(String text) {
        return HtmlCompat.fromHtml(text == null ? "" : text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    private void dismissAll() {
        for (BoldDialog dialog : new ArrayList<>(openDialogs)) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        openDialogs.clear();
    }

    /** Builds a dialog on layout dialog_button1; callback.onClose runs once it is closed, however. */
    private void openDialog(String title, String message, int icon, boolean cancelable, DialogListenerCallback callback) {
        try {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            final BoldDialog dialog = new BoldDialog(this, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_button1);
            dialog.setCancelable(cancelable);
            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView txtMessage = dialog.findViewById(R.id.message);
            ImageView imgIcon = dialog.findViewById(R.id.imgIcon);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button btnYes = dialog.findViewById(R.id.btnYes);
            if (txtTitle != null) {
                txtTitle.setText(html(title));
            }
            if (txtMessage != null) {
                txtMessage.setText(html(message));
            }
            if (imgIcon != null) {
                imgIcon.setImageResource(icon);
            }
            if (btnClose != null) {
                btnClose.setOnClickListener(v -> dialog.dismiss());
            }
            if (btnYes != null) {
                btnYes.setVisibility(View.VISIBLE);
                btnYes.setText("[OK]");
                btnYes.setOnClickListener(v -> dialog.dismiss());
            }
            dialog.setOnDismissListener(d -> {
                openDialogs.remove(dialog);
                if (callback != null) {
                    callback.onClose();
                }
            });
            openDialogs.add(dialog);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Dialog failed", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
