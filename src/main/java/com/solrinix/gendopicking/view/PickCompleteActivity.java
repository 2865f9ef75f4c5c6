/*
 * Runs the screen that finishes a picking slip: it loads the slip header for the stored document
 * number from the local database, or rebuilds it from the server together with its lines, photos
 * and kit items, and then lists the slip lines. Tapping the save button either goes straight to
 * saving or first walks a small signature wizard driven by the shared Step field. Saving runs
 * checks on a background thread, uploads any photos and the picking, and commits the result
 * locally. After a successful save the slip is printed on the configured printer through
 * PrintLoop, which finishes the activity once every queued slip is done or a print fails.
 */
package com.solrinix.gendopicking.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.control.BitmapDesc;
import com.solrinix.gendopicking.control.LitePrinter;
import com.solrinix.gendopicking.control.LocalDB;
import com.solrinix.gendopicking.view.widget.RecyclerSlipLinesAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.STKKitMaster;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempKitItem;
import com.solrinix.genesis_core.view.BoldDialog;

import cpcl.PrinterHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Most state is shared between background callables and main-thread callbacks through these
 * fields: SetupPage fills HEADER and the two flags, RefreshMethod and SaveRecord replace the
 * lists, and the print helpers advance print_line through mySlips.
 */
public class PickCompleteActivity extends MyAppActivity
{

    private static final String TAG = "PickCompleteActivity";
    /**
     * Rebuilt in the result callback and in SetupPage, so code reads a fresh LOCAL_SESSION object
     * at those points rather than the one made in onCreate.
     */
    private LOCAL_SESSION session;
    private LocalDB localDB;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView listDoc;
    /**
     * Stays null until SetupPage finds or re-imports the slip; StartWizard finishes the activity
     * when it is still null.
     */
    private ORDPickSlipHdr HEADER;
    private View EmptyView;
    private TextView MessageEmpty;
    private Button btnSave;
    /**
     * Every Rx subscription in this class adds its Disposable here, and onDestroy clears them all
     * so pending callbacks do not run against a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Wizard state read by StartWizard: 1 shows the signature prompt, 2 saves with status "5", and
     * -1 (or any other value) stops the wizard without saving.
     */
    private int Step = 0;
    /**
     * Starts true and is overwritten by SetupPage from branch parameter 186, so a save tapped
     * before loading completes still goes through the signature wizard.
     */
    private boolean REQUIRE_SIGN = true;
    /**
     * Overwritten by SetupPage from branch parameter 184; when false, SaveRecord refuses a status
     * "5" save while any line still has an outstanding quantity.
     */
    private boolean ALLOW_PARTIAL_SAVE = true;
    /**
     * Index of the next slip in mySlips to print; PrintLoop stops and finishes the activity once
     * it is no longer below the list size, which is why failures set it to mySlips.size().
     */
    private int print_line = 0;

    /**
     * Holds the slip lines last read by RefreshMethod or SaveRecord; startPrintAfterSave prints
     * from it, so it must reflect the saved lines before printing starts.
     */
    private List<ORDPickSlipDet> resultItems = new ArrayList<>();
    private List<ORDPickSlipSerials> resultSerials = new ArrayList<>();
    private List<BitmapDesc> LINES = new ArrayList<>();
    /**
     * Points at the same header TextView as in loadHeader_Controls; RefreshMethod rewrites it with
     * the slip number.
     */
    TextView txtLogo;
    /**
     * Print queue consumed by PrintLoop; startPrintAfterSave appends to it without clearing it and
     * restarts printing from index 0, so every slip in the list is printed.
     */
    private final List<StringBuilder> mySlips = new ArrayList<>();
    /**
     * Set at the start of onCreate; the listeners, dialogs and Rx callbacks use it as their
     * Context and to finish the screen.
     */
    private MyAppActivity curActivity = null;

    /**
     * Callback for error dialogs after a failed load: whether the dialog closes normally or fails,
     * the activity is finished so the user is never left on a screen without a header.
     */
    private DialogListenerCallback finishOnClose() {
        return new DialogListenerCallback() {
            @Override
            public void onClose() { curActivity.finish(); }
            @Override
            public void onError(Throwable e) { curActivity.finish(); }
        };
    }

    /**
     * Used when photos are mandatory but none exist: closing the error dialog, or a dialog
     * failure, opens the photos screen, whose result comes back through launchActivity.
     */
    private DialogListenerCallback launchPhotosOnClose() {
        return new DialogListenerCallback() {
            @Override
            public void onClose() {
                launchActivity.launch(new Intent(curActivity, PickUpPhotosActivity.class));
            }
            @Override
            public void onError(Throwable e) {
                launchActivity.launch(new Intent(curActivity, PickUpPhotosActivity.class));
            }
        };
    }

    /**
     * Builds the printable slip from HEADER and resultItems for the configured device, queues it,
     * resets the print index to 0 and starts the print loop, which ends by finishing the activity.
     */
    private void startPrintAfterSave() {
        StringBuilder builder = LitePrinter.Picking_Slip(null, HEADER, resultItems, GLOBAL_SESSION.PRINTER_DEVICE);
        mySlips.add(builder);
        print_line = 0;
        PrintLoop(String.valueOf(HEADER.PickSlipNo));
    }

