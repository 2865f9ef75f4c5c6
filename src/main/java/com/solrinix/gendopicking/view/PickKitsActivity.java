/*
 * Lets a picker capture quantities for the component items of one kit line on a pick slip, and
 * works out whether that line is fully picked. The line and its slip header arrive as intent
 * extras. onCreate wires the views, then SetupPage loads branch parameters off the main thread and
 * hands over to RefreshMethod, which reads the kit items from the local database and redraws the
 * list through RefreshMethod_UI. Stock is found by typed or scanned code in ScanRecords, edited in
 * a quantity dialog or inside its row, and saved by AddTrolley, which recomputes the line's pick
 * quantity. Background work is tracked in one CompositeDisposable that is cleared on destroy, and
 * Out returns the updated line to the caller.
 */
package com.solrinix.gendopicking.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.view.widget.RecyclerSlipKitsAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempKitItem;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Extends MyAppActivity for the StatusView, ErrorDialog, Binding, loadStatus_Controls and
 * scan-listener calls it makes. View work stays on the main thread, while database and server
 * calls run on RxJava schedulers.
 */
public class PickKitsActivity extends MyAppActivity {

    TextView txtLogo;
    /**
     * Set in SetupPage from branch parameter 183 when the parameters load with a "0" status;
     * otherwise it stays false.
     */
    boolean CHECK_ONHAND=false;

    /**
     * Set the same way from branch parameter 187. When true, a scan that hits a kit item opens the
     * quantity dialog; when false, focus moves to the quantity field inside that item's row.
     */
    boolean VALIDATE_BARCODE=false;

    /**
     * Set to this in onCreate before any other step uses it. Out, the adapter, the dialogs and
     * parameter loading all go through it.
     */
    private MyAppActivity curActivity =null;

    private LOCAL_SESSION session;

    /**
     * Every subscription started here is added to this container, so onDestroy can dispose them
     * all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View EmptyView;
    private TextView MessageEmpty;
    private RecyclerView listDoc;
    /**
     * The pick slip line whose kit is being picked. Its PickQty is rewritten on each refresh and
     * each save, and Out passes it back to the caller.
     */
    private ORDPickSlipDet LINE ;
    /**
     * Slip header. ScanRecords uses its company, branch, slip number and warehouse for the stock
     * search and the kit lookups.
     */
    private ORDPickSlipHdr HEADER;

    /**
     * The quantity dialog last opened, kept so EditItem can dismiss it before it opens another.
     */
    private BoldDialog qtyDialog;
    private TextView txtTotal;
    private TextInputEditText edtStockcode;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The current kit rows. RefreshMethod_UI and a successful save replace this list rather than
     * changing it in place, and the click handlers read it at the moment they run.
     */
    private List<TempKitItem> kitItems =new ArrayList<>();
    RecyclerSlipKitsAdapter detailsAdapter;
    /**
     * The last code typed or scanned; ScanRecords uses it in its not-found and not-on-kit
     * messages.
     */
    private String query = "";

    /**
     * Returns RESULT_OK with Status "0" and the current LINE, including whatever PickQty the last
     * refresh or save set, then finishes. finish() does not stop the caller, so code after a call
     * to Out still runs.
     */
    void Out(){
        Intent returnIntent=new Intent();
        returnIntent.putExtra("Status", "0");
        returnIntent.putExtra("LINE",LINE);
        setResult(Activity.RESULT_OK,returnIntent);
        curActivity.finish();
    }

    /**
     * Shows the connecting status and starts the asynchronous setup. SetupPage clears the status
     * when its result arrives.
     */
    void DB_Connect(){
        StatusView(true,"Connecting....");
        SetupPage();
    }

