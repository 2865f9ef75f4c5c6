/*
 * Shows the server, printer and camera settings from the app's SharedPreferences in a form, and
 * writes them back only after every field has parsed. onCreate binds the views and calls Show to
 * fill them. Save validates the fields and writes everything in one commit, and ConfirmReset asks
 * before removing the setup and sign-in keys. Save and a confirmed reset both set NEEDS_RESTART
 * and finish through ReturnStatus. Any validation failure shows its message and leaves the screen
 * open with nothing written.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.BoldDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Edits the device settings that GLOBAL_SESSION reads. Save writes them, flags NEEDS_RESTART and
 * returns Status "xx", so the caller reloads them. With the SHOW_RESET extra, Reset clears the
 * setup and the sign-in and also returns Status "xx". Extras: USERCODE (shown in the title), SHOW_RESET (boolean).
 */
public class SettingsActivity extends MyAppActivity {
    /**
     * Reset removes the registration keys that SetupActivity writes and the sign-in keys that
     * AuthActivity writes; printer, camera and photo settings are kept.
     */
    private static final String[] RESET_KEYS = {"SERVER_URL", "CLIENT_CODE", "REGISTERED_APPID",
            "USERCODE", "USERID", "USERNAME", "SIGN_TIME", "CO", "BRANCH", "ACCOUNT"};
    private SharedPreferences settings;
    /**
     * Each list is used as the value list for the spinner of the same name: a spinner position
     * maps to the entry at that index, in both Show and Save.
     */
    private List<String> printerDevices, cameraTypes;
    private TextInputEditText edtServerUrl, edtPrinterNet, edtPrinterBt, edtCpclWifi, edtCpclBt,
            edtCpclUsbProduct, edtCpclUsbVendor, edtPaperType, edtPaperSize, edtPhotoWidth,
            edtPhotoHeight, edtCompressQuality;
    private Spinner spnPrinterDevice, spnCameraType;
    private CheckBox chkAskToCut, chkCompressImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        loadStatus_Controls();
        settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        printerDevices = Arrays.asList(getResources().getStringArray(R.array.core_printer_devices));
        cameraTypes = Arrays.asList(getResources().getStringArray(R.array.core_camera_types));

        edtServerUrl = findViewById(R.id.edtServerUrl);
        edtPrinterNet = findViewById(R.id.edtPrinterNet);
        edtPrinterBt = findViewById(R.id.edtPrinterBt);
        edtCpclWifi = findViewById(R.id.edtCpclWifi);
        edtCpclBt = findViewById(R.id.edtCpclBt);
        edtCpclUsbProduct = findViewById(R.id.edtCpclUsbProduct);
        edtCpclUsbVendor = findViewById(R.id.edtCpclUsbVendor);
        edtPaperType = findViewById(R.id.edtPaperType);
        edtPaperSize = findViewById(R.id.edtPaperSize);
        edtPhotoWidth = findViewById(R.id.edtPhotoWidth);
        edtPhotoHeight = findViewById(R.id.edtPhotoHeight);
        edtCompressQuality = findViewById(R.id.edtCompressQuality);
        spnPrinterDevice = findViewById(R.id.spnPrinterDevice);
        spnCameraType = findViewById(R.id.spnCameraType);
        chkAskToCut = findViewById(R.id.chkAskToCut);
        chkCompressImage = findViewById(R.id.chkCompressImage);

