/*
 * Runs the picking app's home screen and the two ways of starting a pick. Sign-in parameters load
 * on a background thread. The user then starts a new pick or resumes an old one, and each choice
 * runs a chain of child screens through the single launchActivity launcher, whose callback reads
 * the Status, Message and payload extras. A chosen order header becomes a new slip in
 * ImportOrder(DOCHeader), which saves it on the server first and then locally; a chosen existing
 * slip is rebuilt in ImportTask, optionally with its stored images. Both imports run on the io
 * scheduler, rewrite the local order and slip tables, record the slip under CURRENT_DOCNO in
 * shared preferences and open PickingTerminalActivity on success, while a network broadcast
 * receiver held between onResume and onPause switches the logo icon.
 */
package com.solrinix.gendopicking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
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
import androidx.cardview.widget.CardView;

import com.solrinix.gendopicking.control.BitmapDesc;
import com.solrinix.gendopicking.control.LocalDB;
import com.solrinix.gendopicking.view.PickingTerminalActivity;
import com.solrinix.gendopicking.view.SelectCodeMasterActivity;
import com.solrinix.gendopicking.view.SelectOrderActivity;
import com.solrinix.gendopicking.view.SelectPickUpsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.ActionListenerCallback;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.CodeMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.STKKitMaster;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempKitItem;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every child screen, settings included, is started through launchActivity, so its callback is the
 * one place where the flow continues after a screen closes. curActivity is assigned only in
 * onCreate and nearly every method goes through it, so these methods expect onCreate to have run
 * first.
 */
public class MainActivity extends MyAppActivity {

    private static final String TAG = "MainActivity";

    /**
     * Rebuilt with new LOCAL_SESSION after every child result and in RefreshWindow, so fields such
     * as CURRENT_DOCNO and USERNAME are read again each time rather than kept from startup.
     */
    private LOCAL_SESSION session;
    /**
     * Used here only for the image table: each import clears it first, and ImportTask refills it
     * when old images are requested.
     */
    private LocalDB localDB;
    /**
     * Written on the main thread from branch parameter key 185 in SetupPage and read inside
     * ImportOrder's callable on an io thread; volatile makes that write visible to the io thread.
     * It starts as true, so an import run before SetupPage has set it skips the check for an
     * existing slip.
     */
    private volatile boolean MULTIPLE_PICK = true;
    /**
     * imgLogo gets its first icon in loadHeader_Controls from the device's connectivity; after
     * that only networkStatusReceiver changes it.
     */
    private ImageView imgLogo, picMain;
    /**
     * btnPicking is visible only while the session holds a non-empty CURRENT_DOCNO, which the
     * imports write on success.
     */
    CardView btnPicking, btnOldPick, btnNewPick;
    private TextView txtTitle;
    /**
     * Holds the subscriptions of SetupPage and both imports so that onDestroy can dispose them all
     * at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set to this in onCreate; dialogs, intents and the import callables all use it in place of
     * the implicit outer instance.
     */
    private MyAppActivity curActivity = null;

    /**
     * Passes the current module and app id to SplashActivity as extras. It then finishes this
     * screen, so back navigation cannot return to it.
     */
    private void navigateToSplash() {
        Intent intent = new Intent(curActivity, SplashActivity.class);
        intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
        intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
        startActivity(intent);
        curActivity.finish();
    }

    /**
     * Both outcomes go to the splash screen and the result array is ignored, so the user leaves
     * this screen whether sign-out succeeds or fails.
     */
    private ActionListenerCallback signOutCallback() {
        return new ActionListenerCallback() {
            @Override
            public void onActionComplete(SparseArray<String> result) {
                navigateToSplash();
            }

            @Override
            public void onActionError(Throwable t) {
                navigateToSplash();
            }
        };
    }