    /**
     * Must run after curActivity and session are set, and before loadMain_Controls, which reads
     * LINE.
     */
    void DB_INI(){
        Bundle b=getIntent().getExtras();
        if(b!=null) {
            if(b.containsKey("LINE")){
                LINE=(ORDPickSlipDet)b.get("LINE");
            }
            if(b.containsKey("HEADER")){
                HEADER=(ORDPickSlipHdr)b.get("HEADER");
            }
        }
        // A missing header or line ends the activity through Out, but execution continues. With
        // LINE null, the later read of LINE.StockCode in loadMain_Controls throws, and onCreate's
        // catch shows the message.
        if (HEADER==null){
            Out();
        }
        if (LINE==null){
            Out();
        }
        // Settings are reloaded only when the global session reports that it needs a restart,
        // using the user code from the local session.
        if (GLOBAL_SESSION.NeedsRestart()) {
            GLOBAL_SESSION.ReloadSettings(curActivity, session);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    /**
     * The header's Done button is hidden and its Back button leaves through Out, so that path
     * hands the line back with a result.
     */
    void loadHeader_Controls() {
        txtLogo=findViewById(R.id.txtHeader);
        txtLogo.setText(Utils.fromHtml("KIt Items"));
        Button btnDone=findViewById(R.id.btnDone);
        btnDone.setVisibility(View.GONE);
        Button btnBack=findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> Out());
    }

    void loadEmpty_Controls() {
        EmptyView=findViewById(R.id.EmptyForm);
        MessageEmpty=findViewById(R.id.txtEmpty);
    }

    /**
     * Switches between the list and the empty form, and resets the empty message on each call.
     * Needs loadEmpty_Controls and loadMain_Controls to have bound the views first.
     */
    private void ShowRecords(boolean hasRecords){
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if(hasRecords){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads this line's kit items on the io pool, sums the captured quantities, decides the line's
     * pick quantity and saves LINE. It then hands the list and total to RefreshMethod_UI on the
     * main thread. Because it uses the io pool and not AddTrolley's single thread, it is not
     * queued behind pending saves.
     */
    void RefreshMethod() {
        if (LINE != null) {
            Observable.fromCallable(() -> {
                        // Kit rows are keyed by the line's company and branch, the "PICKSLIP"
                        // literal, the slip number as text and the kit's own stock code.
                        List<TempKitItem> items = GLOBAL_SESSION.myDB.getKitItems(LINE.CO, LINE.Branch, "PICKSLIP", String.valueOf(LINE.PickSlipNo), LINE.StockCode);
                        float total = 0;
                        boolean satisfied = true;
                        for (TempKitItem item : items) {
                            total += item.CAPTURE_QTY;
                            // An item counts as short only when its required quantity exceeds what
                            // was captured. Capturing more than needed still counts as satisfied.
                            if ((item.QUANTITY - item.CAPTURE_QTY) > 0) {
                                satisfied = false;
                            }
                        }
                        // All-or-nothing. Example: items needing 2 and 3, with 2 and 3 captured,
                        // give a total of 5; with OrdQty 10 and AlreadyPicked 4, PickQty becomes
                        // 6. If the second item had only 1 captured, the total is 3 and PickQty is
                        // 0. An empty item list leaves satisfied true, so PickQty becomes the full
                        // remaining quantity.
                        if (satisfied) {
                            LINE.PickQty = LINE.OrdQty - LINE.AlreadyPicked;
                        } else {
                            LINE.PickQty = 0;
                        }
                        // LINE is saved on every refresh, so just opening or pulling to refresh
                        // the screen rewrites the stored PickQty.
                        GLOBAL_SESSION.myDB.updateORDPickSlipDet_ID(LINE);
                        return new KitRefreshResult(items, total);
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<KitRefreshResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onNext(KitRefreshResult result) {
                            RefreshMethod_UI(result.items, result.totalQty);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure in either the read or the save shows the exception
                            // message, and the list keeps what it last showed.
                            ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            Out();
        }
    }

    /**
     * Builds a new adapter over the new list on each call instead of updating the old one, then
     * attaches the click handlers to it.
     */
    private void RefreshMethod_UI(List<TempKitItem> items, float total) {
        kitItems = items;
        txtTotal.setText(Utils.formatDecimal(total, 4));

        detailsAdapter = new RecyclerSlipKitsAdapter(curActivity, kitItems);
        detailsAdapter.setOnItemClickListener(new RecyclerSlipKitsAdapter.ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the kitItems field as it stands when the row is clicked;
                // rows without a stock code are not opened for editing.
                TempKitItem temp = kitItems.get(position);
                if (temp != null && !temp.STOCKCODE.isEmpty()) {
                    EditItem(temp);
                }
            }

            @Override
            public void onDeleteClick(View view, int position) {
            }

            // Quantities typed inside a row arrive here and face the same ceiling as the dialog.
            // With QUANTITY 3, an entry of 3 is saved and 3.5 is refused with the error below.
            @Override
            public void onUpdateClick(View view, int position, float qty) {
                TempKitItem item = kitItems.get(position);
                if (item != null && !item.STOCKCODE.isEmpty()) {
                    if ((item.QUANTITY - qty) >= 0) {
                        // The in-memory item takes the new quantity before the save starts, and it
                        // keeps that value even if AddTrolley reports a failure.
                        item.CAPTURE_QTY = qty;
                        AddTrolley(item);
                    } else {
                        ErrorDialog("Sorry, Only <b>" + Utils.formatDecimal(item.QUANTITY, 4) + "</b> Needed For <strong>" + item.DESCRIPTION1 + "</strong>", new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                edtStockcode.requestFocus();
                            }

                            @Override
                            public void onError(Throwable e) {
                                edtStockcode.requestFocus();
                            }
                        });
                    }
                }
            }
        });

        listDoc.setAdapter(detailsAdapter);
        // An empty list shows the empty form. Focus returns to the code field, ready for the next
        // scan.
        ShowRecords(!kitItems.isEmpty());
        edtStockcode.requestFocus();
    }

    /**
     * Opens the quantity dialog for one kit item. The title shows the link code when one is set
     * and the stock code otherwise; the message shows the description and the required quantity. A
     * confirmed value at or below the required quantity is stored in CAPTURE_QTY and saved through
     * AddTrolley.
     */
    void EditItem(TempKitItem STK){
        try {
            if(STK!=null) {

                // Only one quantity dialog is kept open; an earlier one is dismissed first.
                if(qtyDialog!=null){
                    qtyDialog.dismiss();
                }
                edtStockcode.setText("");

                String Code= STK.STOCKCODE;
                if(STK.LINKCODE!=null && !STK.LINKCODE.isEmpty()){
                    Code=STK.LINKCODE;
                }
                StringBuilder build =new StringBuilder();
                build.append("<b>").append(STK.DESCRIPTION1).append("</b>");
                build.append("<br>");
                // The HTML message is built in two parts around the dialog view lookups, and it is
                // complete before it is set on the message view.
                build.append("<h4>").append("Target Qty <b><font color='#0000ff'>**");

                BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                qtyDialog = dialog;
                dialog.setContentView(R.layout.dialog_qty);
                TextView title = dialog.findViewById(R.id.title);
                EditText edtQty = dialog.findViewById(R.id.txtQty);
                TextView message = dialog.findViewById(R.id.message);
                Button btnAdd = dialog.findViewById(R.id.btnQtyAdd);
                Button btnLess = dialog.findViewById(R.id.btnQtyMinus);


                build.append(Utils.formatDecimal(STK.QUANTITY, 4));
                build.append("**</font></b>");
                build.append("</h4>");

                ImageButton btnClose = dialog.findViewById(R.id.btnClose);

                btnClose.setOnClickListener(v -> dialog.dismiss());

                message.setText(Utils.fromHtml(build.toString()));

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtQty, InputMethodManager.SHOW_IMPLICIT);

                Button okButton = dialog.findViewById(R.id.button);

                Button btnSerials = dialog.findViewById(R.id.btnSerials);

                // Starts from the quantity already captured, formatted to 4 decimals and selected
                // on focus, so typing replaces it.
                edtQty.setText(Utils.formatDecimal(STK.CAPTURE_QTY,4));
                edtQty.setSelectAllOnFocus(true);

                btnSerials.setVisibility(View.GONE);


                message.setText(Utils.fromHtml(build.toString()));
                edtQty.requestFocus();
                edtQty.selectAll();

                okButton.setOnClickListener(v -> {
                    try {
                        float Qty = Utils.String2Float(edtQty.getText().toString());
                        // The entry is accepted when QUANTITY minus the entry is not negative. The
                        // dialog closes only after an accepted entry; a refused entry leaves it
                        // open behind the error.
                        if ((STK.QUANTITY-Qty)>=0) {
                            STK.CAPTURE_QTY=Qty;
                            AddTrolley(STK);
                            dialog.dismiss();
                        }else{
                            ErrorDialog("Sorry, Only <b>" + Utils.formatDecimal(STK.QUANTITY, 4) + "</b> Needed For <strong>" + STK.DESCRIPTION1 + "</strong>", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    edtStockcode.requestFocus();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    edtStockcode.requestFocus();
                                }
                            });
                        }

                    } catch (Exception e) {
                        // A parse or other failure shows its message and closes the dialog. The
                        // inner catch does the same again if showing the first error throws.
                        try {
                            ErrorDialog(e.getMessage());
                            dialog.dismiss();

                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                            dialog.dismiss();
                        }
                    }
                });

                // The keyboard's Done action runs the same check as OK, but an accepted entry here
                // saves without closing the dialog. Other actions return false, so their default
                // handling stays.
                edtQty.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId ==  EditorInfo.IME_ACTION_DONE) {

                        try {
                            float Qty = Utils.String2Float(edtQty.getText().toString());
                            if ((STK.QUANTITY-Qty)>=0) {
                                STK.CAPTURE_QTY=Qty;
                                AddTrolley(STK);
                            }else{
                                ErrorDialog("Sorry, Only <b>" + Utils.formatDecimal(STK.QUANTITY, 4) + "</b> Needed For <strong>" + STK.DESCRIPTION1 + "</strong>", new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        edtStockcode.requestFocus();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        edtStockcode.requestFocus();
                                    }
                                });
                            }
                        } catch (Exception e) {

                            ErrorDialog(e.getMessage());
                            dialog.dismiss();
                        }
                        return true;
                    }else{
                        return false;
                    }
                });

                // Plus adds 1 to whatever is in the field. The result is written with
                // String.valueOf, so 2 becomes "3.0" rather than the 4-decimal form used when the
                // dialog opened.
                btnAdd.setOnClickListener(v -> {
                    try {
                        float Qty = Utils.String2Float(Objects.requireNonNull(edtQty.getText()).toString());
                        edtQty.setText(String.valueOf(Qty + 1));

                    } catch (Exception e) {
                        // A parse failure in Plus or Minus shows a toast and leaves the field
                        // unchanged.
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                        e.fillInStackTrace();
                    }
                });

                // Minus never writes a value below zero: 1 becomes "0.0", while 0.5 would become
                // -0.5 and is left as it was.
                btnLess.setOnClickListener(v -> {
                    try {
                        float Qty = Utils.String2Float(Objects.requireNonNull(edtQty.getText()).toString());
                        Qty=Qty-1;
                        if(Qty>=0) {
                            edtQty.setText(String.valueOf(Qty));
                        }
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                        e.fillInStackTrace();
                    }
                });

                // Any status message is cleared, and the dialog is shown only after every listener
                // on it has been attached.
                title.setText(Utils.fromHtml("CODE: " + Code));
                StatusView(false,"");
                dialog.show();

            }else{
                // A null item reports an error instead of opening a dialog.
                ErrorDialog("Invalid Stock Selected");
                StatusView(false,"");
            }

        } catch (Exception e) {
            ErrorDialog(e.getMessage());
            StatusView(false,"");
        }

    }

    /**
     * Binds the list, total and code field, installs the pull-to-refresh, Enter/Search and scanner
     * inputs, writes the line title, and then starts the setup chain through DB_Connect. It reads
     * LINE, so DB_INI must already have set it.
     */
    void loadMain_Controls() {
        listDoc = findViewById(R.id.lstEvents);
        TextView edtHeader = findViewById(R.id.edtHeader);
        txtTotal = findViewById(R.id.txtTotal);

        swipeRefreshLayout =  findViewById(R.id.swiperefresh);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        edtStockcode = findViewById(R.id.edtStockcode);

        // The pull spinner stops at once; the reload then runs in the background without it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        edtStockcode.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down of Enter or Search triggers a lookup, so one press starts one
            // search. Other keys pass through to the field.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                query = Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                StatusView(true,"Getting Stock Details..");
                ScanRecords(query);
                return true;
            }
            return false;
        });

        // Hardware scans bypass the text field. Empty scans are ignored, and a scanned code is
        // stored in the query field for the error messages.
        curActivity.setOnScanListner((query, source) -> {
            if(!query.isEmpty()) {
                this.query = query;
                StatusView(true,"Getting Stock Details..");
                ScanRecords(this.query);
            }
        });

        edtHeader.setText(Utils.fromHtml("<strong>" + LINE.StockCode + "</strong> - " + LINE.Description1));
        // The setup starts here, and its results reach the main thread after this method has
        // returned.
        DB_Connect();
        edtStockcode.requestFocus();

    }

    /**
     * Carries the item list and the captured total from the background thread to the main thread
     * as one emission.
     */
    private static class KitRefreshResult {
        final List<TempKitItem> items;
        final float totalQty;

        KitRefreshResult(List<TempKitItem> items, float totalQty) {
            this.items = items;
            this.totalQty = totalQty;
        }
    }

    /**
     * Pairs the outcome map with the refreshed list. In the map, key 0 holds the status, where "0"
     * means success, and key 1 holds the message. The refreshed list stays null when the save
     * throws.
     */
    private static class AddTrolleyResult {
        final SparseArray<String> response;
        final KitRefreshResult refreshed;

        AddTrolleyResult(SparseArray<String> response, KitRefreshResult refreshed) {
            this.response = response;
            this.refreshed = refreshed;
        }
    }

    /**
     * The layout must be set before the load steps call findViewById. The order matters:
     * curActivity and session come first, then DB_INI reads the extras. The empty-form and status
     * views are bound before loadMain_Controls, whose DB_Connect calls StatusView and whose
     * refresh ends in ShowRecords.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_kits);
        try{
            Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity =this;
            session=new LOCAL_SESSION(this);

            DB_INI();

            loadEmpty_Controls();
            loadStatus_Controls();
            loadHeader_Controls();
            loadMain_Controls();

        } catch (Exception e) {
            // Any exception during setup, including one from a null LINE, is shown as a message
            // instead of ending the app.
            e.fillInStackTrace();
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * System back finishes without calling setResult, so the caller gets none of the Status or
     * LINE extras that the header Back button sends.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        curActivity.finish();
    }

    /**
     * Saves one kit item's captured quantity, then recomputes and saves LINE.PickQty using the
     * same rule as RefreshMethod. The list is refreshed from the result. Saves run one at a time
     * on a single thread, so each recomputes LINE from the items the one before it stored.
     */
    private void AddTrolley(TempKitItem stk) {
        // The status text names the item being saved; each callback path below clears it.
        StatusView(true, "Update..." + stk.DESCRIPTION1);
        Observable.fromCallable(() -> {
                    // Parameters are reloaded on every save. The returned map is then reused to
                    // carry this save's outcome under keys 0 and 1.
                    SparseArray<String> MainResults = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
                    KitRefreshResult refreshed = null;

                    try {

                        // The item is written first, so the read that follows sees its new
                        // captured quantity.
                        GLOBAL_SESSION.myDB.updateKitItem_ID(stk);
                        //Update Pick Quantity.
                        List<TempKitItem> items = GLOBAL_SESSION.myDB.getKitItems(LINE.CO, LINE.Branch, "PICKSLIP", String.valueOf(LINE.PickSlipNo), LINE.StockCode);
                        float total = 0;
                        boolean satisfied = true;
                        for (TempKitItem item : items) {
                            total += item.CAPTURE_QTY;
                            if ((item.QUANTITY - item.CAPTURE_QTY) > 0) {
                                satisfied = false;
                            }
                        }
                        if (satisfied) {
                            LINE.PickQty = LINE.OrdQty - LINE.AlreadyPicked;
                        } else {
                            LINE.PickQty = 0;
                        }
                        // LINE is saved only when the item save and the read succeed. Any
                        // exception skips this step and is returned with code E-0006 and its
                        // message.
                        GLOBAL_SESSION.myDB.updateORDPickSlipDet_ID(LINE);

                        refreshed = new KitRefreshResult(items, total);
                        MainResults.put(0, "0");
                        MainResults.put(1, "Done");
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        MainResults.put(0, "E-0006");
                        MainResults.put(1, e.getMessage());
                    }
                    return new AddTrolleyResult(MainResults, refreshed);
                }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AddTrolleyResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(AddTrolleyResult saveResult) {
                        SparseArray<String> MainResults = saveResult.response;
                        StatusView(false, "");
                        try {
                            // Only a "0" status reads refreshed, and refreshed is always set on
                            // that path.
                            if (Utils.Number_Map_String(MainResults, 0).equalsIgnoreCase("0")) {
                                edtStockcode.setText("");
                                if (detailsAdapter != null) {
                                    // The adapter redraws only the edited item. The total comes
                                    // from the recomputed sum, and kitItems now points at the
                                    // newly read list while the adapter keeps the list it was
                                    // built with.
                                    detailsAdapter.updateItem(stk);
                                }
                                kitItems = saveResult.refreshed.items;
                                txtTotal.setText(Utils.formatDecimal(saveResult.refreshed.totalQty, 4));
                                edtStockcode.requestFocus();
                            } else {
                                // A failed save leaves kitItems and the total as they were;
                                // closing the error returns focus to the code field.
                                ErrorDialog(Utils.Number_Map_String(MainResults, 1), new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        edtStockcode.requestFocus();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        edtStockcode.requestFocus();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    edtStockcode.requestFocus();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    edtStockcode.requestFocus();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        // An exception that escapes the callable clears the status and shows its
                        // message; focus returns to the code field when the dialog closes.
                        ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                edtStockcode.requestFocus();
                            }

                            @Override
                            public void onError(Throwable e) {
                                edtStockcode.requestFocus();
                            }
                        });
                    }

                    // fromCallable emits once and then completes, so the status is cleared here a
                    // second time after onNext.
                    @Override
                    public void onComplete() {
                        StatusView(false, "");
                    }
                });
    }

    /**
     * Loads local parameters on the io pool. Only a "0" status at key 0 goes on to fill in branch
     * sharing and the two flags, after which RefreshMethod runs from the main thread. Any other
     * status shows the message at key 1, and no list is loaded.
     */
    private void SetupPage() {
        Observable.fromCallable(() -> {
                    SparseArray<String> MainResults = GLOBAL_SESSION.LoadLocalParameters(this.curActivity, session.USERCODE);
                    if (Utils.Number_Map_String(MainResults, 0).equalsIgnoreCase("0")) {
                        //Check Share setting
                        if (GLOBAL_SESSION.SHARE_BRANCH == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK.isEmpty()) {
                            GLOBAL_SESSION.SHARE_BRANCH = GLOBAL_SESSION.myDB.getSYSBRSHARE(GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                            if (GLOBAL_SESSION.SHARE_BRANCH == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK.isEmpty()) {
                                GLOBAL_SESSION.SHARE_BRANCH = GLOBAL_SESSION.connection.GetSYSBRSHARE();
                            }
                        }

                        // Branch parameters 187 and 183 equal to "Y", compared without case, turn
                        // on VALIDATE_BARCODE and CHECK_ONHAND; any other value leaves them false.
                        VALIDATE_BARCODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 187).equalsIgnoreCase("Y");
                        CHECK_ONHAND = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183).equalsIgnoreCase("Y");
                    }
                    return MainResults;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> MainResults) {
                        StatusView(false, "");
                        try {
                            if (Utils.Number_Map_String(MainResults, 0).equalsIgnoreCase("0")) {
                                RefreshMethod();
                            } else {
                                ErrorDialog(Utils.Number_Map_String(MainResults, 1));
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Searches stock for the code on the io pool against the header's warehouse, using the account
     * from the local session. It then matches the hits to this kit's items on the main thread. A
     * match scrolls to its row and either opens the dialog or focuses the row's field, as
     * VALIDATE_BARCODE chooses.
     */
    private void ScanRecords(String query) {
        Observable.fromCallable(() -> {
                    return GLOBAL_SESSION.connection.SearchStock(session.ACCOUNT, "01", HEADER.WH, query, true, false, true, false, false, true, 0, 0, false);
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<StkMaster>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<StkMaster> data) {
                        StatusView(false, "");
                        try {
                            // Exactly one stock match must be on the kit, or an error names the
                            // product. With several matches, the first one found on the kit is
                            // used, and if none is on the kit the error names the scanned code.
                            int sz = data.size();
                            if (data.size() == 1) {
                                StkMaster master = data.get(0);
                                // The kit item is looked up in the local database on the main
                                // thread. The lookup uses the header's company, branch and slip
                                // number, the line's kit code, and the hit's stock and link codes.
                                TempKitItem temp = GLOBAL_SESSION.myDB.getKitItem(HEADER.CO, HEADER.Branch, "PICKSLIP", String.valueOf(HEADER.PickSlipNo), LINE.StockCode,master.StockCode, master.LinkCode);
                                if (temp != null) {
                                    // indexOf depends on TempKitItem's equals and gives -1 when
                                    // the looked-up object has no equal in kitItems.
                                    int indexOfObject = kitItems.indexOf(temp);
                                    listDoc.scrollToPosition(indexOfObject);
                                    // The code field is cleared before either edit path runs, so
                                    // it is ready for the next scan.
                                    edtStockcode.setText("");
                                    if (VALIDATE_BARCODE) {
                                        EditItem(temp);
                                    } else {
                                        // The row's view holder exists only after the scroll has
                                        // been laid out, so focusing its quantity field waits for
                                        // a layout pass. The listener removes itself so it
                                        // runs only once.
                                        listDoc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                listDoc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                RecyclerView.ViewHolder viewHolder = listDoc.findViewHolderForAdapterPosition(indexOfObject);
                                                if (viewHolder != null) {
                                                    TextInputEditText edtQtyInput = viewHolder.itemView.findViewById(R.id.txtQtyInput);
                                                    if (edtQtyInput != null) {
                                                        edtQtyInput.setEnabled(true);
                                                        edtQtyInput.requestFocus();
                                                        edtQtyInput.selectAll();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    edtStockcode.setText("");
                                    ErrorDialog("Sorry, Product[" + master.Description1 + "] Is Not On The Kit!!");
                                    edtStockcode.requestFocus();
                                }

                            } else if (sz > 1) {
                                boolean onKit = false;
                                // Each hit costs one database lookup, made in search order until
                                // one hit is found on the kit.
                                for (StkMaster master : data) {
                                    TempKitItem temp = GLOBAL_SESSION.myDB.getKitItem(HEADER.CO, HEADER.Branch, "PICKSLIP", String.valueOf(HEADER.PickSlipNo), LINE.StockCode,master.StockCode, master.LinkCode);
                                    if (temp != null) {
                                        onKit = true;
                                        int indexOfObject = kitItems.indexOf(temp);
                                        listDoc.scrollToPosition(indexOfObject);
                                        edtStockcode.setText("");
                                        if (VALIDATE_BARCODE) {
                                            EditItem(temp);
                                        } else {
                                            // Uses the same one-time deferred focus as the
                                            // single-hit branch.
                                            listDoc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                @Override
                                                public void onGlobalLayout() {
                                                    listDoc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    RecyclerView.ViewHolder viewHolder = listDoc.findViewHolderForAdapterPosition(indexOfObject);
                                                    if (viewHolder != null) {
                                                        TextInputEditText edtQtyInput = viewHolder.itemView.findViewById(R.id.txtQtyInput);
                                                        if (edtQtyInput != null) {
                                                            edtQtyInput.setEnabled(true);
                                                            edtQtyInput.requestFocus();
                                                            edtQtyInput.selectAll();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                                if (!onKit) {
                                    edtStockcode.setText("");
                                    ErrorDialog("Sorry, Product[" + query + "] Is Not On The Kit!!");
                                    edtStockcode.requestFocus();
                                }

                            } else {
                                // With no hits, the field is cleared and the error names the
                                // scanned code.
                                edtStockcode.setText("");
                                ErrorDialog("Sorry, Product[" + query + "] Not Found!!", new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        edtStockcode.requestFocus();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        edtStockcode.requestFocus();
                                    }
                                });

                                edtStockcode.requestFocus();
                            }

                            // The connection's error text is checked after every branch, so a
                            // server message can appear on top of a not-found or not-on-kit
                            // dialog.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString(), new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        edtStockcode.requestFocus();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        edtStockcode.requestFocus();
                                    }
                                });
                                edtStockcode.requestFocus();
                            }
                        } catch (Exception e) {
                            // Any exception while matching hides the list and shows the empty form
                            // until the next refresh.
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    edtStockcode.requestFocus();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    edtStockcode.requestFocus();
                                }
                            });
                            edtStockcode.requestFocus();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure of the search itself clears the status and shows the message,
                        // with focus returning to the code field afterwards.
                        StatusView(false, "");
                        ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                edtStockcode.requestFocus();
                            }

                            @Override
                            public void onError(Throwable e) {
                                edtStockcode.requestFocus();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing every tracked subscription keeps pending results from reaching the views of a
        // destroyed activity; clear also leaves the container usable.
        disposables.clear();
    }
}