    /**
     * Turns the server reply from SavePicking into the result the save callback shows. Only server
     * code "0" followed by a successful local header update gives code "0"; it then clears stored
     * images, drops this slip's kit items and blanks the stored document and client keys. For
     * example resp {0:"0", 1:"Saved"} with a local update that succeeds leaves result {0:"0",
     * 1:"Saved"}; a failed local update gives "E-0001" with a fixed message, and any other server
     * code gives "E-0001" with the server's message.
     */
    private void commitSave(SparseArray<String> resp, SparseArray<String> result) {
        String status = Utils.Number_Map_String(resp, 0);
        if (status.equalsIgnoreCase("0")) {
            boolean LCL_RESP = GLOBAL_SESSION.myDB.updateORDPickSlipHdr(HEADER);
            if (LCL_RESP) {
                localDB.clearImages();
                GLOBAL_SESSION.myDB.deleteKitItems(HEADER.CO, HEADER.Branch, "PICKSLIP", String.valueOf(HEADER.PickSlipNo));

                // The preferences file is named after the app name string; blanking these three
                // keys means the stored document and client no longer point at this slip.
                SharedPreferences sharedPref = curActivity.getSharedPreferences(curActivity.getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CURRENT_DOCNO", "");
                editor.putString("LAST_CLIENT_CO", "");
                editor.putString("LAST_CLIENT_BRANCH", "");
                editor.apply();

                result.put(0, "0");
                result.put(1, Utils.Number_Map_String(resp, 1));
            } else {
                result.put(0, "E-0001");
                result.put(1, "Failed To Save Picking Slip Header On The Local DB!!");
            }
        } else {
            result.put(0, "E-0001");
            result.put(1, Utils.Number_Map_String(resp, 1));
        }
    }

    /**
     * Carries both lists from the background callable to the main thread in one emission, so the
     * adapter is built from images and lines read in the same pass.
     */
    private static class RefreshResult {
        final List<BitmapDesc> images;
        final List<ORDPickSlipDet> items;
        RefreshResult(List<BitmapDesc> images, List<ORDPickSlipDet> items) {
            this.images = images;
            this.items = items;
        }
    }

    /**
     * Result of the background save, read by the main-thread observer. type picks the branch
     * there: the two validation types show message in the park dialog, PHOTOS_REQUIRED opens the
     * photos flow, and SAVED shows saveResult, which can hold an error code as well as success.
     */
    private static class SaveOutcome {
        static final int VALIDATION_ERROR_QTY = 1;
        static final int VALIDATION_ERROR_BIN = 2;
        static final int PHOTOS_REQUIRED = 3;
        static final int SAVED = 4;

        final int type;
        final String message;
        final List<ORDPickSlipDet> items;
        final List<ORDPickSlipSerials> serials;
        final List<BitmapDesc> images;
        /**
         * Only set for SAVED; index 0 holds the code ("0" on success) and index 1 the message to
         * show.
         */
        final SparseArray<String> saveResult;

        SaveOutcome(int type, String message, List<ORDPickSlipDet> items, List<ORDPickSlipSerials> serials, List<BitmapDesc> images, SparseArray<String> saveResult) {
            this.type = type;
            this.message = message;
            this.items = items;
            this.serials = serials;
            this.images = images;
            this.saveResult = saveResult;
        }
    }

    /**
     * Asks the user to cut the printed receipt. Every way the dialog is dismissed, through either
     * button, runs the dismiss listener, which advances to the next slip and continues the print
     * loop.
     */
    private void showCutReceiptDialog(String PickSlipNo) {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_button1);
        TextView txtTextDetails = dialog.findViewById(R.id.message);
        TextView txtTextTitle = dialog.findViewById(R.id.title);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        Button btnYes = dialog.findViewById(R.id.btnYes);
        btnYes.setText("[OK]");
        btnClose.setOnClickListener(v -> dialog.dismiss());
        btnYes.setOnClickListener(v -> dialog.dismiss());
        txtTextTitle.setText(Utils.fromHtml("Receipt!!"));
        txtTextDetails.setText(Utils.fromHtml("Please Cut The Receipt!!"));
        dialog.setOnDismissListener(d -> {
            ++print_line;
            PrintLoop(PickSlipNo);
        });
        dialog.show();
    }