    /**
     * Builds the closing dialog from the shared dialog_query layout: Close ends this activity
     * without signing out, Logout signs out, and the X button only dismisses the dialog. It is
     * reached from the power button and from back presses.
     */
    void Out() {
        final BoldDialog alert = new BoldDialog(this.curActivity, Gravity.CENTER);
        alert.setContentView( com.solrinix.genesis_core.R.layout.dialog_query);
        TextView title = alert.findViewById(R.id.title);
        TextView dialogText = alert.findViewById(R.id.message);
        ImageButton btnClose = alert.findViewById(R.id.btnClose);
        btnClose.setOnClickListener( view -> alert.dismiss());
        Button positiveButton = alert.findViewById(com.solrinix.genesis_core.R.id.btnYes);
        Button negativeButton = alert.findViewById(com.solrinix.genesis_core.R.id.btnNo);
        // This choice finishes the activity and leaves the sign-in state as it is.
        negativeButton.setOnClickListener( view -> {
            alert.dismiss();
            curActivity.finish();
        });
        // Navigation happens later in signOutCallback, so this handler only starts the sign-out.
        // It dismisses the dialog whether SignOut returns or throws.
        positiveButton.setOnClickListener( view -> {
            try {
                GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, signOutCallback());
            }catch (Exception ex){
                Toast.makeText(curActivity, "Button Close: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            alert.dismiss();
        });
        negativeButton.setText("[Close]");
        positiveButton.setText("[Logout]");
        title.setText(Utils.fromHtml("Closing" ));
        dialogText.setText(Utils.fromHtml("Select Closing Method:" ));
        alert.show();
    }

    /**
     * Shows the busy overlay before SetupPage starts its background load; SetupPage's onNext hides
     * it again.
     */
    void DB_Connect(){
        StatusView(true, "Connecting....");
        SetupPage();
    }

    /**
     * Reloads the settings only when GLOBAL_SESSION reports that a restart is needed, so repeated
     * calls cost nothing otherwise.
     */
    void DB_INI(){
        if(GLOBAL_SESSION.NeedsRestart()){
            GLOBAL_SESSION.ReloadSettings(curActivity, session);
        }
    }

    /**
     * Fills the shared header bar: the app name in bold, the power button wired to Out(), and the
     * connectivity icon.
     */
    void loadHeader_Controls(){
        TextView txtHeader = findViewById(com.solrinix.genesis_core.R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b>" ));
        ImageButton btnExit = findViewById(com.solrinix.genesis_core.R.id.btnPower);
        btnExit.setOnClickListener( v -> Out());
        //IMAGES
        imgLogo = findViewById(R.id.imgLogo);
        // The icon here reflects Utils.isNetworkConnected at startup; later changes arrive through
        // networkStatusReceiver while the screen is resumed.
        imgLogo.setImageDrawable(curActivity.getResources().getDrawable( Utils.isNetworkConnected(curActivity) ? com.solrinix.genesis_core.R.drawable.cloud : com.solrinix.genesis_core.R.drawable.cloud_cross));
    }

    /**
     * Binds the main views and attaches every click listener before calling DB_Connect. The
     * parameter load therefore starts only once the buttons are wired, and RefreshWindow can use
     * txtTitle and btnPicking when the load finishes.
     */
    void loadMain_Controls(){
        picMain = findViewById(R.id.picMain);
        txtTitle = findViewById(R.id.txtTitle);
        btnNewPick = findViewById(R.id.btnNewPick);
        btnPicking = findViewById(R.id.btnPicking);
        btnOldPick = findViewById(R.id.btnOldPick);

        //Settings
        CardView btnSettings = findViewById(R.id.btnSettings);
        // Settings receives the user code and a flag to show its reset option. Its result goes
        // through the same launchActivity callback as the other screens, so any Status code it
        // returns is handled there.
        btnSettings.setOnClickListener(view -> {
            try {
                Intent intent = new Intent( curActivity, SettingsActivity.class);
                intent.putExtra("USERCODE", session.USERCODE);
                intent.putExtra("SHOW_RESET", true);
                launchActivity.launch(intent);
            } catch (Exception ex) {
                Toast.makeText(curActivity, "Button OK: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        btnNewPick.setOnClickListener(view -> NewPickUp());
        btnOldPick.setOnClickListener(view -> OldPickUp());
        // Opens the terminal for the slip recorded in preferences; the button is shown only when
        // CURRENT_DOCNO is non-empty.
        btnPicking.setOnClickListener( v -> launchActivity.launch(new Intent( curActivity, PickingTerminalActivity.class)));
        DB_Connect();
    }

    /**
     * New and Old open the same code picker with CODE_TYPE BRCPIK and differ only in the ACTION
     * extra. The callback later picks the next screen from the ACTION_TYPE extra of the returned
     * result.
     */
    void NewPickUp(){
        Intent intent = new Intent( curActivity, SelectCodeMasterActivity.class);
        intent.putExtra("CODE_TYPE", "BRCPIK");
        intent.putExtra("ACTION", "NEW");
        launchActivity.launch(intent);
    }

    void OldPickUp(){
        Intent intent = new Intent( curActivity, SelectCodeMasterActivity.class);
        intent.putExtra("CODE_TYPE", "BRCPIK");
        intent.putExtra("ACTION", "OLD");
        launchActivity.launch(intent);
    }

    /**
     * Returns false and starts a sign-out when no sign-in time is recorded or the value at index 2
     * of getSignInDuration exceeds 24. For example, 25 signs out, while 24 passes and returns
     * true. Any exception, including a failed cast to Long, also signs out, so every failure ends
     * the session.
     */
    boolean ProcessSignInTimer() {
        try {
            long hrs = (Long) GLOBAL_SESSION.getSignInDuration().get(2);
            if(GLOBAL_SESSION.SIGNIN_TIME.isEmpty() || hrs > 24){
                GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, signOutCallback());
                return false;
            }
        } catch (Exception ex){
            Log.e(TAG, "ProcessSignInTimer error", ex);
            GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, signOutCallback());
            return false;
        }
        return true;
    }

    /**
     * When ProcessSignInTimer returns false, this returns before touching any view, because
     * sign-out is already leading to the splash screen.
     */
    void RefreshWindow(){
        try {
            if(!ProcessSignInTimer()){
                return;
            }
            // The session is read again only after the timer check passes, so the user details
            // shown are the ones currently stored.
            session = new LOCAL_SESSION(curActivity);

            // Built as HTML and rendered through Utils.fromHtml, which turns the b and br tags
            // into bold text and line breaks.
            String userInfo = "User: <b>" + session.USERNAME + "</b><br/>" +
                    "Sign In Time: <b>" + session.SIGN_TIME + "</b><br/>" +
                    "BRANCH: <b>" + session.BRANCH + "</b><br/>" +
                    "V: <b>" + Utils.getMyVersion(curActivity) +"</b>";
            txtTitle.setText(Utils.fromHtml(userInfo));
            btnPicking.setVisibility(session.CURRENT_DOCNO.isEmpty() ? View.GONE : View.VISIBLE);

        }catch (Exception ex){
            // Any failure while reading the session or filling the views goes to FatalError with
            // the EXCEPT_REFRESH tag.
            FatalError("EXCEPT_REFRESH", ex.getMessage(), true);
        }
    }

    /**
     * Registered in a field initializer, which meets the rule that registerForActivityResult must
     * be called before the activity reaches the started state. Every launch in this class,
     * including nested launches made from this callback, comes back here.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            , new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // The session and the terminal button are refreshed for every result, including
            // cancelled ones, because a child screen or import may have changed CURRENT_DOCNO.
            session = new LOCAL_SESSION(curActivity);
            btnPicking.setVisibility(session.CURRENT_DOCNO.isEmpty() ? View.GONE : View.VISIBLE);
            Intent data;
            // Only RESULT_OK results are handled further; a RESULT_OK result without data ends
            // here.
            if (result.getResultCode() == Activity.RESULT_OK) {
                data = result.getData();
                if (data == null){
                    return;
                }
                // Both values start as empty strings, so a result without a Status extra matches
                // no case in the switch below and nothing happens.
                String msg = "", status = "";
                Bundle extras = data.getExtras();
                if (extras != null){
                    if(extras.containsKey("Status")){
                        status = extras.getString("Status");
                    }
                    if(extras.containsKey("Message")){
                        msg = extras.getString("Message");
                    }
                    // MSG is read after Message, so when a result carries both keys the MSG text
                    // is the one shown.
                    if(extras.containsKey("MSG")){
                        msg = extras.getString("MSG");
                    }
                }
                // Status is lowercased before matching, which makes "X" and "XX" behave like "x"
                // and "xx".
                switch (status.toLowerCase()){
                    // Status "1" only shows the message as an error; an empty message shows
                    // nothing.
                    case "1":
                        if (!msg.isEmpty()) {
                            ErrorDialog(msg);
                        }
                        break;
                    // Status "0" can carry a payload as well as a message. Each payload below is
                    // tested on its own, and each closes the open dialogs before launching the
                    // next step.
                    case "0":
                        if (!msg.isEmpty()) {
                            SuccessDialog(msg);
                        }
                        if (extras != null && extras.containsKey("CODEMASTER")) {
                            CloseDialogs();
                            CodeMaster codeMSTR = (CodeMaster) extras.get("CODEMASTER");
                            if (codeMSTR != null) {
                                // Only an ACTION_TYPE of OLD, in any letter case, leads to the
                                // pick-up list. Any other value, or no ACTION_TYPE at all because
                                // equalsIgnoreCase(null) is false, leads to order selection. Both
                                // screens get the chosen code as PICKER.
                                if ("OLD".equalsIgnoreCase(extras.getString("ACTION_TYPE"))) {
                                    Intent intent = new Intent( curActivity, SelectPickUpsActivity.class);
                                    intent.putExtra("PICKER", codeMSTR.Code);
                                    launchActivity.launch(intent);
                                } else {
                                    Intent intent = new Intent( curActivity, SelectOrderActivity.class);
                                    intent.putExtra("PICKER", codeMSTR.Code);
                                    launchActivity.launch(intent);
                                }
                            }
                        }
                        // An order header creates a new slip, but only when the result also
                        // carries PICKER; without it the header is ignored.
                        if (extras != null && extras.containsKey("DOCHEADER")) {
                            CloseDialogs();
                            DOCHeader Header = (DOCHeader) extras.get("DOCHEADER");
                            if (Header != null && extras.containsKey("PICKER")) {
                                ImportOrder(Header, extras.getString("PICKER"));
                            }
                        }
                        // An existing slip header is imported through the overload that may ask
                        // about images, again only when PICKER is present.
                        if (extras != null && extras.containsKey("PICKSLIP")) {
                            CloseDialogs();
                            ORDPickSlipHdr pickHdr = (ORDPickSlipHdr) extras.get("PICKSLIP");
                            if (pickHdr != null && extras.containsKey("PICKER")) {
                                ImportOrder(pickHdr, extras.getString("PICKER"));
                            }
                        }
                        break;
                    // Status "7" reruns the sign-in parameter load, which refreshes the user
                    // details and the multiple-pick flag.
                    case "7":
                        SetupPage();
                        break;
                    case "x":
                        curActivity.finish();
                        break;
                    // Status "xx" reloads settings if needed before restarting from the splash
                    // screen.
                    case "xx":
                        DB_INI();
                        navigateToSplash();
                        break;
                }
            }
        }
    });

    /**
     * Binding and IniMQTT run before curActivity is set. Every later step uses curActivity, so it
     * must be assigned before the session, localDB and DB_INI. An exception here shows an error
     * dialog and skips the remaining setup, including the control wiring.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            //init base activity
            Binding(SplashActivity.class);
            IniMQTT();
            // Full-screen mode is applied to the window after the layout is set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Initalize the current activity
            curActivity = this;
            session = new LOCAL_SESSION(this);
            localDB = new LocalDB(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            Log.e(TAG, "onCreate error", e);
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Handles only the "network_status" action, compared without regard to case. A missing
     * server_reachable extra defaults to false, which shows the disconnected icon.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null &&
                        intent.getAction().equalsIgnoreCase("network_status")){
                    boolean isReachable = intent.getBooleanExtra("server_reachable", false);
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(isReachable ? com.solrinix.genesis_core.R.drawable.cloud : com.solrinix.genesis_core.R.drawable.cloud_cross));
                }
            }catch (Exception ex){
                Log.e(TAG, "networkStatusReceiver error", ex);
            }
        }
    };

    /**
     * Registers the receiver and starts NetworkCheckService on every resume. onPause undoes both,
     * so the icon is only updated while this screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Register for the particular broadcast based on ACTION string
            IntentFilter filter = new IntentFilter("network_status");
            // Android 13 and later accept an explicit export flag when a receiver is registered at
            // runtime; older versions only have the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }
            //Start Service
            startService(new Intent( this, NetworkCheckService.class));
        } catch (Exception ex){
            Log.e(TAG, "onResume error", ex);
            ErrorDialog(ex.getMessage());
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example when registration in onResume failed; that case is caught here and shown in a
     * dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(networkStatusReceiver);
            //stop
            stopService(new Intent( this, NetworkCheckService.class));
        } catch (Exception ex){
            Log.e(TAG, "onPause error", ex);
            ErrorDialog(ex.getMessage());
        }
    }

    /**
     * clear() disposes every subscription added so far, so a SetupPage or import result that
     * finishes after destruction is not delivered to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public void onBackPressed() {
        Out();
    }



    /**
     * Loads the local parameters for the session user on an io thread and handles the answer on
     * the main thread. Key 0 of the result holds the code and key 1 the message. The outcome
     * decides whether the window is refreshed, the user is blocked or an error is shown.
     */
    private void SetupPage() {
        Observable.fromCallable(() -> GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE))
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
                try {
                    // An empty code is treated as a failure before any parameter is read, so
                    // MULTIPLE_PICK keeps its previous value in that case.
                    String code = result.get(0);
                    String message = result.get(1);
                    if (code.isEmpty()) {
                        ErrorDialog(message);
                        return;
                    }
                    //Extract Settings
                    MULTIPLE_PICK = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 185).equalsIgnoreCase("Y");

                    // MULTIPLE_PICK has already been set for every non-empty code, blocking codes
                    // included. Only "0" continues to RefreshWindow and the sign-in timer check;
                    // "707" and "808" block with false, "707.1" blocks with true, and every other
                    // code shows the message.
                    if(code.equalsIgnoreCase("0")) {
                        RefreshWindow();
                    }else if(code.equalsIgnoreCase("707") || code.equalsIgnoreCase("808")){
                        //Block User
                        BlockDialog(message, false);
                    }else if(code.equalsIgnoreCase("707.1")){
                        BlockDialog(message, true);
                    } else {
                        ErrorDialog(message);
                    }
                }catch (Exception ex){
                    // A null exception message falls back to the exception class name, so the
                    // dialog never shows only the prefix.
                    ErrorDialog("[Sign In] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Reached only when LoadLocalParameters itself throws, since the callable has no
                // handler of its own.
                ErrorDialog("[Sign In] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            }

            @Override
            public void onComplete() {
            }
        });
    }






    /**
     * Creates a new pick slip from an order header. Share-branch data is ensured first, then the
     * order lines are fetched and screened, the slip and its lines are saved on the server to
     * obtain a slip number, kit components are expanded, and everything is written to the local
     * tables and preferences. The result uses the same code/message array as SetupPage, and only
     * code "0" opens the picking terminal.
     */
    private void ImportOrder(DOCHeader Header, String picker){
        StatusView(true, "Importing...");
        // Every exception inside the callable is caught and turned into an E-0006 result, so
        // failures reach onNext as a message rather than onError.
        Observable.fromCallable(() -> {
                    final SparseArray<String> result = new SparseArray<>();
                    try {
                        //Confirm Share Branch
                        if(GLOBAL_SESSION.SHARE_BRANCH == null || (GLOBAL_SESSION.SHARE_BRANCH.SHSTK == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK.isEmpty())){
                            // Filled in two steps when the cached share branch or its SHSTK is
                            // missing: first from the local database, then from the server if the
                            // local copy is also missing or empty.
                            GLOBAL_SESSION.SHARE_BRANCH = GLOBAL_SESSION.myDB.getSYSBRSHARE(GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                            if(GLOBAL_SESSION.SHARE_BRANCH == null || (GLOBAL_SESSION.SHARE_BRANCH.SHSTK == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK.isEmpty())){
                                GLOBAL_SESSION.SHARE_BRANCH = GLOBAL_SESSION.connection.GetSYSBRSHARE();
                            }
                        }
                        // Branch parameter key 183 turns on the on-hand check applied to each line
                        // further down.
                        final boolean GLOB_NEGATIVE_STOCK = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183).equalsIgnoreCase("Y");
                        //CREATE NEW SLIP FROM THE HEADER
                        ORDPickSlipHdr pickHdr = new ORDPickSlipHdr();
                        // CURRENT_DOCNO and the last client fields are cleared before any server
                        // work and rewritten only at the very end on success. Any failed import
                        // therefore leaves no current slip, and btnPicking is hidden when control
                        // returns.
                        SharedPreferences sharedPref = this.curActivity.getSharedPreferences(this.curActivity.getString(R.string.app_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("CURRENT_DOCNO", "");
                        editor.putString("LAST_CLIENT_CO", "");
                        editor.putString("LAST_CLIENT_BRANCH", "");
                        editor.apply();
                        //clear previous images
                        localDB.clearImages();
                        //header
                        pickHdr.CO = Header.CO;
                        // The slip header copies the order's keys. PickSlipNo stays unset until
                        // the server returns a number from SavePicking.
                        pickHdr.Branch = Header.BRANCH;
                        pickHdr.Account = Header.ACCOUNT;
                        pickHdr.DocNo = Header.DOCNO;
                        pickHdr.TxTp = Header.TXTP;
                        pickHdr.Picker = picker;
                        pickHdr.Status = "0";
                        pickHdr.WH = Header.WH;

                        List<ORDPickSlipDet> slipDetail = new ArrayList<>();

                        //GET EXISTING RECORDS(SO)
                        if (!MULTIPLE_PICK && !GLOBAL_SESSION.connection.GetPickSlipHdrs(Header.TXTP, Header.DOCNO, 1, 100, false).isEmpty()){
                            // Reached only when multiple picking is off and the server already
                            // lists a slip header for this order; the import stops before any line
                            // is fetched.
                            result.put(0, "E-0001");
                            result.put(1, "We Already Have Picking Slip For Document <strong>#" + Header.DOCNO + "</strong>.");
                            return result;
                        }
                        publishStatus("Getting Items...");
                        List<DOCDetails> docDetails = GLOBAL_SESSION.connection.GetDocumentDetails(Header.CO, Header.BRANCH, Header.TXTP, Header.DOCNO);
                        // An order with no lines stops here, before the local order tables are
                        // touched.
                        if(docDetails.isEmpty()){
                            result.put(0, "E-0001");
                            result.put(1, "No Details Found From Selected <b>Order(" + Header.TXTP + "-" + Header.DOCNO  + ")</b> On <b>Branch(" + Header.CO +"/" + Header.BRANCH + ")</b>");
                            return result;
                        }else{
                            publishStatus("Found <b>" + docDetails.size() + "</b> Items...");
                        }
                        //We Save Detail Lines on The Local ORD DETAILS TABLE
                        GLOBAL_SESSION.myDB.clearORDDetails();
                        // The local order lines are replaced as a whole, so only the lines of the
                        // order being imported remain.
                        GLOBAL_SESSION.myDB.createORDDetail(docDetails);
                        //Add The Record To The Local Database
                        if(!GLOBAL_SESSION.myDB.updateORDHeader(Header)){
                            // The header must be saved locally before the slip is built; a failure
                            // stops the import while the order lines just written stay in place.
                            result.put(0, "E-0001");
                            result.put(1, "Failed To Save Order Header On The Local DB!!");
                            return result;
                        }
                        //GET Current Slip Detail
                        List<ORDPickSlipDet> currentSlips = GLOBAL_SESSION.connection.GetPickSlipDet_SUMs(Header.CO, Header.BRANCH, Header.TXTP, Header.DOCNO, 0);
                        // Existing slip sums are indexed by slipLineKey so that each order line
                        // finds its match in one lookup. If two sums produce the same key, the
                        // later one replaces the earlier.
                        Map<String, ORDPickSlipDet> currentSlipDetailMap = new HashMap<>(currentSlips.size());
                        for (ORDPickSlipDet currentSlip : currentSlips) {
                            String key = slipLineKey(currentSlip.CO, currentSlip.Branch, currentSlip.StockCode, currentSlip.LinkCode, currentSlip.OrdQty);
                            currentSlipDetailMap.put(key, currentSlip);
                        }
                        // Counts processed lines, including the ones skipped below, so the
                        // percentage reaches 100 on the last line.
                        double itemNo = 0;
                        StringBuilder conditionsMessage = new StringBuilder();
                        for (DOCDetails det : docDetails) {
                            itemNo += 1;
                            try {
                                // itemNo is a double so the division is not an integer
                                // division. For example, item 3 of 4 gives 75%. A progress failure
                                // is logged and never stops the import.
                                publishStatus("<b>" + Utils.formatWeight((itemNo / docDetails.size()) * 100) + "%</b> <br/>Getting Item[<b>" + det.DESCRIPTION1 + "</b>]...");
                            } catch (Exception e) {
                                Log.e(TAG, "publishStatus error", e);
                            }
                            // The reason messages name a line by its link code, or by its stock
                            // code when the link code is empty.
                            String itemCode = det.LINKCODE.isEmpty() ? det.STOCKCODE : det.LINKCODE;
                            // User parameter key 98: unless it is "Y", lines of stock type M or S
                            // are dropped and listed as not allowed to be picked.
                            boolean PICK_SERVICES = Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 98).equalsIgnoreCase("Y");
                            if(!PICK_SERVICES){
                                if(det.STOCKTYPE.equalsIgnoreCase("M") || det.STOCKTYPE.equalsIgnoreCase("S")){
                                    conditionsMessage.append("Item[").append(itemCode).append(" - ").append(det.DESCRIPTION1).append("] Is Not Allowed To Be Picked!").append("<br/>");
                                    continue;
                                }
                            }
                            // A match needs the same company, branch, stock code, link code and
                            // ordered quantity, so a line whose quantity changed since earlier
                            // picks finds no sum and starts with nothing already picked.
                            ORDPickSlipDet curSlip = currentSlipDetailMap.get(slipLineKey(det.CO, det.BRANCH, det.STOCKCODE, det.LINKCODE, det.QUANTITY));
                            ORDPickSlipDet pickDet = new ORDPickSlipDet();
                            pickDet.CO = pickHdr.CO;
                            pickDet.Branch = pickHdr.Branch;
                            pickDet.Account = pickHdr.Account;
                            pickDet.DocNo = pickHdr.DocNo;
                            pickDet.TxTp = pickHdr.TxTp;
                            pickDet.StockCode = det.STOCKCODE;
                            pickDet.LinkCode = det.LINKCODE;
                            pickDet.SERIALTRACK = det.SERIALTRACK;
                            pickDet.Description1 = det.DESCRIPTION1;
                            pickDet.Description2 = det.DESCRIPTION2;
                            pickDet.OrdQty = det.QUANTITY;
                            pickDet.Unit = det.UNITS;
                            pickDet.StockType = det.STOCKTYPE;
                            pickDet.BinLocation = det.BinLocation;
                            // A non-empty bin from the order line is replaced by the bin on the
                            // matching slip sum when one exists. If that bin is empty, the stock
                            // master lookup below fills it.
                            if(!pickDet.BinLocation.isEmpty() && curSlip != null){
                                pickDet.BinLocation = curSlip.BinLocation;
                            }
                            //GET STOCK MASTER BIN LOCATION IF IT IS EMPTY
                            try {
                                // The lookup runs only for an empty bin. A failed lookup is logged
                                // and the line keeps its empty bin instead of aborting the import.
                                if (pickDet.BinLocation.isEmpty()) {
                                    StkMaster search = GLOBAL_SESSION.connection.SearchStkMaster(pickDet.StockCode, pickDet.LinkCode, false);
                                    if (search != null) {
                                        pickDet.BinLocation = search.Binlocation;
                                        if(!search.SerialTrack.isEmpty()){
                                            pickDet.SERIALTRACK = search.SerialTrack;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "BinLocation lookup error", e);
                            }
                            //ALREADY PICKED
                            if(curSlip != null){
                                // AlreadyPicked is copied only when a sum matched; otherwise it
                                // keeps whatever a new ORDPickSlipDet starts with.
                                pickDet.AlreadyPicked = curSlip.PickQty;
                            }
                            //IF IT IS FULLY PICKED NO REASON TO ADD IT AGAIN
                            pickDet.PickQty = 0;
                            // Only lines with quantity still to pick are kept. For example, OrdQty
                            // 5 with 5 already picked gives 0 and the line is skipped, while 5
                            // with 3 picked leaves 2 and the line goes on.
                            if(pickDet.OrdQty - pickDet.AlreadyPicked <= 0){
                                continue;
                            }
                            //CHECK ONHAND
                            if(GLOB_NEGATIVE_STOCK && !pickDet.StockType.equalsIgnoreCase("K") && !pickDet.StockType.equalsIgnoreCase("M") && !pickDet.StockType.equalsIgnoreCase("S")){
                                // The on-hand check runs only when branch parameter 183 is "Y" and
                                // the line is not of stock type K, M or S; other lines go straight
                                // onto the slip.
                                try {
                                    publishStatus("<b>" + Utils.formatWeight((itemNo / docDetails.size()) * 100) + "%</b> <br/>Getting Item OnHand[<b>" + det.DESCRIPTION1 + "</b>]..");
                                } catch (Exception e) {
                                    Log.e(TAG, "publishStatus error", e);
                                }
                                try {
                                    // The balance is read for the stock code in the order's
                                    // warehouse. A failed lookup is logged, and the OnHand test
                                    // below then uses whatever value the line already holds.
                                    STKBalance balance = GLOBAL_SESSION.connection.getSTKBalance(pickDet.StockCode, pickHdr.WH, 0);
                                    // For example, a stock balance of 24 on a line with Unit 6
                                    // gives OnHand 4 in unit terms.
                                    if (balance != null) {
                                        //ONHAND IS IN STOCK QUANTITY NOT UNIT QUANTITY THEREFORE WE DIVIDE BY UNIT
                                        pickDet.OnHand = balance.OnHand / pickDet.Unit; //so , onhand is in unit terms
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "OnHand lookup error", e);
                                }
                                // User parameter key 96 is read for each line and combined with
                                // the line's own M or S type.
                                boolean SERVICE_ALLOW_NEG = Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 96).equalsIgnoreCase("Y");
                                boolean IS_SERVICE = det.STOCKTYPE.equalsIgnoreCase("M") || det.STOCKTYPE.equalsIgnoreCase("S");
                                if(!SERVICE_ALLOW_NEG || !IS_SERVICE){
                                    // A line with OnHand of zero or below is dropped. The reason
                                    // names the share branch and the warehouse that were checked.
                                    if(pickDet.OnHand <= 0){
                                        conditionsMessage.append("Item[").append(itemCode).append(" - ").append(det.DESCRIPTION1).append("] Can Not Be Picked...<b>OnHand</b> Is <b>ZERO</b> or Less.")
                                                .append("<br/>Branch:<strong>").append(GLOBAL_SESSION.SHARE_BRANCH.SHSTK).append("</strong>")
                                                .append("<br/>Warehouse:<strong>").append(pickHdr.WH).append("</strong>");
                                        continue;
                                    }
                                }
                            }
                            // Only lines that passed every check reach the slip; the rest have
                            // left a reason in conditionsMessage.
                            slipDetail.add(pickDet);
                        }
                        // When every line was dropped, the reasons collected above are appended to
                        // the message so the user sees why nothing can be picked.
                        if(slipDetail.isEmpty()){
                            result.put(0, "E-0006");
                            result.put(1, "No Stock Found On The Order <b>Needing</b> Picking!<br/><br/>" + (conditionsMessage.length() > 0 ? "The Following Are Reasons:<br/>" + conditionsMessage : ""));
                            return result;
                        }
                        //Update the server pick slip header
                        publishStatus("Updating Order...");

                        // HDR_UPD_SUP is always "Y" on this path and is passed through to
                        // SavePicking unchanged.
                        String HDR_UPD_SUP = "Y";
                        // An empty branch parameter 182 falls back to "3" before being passed to
                        // SavePicking.
                        String SLP_NUM_SOURCE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 182);
                        if(SLP_NUM_SOURCE.isEmpty()){
                            SLP_NUM_SOURCE = "3";
                        }
                        // Kit components are sent as an empty list because they can only be built
                        // after the server returns the slip number.
                        SparseArray<String> save = GLOBAL_SESSION.connection.SavePicking(pickHdr, slipDetail, new ArrayList<TempKitItem>(), SLP_NUM_SOURCE, HDR_UPD_SUP);
                        // Code "0" at key 0 means the save succeeded; any other code reports
                        // failure with the server message from key 1.
                        if(!Utils.Number_Map_String(save,0).equalsIgnoreCase("0")){
                            result.put(0, "E-0001");
                            result.put(1, "Failed To Create Picking Slip!!<br/>" + Utils.Number_Map_String(save,1));
                            return result;
                        }
                        // The new slip number comes from key 2 of the save result. A value that
                        // converts to zero or less is refused, because every detail and kit row is
                        // keyed by it.
                        String newDocNo = Utils.Number_Map_String(save,2);
                        pickHdr.PickSlipNo = Utils.String2Int(newDocNo);
                        if(pickHdr.PickSlipNo <= 0){
                            result.put(0, "E-0001");
                            result.put(1, "Picking Slip Number Can Not Be ZERO!!");
                            return result;
                        }

                        // Expands each kit line of type K into its components from the stock kit
                        // master, filed under TXTP PICKSLIP and the new slip number.
                        List<TempKitItem> KitItems = new ArrayList<>();
                        for (ORDPickSlipDet pickDet : slipDetail) {
                            pickDet.PickSlipNo = pickHdr.PickSlipNo;
                            if (pickDet.StockType.equalsIgnoreCase("K")) {
                                //GET KITS TO PICK
                                List<STKKitMaster> kitMasters = GLOBAL_SESSION.connection.GetStockKits(session.CO, session.BRANCH, pickDet.StockCode);
                                for (STKKitMaster kit : kitMasters) {
                                    TempKitItem item = new TempKitItem();
                                    item.CO = pickDet.CO;
                                    item.BRANCH = pickDet.Branch;
                                    item.TXTP = "PICKSLIP";
                                    item.DOCNO = String.valueOf(pickDet.PickSlipNo);
                                    item.PARENT = pickDet.StockCode;
                                    item.STOCKCODE = kit.KitStockCode;
                                    item.LINKCODE = kit.KitLinkCode;
                                    item.DESCRIPTION1 = kit.Description1;
                                    // The component quantity covers only what is left to pick. For
                                    // example, KitQty 2 on a line with OrdQty 5 and 3 already
                                    // picked gives 2 × (5 − 3) = 4.
                                    item.QUANTITY = kit.KitQty * (pickDet.OrdQty - pickDet.AlreadyPicked);
                                    item.CAPTURE_QTY = 0;
                                    item.FIXEDCOST = kit.KitFixedCost;
                                    item.PRODUCTITEM = kit.KitProdItem;
                                    item.DTO = "";
                                    KitItems.add(item);
                                }
                            }
                        }
                        //Add The Record To The Local Database
                        if(!GLOBAL_SESSION.myDB.updateORDPickSlipHdr(pickHdr)){
                            // The server slip is already saved at this point; this failure only
                            // stops the local copy and keeps the preference cleared.
                            result.put(0, "E-0001");
                            result.put(1, "Failed To Save Picking Slip Header On The Local DB!!");
                            return result;
                        }
                        // Lines and kit items for this slip number are deleted before they are
                        // created, so importing the same number again replaces the rows rather
                        // than adding duplicates.
                        GLOBAL_SESSION.myDB.deleteORDPickSlipDet(pickHdr.CO, pickHdr.Branch, pickHdr.PickSlipNo);
                        GLOBAL_SESSION.myDB.deleteKitItems(pickHdr.CO, pickHdr.Branch, "PICKSLIP", String.valueOf(pickHdr.PickSlipNo));
                        GLOBAL_SESSION.myDB.createORDPickSlipDet(slipDetail);
                        GLOBAL_SESSION.myDB.createKitItems(KitItems);

                        //Set This As The Current Picking
                        editor = sharedPref.edit();
                        // Recording the new slip here is what makes btnPicking visible and lets
                        // PickingTerminalActivity find the slip.
                        editor.putString("CURRENT_DOCNO", String.valueOf(pickHdr.PickSlipNo));
                        editor.putString("LAST_CLIENT_CO", pickHdr.CO);
                        editor.putString("LAST_CLIENT_BRANCH", pickHdr.Branch);
                        editor.apply();

                        // The result array carries the same code/message pair on every path, so
                        // onNext handles success and failure in one place.
                        result.put(0, "0");
                        result.put(1, "Done");
                    }catch (Exception ex){
                        // The exception is logged and turned into an E-0006 result, with the class
                        // name used when the message is null.
                        Log.e(TAG, "ImportOrder(DOCHeader) error", ex);
                        result.put(0, "E-0006");
                        result.put(1, "[Import Order] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
                    }
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull io.reactivex.rxjava3.disposables.Disposable d) {
                        disposables.add(d);
                    }
                    @Override
                    public void onNext(@NonNull SparseArray<String> result) {
                        // The overlay is hidden before the code is checked, so it closes on both
                        // success and failure.
                        StatusView(false, "");
                        try {
                            String code = Utils.Number_Map_String(result,0);
                            String message = Utils.Number_Map_String(result,1);
                            // Success opens the terminal through launchActivity, so closing the
                            // terminal returns to the shared result callback.
                            if(code.equalsIgnoreCase("0")) { //Successful
                                launchActivity.launch(new Intent(curActivity, PickingTerminalActivity.class));
                            } else {
                                ErrorDialog(message);
                            }
                        }catch (Exception ex){
                            ErrorDialog("[Import Order] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
                        }
                    }
                    @Override
                    public void onError(@NonNull Throwable e) {
                        ErrorDialog("[Import Order] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Decides whether old images are imported with an existing slip. When branch parameter 205 is
     * "Y" the user is asked; otherwise the import runs without images.
     */
    private void ImportOrder(ORDPickSlipHdr pickHdr, String picker){
        boolean loadImages = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 205).equalsIgnoreCase("Y");
        if(loadImages){
            final BoldDialog alert = new BoldDialog(this.curActivity, Gravity.CENTER);
            alert.setContentView( R.layout.dialog_query);
            TextView title = alert.findViewById(R.id.title);
            TextView dialogText = alert.findViewById(R.id.message);

            ImageButton btnClose = alert.findViewById(R.id.btnClose);
            // The X button only closes the dialog, so no import starts.
            btnClose.setOnClickListener( view -> alert.dismiss());

            Button positiveButton = alert.findViewById(R.id.btnYes);
            Button negativeButton = alert.findViewById(R.id.btnNo);
            // NO imports the slip lines without fetching images.
            negativeButton.setOnClickListener( view -> {
                alert.dismiss();
                ImportTask(pickHdr, picker, false);
            });
            // YES imports with images; an exception thrown while starting the import is shown, and
            // the dialog closes in both cases.
            positiveButton.setOnClickListener( view -> {
                try {
                    ImportTask(pickHdr, picker, true);
                }catch (Exception ex){
                    ErrorDialog(ex.getMessage());
                }
                alert.dismiss();
            });
            negativeButton.setText("[NO]");
            positiveButton.setText("[YES]");
            title.setText(Utils.fromHtml("Picking Import" ));
            dialogText.setText(Utils.fromHtml("Do you want to import Old Images?" ));
            alert.show();
        }else{
            ImportTask(pickHdr, picker, false);
        }
    }

    /**
     * Rebuilds an existing slip for the given picker. The order is fetched again, images are
     * downloaded if requested, each order line is merged with the old slip line and the slip sums,
     * and kit components are expanded. The order status is sent to the server, and the local
     * tables and preferences are rewritten. Unlike ImportOrder, the slip number already exists, so
     * no new slip is saved on the server.
     */
    void ImportTask(ORDPickSlipHdr pickHeader, String picker, boolean loadImages){
        StatusView(true, "Importing...");
        Observable.fromCallable(() -> {
                    final SparseArray<String> result = new SparseArray<>();
                    try {
                        final boolean GLOB_NEGATIVE_STOCK = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183).equalsIgnoreCase("Y");
                        // Read here from branch parameter 185, so this method does not depend on
                        // SetupPage having set the field.
                        final boolean MULTIPLE_PICK = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 185).equalsIgnoreCase("Y");
                        // GET ORDER HEADER
                        DOCHeader Header = GLOBAL_SESSION.connection.GetOrder(pickHeader.TxTp, pickHeader.DocNo);
                        // The slip must still point at an order the server knows; otherwise
                        // nothing local is changed.
                        if(Header == null){
                            result.put(0, "E-0001");
                            result.put(1, "No Order Found From Selected Slip");
                            return result;
                        }
                        // The passed header is changed in place: it takes the new picker, status
                        // "0" and the order's warehouse before being saved locally.
                        pickHeader.Picker = picker;
                        pickHeader.Status = "0";
                        pickHeader.WH = Header.WH;
                        //Get Documents
                        publishStatus("Getting Items...");
                        List<DOCDetails> docDetails = GLOBAL_SESSION.connection.GetDocumentDetails(Header.CO, Header.BRANCH, pickHeader.TxTp, pickHeader.DocNo);
                        List<ORDPickSlipDet> slipDetail = new ArrayList<>();
                        // As in ImportOrder, the current slip is cleared first and written back
                        // only when the import succeeds.
                        SharedPreferences sharedPref = this.curActivity.getSharedPreferences(this.curActivity.getString(R.string.app_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("CURRENT_DOCNO", "");
                        editor.putString("LAST_CLIENT_CO", "");
                        editor.putString("LAST_CLIENT_BRANCH", "");
                        editor.apply();
                        //clear previous images
                        localDB.clearImages();
                        if(loadImages) {
                            //IMAGES
                            List<JSONObject> results = GLOBAL_SESSION.connection.GetPODFiles("DEBPIK", String.valueOf(pickHeader.PickSlipNo));
                            // Each returned record is downloaded one by one, and progress is shown
                            // by its description.
                            List<BitmapDesc> slipImages = new ArrayList<>();
                            for (JSONObject json : results) {
                                int recID = Utils.JSON_Int(json, "RECID");
                                BitmapDesc img = new BitmapDesc();
                                img.DESC = Utils.JSON_String(json, "DESCRIPTION");
                                publishStatus("Getting Image[" + img.DESC + "]...");
                                // The image address joins the server base URL, the app id, the
                                // record id and the client, company and branch values as query
                                // parameters.
                                String url = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID + "/SYSDOCIMGDETAILS/" + recID +
                                        "?client=" + GLOBAL_SESSION.SERVER_CODE + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH;
                                img.DATA = Utils.getImage(Utils.getImageBytes(url));
                                slipImages.add(img);
                            }
                            //IMPORT THE IMAGES
                            if (!slipImages.isEmpty()) {
                                // Images are stored only when at least one was fetched; the table
                                // was already cleared above in either case.
                                localDB.createImages(slipImages);
                            }
                        }
                        //We Save Detail Lines on The Local ORD DETAILS TABLE
                        if(!docDetails.isEmpty()){
                            // The local order lines are replaced only when the server returned
                            // some, but the header below is saved either way.
                            GLOBAL_SESSION.myDB.clearORDDetails();
                            GLOBAL_SESSION.myDB.createORDDetail(docDetails);
                        }

                        //Add The Record To The Local Database
                        if(!GLOBAL_SESSION.myDB.updateORDHeader(Header)){
                            result.put(0, "E-0001");
                            result.put(1, "Failed To Save Order Header On The Local DB!!");
                            return result;
                        }

                        // An order without lines stops after its header is saved, with E-0006 and
                        // no list of reasons.
                        if(docDetails.isEmpty()){
                            result.put(0, "E-0006");
                            result.put(1, "No Stock Found On The Order <b>Needing</b> Picking!");
                            return result;
                        }
                        publishStatus("Getting Slip Summaries...");
                        // Unlike ImportOrder, the sums are requested with this slip's number, and
                        // AlreadyPicked below comes from these sums.
                        List<ORDPickSlipDet> currentSlips = GLOBAL_SESSION.connection.GetPickSlipDet_SUMs(Header.CO, Header.BRANCH, Header.TXTP, Header.DOCNO, pickHeader.PickSlipNo);
                        publishStatus("Getting Old Slip...");
                        // The old lines of this slip are indexed by the same key so each order
                        // line can reuse its earlier record.
                        List<ORDPickSlipDet> oldSlips = GLOBAL_SESSION.connection.GetPickSlipDets(Header.CO, Header.BRANCH, Header.TXTP, Header.DOCNO, pickHeader.PickSlipNo);
                        Map<String, ORDPickSlipDet> currentSlipDetailMap = new HashMap<>(currentSlips.size());
                        for (ORDPickSlipDet currentSlip : currentSlips) {
                            String key = slipLineKey(currentSlip.CO, currentSlip.Branch, currentSlip.StockCode, currentSlip.LinkCode, currentSlip.OrdQty);
                            currentSlipDetailMap.put(key, currentSlip);
                        }
                        Map<String, ORDPickSlipDet> oldSlipDetailMap = new HashMap<>(oldSlips.size());
                        for (ORDPickSlipDet oldSlip : oldSlips) {
                            String key = slipLineKey(oldSlip.CO, oldSlip.Branch, oldSlip.StockCode, oldSlip.LinkCode, oldSlip.OrdQty);
                            oldSlipDetailMap.put(key, oldSlip);
                        }
                        double itemNo = 0;
                        StringBuilder conditionsMessage = new StringBuilder();
                        for (DOCDetails det : docDetails) {
                            itemNo += 1;
                            try {
                                publishStatus("<b>" + Utils.formatWeight((itemNo / docDetails.size()) * 100) + "%</b> <br/>Getting Item[<b>" + det.DESCRIPTION1 + "</b>]...");
                            } catch (Exception e) {
                                Log.e(TAG, "publishStatus error", e);
                            }
                            String itemCode = det.LINKCODE.isEmpty() ? det.STOCKCODE : det.LINKCODE;
                            boolean PICK_SERVICES = Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 98).equalsIgnoreCase("Y");
                            if(!PICK_SERVICES){
                                if(det.STOCKTYPE.equalsIgnoreCase("M") || det.STOCKTYPE.equalsIgnoreCase("S")){
                                    conditionsMessage.append("Item[").append(itemCode).append(" - ").append(det.DESCRIPTION1).append("] Is Not Allowed To Be Picked!").append("<br/>");
                                    continue;
                                }
                            }
                            ORDPickSlipDet curSlip = currentSlipDetailMap.get(slipLineKey(det.CO, det.BRANCH, det.STOCKCODE, det.LINKCODE, det.QUANTITY));
                            // The old line is looked up with the same key as the sum, so both
                            // match only when the ordered quantity is unchanged.
                            ORDPickSlipDet oldSlip = oldSlipDetailMap.get(slipLineKey(det.CO, det.BRANCH, det.STOCKCODE, det.LINKCODE, det.QUANTITY));
                            ORDPickSlipDet pickDet = null;
                            // Reusing the old record keeps the fields that are not overwritten
                            // below, such as its bin location and its earlier on-hand value.
                            if(oldSlip != null){
                                pickDet = oldSlip;
                            }
                            if(pickDet == null){
                                pickDet = new ORDPickSlipDet();
                            }
                            pickDet.CO = pickHeader.CO;
                            pickDet.Branch = pickHeader.Branch;
                            pickDet.Account = pickHeader.Account;
                            pickDet.DocNo = pickHeader.DocNo;
                            pickDet.TxTp = pickHeader.TxTp;
                            pickDet.StockCode = det.STOCKCODE;
                            pickDet.LinkCode = det.LINKCODE;
                            pickDet.SERIALTRACK = det.SERIALTRACK;
                            pickDet.Description1 = det.DESCRIPTION1;
                            pickDet.Description2 = det.DESCRIPTION2;
                            pickDet.OrdQty = det.QUANTITY;
                            pickDet.Unit = det.UNITS;
                            pickDet.StockType = det.STOCKTYPE;
                            //ALREADY PICKED
                            if(curSlip != null){
                                // Only the already-picked quantity comes from the sums; the reused
                                // record's other fields stay as they were.
                                pickDet.AlreadyPicked = curSlip.PickQty;
                            }
                            //IF IT IS FULLY PICKED NO REASON TO ADD IT AGAIN
                            if(pickDet.OrdQty - pickDet.AlreadyPicked <= 0){
                                // Here the remaining-quantity test runs before the bin lookup, so
                                // fully picked lines cause no stock master request.
                                continue;
                            }
                            // An empty bin is filled first from the order line; if that gives a
                            // bin and a sum matched, the sum's bin replaces it.
                            if(pickDet.BinLocation.isEmpty()){
                                pickDet.BinLocation = det.BinLocation;
                                if(!pickDet.BinLocation.isEmpty() && curSlip != null){
                                    pickDet.BinLocation = curSlip.BinLocation;
                                }
                            }
                            //GET STOCK MASTER BIN LOCATION IF IT IS EMPTY
                            try {
                                // Only a bin that is still empty triggers the stock master lookup,
                                // which can also replace the serial tracking value.
                                if (pickDet.BinLocation.isEmpty()) {
                                    StkMaster search = GLOBAL_SESSION.connection.SearchStkMaster(pickDet.StockCode, pickDet.LinkCode, false);
                                    if (search != null) {
                                        pickDet.BinLocation = search.Binlocation;
                                        if(!search.SerialTrack.isEmpty()){
                                            pickDet.SERIALTRACK = search.SerialTrack;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "BinLocation lookup error", e);
                            }
                            //CHECK ONHAND
                            if(GLOB_NEGATIVE_STOCK && !pickDet.StockType.equalsIgnoreCase("K") && !pickDet.StockType.equalsIgnoreCase("M") && !pickDet.StockType.equalsIgnoreCase("S")){
                                // The progress update is wrapped on its own so that a display
                                // failure never skips the balance check.
                                try {
                                    publishStatus("<b>" + Utils.formatWeight((itemNo / docDetails.size()) * 100) + "%</b> <br/>Getting Item OnHand[<b>" + det.DESCRIPTION1 + "</b>]..");
                                } catch (Exception e) {
                                    Log.e(TAG, "publishStatus error", e);
                                }
                                try {
                                    // As in ImportOrder, OnHand is converted to unit terms; a
                                    // failed lookup leaves the line's existing value.
                                    STKBalance balance = GLOBAL_SESSION.connection.getSTKBalance(pickDet.StockCode, pickHeader.WH, 0);
                                    if (balance != null) {
                                        //ONHAND IS IN STOCK QUANTITY NOT UNIT QUANTITY THEREFORE WE DIVIDE BY UNIT
                                        pickDet.OnHand = balance.OnHand / pickDet.Unit; //so , onhand is in unit terms
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "OnHand lookup error", e);
                                }
                                boolean SERVICE_ALLOW_NEG = Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 96).equalsIgnoreCase("Y");
                                boolean IS_SERVICE = det.STOCKTYPE.equalsIgnoreCase("M") || det.STOCKTYPE.equalsIgnoreCase("S");
                                if(!SERVICE_ALLOW_NEG || !IS_SERVICE){
                                    // A line with OnHand of zero or below is dropped; this reason
                                    // text does not name the branch or the warehouse.
                                    if(pickDet.OnHand <= 0){
                                        conditionsMessage.append("Item[").append(itemCode).append(" - ").append(det.DESCRIPTION1).append("] Can Not Be Picked...<b>OnHand</b> Is <b>ZERO</b> or Less.<br/>");
                                        continue;
                                    }
                                }
                            }
                            slipDetail.add(pickDet);
                        }
                        // The order status, kit items and local writes happen only when at least
                        // one line is left to pick.
                        if(!slipDetail.isEmpty()){
                            publishStatus("Updating Order...");
                            List<TempKitItem> KitItems = new ArrayList<>();
                            // The order status is sent as "2" together with "N" when multiple
                            // picking is allowed and "Y" otherwise.
                            GLOBAL_SESSION.connection.SaveOrderStatus(pickHeader.TxTp, pickHeader.DocNo, "2", MULTIPLE_PICK ? "N" : "Y");
                            if(pickHeader.PickSlipNo <= 0){
                                result.put(0, "E-0001");
                                result.put(1, "Picking Slip Number Can Not Be ZERO!!");
                                return result;
                            }
                            // Every line gets the existing slip number, including reused old
                            // records.
                            for (ORDPickSlipDet pickDet : slipDetail) {
                                pickDet.PickSlipNo = pickHeader.PickSlipNo;
                                if (pickDet.StockType.equalsIgnoreCase("K")) {
                                    //GET KITS TO PICK
                                    List<STKKitMaster> kitMasters = GLOBAL_SESSION.connection.GetStockKits(session.CO, session.BRANCH, pickDet.StockCode);
                                    for (STKKitMaster kit : kitMasters) {
                                        TempKitItem item = new TempKitItem();
                                        item.CO = pickDet.CO;
                                        item.BRANCH = pickDet.Branch;
                                        item.TXTP = "PICKSLIP";
                                        item.DOCNO = String.valueOf(pickDet.PickSlipNo);
                                        item.PARENT = pickDet.StockCode;
                                        item.STOCKCODE = kit.KitStockCode;
                                        item.LINKCODE = kit.KitLinkCode;
                                        item.DESCRIPTION1 = kit.Description1;
                                        // Component quantity again covers only the remainder. For
                                        // example, KitQty 3 with OrdQty 4 and 1 already picked
                                        // gives 9.
                                        item.QUANTITY = kit.KitQty * (pickDet.OrdQty - pickDet.AlreadyPicked);
                                        item.CAPTURE_QTY = 0;
                                        item.FIXEDCOST = kit.KitFixedCost;
                                        item.PRODUCTITEM = kit.KitProdItem;
                                        item.DTO = "";
                                        KitItems.add(item);
                                    }
                                }
                            }
                            //Local DB
                            //Add The Record To The Local Database
                            if(GLOBAL_SESSION.myDB.updateORDPickSlipHdr(pickHeader)){
                                // The line and kit rows for this slip are replaced only after the
                                // header update succeeds.
                                GLOBAL_SESSION.myDB.deleteORDPickSlipDet(pickHeader.CO, pickHeader.Branch, pickHeader.PickSlipNo);
                                GLOBAL_SESSION.myDB.createORDPickSlipDet(slipDetail);
                                GLOBAL_SESSION.myDB.deleteKitItems(pickHeader.CO, pickHeader.Branch, "PICKSLIP", String.valueOf(pickHeader.PickSlipNo));
                                GLOBAL_SESSION.myDB.createKitItems(KitItems);
                                //SAVE THIS AS THE CURRENT DOC NUMBER FOR USER PREFERENCES
                                String document = String.valueOf(pickHeader.PickSlipNo);
                                editor = sharedPref.edit();
                                editor.putString("CURRENT_DOCNO", document);
                                editor.putString("LAST_CLIENT_CO", pickHeader.CO);
                                editor.putString("LAST_CLIENT_BRANCH", pickHeader.Branch);
                                editor.apply();

                                result.put(0, "0");
                                result.put(1, "Done");
                            }else{
                                result.put(0, "E-0001");
                                result.put(1, "Failed To Save Picking Slip Header On The Local DB!!");
                                return result;
                            }
                        } else {
                            // No line was left to pick; the reasons collected above are added to
                            // the message when there are any.
                            result.put(0, "E-0006");
                            result.put(1, "No Stock Found On The Order <b>Needing</b> Picking!<br/><br/>" + (conditionsMessage.length() > 0 ? "The Following Are Reasons:<br/>" + conditionsMessage : ""));
                        }
                    }catch (Exception ex){
                        // Any failure is logged and returned as E-0006 rather than passed to
                        // onError.
                        Log.e(TAG, "ImportTask error", ex);
                        result.put(0, "E-0006");
                        result.put(1, "[Import Task] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
                    }
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull io.reactivex.rxjava3.disposables.Disposable d) {
                        disposables.add(d);
                    }
                    @Override
                    public void onNext(@NonNull SparseArray<String> result) {
                        // As in ImportOrder, the overlay closes first and only code "0" opens the
                        // terminal.
                        StatusView(false, "");
                        try {
                            String code = Utils.Number_Map_String(result,0);
                            String message = Utils.Number_Map_String(result,1);
                            if(code.equalsIgnoreCase("0")) { //Successful
                                launchActivity.launch(new Intent(curActivity, PickingTerminalActivity.class));
                            } else {
                                ErrorDialog(message);
                            }
                        }catch (Exception ex){
                            ErrorDialog("[Import Task] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
                        }
                    }
                    @Override
                    public void onError(@NonNull Throwable e) {
                        ErrorDialog("[Import Task] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds the lookup key for matching order lines to slip lines: four codes lowercased and
     * joined with "|", then the quantity in Java's float text form. For example, CO "ABC", branch
     * "01", stock "X1", an empty link code and 2 give "abc|01|x1||2.0". Matching is
     * case-insensitive on the codes, but 2 and 2.5 give different keys.
     */
    private static String slipLineKey(String co, String branch, String stockCode, String linkCode, float ordQty) {
        return co.toLowerCase() + "|" + branch.toLowerCase() + "|" + stockCode.toLowerCase()
                + "|" + linkCode.toLowerCase() + "|" + ordQty;
    }
}