        String userCode = getIntent().getStringExtra("USERCODE");
        TextView txtTitle = findViewById(R.id.txtSettingsTitle);
        if (userCode != null && !userCode.isEmpty()) {
            // Adds " - " and the user code after the layout's title; without a user code the title
            // is left unchanged.
            txtTitle.append(" - " + userCode);
        }
        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(v -> Save());
        Button btnReset = findViewById(R.id.btnReset);
        // Reset stays hidden unless the caller passes SHOW_RESET as true.
        btnReset.setVisibility(getIntent().getBooleanExtra("SHOW_RESET", false) ? View.VISIBLE : View.GONE);
        btnReset.setOnClickListener(v -> ConfirmReset());
        Show();
    }

    private void Show() {
        edtServerUrl.setText(settings.getString("SERVER_URL", ""));
        // Saved values are upper-cased and looked up in the list. A value that is not found gives
        // -1, which Math.max turns into position 0, the entry that Save stores as an empty string.
        int device = printerDevices.indexOf(settings.getString("PRINTER_DEVICE", "").toUpperCase());
        spnPrinterDevice.setSelection(Math.max(device, 0));
        edtPrinterNet.setText(settings.getString("PRINTER_NET_ADDRESS", ""));
        edtPrinterBt.setText(settings.getString("PRINTER_BT_ADDRESS", ""));
        edtCpclWifi.setText(settings.getString("PRINTER_CPCL_WIFI_ADDRESS", ""));
        edtCpclBt.setText(settings.getString("PRINTER_CPCL_BT_ADDRESS", ""));
        // Integer settings are shown as text, with 0 when the key has never been saved; number()
        // parses them back on Save.
        edtCpclUsbProduct.setText(String.valueOf(settings.getInt("PRINTER_CPCL_USB_PRODUCTID", 0)));
        edtCpclUsbVendor.setText(String.valueOf(settings.getInt("PRINTER_CPCL_USB_VENDORID", 0)));
        edtPaperType.setText(String.valueOf(settings.getInt("PRINTER_CPCL_PAPER_TYPE", 0)));
        edtPaperSize.setText(String.valueOf(settings.getInt("PRINTER_CPCL_PAPER_SIZE", 0)));
        chkAskToCut.setChecked(settings.getBoolean("ASK_TO_CUT_SLIP", false));
        // The camera type defaults to SYSTEM, and an unknown value falls back to the first entry
        // in the same way as the printer.
        int camera = cameraTypes.indexOf(settings.getString("CAMERA_TYPE", "SYSTEM").toUpperCase());
        spnCameraType.setSelection(Math.max(camera, 0));
        // With nothing saved yet, the defaults are an 800 x 600 photo and compression switched on
        // at quality 80.
        edtPhotoWidth.setText(String.valueOf(settings.getInt("PHOTO_WIDTH", 800)));
        edtPhotoHeight.setText(String.valueOf(settings.getInt("PHOTO_HEIGHT", 600)));
        chkCompressImage.setChecked(settings.getBoolean("COMPRESS_IMAGE", true));
        edtCompressQuality.setText(String.valueOf(settings.getInt("COMPRESS_QUALITY", 80)));
    }

    private static String text(TextInputEditText edt) {
        // Throws NullPointerException if the field has no Editable; Save's catch turns any such
        // exception into an error dialog.
        return Objects.requireNonNull(edt.getText()).toString().trim();
    }

    /**
     * Turns a parse failure into a message that names the field. An empty field fails too, because
     * parseInt("") throws. Negative numbers are accepted here. Example: "12a" typed in Photo width
     * gives "Photo width must be a whole number."
     */
    private static int number(TextInputEditText edt, String name) {
        try {
            return Integer.parseInt(text(edt));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be a whole number.");
        }
    }

    private void Save() {
        try {
            String url = SetupActivity.ServerAddress(text(edtServerUrl));
            if (url.isEmpty()) {
                throw new IllegalArgumentException("Enter the server address.");
            }
            // Quality is parsed and range-checked before the editor is opened; 0 and 100 are both
            // accepted.
            int quality = number(edtCompressQuality, "Compression quality");
            if (quality < 0 || quality > 100) {
                throw new IllegalArgumentException("Compression quality must be 0 to 100.");
            }
            // Position 0 is saved as an empty string rather than as its entry, and Show maps that
            // empty value back to position 0.
            String device = printerDevices.get(spnPrinterDevice.getSelectedItemPosition());
            // number() runs inside this chain, so a bad field throws before commit and the editor
            // is discarded: no setting changes unless every field parses.
            settings.edit()
                    .putString("SERVER_URL", url)
                    .putString("PRINTER_DEVICE", spnPrinterDevice.getSelectedItemPosition() == 0 ? "" : device)
                    .putString("PRINTER_NET_ADDRESS", text(edtPrinterNet))
                    .putString("PRINTER_BT_ADDRESS", text(edtPrinterBt))
                    .putString("PRINTER_CPCL_WIFI_ADDRESS", text(edtCpclWifi))
                    .putString("PRINTER_CPCL_BT_ADDRESS", text(edtCpclBt))
                    .putInt("PRINTER_CPCL_USB_PRODUCTID", number(edtCpclUsbProduct, "USB product id"))
                    .putInt("PRINTER_CPCL_USB_VENDORID", number(edtCpclUsbVendor, "USB vendor id"))
                    .putInt("PRINTER_CPCL_PAPER_TYPE", number(edtPaperType, "Paper type"))
                    .putInt("PRINTER_CPCL_PAPER_SIZE", number(edtPaperSize, "Paper size"))
                    .putBoolean("ASK_TO_CUT_SLIP", chkAskToCut.isChecked())
                    .putString("CAMERA_TYPE", cameraTypes.get(spnCameraType.getSelectedItemPosition()))
                    .putInt("PHOTO_WIDTH", number(edtPhotoWidth, "Photo width"))
                    .putInt("PHOTO_HEIGHT", number(edtPhotoHeight, "Photo height"))
                    .putBoolean("COMPRESS_IMAGE", chkCompressImage.isChecked())
                    .putInt("COMPRESS_QUALITY", quality)
                    .putBoolean("NEEDS_RESTART", true)
                    .commit();
            // Reached only after every field has passed its check.
            ReturnStatus("xx");
        } catch (Exception e) {
            // Shows the message of the first check that failed, such as the empty-address or
            // quality-range text.
            ErrorDialog(e.getMessage());
        }
    }

    private void ConfirmReset() {
        final BoldDialog dialog = new BoldDialog(this, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.core_reset);
        ((TextView) dialog.findViewById(R.id.message)).setText("Remove the server registration and sign out?");
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        // Closing the dialog or answering No only dismisses it and leaves the settings as they
        // are.
        btnClose.setOnClickListener(v -> dialog.dismiss());
        Button btnNo = dialog.findViewById(R.id.btnNo);
        btnNo.setText("[NO]");
        btnNo.setOnClickListener(v -> dialog.dismiss());
        Button btnYes = dialog.findViewById(R.id.btnYes);
        btnYes.setText("[YES]");
        btnYes.setOnClickListener(v -> {
            dialog.dismiss();
            // All removals and the NEEDS_RESTART flag go through one editor and a single commit.
            SharedPreferences.Editor editor = settings.edit();
            for (String key : RESET_KEYS) {
                editor.remove(key);
            }
            editor.putBoolean("NEEDS_RESTART", true).commit();
            ReturnStatus("xx");
        });
        dialog.show();
    }

    private void ReturnStatus(String status) {
        // RESULT_OK is used for every outcome here; the caller tells the outcomes apart by the
        // Status extra.
        Intent data = new Intent();
        data.putExtra("Status", status);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