    /**
     * Common continuation after a non-CPCL print: success either waits for the cut prompt or moves
     * straight to the next slip, and failure jumps print_line to the end. For example with one
     * queued slip, a failed print sets print_line to 1, PrintLoop sees 1 is not below size 1 and
     * finishes the activity.
     */
    private void handlePrintOutcome(boolean printed, String PickSlipNo) {
        if (printed) {
            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                showCutReceiptDialog(PickSlipNo);
            } else {
                ++print_line;
                PrintLoop(PickSlipNo);
            }
        } else {
            print_line = mySlips.size();
            PrintLoop(PickSlipNo);
        }
    }

    /**
     * rc is the return of the port-open call made by PrintLoop; only 0 leads to printing. The slip
     * text is sent with Print_CPCL, followed by a feed and Print, and a Print return above 0
     * counts as success. The nested PrintLoop call for the next slip runs before portClose on this
     * path, so the port is closed only after that call returns.
     */
    private void printCpcl(StringBuilder builder, String PickSlipNo, int rc) {
        try {
            if (rc == 0) {
                curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                SparseArray<String> return_value = LitePrinter.Print_CPCL(builder.toString());
                if (Utils.Number_Map_String(return_value, 0).equalsIgnoreCase("0")) {
                    PrinterHelper.Postfeed("1");
                    int r = PrinterHelper.Print();
                    if (r > 0) {
                        ++print_line;
                        PrintLoop(PickSlipNo);
                    } else {
                        print_line = mySlips.size();
                        PrintLoop(PickSlipNo);
                    }
                } else {
                    print_line = mySlips.size();
                    PrintLoop(PickSlipNo);
                }
                PrinterHelper.portClose();
            } else {
                print_line = mySlips.size();
                PrintLoop(PickSlipNo);
            }
        } catch (Exception ex) {
            Log.e(TAG, "printCpcl error", ex);
            if (rc == 0)
                PrinterHelper.portClose();
            print_line = mySlips.size();
            PrintLoop(PickSlipNo);
        }
    }

    /**
     * Receives the result of the photos screen. Status, Message and MSG are read from the extras,
     * with MSG falling back to Message and everything falling back to "" when absent or null.
     * Status "0" or "1" shows the message as success or error and, when no document number is
     * stored, returns Status "0" to this screen's caller and finishes; "x" (matched
     * case-insensitively) returns Status "0" with the message and finishes. Any other status, a
     * non-OK result or a null Intent does nothing.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // Rebuilt before CURRENT_DOCNO is checked below, after the photos screen has
                    // run.
                    session = new LOCAL_SESSION(curActivity);
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        String Status = "";
                        String Message = "";
                        String Data;

                        Intent myIntent = result.getData();
                        if (myIntent != null)
                        {
                            Bundle myBundle = myIntent.getExtras();
                            if (myBundle != null)
                            {
                                if (myBundle.containsKey("Status"))
                                {
                                    Status = myBundle.getString("Status");
                                    if (Status == null)
                                        Status = "";
                                }
                                if (myBundle.containsKey("Message"))
                                {
                                    Message = myBundle.getString("Message");
                                    if (Message == null)
                                        Message = "";
                                }

                                if (myBundle.containsKey("MSG"))
                                {
                                    Data = myBundle.getString("MSG");
                                    if (Data == null)
                                        Data = Message;
                                }
                                else
                                    Data = Message;
                            }
                            else
                                Data = "";

                            switch (Status.toLowerCase())
                            {
                                case "0":
                                    // An empty message skips the dialog but still allows the
                                    // finish check below.
                                    if (!Data.isEmpty())
                                        SuccessDialog(Data);
                                    if (session.CURRENT_DOCNO.isEmpty())
                                    {
                                        Intent return_val = new Intent();
                                        return_val.putExtra("Status", "0");
                                        setResult(Activity.RESULT_OK, return_val);
                                        curActivity.finish();
                                    }
                                    break;
                                case "1":
                                    if (!Data.isEmpty())
                                        ErrorDialog(Data);
                                    if (session.CURRENT_DOCNO.isEmpty())
                                    {
                                        Intent return_val = new Intent();
                                        return_val.putExtra("Status", "0");
                                        setResult(Activity.RESULT_OK, return_val);
                                        curActivity.finish();
                                    }
                                    break;
                                case "x":
                                    Intent return_val = new Intent();
                                    return_val.putExtra("Status", "0");
                                    return_val.putExtra("MSG", Data);
                                    setResult(Activity.RESULT_OK, return_val);
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }
                }
            });

    /**
     * Wired to the header back button; it finishes without setting a result.
     */
    void Out()
    {
        curActivity.finish();
    }

    /**
     * Shows the busy status first because SetupPage runs its work on a background thread and hides
     * the status when the result arrives.
     */
    void DB_Connect()
    {
        StatusView(true, "Connecting....");
        SetupPage();
    }

    /**
     * Initialises the global session and parameters only when there is no profile or its primary
     * database name is null or empty, so reopening the screen in a running app skips this work.
     */
    void DB_INI()
    {
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())
        {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }
    /*
     * HEADER
     */

    void loadHeader_Controls()
    {
        // The header view doubles as txtLogo, which RefreshMethod overwrites with the slip number
        // once data is loaded.
        TextView header = findViewById(R.id.txtHeader);
        header.setText(Utils.fromHtml("Complete Picking"));
        txtLogo = header;

        // btnSave is only found here and gets its click listener in loadMain_Controls, so this
        // method has to run before that one, as onCreate does.
        btnSave = findViewById(R.id.btnDone);
        btnSave.setText(Utils.fromHtml("Close Picking"));

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> Out());
    }

    void loadEmpty_Controls()
    {
        // These views are used by ShowRecords, so they must be found before any refresh completes.
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    /**
     * Switches between the list and the empty view; the empty message is set on every call even
     * when the list is shown.
     */
    private void ShowRecords(boolean show)
    {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (show)
        {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
        else
        {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects HEADER to be loaded. Shows the slip number, then reads the stored images and this
     * slip's lines on an IO thread and, on the main thread, replaces LINES and resultItems,
     * attaches a new adapter and shows the empty view when there are no lines. Errors only show a
     * dialog; the old list stays in place.
     */
    void RefreshMethod()
    {
        txtLogo.setText(Utils.fromHtml("Slip: #<b>" + HEADER.PickSlipNo + "</b>"));

        Observable.fromCallable(() -> {
            List<BitmapDesc> images = localDB.getImages();
            List<ORDPickSlipDet> items = GLOBAL_SESSION.myDB.getORDPickSlipDets(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
            return new RefreshResult(images, items);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<RefreshResult>()
        {
            @Override
            public void onSubscribe(Disposable d) { disposables.add(d); }

            @Override
            public void onNext(@NonNull RefreshResult result)
            {
                LINES = result.images;
                resultItems = result.items;
                RecyclerSlipLinesAdapter adapter = new RecyclerSlipLinesAdapter(curActivity, resultItems, false);
                listDoc.setAdapter(adapter);
                ShowRecords(!resultItems.isEmpty());
            }

            @Override
            public void onError(@NonNull Throwable e) { ErrorDialog(e.getMessage()); }

            @Override
            public void onComplete() { }
        });
    }

    /**
     * Wires the list, the photos button, pull-to-refresh and the save button, then calls
     * DB_Connect, which starts loading; that makes this the last step of onCreate.
     */
    void loadMain_Controls()
    {
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        FloatingActionButton btnImages = findViewById(R.id.btnImages);
        btnImages.setOnClickListener(v -> {
            try
            {
                // Opening the photos screen from here routes its result through the same
                // launchActivity callback as the mandatory-photos flow.
                launchActivity.launch(new Intent(curActivity, PickUpPhotosActivity.class));
            }
            catch (Exception ex)
            {
                ErrorDialog(ex.getMessage());
            }
        });

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is stopped straight away; RefreshMethod gives no progress indication of
            // its own.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        btnSave.setOnClickListener(v -> clickSave());

        DB_Connect();
    }

    /**
     * Entry point for saving. With REQUIRE_SIGN the wizard starts at step 1 (the signature
     * prompt); without it the header status is set to "5" and saving starts at once, which is the
     * same thing wizard step 2 does.
     */
    void clickSave()
    {
        try
        {
            if (REQUIRE_SIGN)
            {
                Step = 1;
                StartWizard();
            }
            else
            {
                HEADER.Status = "5";
                SaveRecord();
            }
        }
        catch (Exception ex)
        {
            ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Asks whether to sign on the device and moves the wizard through Step. Close sets -1 and ends
     * it; No sets 2 so the dismiss listener calls StartWizard and saves without a signature; Yes
     * sets -1 and opens SignDocument, which restarts the wizard itself when it closes.
     */
    void PromptSignature()
    {
        try
        {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(com.solrinix.genesis_core.R.layout.dialog_query);
            TextView txtTextTitle = dialog.findViewById(R.id.title);
            TextView txtTextDetails = dialog.findViewById(com.solrinix.genesis_core.R.id.message);
            ImageButton btnClose = dialog.findViewById(com.solrinix.genesis_core.R.id.btnClose);
            btnClose.setOnClickListener(v -> {
                Step = -1;
                dialog.dismiss();
            });
            Button btnYes = dialog.findViewById(R.id.btnYes);
            Button btnNo = dialog.findViewById(com.solrinix.genesis_core.R.id.btnNo);

            btnNo.setOnClickListener(v -> {
                // Keeps a -1 set earlier, so No only advances a wizard that has not been stopped.
                if (Step > -1)
                {
                    Step = 2;
                }
                dialog.dismiss();
            });

            btnYes.setOnClickListener(v -> {
                try
                {
                    // Set before opening the signature dialog so this dialog's dismiss listener
                    // does not also start the wizard; SignDocument decides the next step.
                    Step = -1;
                    SignDocument();
                }
                catch (Exception ex)
                {
                    Toast.makeText(curActivity, "Button Close: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            });

            btnNo.setText("[NO]");
            btnYes.setText("[YES]");

            txtTextTitle.setText(Html.fromHtml("Signature"));
            txtTextDetails.setText(Html.fromHtml("Do You Want To <b>Sign</b>, On The App?"));

            // Each button path above dismisses, so this listener is where the wizard continues; -1
            // means either cancelled or handed over to SignDocument.
            dialog.setOnDismissListener(d -> {
                if (Step > -1)
                    StartWizard();
            });

            dialog.show();
        }
        catch (Exception ex)
        {
            String Msg = ex.getMessage();
            if (Msg == null)
            {
                Msg = ex.getClass().getSimpleName();
            }

            ErrorDialog("[Prompt Signature] " + Msg);
        }
    }

    /**
     * Shows the signature pad. OK sets Step 2, takes the drawn bitmap, resizes it to the
     * configured photo size when compression is on, and stores it in localDB as an image described
     * "Signature", the same store SaveRecord reads images from. Close sets Step -1. If OK throws,
     * a toast appears and the dialog stays open with Step already at 2.
     */
    void SignDocument()
    {
        try
        {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);

            dialog.setContentView(R.layout.dialog_signature);
            ImageButton btnSignClose = dialog.findViewById(R.id.btnClose);
            TextView lblSignTitle = dialog.findViewById(R.id.lblTitle);
            Button btnSignOk = dialog.findViewById(R.id.btnYes);
            final SignaturePad signature_view = dialog.findViewById(R.id.signature_view);

            lblSignTitle.setText("Signature");
            btnSignClose.setOnClickListener(v -> {
                Step = -1;
                dialog.dismiss();
            });

            btnSignOk.setOnClickListener(v -> {
                try
                {
                    Step = 2;
                    Bitmap IMG = signature_view.getSignatureBitmap();
                    if (GLOBAL_SESSION.COMPRESS_IMAGE)
                    {
                        IMG = Utils.resizeImage(IMG, GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);
                    }

                    BitmapDesc LCL_IMAGE = new BitmapDesc();
                    LCL_IMAGE.DATA = IMG;
                    LCL_IMAGE.DESC = "Signature";

                    localDB.updateImage(LCL_IMAGE);

                    dialog.dismiss();
                }
                catch (Exception ex)
                {
                    Toast.makeText(curActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            // Runs on every dismissal: with Step 2 StartWizard saves, and with Step -1 StartWizard
            // matches no step and does nothing.
            dialog.setOnDismissListener(d -> StartWizard());

            dialog.show();
        }
        catch (Exception ex)
        {
            String Msg = ex.getMessage();
            if (Msg == null)
            {
                Msg = ex.getClass().getSimpleName();
            }

            ErrorDialog("[Sign Document] " + Msg);
        }
    }

    /**
     * Dispatches the wizard on Step: 1 prompts for a signature, 2 sets status "5" and saves, and
     * any other value does nothing. With no header loaded the activity finishes instead.
     * Exceptions are only logged, so a failing step leaves the screen as it is.
     */
    void StartWizard()
    {
        try
        {
            if (HEADER != null)
            {
                if (Step == 1)
                {
                    PromptSignature();
                }
                else if (Step == 2)
                {
                    HEADER.Status = "5";
                    SaveRecord();
                }
            }
            else
            {
                finish();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "StartWizard error", ex);
        }
    }

    /**
     * The order of the setup calls matters: curActivity, session and localDB must exist before
     * DB_INI and the listeners use them, and loadMain_Controls comes last because it needs btnSave
     * from loadHeader_Controls and starts the data load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_complete);

        try
        {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;

            session = new LOCAL_SESSION(this);
            localDB = new LocalDB(curActivity);

            DB_INI();
            loadEmpty_Controls();
            loadStatus_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onCreate error", ex);
            ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Finishes explicitly after the default back handling, without setting a result.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        curActivity.finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // In the shown code localDB is only null here when onCreate failed before creating it.
        if (localDB == null)
            localDB = new LocalDB(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Disposables are cleared before the database is closed so a late background result does
        // not run against a closed store or destroyed views.
        disposables.clear();
        if (localDB != null)
            localDB.close();
    }

    /**
     * Loads the screen data on an IO thread. After local parameters load with code "0", it reads
     * the save and signature flags and looks up the header by stored client company, branch and
     * document number. If that finds nothing, it re-imports the slip from the server: header,
     * order details, stored photos, filtered pick lines, order status and kit items, all written
     * to the local database. Any failure becomes "E-0006" in the returned response; on the main
     * thread "0" triggers RefreshMethod and anything else shows an error that finishes the
     * activity.
     */
    private void SetupPage()
    {
        try
        {
            session = new LOCAL_SESSION(curActivity);
            Observable.fromCallable(() -> {
                SparseArray<String> RESPONSE = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
                String lcl_Response = Utils.Number_Map_String(RESPONSE, 0);
                if (lcl_Response.equalsIgnoreCase("0"))
                {
                    // These flags are written on the IO thread and read later on the main thread
                    // by clickSave and SaveRecord.
                    ALLOW_PARTIAL_SAVE = (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 184).equalsIgnoreCase("Y"));
                    REQUIRE_SIGN = (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 186).equalsIgnoreCase("Y"));

                    HEADER = GLOBAL_SESSION.myDB.getORDPickSlipHdr(session.LAST_CLIENT_CO, session.LAST_CLIENT_BRANCH, Utils.String2Int(session.CURRENT_DOCNO));
                    if (HEADER == null)
                    {
                        try
                        {
                            // The header is fetched from the server by the same document number
                            // that was looked up locally.
                            HEADER = GLOBAL_SESSION.connection.GetPickSlipHdr(Utils.String2Int(session.CURRENT_DOCNO));

                            boolean REQUIRE_STOCK = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183).equalsIgnoreCase("Y");
                            boolean ALLOW_PARTIAL = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 185).equalsIgnoreCase("Y");
                            // publishStatus is called from the IO thread to update the busy
                            // message during the long import.
                            publishStatus("Getting Items...");

                            List<DOCDetails> docDetails = GLOBAL_SESSION.connection.GetDocumentDetails(HEADER.CO, HEADER.Branch, HEADER.TxTp, HEADER.DocNo);
                            List<ORDPickSlipDet> pickLines = new ArrayList<>();
                            // Photos already stored on the server for this slip, listed under the
                            // "DEBPIK" document kind and the slip number.
                            List<JSONObject> images = GLOBAL_SESSION.connection.GetPODFiles("DEBPIK", String.valueOf(HEADER.PickSlipNo));
                            List<BitmapDesc> PHOTOS = new ArrayList<>();

                            //Download the images already stored for this picking slip
                            for (JSONObject image : images)
                            {
                                int RECID = Utils.JSON_Int(image, "RECID");
                                BitmapDesc LCL_IMAGE = new BitmapDesc();
                                LCL_IMAGE.DESC = Utils.JSON_String(image, "DESCRIPTION");

                                publishStatus("Getting Image[" + LCL_IMAGE.DESC + "]...");
                                // Each photo is downloaded one after another on this thread by its
                                // record id, using the server address and account settings held in
                                // the global session.
                                byte[] byteData = Utils.getImageBytes(GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID + "/SYSDOCIMGDETAILS/" + RECID + "?client=" + GLOBAL_SESSION.SERVER_CODE +
                                        "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH);
                                LCL_IMAGE.DATA = Utils.getImage(byteData);
                                PHOTOS.add(LCL_IMAGE);
                            }

                            if (!PHOTOS.isEmpty())
                                localDB.createImages(PHOTOS);

                            // The local detail table is only replaced when the server returned
                            // details; with none, the previous rows stay.
                            if (!docDetails.isEmpty())
                            {
                                GLOBAL_SESSION.myDB.clearORDDetails();
                                GLOBAL_SESSION.myDB.createORDDetail(docDetails);
                            }
                            StringBuilder LCL_MESSAGE = new StringBuilder();
                            for (DOCDetails detail : docDetails)
                            {
                                // The link code, when present, is what the messages show as the
                                // item code.
                                String stockCode = (detail.LINKCODE.isEmpty()) ? detail.STOCKCODE : detail.LINKCODE;
                                boolean PICK_UNSTOCKED = (Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 98).equalsIgnoreCase("Y"));

                                // Unless user parameter 98 is "Y", lines of stock type M or S are
                                // skipped with a message and never reach the local slip.
                                if (!PICK_UNSTOCKED && (detail.STOCKTYPE.equalsIgnoreCase("M") || detail.STOCKTYPE.equalsIgnoreCase("S")))
                                {
                                    LCL_MESSAGE.append("Item[").append(stockCode).append(" - ").append(detail.DESCRIPTION1).append("] Is Not Allowed To Be Picked!<br/>");
                                    continue;
                                }

                                // SUM_LINE supplies the quantity already picked, while line is the
                                // server's existing slip line or a blank one; both are matched on
                                // the order, slip, stock and link codes and quantity.
                                ORDPickSlipDet SUM_LINE = GLOBAL_SESSION.connection.GetPickSlipDet_SUM(HEADER.TxTp, HEADER.DocNo, HEADER.PickSlipNo, detail.STOCKCODE, detail.LINKCODE, detail.QUANTITY);
                                ORDPickSlipDet line = GLOBAL_SESSION.connection.GetPickSlipDet(HEADER.TxTp, HEADER.DocNo, HEADER.PickSlipNo, detail.STOCKCODE, detail.LINKCODE, detail.QUANTITY);

                                if (line == null)
                                    line = new ORDPickSlipDet();

                                // The identifying and order fields are always taken from the
                                // header and order detail, overwriting whatever the server line
                                // held.
                                line.CO = HEADER.CO;
                                line.Branch = HEADER.Branch;
                                line.Account = HEADER.Account;
                                line.DocNo = HEADER.DocNo;
                                line.TxTp = HEADER.TxTp;
                                line.StockCode = detail.STOCKCODE;
                                line.LinkCode = detail.LINKCODE;
                                line.SERIALTRACK = detail.SERIALTRACK;
                                line.Description1 = detail.DESCRIPTION1;
                                line.Description2 = detail.DESCRIPTION2;
                                line.OrdQty = detail.QUANTITY;
                                line.Unit = detail.UNITS;
                                line.StockType = detail.STOCKTYPE;

                                if (SUM_LINE != null)
                                    line.AlreadyPicked = SUM_LINE.PickQty;

                                // Only lines with something left to pick are kept. For example
                                // OrdQty 10 with AlreadyPicked 4 gives 6 and the line continues;
                                // AlreadyPicked 10 gives 0 and the line is dropped with no
                                // message.
                                float BAL = line.OrdQty - line.AlreadyPicked;
                                if (BAL > 0)
                                {
                                    try
                                    {
                                        // Bin location and, when non-empty, serial tracking come
                                        // from the stock master; a lookup failure is logged and
                                        // the line is still processed.
                                        StkMaster stkMaster = GLOBAL_SESSION.connection.SearchStkMaster(line.StockCode, line.LinkCode, false);
                                        if (stkMaster != null)
                                        {
                                            line.BinLocation = stkMaster.Binlocation;
                                            if (!stkMaster.SerialTrack.isEmpty())
                                                line.SERIALTRACK = stkMaster.SerialTrack;
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e(TAG, "BinLocation lookup error", ex);
                                    }

                                    // Branch parameter 183 turns on the on-hand check; kit (K) and
                                    // M or S lines are never checked.
                                    if (REQUIRE_STOCK)
                                    {
                                        if (!(line.StockType.equalsIgnoreCase("K") || (line.StockType.equalsIgnoreCase("M") || line.StockType.equalsIgnoreCase("S"))))
                                        {
                                            try
                                            {
                                                STKBalance stkBalance = GLOBAL_SESSION.connection.getSTKBalance(line.StockCode, HEADER.WH, 0);
                                                // On-hand is converted to the order's units, for
                                                // example 24 on hand with Unit 12 gives 2.
                                                if (stkBalance != null)
                                                    line.OnHand = (stkBalance.OnHand / line.Unit);
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.e(TAG, "OnHand lookup error", ex);
                                            }

                                            boolean ALLOW_UNSTOCKED = (Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 96).equalsIgnoreCase("Y"));
                                            boolean SERVICE_ITEM = (detail.STOCKTYPE.equalsIgnoreCase("M") || detail.STOCKTYPE.equalsIgnoreCase("S"));

                                            if (!(ALLOW_UNSTOCKED && SERVICE_ITEM))
                                            {
                                                // A line with zero or negative on-hand is left out
                                                // with a message, for example OnHand 0 skips the
                                                // line.
                                                if (line.OnHand <= 0)
                                                {
                                                    LCL_MESSAGE.append("Item[").append(stockCode).append(" - ").append(detail.DESCRIPTION1).append("] Can Not Be Picked...<b>OnHand</b> Is <b>ZERO</b> or Less.<br/>");
                                                    continue;
                                                }
                                            }
                                        }
                                    }

                                    pickLines.add(line);
                                }
                            }

                            // The order status and local tables are only touched when at least one
                            // line survived the filters.
                            if (!pickLines.isEmpty())
                            {
                                publishStatus("Updating Order...");

                                List<TempKitItem> KITS = new ArrayList<>();
                                // The last argument is "N" when branch parameter 185 allows
                                // partial picking and "Y" otherwise.
                                GLOBAL_SESSION.connection.SaveOrderStatus(HEADER.TxTp, HEADER.DocNo, "2", ((ALLOW_PARTIAL) ? "N" : "Y"));

                                // Local writes happen only for a positive slip number; otherwise
                                // the lines are not stored and RefreshMethod later finds none.
                                if (HEADER.PickSlipNo > 0)
                                {
                                    for (ORDPickSlipDet line : pickLines)
                                    {
                                        line.PickSlipNo = HEADER.PickSlipNo;
                                        // Each kit line expands into one TempKitItem per
                                        // component, looked up with the session's company and
                                        // branch; QUANTITY is KitQty times the outstanding
                                        // quantity, for example KitQty 2 with OrdQty 5 and
                                        // AlreadyPicked 1 gives 8.
                                        if (line.StockType.equalsIgnoreCase("K"))
                                        {
                                            List<STKKitMaster> kitMaster = GLOBAL_SESSION.connection.GetStockKits(session.CO, session.BRANCH, line.StockCode);
                                            for (STKKitMaster lcl_kit : kitMaster)
                                            {
                                                TempKitItem item = new TempKitItem();
                                                item.CO = line.CO;
                                                item.BRANCH = line.Branch;
                                                item.TXTP = "PICKSLIP";
                                                item.DOCNO = String.valueOf(line.PickSlipNo);
                                                item.PARENT = line.StockCode;
                                                item.STOCKCODE = lcl_kit.KitStockCode;
                                                item.LINKCODE = lcl_kit.KitLinkCode;
                                                item.DESCRIPTION1 = lcl_kit.Description1;
                                                item.QUANTITY = (lcl_kit.KitQty * (line.OrdQty - line.AlreadyPicked));
                                                item.CAPTURE_QTY = 0;
                                                item.FIXEDCOST = lcl_kit.KitFixedCost;
                                                item.PRODUCTITEM = lcl_kit.KitProdItem;
                                                item.DTO = "";
                                                KITS.add(item);
                                            }
                                        }
                                    }

                                    // Lines and kit items are each deleted and then recreated, so
                                    // after a re-import the slip holds exactly the surviving lines
                                    // and their components.
                                    GLOBAL_SESSION.myDB.updateORDPickSlipHdr(HEADER);
                                    GLOBAL_SESSION.myDB.deleteORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
                                    GLOBAL_SESSION.myDB.createORDPickSlipDet(pickLines);

                                    GLOBAL_SESSION.myDB.deleteKitItems(HEADER.CO, HEADER.Branch, "PICKSLIP", String.valueOf(HEADER.PickSlipNo));
                                    GLOBAL_SESSION.myDB.createKitItems(KITS);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any failure in the re-import becomes an "E-0006" response carrying
                            // the exception message or, when that is null, the exception class
                            // name.
                            Log.e(TAG, "Re-Import error", ex);
                            RESPONSE.put(0, "E-0006");
                            RESPONSE.put(1, "[Re-Import] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()));
                        }
                    }

                    // When HEADER is still null, this not-found message replaces any earlier
                    // re-import message; a header that loaded but failed later keeps the re-import
                    // error.
                    if (HEADER == null)
                    {
                        RESPONSE.put(0, "E-0006");
                        RESPONSE.put(1, "Picking Slip[" + session.CURRENT_DOCNO + "] Not Found From Local DB");
                    }
                }
                // A non-"0" code from LoadLocalParameters is returned unchanged, with HEADER left
                // untouched.
                return RESPONSE;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<SparseArray<String>>()
            {
                @Override
                public void onSubscribe(Disposable d) { disposables.add(d); }

                @Override
                public void onNext(@NonNull SparseArray<String> Response)
                {
                    // The busy status is hidden before branching, so it disappears on both success
                    // and error.
                    StatusView(false, "");
                    try
                    {
                        String lcl_Response = Utils.Number_Map_String(Response, 0);
                        if (lcl_Response.equalsIgnoreCase("0"))
                        {
                            RefreshMethod();
                        }
                        else
                        {
                            // A load failure always ends the screen, through the finishOnClose
                            // callback.
                            ErrorDialog(Utils.Number_Map_String(Response, 1), finishOnClose());
                        }
                    }
                    catch (Exception ex)
                    {
                        String Msg = ex.getMessage();
                        if (Msg == null)
                        {
                            Msg = ex.getClass().getSimpleName();
                        }

                        ErrorDialog("[Load Picking Slip] " + Msg, finishOnClose());
                    }
                }

                @Override
                public void onError(@NonNull Throwable e)
                {
                    StatusView(false, "");
                    String Msg = e.getMessage();
                    if (Msg == null)
                    {
                        Msg = e.getClass().getSimpleName();
                    }

                    ErrorDialog("[Load Picking Slip] " + Msg, finishOnClose());
                }

                @Override
                public void onComplete() { }
            });
        }
        catch (Exception ex)
        {
            // Only errors while building the Rx chain reach here; this dialog does not finish the
            // activity.
            String Msg = ex.getMessage();
            if (Msg == null)
            {
                Msg = ex.getClass().getSimpleName();
            }

            ErrorDialog("[Load Picking Slip] " + Msg);
        }
    }

    /**
     * Saves the slip on an IO thread. It reads the slip's lines, serials and stored images, turns
     * each image into a JPEG stream, then checks in order: outstanding quantities, bin mismatches,
     * mandatory photos and serial counts. If all pass it uploads the photos, sends the picking and
     * commits it locally through commitSave. The main-thread observer shows the outcome and, on
     * success, starts printing.
     */
    private void SaveRecord()
    {
        try
        {
            StatusView(true, "Saving...");

            Observable.fromCallable(() -> {
                List<ORDPickSlipDet> items = GLOBAL_SESSION.myDB.getORDPickSlipDets(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
                List<ORDPickSlipSerials> serials = GLOBAL_SESSION.myDB.getORDPickSlipSerials(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
                List<BitmapDesc> images = localDB.getImages();

                // Keyed by stream with the description as the value; each stream is a new object,
                // so every image gets its own entry.
                ListMultimap<InputStream, String> LCL_IMAGES = ArrayListMultimap.create();
                for (BitmapDesc image : images)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Compression runs at quality 100 for every image, including the signature.
                    image.DATA.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    InputStream data = new ByteArrayInputStream(baos.toByteArray());
                    LCL_IMAGES.put(data, image.DESC);
                }

                boolean KITTED = items.stream().anyMatch(p -> p.StockType.equalsIgnoreCase("K"));

                // The outstanding-quantity check applies when partial saves are not allowed or any
                // line is a kit, and only for a status "5" save.
                if (!ALLOW_PARTIAL_SAVE || KITTED)
                {
                    if (HEADER.Status.equalsIgnoreCase("5"))
                    {
                        StringBuilder LCL_MESSAGE = new StringBuilder();
                        for (ORDPickSlipDet line : items)
                        {
                            // For example OrdQty 10, AlreadyPicked 4 and PickQty 5 leave 1, so the
                            // line is listed and the save stops with VALIDATION_ERROR_QTY.
                            float BAL = line.OrdQty - line.AlreadyPicked - line.PickQty;
                            if (BAL > 0)
                                LCL_MESSAGE.append("[").append(line.StockCode).append("-").append(line.Description1).append("] Has Balance Of <strong>").append(BAL).append("</strong> Needs Picking.<br/>");
                        }

                        if (LCL_MESSAGE.length() > 0)
                            return new SaveOutcome(SaveOutcome.VALIDATION_ERROR_QTY, LCL_MESSAGE.toString(), items, serials, images, null);
                    }
                }

                StringBuilder LCL_MESSAGE = new StringBuilder();
                // A status "0" save, which is what the park option in showPickingErrorDialog uses,
                // skips the bin check, and with it the quantity and photo checks that also require
                // status "5".
                if (!HEADER.Status.equalsIgnoreCase("0"))
                {
                    for (ORDPickSlipDet line : items)
                    {
                        // Only lines with a positive picked quantity are compared, and the
                        // comparison of stock bin and picked bin ignores case.
                        if (!(line.PickQty <= 0))
                            if (!line.BinLocation.equalsIgnoreCase(line.NewBinLocation))
                                LCL_MESSAGE.append("[").append(line.StockCode).append("-").append(line.Description1).append("] Was Picked On Different Bin(<b>").append(line.NewBinLocation).append("</b>) As Stock's Bin(<b>").append(line.BinLocation).append("</b>) Location.<br/>");
                    }
                }

                if (LCL_MESSAGE.length() > 0)
                {
                    return new SaveOutcome(SaveOutcome.VALIDATION_ERROR_BIN, LCL_MESSAGE.toString(), items, serials, images, null);
                }

                // Branch parameter 205 set to "Y" makes at least one stored image mandatory for a
                // status "5" save.
                boolean IMG_MAND = (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 205).equalsIgnoreCase("Y"));
                if (HEADER.Status.equalsIgnoreCase("5") && IMG_MAND)
                {
                    if (images.isEmpty())
                    {
                        return new SaveOutcome(SaveOutcome.PHOTOS_REQUIRED, null, items, serials, images, null);
                    }
                }

                final String ALLOW_OVER_PICK = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 182);
                // The branch setting 182 is passed to SavePicking as is, or "3" when it is empty.
                String lcl_param = (ALLOW_OVER_PICK.isEmpty()) ? "3" : ALLOW_OVER_PICK;

                SparseArray<String> saveResult = new SparseArray<>();
                LCL_MESSAGE = new StringBuilder();

                publishStatus("Check Serials...");

                // The serial check runs for every status, including a parked save.
                for (ORDPickSlipDet line : items)
                {
                    if (line.SERIALTRACK.equalsIgnoreCase("Y"))
                    {
                        List<ORDPickSlipSerials> lcl_serials = GLOBAL_SESSION.myDB.getORDPickSlipSerials(line.CO, line.Branch, line.PickSlipNo, line.StockCode, line.LinkCode);
                        // A serial-tracked line needs exactly as many stored serials as its picked
                        // quantity, for example PickQty 3 with 2 serials is a mismatch.
                        if (lcl_serials.size() != line.PickQty)
                            LCL_MESSAGE.append("[").append(line.Description1).append("] <b>Picked Quantity</b> and <b>Picked Serials</b> Do Not Match!");
                    }
                }

                if (LCL_MESSAGE.length() > 0)
                {
                    saveResult.put(0, "E-0002");
                    saveResult.put(1, LCL_MESSAGE.toString());
                    // A serial mismatch is returned as SAVED with code "E-0002", so the main
                    // thread shows it through the normal error branch instead of the park dialog.
                    return new SaveOutcome(SaveOutcome.SAVED, null, items, serials, images, saveResult);
                }
                else
                {
                    // Photos are uploaded before the picking, and an upload failure stops the save
                    // before SavePicking is called.
                    if (!LCL_IMAGES.isEmpty())
                    {
                        publishStatus("Save Images...");

                        SparseArray<String> S_RESP = GLOBAL_SESSION.connection.savePOD(true, HEADER.CO, HEADER.Branch, "DEBPIK", String.valueOf(HEADER.PickSlipNo), HEADER.Account, "", LCL_IMAGES, "", "", "", Utils.dateFormat.format(new Date()), "");
                        String lcl_Response = Utils.Number_Map_String(S_RESP, 0);
                        if (!lcl_Response.equalsIgnoreCase("0"))
                        {
                            saveResult.put(0, "E-0001");
                            saveResult.put(1, Utils.Number_Map_String(S_RESP, 1));
                            return new SaveOutcome(SaveOutcome.SAVED, null, items, serials, images, saveResult);
                        }
                    }

                    publishStatus("Save Picking...");

                    SparseArray<String> RESPONSE = GLOBAL_SESSION.connection.SavePicking(HEADER, items, serials, lcl_param, "Y");
                    // commitSave writes the final code and message into saveResult, which is what
                    // the main thread shows.
                    commitSave(RESPONSE, saveResult);

                    return new SaveOutcome(SaveOutcome.SAVED, null, items, serials, images, saveResult);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<SaveOutcome>()
            {
                @Override
                public void onSubscribe(Disposable d) { disposables.add(d); }

                @Override
                public void onNext(@NonNull SaveOutcome outcome)
                {
                    StatusView(false, "");
                    // The lists are taken from the outcome for every type, so printing after a
                    // success uses the lines as read at save time.
                    resultItems = outcome.items;
                    resultSerials = outcome.serials;
                    LINES = outcome.images;
                    try
                    {
                        if (outcome.type == SaveOutcome.VALIDATION_ERROR_QTY || outcome.type == SaveOutcome.VALIDATION_ERROR_BIN)
                        {
                            showPickingErrorDialog(outcome.message);
                        }
                        else if (outcome.type == SaveOutcome.PHOTOS_REQUIRED)
                        {
                            // Closing this error opens the photos screen; the user saves again
                            // afterwards.
                            ErrorDialog("Please Take Photos Of Your Picking", launchPhotosOnClose());
                        }
                        else
                        {
                            SparseArray<String> SAVE_RESP = outcome.saveResult;
                            String lcl_Response = SAVE_RESP.get(0);
                            String lcl_Message = SAVE_RESP.get(1);
                            // Code "0" shows the success dialog and then prints; any other code
                            // shows the message as an error and the screen stays open.
                            if (lcl_Response.isEmpty())
                            {
                                ErrorDialog(lcl_Message);
                            }
                            else if (lcl_Response.equalsIgnoreCase("0"))
                            {
                                // Printing starts only when the success dialog closes or fails,
                                // and PrintLoop finishes the activity when it is done.
                                SuccessDialog(lcl_Message, new DialogListenerCallback()
                                {
                                    @Override
                                    public void onClose() { startPrintAfterSave(); }
                                    @Override
                                    public void onError(Throwable e) { startPrintAfterSave(); }
                                });
                            }
                            else
                            {
                                ErrorDialog(lcl_Message);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        String Msg = ex.getMessage();
                        if (Msg == null)
                        {
                            Msg = ex.getClass().getSimpleName();
                        }

                        ErrorDialog("[Save Record] " + Msg);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e)
                {
                    StatusView(false, "");
                    String Msg = e.getMessage();
                    if (Msg == null)
                    {
                        Msg = e.getClass().getSimpleName();
                    }

                    ErrorDialog("[Save Record] " + Msg);
                }

                @Override
                public void onComplete() { }
            });
        }
        catch (Exception ex)
        {
            StatusView(false, "");
            String Msg = ex.getMessage();
            if (Msg == null)
            {
                Msg = ex.getClass().getSimpleName();
            }

            ErrorDialog("[Save Record] " + Msg);
        }
    }

    /**
     * Shows a validation failure and offers to park. No finishes the screen without saving, Yes
     * sets status "0" and saves again, which skips the quantity, bin and photo checks, and Close
     * only dismisses so the user can keep picking.
     */
    private void showPickingErrorDialog(String message) {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView txtTextTitle = dialog.findViewById(R.id.title);
        TextView txtTextDetails = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> dialog.dismiss());

        ImageView imgIcon = dialog.findViewById(R.id.imgIcon);
        ImageView imgMain = dialog.findViewById(R.id.imgMain);
        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
            curActivity.finish();
        });

        btnYes.setOnClickListener(v -> {
            try
            {
                // SaveRecord only starts the background work, so the dialog is dismissed right
                // after, while the save runs.
                HEADER.Status = "0";
                SaveRecord();
            }
            catch (Exception ex)
            {
                ErrorDialog(ex.getMessage());
            }
            dialog.dismiss();
        });

        btnNo.setText("[NO]");
        btnYes.setText("[YES]");

        imgIcon.setImageDrawable(getDrawable(R.drawable.cloud_cross));
        imgMain.setImageDrawable(getDrawable(R.drawable.error_100px));

        txtTextTitle.setText(Utils.fromHtml("Picking Error"));
        // The park question is appended to the validation message.
        txtTextDetails.setText(Utils.fromHtml(message + "<br/><br/><strong>Do you want to park picking?</strong>"));

        dialog.show();
    }

    /**
     * Prints queued slips one at a time by calling itself again: each device branch prints
     * mySlips[print_line] and then advances print_line or jumps it to the end. When nothing is
     * left, the activity returns Status "x" to its caller and finishes. An unknown device or any
     * exception jumps to the end, so the activity still finishes, without printing.
     */
    private void PrintLoop(String PickSlipNo)
    {
        try
        {
            if (mySlips.size() > print_line)
            {
                StringBuilder mySlip = mySlips.get(print_line);
                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase())
                {
                    case "SUNMI":
                    {
                        SparseArray<String> RESP = myPrinter.Print_Woyou_Slip(PickSlipNo, mySlip, null);
                        // These printer calls report success as code "0" under the key "CODE".
                        boolean lcl_Response = (Utils.Map_String(RESP, "CODE").equalsIgnoreCase("0"));
                        handlePrintOutcome(lcl_Response, PickSlipNo);
                        break;
                    }
                    case "HK716":
                    {
                        SparseArray<String> RESP = myPrinter.Print_HK716_Slip(PickSlipNo, mySlip, null);
                        boolean lcl_Response = (Utils.Map_String(RESP, "CODE").equalsIgnoreCase("0"));
                        handlePrintOutcome(lcl_Response, PickSlipNo);
                        break;
                    }
                    case "BT":
                    {
                        // Bluetooth printing sends the slip text as bytes in the platform default
                        // charset, without the slip number.
                        SparseArray<String> RESP = myPrinter.BTPrintData(mySlip.toString().getBytes());
                        boolean lcl_Response = (Utils.Map_String(RESP, "CODE").equalsIgnoreCase("0"));
                        handlePrintOutcome(lcl_Response, PickSlipNo);
                        break;
                    }
                    case "NET":
                    {
                        SparseArray<String> RESP = myPrinter.Print_Raw_Slip(PickSlipNo, mySlip, null);
                        boolean lcl_Response = (Utils.Map_String(RESP, "CODE").equalsIgnoreCase("0"));
                        handlePrintOutcome(lcl_Response, PickSlipNo);
                        break;
                    }
                    case "CPCL_WIFI":
                    {
                        // The open result is passed on, and printCpcl prints only when it is 0.
                        int rc = PrinterHelper.portOpenWIFI(curActivity, GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS);
                        printCpcl(mySlip, PickSlipNo, rc);
                        break;
                    }
                    case "CPCL_BT":
                    {
                        int rc = PrinterHelper.portOpenBT(curActivity, GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS);
                        printCpcl(mySlip, PickSlipNo, rc);
                        break;
                    }
                    case "CPCL_USB":
                    {
                        // The USB printer is found by the configured product and vendor ids.
                        UsbDevice usbDevice = Utils.getUSB_Device(curActivity, GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID, GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID);
                        int rc = PrinterHelper.portOpenUSB(curActivity, usbDevice);
                        printCpcl(mySlip, PickSlipNo, rc);
                        break;
                    }
                    default:
                    {
                        print_line = mySlips.size();
                        PrintLoop(PickSlipNo);
                        break;
                    }
                }
            }
            else
            {
                Intent return_val = new Intent();
                // Status "x" tells this screen's caller that picking is complete.
                return_val.putExtra("Status", "x");
                setResult(Activity.RESULT_OK, return_val);
                curActivity.finish();
            }
        }
        catch (Exception ex)
        {
            print_line = mySlips.size();
            PrintLoop(PickSlipNo);
        }
    }

}
