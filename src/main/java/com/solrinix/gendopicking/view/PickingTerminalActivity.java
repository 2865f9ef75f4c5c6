/*
 * Runs the pick-up screen for one picking slip. On creation it loads parameters and the slip
 * header through SetupPage, fetching the header, lines and kit components through
 * GLOBAL_SESSION.connection when myDB has no header for the current document, and then lists the
 * slip lines. A scanned or typed code goes through ScanRecords, which finds the matching slip line
 * or kit component and either focuses that row's quantity input or opens the EditItem dialog.
 * Quantity changes are written on a background thread by AddTrolley and DeleteTrolley, Confirm
 * sends everything through SaveLocal, and every child screen reports back through launchActivity,
 * whose Status extra decides whether to edit, refresh or finish. HEADER is assigned only inside
 * SetupPage yet read by most methods, so they depend on SetupPage having loaded it first.
 */
package com.solrinix.gendopicking.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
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

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PickingTerminalActivity extends MyAppActivity {
    /**
     * Tag passed to every Log.e call in this activity.
     */
    private static final String TAG = "PickingTerminalActivity";
    /**
     * Collects the subscription from each background call (SetupPage, ScanRecords, DeleteTrolley,
     * AddTrolley, SaveLocal) in its onSubscribe; onDestroy clears it, which disposes them so late
     * results do not reach views of a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * False until SetupPage reads the branch parameters; when true, AddTrolley re-reads the stock
     * balance before saving a line whose type is not K, M or S.
     */
    boolean CHECK_ONHAND = false;
    /**
     * Set in SetupPage. When true, tapping a row's edit only asks for a scan and a scan opens the
     * EditItem dialog; when false, a scan focuses the row's inline quantity input and tapping
     * opens the dialog.
     */
    boolean VALIDATE_BARCODE = false;
    /**
     * Replaced by a new adapter on every RefreshMethod call and null until the first one, which is
     * why AddTrolley checks it before use.
     */
    RecyclerSlipLinesAdapter detailsAdapter;
    TextView txtLogo;
    /**
     * Set to this in onCreate and used as the Context for dialogs and intents and as the activity
     * to finish; the result callback relies on onCreate having run first.
     */
    private MyAppActivity curActivity = null;
    /**
     * Last searched code: seeded from the WORD extra in DB_INI, then overwritten by each
     * Enter/Search key press or scanner event.
     */
    private String query = "";
    private LOCAL_SESSION session;
    /**
     * Quantity dialog most recently opened by EditItem, kept so the next EditItem call can dismiss
     * it first.
     */
    private BoldDialog qtyDialog;
    /**
     * Slip header whose CO, Branch and PickSlipNo key every myDB lookup of lines and kit items on
     * this screen.
     */
    private ORDPickSlipHdr HEADER;
    private View EmptyView;
    private TextView MessageEmpty;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextInputEditText edtStockcode;
    private TextView txtTotal;
    private RecyclerView listDoc;
    private Button btnDone;
    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. The kit, serials, item browser, photos and completion screens
     * all share this launcher, so the callback cannot tell them apart and acts only on the extras
     * it finds.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Rebuilt on every result so the CURRENT_DOCNO checks below read a fresh
                    // LOCAL_SESSION rather than the one created in onCreate.
                    session = new LOCAL_SESSION(curActivity);
                    // Handle the returned Intent
                    if (result.getResultCode() == RESULT_OK) {
                        Intent returnedData = result.getData();
                        if (returnedData != null) {
                            Bundle extras = returnedData.getExtras();
                            // Both start empty, so a result without extras leaves Status empty,
                            // and an empty Status matches no case in the switch below.
                            String Message = "", Status = "";
                            if (!(extras == null)) {
                                if (extras.containsKey("Status"))
                                    Status = extras.getString("Status");
                                if (extras.containsKey("Message"))
                                    Message = extras.getString("Message");
                                // Read after "Message", so when a child sets both keys the MSG
                                // text is the one shown or passed on.
                                if(extras.containsKey("MSG"))
                                    Message = extras.getString("MSG");
                            }

                            // Lowercasing lets "X" and "x" both reach the finish branch; the "0"
                            // and "1" codes are unaffected by it.
                            switch (Status.toLowerCase()) {
                                // Success: shows any message, then handles a returned stock item
                                // or changed line, and finally closes this screen when the session
                                // no longer has a current document.
                                case "0": {
                                    if (!Message.isEmpty())
                                        SuccessDialog(Message);
                                    if (extras != null) {
                                        if (extras.containsKey("STKMASTER")) {
                                            // A returned StkMaster is matched against the order by
                                            // stock and link code; only items present on the order
                                            // reach EditItem, anything else gets the not-on-order
                                            // error.
                                            StkMaster stk = (StkMaster) extras.get("STKMASTER");
                                            if (stk != null) {
                                                // Uses the header's TxTp and DocNo, so it searches
                                                // the stored order detail rows written during
                                                // import, not the slip lines.
                                                DOCDetails line = GLOBAL_SESSION.myDB.getORDDetail(HEADER.CO, HEADER.Branch, HEADER.DocNo, HEADER.TxTp, stk.StockCode, stk.LinkCode);
                                                if (line != null) {
                                                    ORDPickSlipDet stkline = GLOBAL_SESSION.myDB.getORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo, stk.StockCode, stk.LinkCode);
                                                    // The item is on the order but has no slip line yet,
                                                    // so a new line is built with zero picked and
                                                    // already-picked quantities and the unit, type,
                                                    // serial flag and bin copied from the order row.
                                                    if (stkline == null) {
                                                        stkline = new ORDPickSlipDet();
                                                        stkline.PickQty = 0F;
                                                        stkline.AlreadyPicked = 0F;
                                                        stkline.PickSlipNo = HEADER.PickSlipNo;
                                                        stkline.Unit = line.UNITS;
                                                        stkline.StockType = line.STOCKTYPE;
                                                        stkline.SERIALTRACK = line.SERIALTRACK;
                                                        stkline.BinLocation = line.BinLocation;
                                                    }
                                                    // Applied to found and new lines alike, so the line
                                                    // handed to EditItem always carries the header keys
                                                    // and current order description and quantity; OnHand
                                                    // comes from the returned StkMaster.
                                                    stkline.CO = HEADER.CO;
                                                    stkline.Branch = HEADER.Branch;
                                                    stkline.Account = HEADER.Account;
                                                    stkline.DocNo = HEADER.DocNo;
                                                    stkline.TxTp = HEADER.TxTp;
                                                    stkline.StockCode = line.STOCKCODE;
                                                    stkline.LinkCode = line.LINKCODE;
                                                    stkline.Description1 = line.DESCRIPTION1;
                                                    stkline.Description2 = line.DESCRIPTION2;
                                                    stkline.OrdQty = line.QUANTITY;
                                                    stkline.OnHand = stk.OnHand;
                                                    EditItem(stkline);
                                                } else
                                                    ErrorDialog("Stock Item is Not On The Order!!");
                                            }
                                        }
                                        // A non-null LINE extra means a child screen changed a
                                        // line, so the whole list is reloaded from myDB.
                                        if (extras.containsKey("LINE")) {
                                            if (extras.get("LINE") != null)
                                                RefreshMethod();
                                        }
                                    }
                                    // When the freshly built session has no current document, this
                                    // screen hands Status 0 back to its own caller and closes.
                                    if (session.CURRENT_DOCNO.isEmpty()) {
                                        Intent it = new Intent();
                                        it.putExtra("Status", "0");
                                        setResult(RESULT_OK, it);
                                        curActivity.finish();
                                    }
                                }
                                break;
                                // Closes this screen at once with Status 0 and forwards the
                                // message as MSG, whatever the session state.
                                case "x": {
                                    Intent it = new Intent();
                                    it.putExtra("Status", "0");
                                    it.putExtra("MSG", Message);
                                    setResult(RESULT_OK, it);
                                    curActivity.finish();
                                }
                                break;
                                // Failure: shows the message as an error and closes only when no
                                // current document remains; otherwise the user stays on the slip.
                                case "1": {
                                    if (!Message.isEmpty())
                                        ErrorDialog(Message);
                                    if (session.CURRENT_DOCNO.isEmpty()) {
                                        Intent it = new Intent();
                                        it.putExtra("Status", "0");
                                        setResult(RESULT_OK, it);
                                        curActivity.finish();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            });
    private List<ORDPickSlipDet> resultItems = new ArrayList<>();
    private List<ORDPickSlipSerials> resultSerials = new ArrayList<>();

    /**
     * Built fresh for each error dialog so that closing the dialog, or a dialog error, returns
     * focus to the stock code field and the next scan lands there.
     */
    private DialogListenerCallback focusOnStockcode() {
        return new DialogListenerCallback() {
            @Override
            public void onClose() {
                edtStockcode.requestFocus();
            }

            @Override
            public void onError(Throwable e) {
                edtStockcode.requestFocus();
            }
        };
    }

    /**
     * scrollToPosition does not lay the row out immediately, so the focus step waits for the next
     * global layout, after which findViewHolderForAdapterPosition can find the row's view holder.
     */
    private void scrollAndFocusQtyInput(int position) {
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed as soon as it fires because global layout events repeat on every layout
                // pass; leaving it would refocus the row on each later layout.
                listDoc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RecyclerView.ViewHolder vh = listDoc.findViewHolderForAdapterPosition(position);
                // If the row is still not bound after layout, for example when the position passed
                // in is -1, nothing is focused.
                if (vh != null) {
                    TextInputEditText txtQty = vh.itemView.findViewById(R.id.txtQtyInput);
                    if (txtQty != null) {
                        txtQty.setEnabled(true);
                        txtQty.requestFocus();
                        txtQty.selectAll();
                    }
                }
            }
        };
        listDoc.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Hands the parent slip line, the optional kit component and the header to the kit screen; the
     * stock field is cleared so the next scan starts empty. Its result comes back through
     * launchActivity.
     */
    private void launchKitActivity(ORDPickSlipDet stk, TempKitItem kit) {
        Intent intent = new Intent(curActivity, PickKitsActivity.class);
        intent.putExtra("LINE", stk);
        if (kit != null) {
            intent.putExtra("LINE_KIT", kit);
        }
        intent.putExtra("HEADER", HEADER);
        launchActivity.launch(intent);
        edtStockcode.setText("");
    }

    /**
     * Treats the scanned item as a component of a kit on this slip and returns true once it has
     * opened the kit screen. Components are looked up under type "PICKSLIP" with
     * session.CURRENT_DOCNO as the document key.
     */
    private boolean tryHandleAsKitItem(StkMaster regStk) {
        List<TempKitItem> kits = GLOBAL_SESSION.myDB.getKitItems(regStk.CO, regStk.Branch, "PICKSLIP", String.valueOf(session.CURRENT_DOCNO), regStk.StockCode, regStk.LinkCode);
        if (kits.isEmpty()) {
            return false;
        }
        // Prefers the first component still short of its quantity whose parent is a slip line; for
        // example QUANTITY 4 with CAPTURE_QTY 1 leaves 3 and qualifies, while 4 and 4 does not.
        for (TempKitItem kit : kits) {
            if (kit.QUANTITY - kit.CAPTURE_QTY > 0) {
                // The parent kit line is looked up with an empty link code, so only parents stored
                // without a link code are found.
                ORDPickSlipDet parent = GLOBAL_SESSION.myDB.getORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo, kit.PARENT, "");
                if (parent != null) {
                    // CAPTURE_QTY is set to exactly 1, not incremented, whenever QUANTITY is at
                    // least 1, and the change is saved before the kit screen opens.
                    if (kit.QUANTITY - 1.0F >= 0.0F) {
                        kit.CAPTURE_QTY = 1.0F;
                        GLOBAL_SESSION.myDB.updateKitItem_ID(kit);
                    }
                    launchKitActivity(parent, kit);
                    return true;
                }
            }
        }
        // Reached when every component is fully captured or none has a parent on the slip; the
        // first component is then used so the kit screen still opens, provided its parent is on
        // the slip.
        TempKitItem kit = kits.get(0);
        ORDPickSlipDet parent = GLOBAL_SESSION.myDB.getORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo, kit.PARENT, "");
        if (parent != null) {
            if (kit.QUANTITY - 1.0F >= 0.0F) {
                kit.CAPTURE_QTY = 1.0F;
                GLOBAL_SESSION.myDB.updateKitItem_ID(kit);
            }
            launchKitActivity(parent, kit);
            return true;
        }
        // False means no usable parent was found; the caller then reports the item as not on the
        // slip or moves on to the next match.
        return false;
    }

    /**
     * Copies the header keys and the scanned item's OnHand onto the stored slip line, so the save
     * in AddTrolley and the pickable figure in EditItem use them.
     */
    private void applyHeaderFields(ORDPickSlipDet stkline, StkMaster regStk) {
        stkline.CO = HEADER.CO;
        stkline.Branch = HEADER.Branch;
        stkline.Account = HEADER.Account;
        stkline.DocNo = HEADER.DocNo;
        stkline.TxTp = HEADER.TxTp;
        stkline.OnHand = regStk.OnHand;
    }

    /**
     * Scrolls to the line's position in resultItems and clears the stock field, then either opens
     * the quantity dialog (barcode validation on) or focuses the row's inline quantity input.
     */
    private void focusOrEditItem(ORDPickSlipDet stkline) {
        int pos = resultItems.indexOf(stkline);
        listDoc.scrollToPosition(pos);
        edtStockcode.setText("");
        if (VALIDATE_BARCODE) {
            EditItem(stkline);
        } else {
            scrollAndFocusQtyInput(pos);
        }
    }

    /**
     * Exit confirmation. NO closes the screen and keeps the session; YES deletes this slip's kit
     * items and blanks CURRENT_DOCNO and the last client company and branch in preferences before
     * closing; the close button only dismisses.
     */
    void Out() {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        final Button btnYes = dialog.findViewById(R.id.btnYes);
        final Button btnNo = dialog.findViewById(R.id.btnNo);
        btnClose.setOnClickListener(view -> dialog.dismiss());
        btnNo.setOnClickListener(view -> {
            dialog.dismiss();
            curActivity.finish();
        });
        btnYes.setOnClickListener(view -> {
            try {
                // Reads HEADER, so pressing YES before SetupPage has loaded a header fails here
                // and is reported through the toast below without closing the screen.
                GLOBAL_SESSION.myDB.deleteKitItems(HEADER.CO, HEADER.Branch, "PICKSLIP", String.valueOf(HEADER.PickSlipNo));
                // Preferences file is named after the app_name string and opened in private mode.
                SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
                editor.putString("CURRENT_DOCNO", "");
                editor.putString("LAST_CLIENT_CO", "");
                editor.putString("LAST_CLIENT_BRANCH", "");
                // apply() writes asynchronously, and finish() follows immediately without waiting
                // for the write.
                editor.apply();
                curActivity.finish();
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Runs on success and on failure, so the dialog is always dismissed after YES.
            dialog.dismiss();
        });
        btnNo.setText("[NO]");
        btnYes.setText("[YES]");
        title.setText(Utils.fromHtml("Closing"));
        message.setText(Utils.fromHtml("Do you want to cancel the session?"));
        dialog.show();
    }

    /**
     * Starts a status with a message and then hands the actual loading to SetupPage, which clears
     * that status when its result arrives.
     */
    void DB_Connect() {
        StatusView(true, "Connecting....");
        SetupPage();
    }

    /**
     * Reads the optional WORD extra into query and initialises GLOBAL_SESSION only when there is
     * no current profile or its primary database name is null or empty, so an existing session
     * state is reused.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("WORD"))
            query = extras.getString("WORD");
        // Needs session, so onCreate must build LOCAL_SESSION before calling DB_INI.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    /**
     * Finds btnDone here; loadMain_Controls later attaches its click listener, so this must run
     * first.
     */
    void loadHeader_Controls() {
        txtLogo = findViewById(R.id.txtHeader);
        txtLogo.setText(Utils.fromHtml("PICK UP"));
        btnDone = findViewById(R.id.btnDone);
        btnDone.setText("Confirm");
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> Out());
    }

    /**
     * These views are used by ShowRecords, so they must be found before any refresh runs.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    /**
     * Shows the list when lines exist and the empty-state view otherwise; the empty message text
     * is set on every call either way.
     */
    private void ShowRecords(final boolean exist) {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (exist) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads every slip line from myDB, recomputes the total, builds a new adapter and reattaches
     * both listeners, then shows the list or the empty state. It reads HEADER and touches views,
     * so it runs on the main thread after SetupPage succeeds.
     */
    void RefreshMethod() {
        txtLogo.setText(Utils.fromHtml("Picking Slip: #<b>" + HEADER.PickSlipNo + "</b>"));
        resultItems = GLOBAL_SESSION.myDB.getORDPickSlipDets(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
        updateTotalQty();
        detailsAdapter = new RecyclerSlipLinesAdapter(curActivity, resultItems, true);
        listDoc.setAdapter(detailsAdapter);
        // Positions index resultItems, which is the list this adapter was built from.
        detailsAdapter.setOnDeleteClickListner((view, position) -> {
            try {
                ORDPickSlipDet line = resultItems.get(position);
                // Lines with an empty stock code are ignored, and any exception, such as a stale
                // position, is only logged.
                if (line != null && !line.StockCode.isEmpty()) {
                    deleteItem(line);
                }
            } catch (Exception ex) {
                Log.e(TAG, "deleteClick error", ex);
            }
        });
        detailsAdapter.setOnEditClickListner(new RecyclerSlipLinesAdapter.EditClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Header-type lines (H) cannot be edited; kit lines (K) open the kit screen rather
                // than the quantity dialog.
                ORDPickSlipDet stkline = resultItems.get(position);
                if (stkline != null && !stkline.StockCode.isEmpty() && !stkline.StockType.equalsIgnoreCase("H")) {
                    if (!VALIDATE_BARCODE) {
                        if (stkline.StockType.equalsIgnoreCase("K"))
                            launchKitActivity(stkline, null);
                        else
                            EditItem(stkline);
                    } else {
                        DialogListenerCallback listener = new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                edtStockcode.requestFocus();
                                edtStockcode.selectAll();
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        };
                        // With barcode validation on, a line must be scanned rather than tapped;
                        // closing this error focuses and selects the stock field for that scan.
                        ErrorDialog("Scan Item Barcode!", listener);
                    }
                }
            }

            // Inline quantity from the row is accepted only when AlreadyPicked plus the new
            // quantity does not exceed OrdQty; with OrdQty 10 and AlreadyPicked 6, 4 is saved and
            // 5 gives "Only 4 Needed".
            @Override
            public void onUpdateClick(View view, int position, float qty) {
                ORDPickSlipDet stkline = resultItems.get(position);
                if (stkline != null && !stkline.StockCode.isEmpty() && !stkline.StockType.equalsIgnoreCase("H")) {
                    if (stkline.OrdQty - (stkline.AlreadyPicked + qty) >= 0) {
                        stkline.PickQty = qty;
                        AddTrolley(stkline);
                    } else
                        ErrorDialog("Sorry, Only <b>" + Utils.formatDecimal(stkline.OrdQty - stkline.AlreadyPicked, 4) + "</b> Needed", focusOnStockcode());
                }
            }
        });
        ShowRecords(!resultItems.isEmpty());
        edtStockcode.requestFocus();
    }

    /**
     * Sums PickQty over the current resultItems, so quantities picked earlier (AlreadyPicked) are
     * not included; shown with four decimals.
     */
    private void updateTotalQty() {
        float totalQty = 0F;
        for (ORDPickSlipDet line : resultItems) {
            totalQty += line.PickQty;
        }
        txtTotal.setText(Utils.formatDecimal(totalQty, 4));
    }

    /**
     * Opens the quantity and bin dialog for one line. The title uses the link code when present,
     * else the stock code, and the message shows description, type, bin and pickable amount.
     */
    void EditItem(final ORDPickSlipDet stkline) {
        try {
            if (stkline != null) {
                // Closes an open quantity dialog so two dialogs do not stack.
                if (qtyDialog != null) qtyDialog.dismiss();
                edtStockcode.setText("");
                final String stockcode = (stkline.LinkCode != null && !stkline.LinkCode.isEmpty()) ? stkline.LinkCode : stkline.StockCode;
                StringBuilder msg = new StringBuilder("<b>" + stkline.Description1 + "</b>" + "<br>Stock Type:<b>" + stkline.StockType + "</b><br>");
                final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                qtyDialog = dialog;
                dialog.setContentView(R.layout.dialog_qty);
                TextView title = dialog.findViewById(R.id.title);
                final EditText txtQty = dialog.findViewById(R.id.txtQty);
                final EditText txtBinLocation = dialog.findViewById(R.id.txtBinLocation);
                TextView sub_line = dialog.findViewById(R.id.message);
                final Button btnAdd = dialog.findViewById(R.id.btnQtyAdd);
                final Button btnMinus = dialog.findViewById(R.id.btnQtyMinus);
                // Pickable is the smaller of what is still owed and OnHand; with OrdQty 10,
                // AlreadyPicked 3 and OnHand 5 it shows 5. It is displayed only; the save checks
                // below limit against the order quantity alone.
                float pickable = Math.min(stkline.OrdQty - stkline.AlreadyPicked, stkline.OnHand);
                if (stkline.BinLocation != null && !stkline.BinLocation.isEmpty())
                    msg.append("<br>Bin Location:<b>").append(stkline.BinLocation).append("</b><br>");
                msg.append("<h4>Pickable <b><font color='#0000ff'>**").append(Utils.formatDecimal(pickable, 4)).append("**</font></b></h4>");
                ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(view -> dialog.dismiss());
                sub_line.setText(Utils.fromHtml(msg.toString()));
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // imm is assumed non-null; if it were null with assertions disabled, the next call
                // would throw and the outer catch would show the error.
                assert imm != null;
                imm.showSoftInput(txtQty, InputMethodManager.SHOW_IMPLICIT);
                final Button btnSave = dialog.findViewById(R.id.button);
                final Button btnSerials = dialog.findViewById(R.id.btnSerials);
                // Pre-filled with the current PickQty so an edit starts from the saved value.
                txtQty.setText(Utils.formatDecimal(stkline.PickQty, 4));
				txtQty.setSelectAllOnFocus(true);
                // The serials button appears only for lines whose SERIALTRACK is Y, compared
                // ignoring case.
                btnSerials.setVisibility(stkline.SERIALTRACK.equalsIgnoreCase("Y") ? View.VISIBLE : View.GONE);
                txtBinLocation.setText(stkline.NewBinLocation);
                // Focus starts in the bin field; selectAll on the quantity field selects its text
                // without moving focus there.
                txtBinLocation.requestFocus();
                txtQty.selectAll();
                btnSave.setOnClickListener(view -> {
                    try {
                        // For a positive quantity a bin must be entered when the stock has one,
                        // and it must match the stock's bin ignoring case: with stock bin "A1",
                        // "a1" passes and "B2" is rejected. A zero quantity skips the bin checks.
                        float qty = Utils.String2Float(txtQty.getText().toString());
                        stkline.NewBinLocation = txtBinLocation.getText().toString();
                        try {
                            if (qty > 0F) {
                                if (stkline.NewBinLocation.isEmpty() && !stkline.BinLocation.isEmpty()) {
                                    ErrorDialog("Please Provide Picking Bin For [" + stkline.StockCode + "-" + stkline.Description1 + "].<br/>");
                                    return;
                                } else if (!stkline.BinLocation.equalsIgnoreCase(stkline.NewBinLocation)) {
                                    ErrorDialog("[" + stkline.StockCode + "-" + stkline.Description1 + "] Was Picked On Different Bin(<b>" + stkline.NewBinLocation + "</b>) As Stock's Bin(<b>" + stkline.BinLocation + "</b>) Location.<br/>");
                                    return;
                                }
                            }
                        } catch (Exception exx) {
                            Log.e(TAG, "BinLocation validation error", exx);
                        }
                        // Same limit as the inline update: AlreadyPicked plus the new quantity may
                        // not exceed OrdQty.
                        if (stkline.OrdQty - (stkline.AlreadyPicked + qty) >= 0) {
                            stkline.PickQty = qty;
                            AddTrolley(stkline);
                            // After saving a kit line's quantity, the kit screen opens so its
                            // components can be captured.
                            if (stkline.StockType.equalsIgnoreCase("K"))
                                launchKitActivity(stkline, null);
                            dialog.dismiss();
                        } else
                            ErrorDialog("Sorry, Only <b>" + Utils.formatDecimal(stkline.OrdQty - stkline.AlreadyPicked, 4) + "</b> Needed");
                    } catch (Exception e) {
                        ErrorDialog(e.getMessage());
                        dialog.dismiss();
                    }
                });
                // The serials screen receives the line as it currently stands; its result returns
                // through launchActivity.
                btnSerials.setOnClickListener(view -> {
                    try {
                        Intent it = new Intent(curActivity, PickSerialsActivity.class);
                        it.putExtra("LINE", stkline);
                        launchActivity.launch(it);
                    } catch (Exception e) {
                        ErrorDialog(e.getMessage());
                        dialog.dismiss();
                    }
                });
                // The keyboard's Done action repeats the Save button's bin and quantity checks and
                // save, but does not open the kit screen; returning true consumes the action.
                txtQty.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            float qty = Utils.String2Float(txtQty.getText().toString());
                            stkline.NewBinLocation = txtBinLocation.getText().toString();
                            if (qty > 0F) {
                                if (stkline.NewBinLocation.isEmpty() && !stkline.BinLocation.isEmpty()) {
                                    ErrorDialog("Please Provide Picking Bin For [" + stkline.StockCode + "-" + stkline.Description1 + "].<br/>");
                                    return true;
                                } else if (!stkline.BinLocation.equalsIgnoreCase(stkline.NewBinLocation)) {
                                    ErrorDialog("[" + stkline.StockCode + "-" + stkline.Description1 + "] Was Picked On Different Bin(<b>" + stkline.NewBinLocation + "</b>) As Stock's Bin(<b>" + stkline.BinLocation + "</b>) Location.<br/>");
                                    return true;
                                }
                            }
                            if (stkline.OrdQty - (stkline.AlreadyPicked + qty) >= 0) {
                                stkline.PickQty = qty;
                                AddTrolley(stkline);
                                dialog.dismiss();
                            } else
                                ErrorDialog("Sorry, Only <b>" + Utils.formatDecimal(stkline.OrdQty - stkline.AlreadyPicked, 4) + "</b> Needed");
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage());
                            dialog.dismiss();
                        }
                        return true;
                    }
                    return false;
                });
                // Plus and minus change the quantity by one and write it with String.valueOf, so 3
                // becomes "4.0", not the four-decimal format. Minus stops before going negative:
                // 0.5 stays 0.5 because 0.5 - 1 is below zero.
                btnAdd.setOnClickListener(view -> {
                    try {
                        float qty = Utils.String2Float(txtQty.getText().toString());
                        txtQty.setText(String.valueOf(qty + 1F));
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                btnMinus.setOnClickListener(view -> {
                    try {
                        float qty = Utils.String2Float(txtQty.getText().toString());
                        if (qty - 1F >= 0F)
                            txtQty.setText(String.valueOf(qty - 1F));
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                title.setText(Utils.fromHtml("CODE: " + stockcode));
                StatusView(false, "");
                dialog.show();
            } else {
                ErrorDialog("Invalid Stock Selected");
                StatusView(false, "");
            }
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
            StatusView(false, "");
        }
    }

    /**
     * Only errors raised while starting DeleteTrolley are caught here; failures of the background
     * delete are reported by DeleteTrolley's own observer.
     */
    void deleteItem(final ORDPickSlipDet stk) {
        try {
            DeleteTrolley(stk);
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Wires the list, search and button handlers, then ends by calling DB_Connect, so every
     * control it needs, including btnDone from loadHeader_Controls, must already be found.
     */
    void loadMain_Controls() {
        edtStockcode = findViewById(R.id.edtStockcode);
        listDoc = findViewById(R.id.lstEvents);
        txtTotal = findViewById(R.id.txtTotal);
        Button btnEdit = findViewById(R.id.btnEdit);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        ImageButton btnBrowser = findViewById(R.id.btnBrowser);
        btnEdit.setOnClickListener(view -> EditHeader());
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // Takes the typed text as the WORD filter for the item browser, clears the field and
        // launches it in selectable mode; whatever it returns is handled by the launchActivity
        // callback.
        btnBrowser.setOnClickListener(v -> {
            String word = edtStockcode.getText().toString().trim();
            edtStockcode.setText("");
            Intent it = new Intent(curActivity, ViewItemsActivity.class);
            it.putExtra("WORD", word);
            it.putExtra("SELECTABLE", true);
            launchActivity.launch(it);
        });
        // The refresh spinner is cleared immediately, since RefreshMethod reloads synchronously on
        // the main thread.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });
        // Only key-down of Enter or Search starts a search, so one key press searches once;
        // returning true consumes it, and other keys fall through to normal typing.
        edtStockcode.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    query = edtStockcode.getText().toString().trim();
                    StatusView(true, "Getting Stock Details..");
                    ScanRecords(query);
                    return true;
                }
            }
            return false;
        });
        btnDone.setOnClickListener(view -> clickSave());
        FloatingActionButton btnImages = findViewById(R.id.btnImages);
        btnImages.setOnClickListener(view -> {
            try {
                launchActivity.launch(new Intent(curActivity, PickUpPhotosActivity.class));
            } catch (Exception e) {
                ErrorDialog(e.getMessage());
            }
        });
        // Scanner events from the base class follow the same path as a typed search; empty codes
        // are ignored.
        curActivity.setOnScanListner((code, source) -> {
            if (!code.isEmpty()) {
                query = code;
                StatusView(true, "Getting Stock Details..");
                ScanRecords(query);
            }
        });
        edtStockcode.requestFocus();
        DB_Connect();
    }

    /**
     * Read-only dialog showing the document number and picker; the Yes button is hidden, leaving
     * only close.
     */
    void EditHeader() {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_button1);
        TextView title = dialog.findViewById(R.id.title);
        TextView sub_line = dialog.findViewById(R.id.message);
        sub_line.setText(Utils.fromHtml("Doc No. <b>" + HEADER.DocNo + "</b><br><br>Picker <b>" + HEADER.Picker + "</b><br>"));
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> dialog.dismiss());
        final Button btnYes = dialog.findViewById(R.id.btnYes);
        btnYes.setVisibility(View.GONE);
        title.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
        // requireNonNull throws when the dialog has no window, which would abort showing it.
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Only errors thrown while starting SaveLocal are caught here; the save's own failures come
     * back through its observer.
     */
    void clickSave() {
        try {
            StatusView(true, "Saving Local Details...");
            SaveLocal();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Order matters: curActivity and session must exist before DB_INI, and the empty, status and
     * header controls must be found before loadMain_Controls, because it immediately starts
     * SetupPage, whose result uses them. Any failure is logged and shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_terminal);
        try {
            Binding(SplashActivity.class);
            // Requests a fullscreen window by setting the flag in both the flags and mask
            // arguments.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadEmpty_Controls();
            loadStatus_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate error", ex);
            ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Clearing disposes every pending background subscription so their onNext handlers never run
     * against this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    /**
     * Back does not close directly; it goes through the Out confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Runs on an io thread and returns a SparseArray whose key 0 holds a result code ("0" means
     * success) and key 1 a message. On the main thread, success triggers RefreshMethod and
     * anything else an error dialog.
     */
    private void SetupPage() {
        Observable.fromCallable(() -> {
            final SparseArray<String> RESULT = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
            // All loading below happens only when LoadLocalParameters reports "0"; otherwise its
            // result is returned unchanged and shown as the error.
            if (Utils.Number_Map_String(RESULT, 0).equalsIgnoreCase("0")) {
                // SHARE_BRANCH is fetched only when missing or its SHSTK is empty, trying myDB
                // first and GLOBAL_SESSION.connection second.
                if (GLOBAL_SESSION.SHARE_BRANCH == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK.isEmpty()) {
                    GLOBAL_SESSION.SHARE_BRANCH = GLOBAL_SESSION.myDB.getSYSBRSHARE(GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                    if (GLOBAL_SESSION.SHARE_BRANCH == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK == null || GLOBAL_SESSION.SHARE_BRANCH.SHSTK.isEmpty()) {
                        GLOBAL_SESSION.SHARE_BRANCH = GLOBAL_SESSION.connection.GetSYSBRSHARE();
                    }
                }
                // These flags are written on the io thread and read later from main-thread
                // handlers.
                VALIDATE_BARCODE = (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 187).equalsIgnoreCase("Y"));
                CHECK_ONHAND = (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183).equalsIgnoreCase("Y"));
                // The header is looked up by the last client company and branch plus CURRENT_DOCNO
                // converted to an integer.
                HEADER = GLOBAL_SESSION.myDB.getORDPickSlipHdr(session.LAST_CLIENT_CO, session.LAST_CLIENT_BRANCH, Utils.String2Int(session.CURRENT_DOCNO));
                if (HEADER == null) {
                    try {
                        // No stored header, so the header and its lines are fetched through
                        // GLOBAL_SESSION.connection and stored before the screen shows them.
                        HEADER = GLOBAL_SESSION.connection.GetPickSlipHdr(Utils.String2Int(session.CURRENT_DOCNO));
                        // The loop below reads this local value, taken from the same parameter as
                        // the field set earlier.
                        boolean CHECK_ONHAND = (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183).equalsIgnoreCase("Y"));
                        boolean ALLOW_PICKING_ZERO = (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 185).equalsIgnoreCase("Y"));
                        publishStatus("Getting Items...");
                        List<DOCDetails> DETAILS = GLOBAL_SESSION.connection.GetDocumentDetails(HEADER.CO, HEADER.Branch, HEADER.TxTp, HEADER.DocNo);
                        List<ORDPickSlipDet> LINES = new ArrayList<>();
                        StringBuilder ERROR_MSG = new StringBuilder();
                        // Stored order details are replaced only when some were returned; an empty
                        // result leaves earlier rows in place.
                        if (!DETAILS.isEmpty()) {
                            GLOBAL_SESSION.myDB.clearORDDetails();
                            GLOBAL_SESSION.myDB.createORDDetail(DETAILS);
                        }
                        for (DOCDetails det : DETAILS) {
                            // The code shown in messages prefers the link code and falls back to
                            // the stock code.
                            String stockcode = det.LINKCODE.isEmpty() ? det.STOCKCODE : det.LINKCODE;
                            boolean ALLOW_PICKING = (Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 98).equalsIgnoreCase("Y"));
                            // Lines of type M or S are skipped unless the user till parameter
                            // allows them.
                            if (!ALLOW_PICKING && (det.STOCKTYPE.equalsIgnoreCase("M") || det.STOCKTYPE.equalsIgnoreCase("S"))) {
                                ERROR_MSG.append("Item[").append(stockcode).append(" - ").append(det.DESCRIPTION1).append("] Is Not Allowed To Be Picked!<br/>");
                                continue;
                            }
                            boolean CAN_ADD = true;
                            // The summary's PickQty becomes AlreadyPicked, while the existing slip
                            // line, or a new one, receives the order fields.
                            ORDPickSlipDet summary = GLOBAL_SESSION.connection.GetPickSlipDet_SUM(HEADER.TxTp, HEADER.DocNo, HEADER.PickSlipNo, det.STOCKCODE, det.LINKCODE, det.QUANTITY);
                            ORDPickSlipDet line = GLOBAL_SESSION.connection.GetPickSlipDet(HEADER.TxTp, HEADER.DocNo, HEADER.PickSlipNo, det.STOCKCODE, det.LINKCODE, det.QUANTITY);
                            if (line == null)
                                line = new ORDPickSlipDet();
                            line.CO = HEADER.CO;
                            line.Branch = HEADER.Branch;
                            line.Account = HEADER.Account;
                            line.DocNo = HEADER.DocNo;
                            line.TxTp = HEADER.TxTp;
                            line.StockCode = det.STOCKCODE;
                            line.LinkCode = det.LINKCODE;
                            line.SERIALTRACK = det.SERIALTRACK;
                            line.Description1 = det.DESCRIPTION1;
                            line.Description2 = det.DESCRIPTION2;
                            line.OrdQty = det.QUANTITY;
                            line.Unit = det.UNITS;
                            line.StockType = det.STOCKTYPE;
                            if (summary != null)
                                line.AlreadyPicked = summary.PickQty;
                            // Lines with nothing left to pick are dropped: OrdQty 5 with
                            // AlreadyPicked 5 is dropped, with AlreadyPicked 4.5 it is kept.
                            if (!(line.OrdQty - line.AlreadyPicked > 0.0F))
                                CAN_ADD = false;
                            if (CAN_ADD) {
                                try {
                                    // Bin and serial flag come from the stock master; a failed
                                    // lookup is logged and the line is still kept.
                                    StkMaster master = GLOBAL_SESSION.connection.SearchStkMaster(line.StockCode, line.LinkCode, false);
                                    if (master != null) {
                                        line.BinLocation = master.Binlocation;
                                        if (!master.SerialTrack.isEmpty())
                                            line.SERIALTRACK = master.SerialTrack;
                                    }
                                } catch (Exception exx) {
                                    Log.e(TAG, "BinLocation lookup error", exx);
                                }
                                // ONHAND ALLOCATION
                                if (CHECK_ONHAND && !line.StockType.equalsIgnoreCase("K") && !line.StockType.equalsIgnoreCase("M") && !line.StockType.equalsIgnoreCase("S")) {
                                    try {
                                        STKBalance stk_balance = GLOBAL_SESSION.connection.getSTKBalance(line.StockCode, HEADER.WH, 0);
                                        if (stk_balance != null) {
                                            // OnHand is expressed in order units: a balance of 24
                                            // with Unit 12 gives 2. A failed lookup leaves OnHand
                                            // at its earlier value.
                                            line.OnHand = stk_balance.OnHand / line.Unit;
                                        }
                                    } catch (Exception exx) {
                                        Log.e(TAG, "OnHand lookup error", exx);
                                    }
                                    boolean NEG_VALIDATION = (Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 96).equalsIgnoreCase("Y"));
                                    boolean is_MG_SH = (det.STOCKTYPE.equalsIgnoreCase("M") || det.STOCKTYPE.equalsIgnoreCase("S"));
                                    // With the on-hand check active, a line is kept when its
                                    // OnHand is above zero and otherwise skipped with a message.
                                    if ((NEG_VALIDATION && is_MG_SH) || (line.OnHand > 0F)) {
                                        LINES.add(line);
                                    } else
                                        ERROR_MSG.append("Item[").append(stockcode).append(" - ").append(det.DESCRIPTION1).append("] Can Not Be Picked...").append("<b>").append("OnHand").append("</b>").append(" Is ").append("<b>").append("ZERO").append("</b>").append(" or Less.<br/>");
                                } else
                                    LINES.add(line);
                            }
                        }
                        // When no line qualifies nothing is stored; the header then stays only in
                        // memory, so the next load repeats this import.
                        if (!LINES.isEmpty()) {
                            publishStatus("Updating Order...");
                            List<TempKitItem> UPDATED_KITS = new ArrayList<>();
                            // The order status is updated through the connection before anything
                            // is written to myDB.
                            GLOBAL_SESSION.connection.SaveOrderStatus(HEADER.TxTp, HEADER.DocNo, "2", (ALLOW_PICKING_ZERO ? "N" : "Y"));
                            // Storing happens only for a positive PickSlipNo, since that number
                            // keys both the lines and the kit items.
                            if (HEADER.PickSlipNo > 0) {
                                for (ORDPickSlipDet stk : LINES) {
                                    stk.PickSlipNo = HEADER.PickSlipNo;
                                    if (stk.StockType.equalsIgnoreCase("K")) {
                                        // Each kit line is expanded into its components, stored
                                        // under type "PICKSLIP" with the slip number as document.
                                        List<STKKitMaster> kits = GLOBAL_SESSION.connection.GetStockKits(session.CO, session.BRANCH, stk.StockCode);
                                        for (STKKitMaster kit : kits) {
                                            TempKitItem new_kit = new TempKitItem();
                                            new_kit.CO = stk.CO;
                                            new_kit.BRANCH = stk.Branch;
                                            new_kit.TXTP = "PICKSLIP";
                                            new_kit.DOCNO = String.valueOf(stk.PickSlipNo);
                                            new_kit.PARENT = stk.StockCode;
                                            new_kit.STOCKCODE = kit.KitStockCode;
                                            new_kit.LINKCODE = kit.KitLinkCode;
                                            new_kit.DESCRIPTION1 = kit.Description1;
                                            // Component quantity is the kit quantity times what is
                                            // still owed: KitQty 2 with OrdQty 5 and AlreadyPicked
                                            // 1 gives 8.
                                            new_kit.QUANTITY = (kit.KitQty * (stk.OrdQty - stk.AlreadyPicked));
                                            new_kit.CAPTURE_QTY = 0F;
                                            new_kit.FIXEDCOST = kit.KitFixedCost;
                                            new_kit.PRODUCTITEM = kit.KitProdItem;
                                            new_kit.DTO = "";
                                            UPDATED_KITS.add(new_kit);
                                        }
                                    }
                                }
                                // Old slip lines and kit items are deleted before the new ones are
                                // created, so a re-import replaces rather than appends.
                                GLOBAL_SESSION.myDB.updateORDPickSlipHdr(HEADER);
                                GLOBAL_SESSION.myDB.deleteORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
                                GLOBAL_SESSION.myDB.createORDPickSlipDet(LINES);
                                GLOBAL_SESSION.myDB.deleteKitItems(HEADER.CO, HEADER.Branch, "PICKSLIP", String.valueOf(HEADER.PickSlipNo));
                                GLOBAL_SESSION.myDB.createKitItems(UPDATED_KITS);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Re-Import error", ex);
                        // Any import failure becomes an E-0006 result with the exception message,
                        // or its class name when the message is null.
                        RESULT.put(0, "E-0006");
                        RESULT.put(1, "[Re-Import] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()));
                    }
                }
                // Still null after the import attempt, so the document cannot be shown and an
                // error result is returned.
                if (HEADER == null) {
                    RESULT.put(0, "E-0006");
                    RESULT.put(1, "Picking Slip[" + session.CURRENT_DOCNO + "] Not Found From Local DB");
                }
            }
            return RESULT;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> detailsRESULT) {
                        // The status started in DB_Connect is cleared whichever way the result
                        // went.
                        StatusView(false, "");
                        try {
                            if (Utils.Number_Map_String(detailsRESULT, 0).equalsIgnoreCase("0"))
                                RefreshMethod();
                            else
                                ErrorDialog(Utils.Number_Map_String(detailsRESULT, 1));
                        } catch (Exception ex) {
                            ErrorDialog("[Load Picking Slip] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        ErrorDialog("[Load Picking Slip] " + ((e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName()));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Searches stock through GLOBAL_SESSION.connection on an io thread using the header's
     * warehouse and the scanned code, then resolves the matches on the main thread.
     */
    private void ScanRecords(final String query) {
        Observable.fromCallable(() -> GLOBAL_SESSION.connection.SearchStock(session.ACCOUNT, "01", HEADER.WH, query, true, false, false, false, false, true, 0, 0, false))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<StkMaster>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(List<StkMaster> matches) {
                StatusView(false, "");
                try {
                    StkMaster regStk = null;
                    // Exactly one match is used directly. Several matches are tried in order, and
                    // the first that is a slip line or a kit component wins. If none of several
                    // matches qualify, the error names the scanned code.
                    if (matches.size() == 1) {
                        regStk = matches.get(0);
                        ORDPickSlipDet stkline = GLOBAL_SESSION.myDB.getORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo, regStk.StockCode, regStk.LinkCode);
                        if (stkline != null) {
                            applyHeaderFields(stkline, regStk);
                            focusOrEditItem(stkline);
                        } else if (tryHandleAsKitItem(regStk)) {
                            // kit item handled
                        } else {
                            // The item exists but is neither a slip line nor a kit component on
                            // this slip.
                            edtStockcode.setText("");
                            ErrorDialog("Sorry, Product[" + regStk.Description1 + "] Is Not On The Picking Slip!!");
                            edtStockcode.requestFocus();
                        }
                    } else if (matches.size() > 1) {
                        // Matches are tried in the order returned, and the first slip line or kit
                        // component ends the loop.
                        boolean onSlip = false;
                        for (StkMaster stk : matches) {
                            ORDPickSlipDet stkline = GLOBAL_SESSION.myDB.getORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo, stk.StockCode, stk.LinkCode);
                            if (stkline != null) {
                                onSlip = true;
                                applyHeaderFields(stkline, stk);
                                focusOrEditItem(stkline);
                                break;  // First match wins
                            } else if (tryHandleAsKitItem(stk)) {
                                // Returning here also skips the connection error check below.
                                return;  // Kit item handled
                            }
                        }
                        if (!onSlip) {
                            edtStockcode.setText("");
                            ErrorDialog("Sorry, Product[" + query + "] Is Not On The Picking Slip!!");
                            edtStockcode.requestFocus();
                        }
                    } else {
                        edtStockcode.setText("");
                        ErrorDialog("Sorry, Product[" + query + "] Not Found!!", focusOnStockcode());
                        edtStockcode.requestFocus();
                    }
                    // Any message the connection collected during the search is shown after the
                    // outcome above, even after a successful match.
                    if (GLOBAL_SESSION.connection.ErrorMessage.length() > 0) {
                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString(), focusOnStockcode());
                        edtStockcode.requestFocus();
                    }
                } catch (Exception ex) {
                    // An exception while handling the matches also hides the list and shows the
                    // empty state.
                    ShowRecords(false);
                    StatusView(false, "");
                    ErrorDialog("[Scan: " + query + "] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()), focusOnStockcode());
                    edtStockcode.requestFocus();
                }
            }

            @Override
            public void onError(Throwable e) {
                StatusView(false, "");
                ErrorDialog("[Scan: " + query + "] " + ((e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName()), focusOnStockcode());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Deleting reduces a line by one unit rather than removing it: PickQty 3 becomes 2, while
     * PickQty 1 or 0.5 removes the row. The list is reloaded afterwards.
     */
    private void DeleteTrolley(final ORDPickSlipDet stk) {
        StatusView(true, "Deleting...");
        Observable.fromCallable(() -> {
            final SparseArray<String> RESULT = new SparseArray<>();
            try {
                if (stk.PickQty > 1) {
                    stk.PickQty = stk.PickQty - 1;
                    GLOBAL_SESSION.myDB.updateORDPickSlipDet_ID(stk);
                } else
                    GLOBAL_SESSION.myDB.deleteORDPickSlipDet(stk);
                RESULT.put(0, "0");
                RESULT.put(1, "Done");
            } catch (Exception ex) {
                Log.e(TAG, "DeleteTrolley error", ex);
                RESULT.put(0, "E-0006");
                RESULT.put(1, "[Delete Trolley] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()));
            }
            return RESULT;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> detailsRESULT) {
                        StatusView(false, "");
                        try {
                            if (Utils.Number_Map_String(detailsRESULT, 0).equalsIgnoreCase("0"))
                                RefreshMethod();
                            else
                                ErrorDialog(Utils.Number_Map_String(detailsRESULT, 1), focusOnStockcode());
                        } catch (Exception ex) {
                            ErrorDialog("[Delete Trolley] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()), focusOnStockcode());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        ErrorDialog("[Delete Trolley] " + ((e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName()), focusOnStockcode());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Saves the line's PickQty on an io thread. For types other than K, M and S with CHECK_ONHAND
     * set, it first re-reads on-hand and may refuse the save.
     */
    private void AddTrolley(final ORDPickSlipDet stk) {
        StatusView(true, "Update..." + stk.Description1);
        Observable.fromCallable(() -> {
            final SparseArray<String> RESULT = new SparseArray<>();
            try {
                // PREVENT NEGATIVE ONHAND
                if (CHECK_ONHAND && !stk.StockType.equalsIgnoreCase("K") && !stk.StockType.equalsIgnoreCase("M") && !stk.StockType.equalsIgnoreCase("S")) {
                    // The balance is divided by the line's Unit, as in the import: a balance of 12
                    // with Unit 6 gives OnHand 2.
                    try {
                        STKBalance stk_balance = GLOBAL_SESSION.connection.getSTKBalance(stk.StockCode, HEADER.WH, 0);
                        if (stk_balance != null) {
                            stk.OnHand = stk_balance.OnHand / stk.Unit;
                        }
                    } catch (Exception exx) {
                        Log.e(TAG, "OnHand lookup error", exx);
                    }
                    boolean NEG_VALIDATION = (Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 96).equalsIgnoreCase("Y"));
                    boolean not_MG_SH = (!stk.StockType.equalsIgnoreCase("M") && !stk.StockType.equalsIgnoreCase("S"));
                    // Refused only when the user till parameter enables it and on-hand is below
                    // the pick: OnHand 2 with PickQty 3 is rejected with "Only 2".
                    if (NEG_VALIDATION && not_MG_SH && stk.OnHand < stk.PickQty) {
                        RESULT.put(0, "E-0006");
                        RESULT.put(1, "Sorry, You Don't Have Enough Stock To Pick.<br>You Can Only Pick <b>" + Utils.formatDecimal(stk.OnHand, 4) + "</b>.");
                        return RESULT;
                    }
                }
                // Reached when no on-hand check applies, or it passed, or its lookup failed and
                // was only logged.
                GLOBAL_SESSION.myDB.updateORDPickSlipDet_ID(stk);
                RESULT.put(0, "0");
                RESULT.put(1, "Done");
            } catch (Exception ex) {
                Log.e(TAG, "AddTrolley error", ex);
                RESULT.put(0, "E-0006");
                RESULT.put(1, "[Add Trolley] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()));
            }
            return RESULT;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> detailsRESULT) {
                        StatusView(false, "");
                        try {
                            if (Utils.Number_Map_String(detailsRESULT, 0).equalsIgnoreCase("0")) {
                                edtStockcode.setText("");
                                // The adapter row is updated in place rather than rebuilt, then
                                // resultItems is reloaded only to recompute the total.
                                if (detailsAdapter != null)
                                    detailsAdapter.updateItem(stk);
                                // Serial-tracked lines open the serials screen after every
                                // successful save.
                                if (stk.SERIALTRACK.equalsIgnoreCase("Y")) {
                                    Intent it = new Intent(curActivity, PickSerialsActivity.class);
                                    it.putExtra("LINE", stk);
                                    launchActivity.launch(it);
                                }
                                resultItems = GLOBAL_SESSION.myDB.getORDPickSlipDets(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
                                updateTotalQty();
                                edtStockcode.requestFocus();
							}
                            else
                                ErrorDialog(Utils.Number_Map_String(detailsRESULT, 1), focusOnStockcode());
                        } catch (Exception ex) {
                            ErrorDialog("[Add Trolley] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()), focusOnStockcode());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        ErrorDialog("[Add Trolley] " + ((e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName()), focusOnStockcode());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Sends the header, the in-memory resultItems and the serials through SavePicking; on success
     * the completion screen opens, and its result returns through launchActivity.
     */
    private void SaveLocal() {
        StatusView(true, "Saving...");
        Observable.fromCallable(() -> {
            final SparseArray<String> RESULT = new SparseArray<>();
            if (HEADER != null) {
                // The header status is changed in memory before the send, whether or not the save
                // succeeds.
                HEADER.Status = "0";
                // The action value comes from a branch parameter and defaults to "3" when that
                // parameter is empty.
                String USE_ACT = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 182);
                if (USE_ACT.isEmpty())
                    USE_ACT = "3";
                // Serials are re-read from myDB here, while the lines sent are the resultItems
                // already in memory.
                resultSerials = GLOBAL_SESSION.myDB.getORDPickSlipSerials(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
                SparseArray<String> SAVE_RESULT = GLOBAL_SESSION.connection.SavePicking(HEADER, resultItems, resultSerials, USE_ACT, "N");
                if (Utils.Number_Map_String(SAVE_RESULT, 0).equalsIgnoreCase("0")) {
                    RESULT.put(0, "0");
                } else {
                    String err = Utils.Number_Map_String(SAVE_RESULT, 1);
                    // A failed save with no message still gives the user a readable error.
                    if (err.isEmpty())
                        err = "Failed To Save Picking Slip!!";
                    RESULT.put(0, "E-0001");
                    RESULT.put(1, err);
                }
            } else {
                RESULT.put(0, "E-0001");
                RESULT.put(1, "Invalid Header");
            }
            return RESULT;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> detailsRESULT) {
                        StatusView(false, "");
                        try {
                            if (Utils.Number_Map_String(detailsRESULT, 0).equalsIgnoreCase("0")) {
                                launchActivity.launch(new Intent(curActivity, PickCompleteActivity.class));
                            } else
                                ErrorDialog(Utils.Number_Map_String(detailsRESULT, 1));
                        } catch (Exception ex) {
                            ErrorDialog("[Save Picking] " + ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        ErrorDialog("[Save Picking] " + ((e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName()));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
