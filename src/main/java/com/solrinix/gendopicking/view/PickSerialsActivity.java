/*
 * Provides a screen for scanning serial numbers against one pick-slip line passed in the Intent
 * extras under "LINE". onCreate binds the views in order, then DB_Connect shows a status and runs
 * SetupPage, which loads local parameters off the main thread and, on a "0" code, calls
 * RefreshMethod to list the serials already picked for the line from GLOBAL_SESSION.myDB. A typed
 * or scanned serial goes to ScanRecords, which validates it through GLOBAL_SESSION.connection and
 * records it in myDB; deletes from the list go through DeleteSerial, and successful scans and
 * deletes both end in RefreshMethod. Background work runs on the io scheduler, results arrive on
 * the main thread, and every subscription is kept in disposables until onDestroy.
 */
package com.solrinix.gendopicking.view;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.view.widget.RecyclerSlipSerialsAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;
import com.solrinix.genesis_core.model.STKSerialMst;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PickSerialsActivity extends MyAppActivity {

    /***************************************************************
     Variables
     *******************************************************************/
    TextView txtLogo;
    private MyAppActivity curActivity = null;
    /**
     * Holds every Rx subscription the screen starts so onDestroy can dispose all of them at once,
     * and results arriving after that are dropped.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private LOCAL_SESSION session;
    private RecyclerView listDoc;
    private View EmptyView;
    private TextView MessageEmpty, txtTotal;
    /**
     * Holds the serials last loaded for LINE. The adapter and the delete listener both index into
     * this same list, so their positions match.
     */
    private List<ORDPickSlipSerials> resultSerials = new ArrayList<>();
    /**
     * The pick-slip line this screen serves, read from the extras in DB_INI. When it is null,
     * RefreshMethod closes the screen.
     */
    private ORDPickSlipDet LINE;
    private TextInputEditText edtStockcode;
    /**
     * The last serial typed or scanned. Typed input is trimmed and scanned input is kept as
     * received.
     */
    private String query = "";
    private SwipeRefreshLayout swipeRefreshLayout;
    /*******************************************************************
     Methods
     ******************************************************************/

    void Out() {
        curActivity.finish();
    }

    /**
     * StatusView needs the status controls, so loadStatus_Controls must already have run, which
     * onCreate ensures by binding them before loadMain_Controls.
     */
    void DB_Connect() {
        this.StatusView(true, "Connecting....");
        this.SetupPage();
    }

    void DB_INI() {

        // If the extras lack "LINE", the field stays null and RefreshMethod later finishes the
        // screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("LINE"))
                LINE = (ORDPickSlipDet) extras.get("LINE");
        }

        // Load Local Parameters
        if (GLOBAL_SESSION.NeedsRestart()) {
            // Settings are reloaded here only when GLOBAL_SESSION reports that a restart is
            // needed. SetupPage loads local parameters again regardless.
            GLOBAL_SESSION.ReloadSettings(curActivity, session);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }

    }

    void loadHeader_Controls() {
        txtLogo = findViewById(R.id.txtHeader);
        ImageButton btnPower = findViewById(R.id.btnPower);
        if (LINE != null) {
            // This is a provisional title; RefreshMethod overwrites it with the "Serials: #" form.
            txtLogo.setText(Utils.fromHtml(LINE.Description1 + "'s Serials"));
        }

        btnPower.setOnClickListener(v -> Out());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    /**
     * Switches between the list and the empty view. The empty message is set on every call so it
     * is in place whenever the empty view shows.
     */
    private void ShowRecords(boolean isshow) {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (isshow) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the picked serials matched on LINE's CO, Branch, PickSlipNo, StockCode and LinkCode,
     * and builds a new adapter on every call. With no LINE there is nothing to show, so the
     * activity finishes.
     */
    void RefreshMethod() {

        if (LINE != null) {

            txtLogo.setText(Utils.fromHtml("Serials: #<b>" + LINE.Description1 + "</b>"));

            Observable.fromCallable(() -> GLOBAL_SESSION.myDB.getORDPickSlipSerials(LINE.CO, LINE.Branch,
                            LINE.PickSlipNo, LINE.StockCode, LINE.LinkCode))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.rxjava3.core.Observer<List<ORDPickSlipSerials>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onError(Throwable error) {
                            ErrorDialog(error.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onNext(List<ORDPickSlipSerials> res) {
                            resultSerials = res;
                            // The remaining count is PickQty less the loaded serials, rounded. For
                            // example, a PickQty of 5 with 3 serials shows "2 Left", and the count
                            // goes negative if more serials than PickQty are stored.
                            int left = Math.round(LINE.PickQty - resultSerials.size());
                            txtTotal.setText(left + " Left");

                            final RecyclerSlipSerialsAdapter adapter = new RecyclerSlipSerialsAdapter(curActivity,
                                    resultSerials,
                                    GLOBAL_SESSION.CURRENT_APPID,
                                    GLOBAL_SESSION.CURRENT_MODULE,
                                    session.USERCODE);

                            // The handler reads resultSerials at the clicked position, and that is
                            // the list just handed to the adapter.
                            adapter.setOnDeleteClickListner((view, position) -> {
                                ORDPickSlipSerials itm = resultSerials.get(position);
                                if (itm != null) {
                                    DeleteSerial(itm);
                                }
                            });

                            adapter.setOnEditClickListner((view, position) -> {
                            });

                            listDoc.setAdapter(adapter);
                            ShowRecords(!resultSerials.isEmpty());
                            // Focus returns to the entry field so the next serial can be scanned
                            // or typed straight away.
                            edtStockcode.requestFocus();
                        }
                    });
        } else {
            Out();
        }
    }

    /**
     * Deletes one serial on the io thread, then reloads so the rows and the remaining count
     * reflect the removal. A failure shows a dialog and leaves the list as it was.
     */
    private void DeleteSerial(ORDPickSlipSerials itm) {

        Observable.fromCallable(() -> {
                    GLOBAL_SESSION.myDB.deleteORDPickSlipSerial(itm);
                    // fromCallable must return a value for onNext to fire, so true is returned
                    // after the delete.
                    return true;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.core.Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Boolean res) {
                        RefreshMethod();
                    }

                    @Override
                    public void onError(Throwable error) {
                        ErrorDialog(error.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Wires the list, refresh, entry and scan handlers, then starts loading through DB_Connect.
     * onCreate calls this last because the load relies on the header, empty-view and status
     * controls bound before it.
     */
    void loadMain_Controls() {
        listDoc = findViewById(R.id.lstEvents);
        Button btnBack = findViewById(R.id.btnBack);
        txtTotal = findViewById(R.id.txtTotal);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        btnBack.setOnClickListener(v -> curActivity.finish());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        listDoc.setLayoutManager(layoutManager);
        listDoc.setItemAnimator(new DefaultItemAnimator());
        edtStockcode = findViewById(R.id.edtStockcode);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is hidden immediately, because RefreshMethod reports its own errors and
            // signals nothing back here.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        // Returning true consumes the key, so the field does not also handle it. Every other key
        // passes through untouched.
        edtStockcode.setOnKeyListener((v, keyCode, event) -> {
            //If the keyevent is a key-down event on the "enter" or "search" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                // requireNonNull throws if the field returns null text, and the value is trimmed
                // before the lookup.
                query = Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                StatusView(true, "Getting Stock Details..");
                ScanRecords(query);
                return true;
            }
            return false;
        });

        // Scanner input takes the same path as typed input, and an empty scan result is ignored.
        curActivity.setOnScanListner((res, source) -> {
            if (!res.isEmpty()) {
                query = res;
                StatusView(true, "Getting Stock Details..");
                ScanRecords(query);
            }
        });

        DB_Connect();
        edtStockcode.requestFocus();
    }

    /*******************************************************************
     Events
     *******************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_serials);

        try {

            //Binding Screen
            this.Binding(SplashActivity.class);

            //To Show Fullscreen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(curActivity);

            // The order matters: DB_INI reads LINE before the header uses it, and the empty,
            // status and header controls must be bound before loadMain_Controls triggers
            // DB_Connect and then RefreshMethod.
            this.DB_INI();
            this.loadEmpty_Controls();
            this.loadStatus_Controls();
            this.loadHeader_Controls();
            this.loadMain_Controls();
        } catch (Exception err) {
            err.fillInStackTrace();
            // A failure during setup is shown in a dialog instead of ending the activity.
            ErrorDialog(err.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        curActivity.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes every pending subscription, so background work that finishes after
        // destruction does not reach the views.
        disposables.clear();
    }

    /*******************************************************************
     Database Query
     *******************************************************************/

    private void SetupPage() {
        // Loads local parameters on the io thread. The result map follows the same convention as
        // ScanRecords: key 0 holds "0" for success, and otherwise key 1 holds the message to show.
        Observable.fromCallable(() -> GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.core.Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> res) {
                        StatusView(false, "");
                        try {
                            if (Utils.Number_Map_String(res, 0).equalsIgnoreCase("0")) {
                                // We can Proceed
                                RefreshMethod();
                            } else {
                                ErrorDialog(Utils.Number_Map_String(res, 1));
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        StatusView(false, "");
                        ErrorDialog(error.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Validates one serial against LINE on the io thread and, if it passes, stores it as picked.
     * The outcome comes back as a map with the code at key 0 and the message at key 1.
     */
    private void ScanRecords(String serialNo) {

        // The field is cleared before the lookup so the next scan starts empty. The value is kept
        // in serialNo and query.
        edtStockcode.setText("");

        Observable.fromCallable(() -> {
                    SparseArray<String> res = new SparseArray<>();
                    // A serial that GetSTKSerial does not return is reported as not found.
                    STKSerialMst stk = GLOBAL_SESSION.connection.GetSTKSerial(serialNo);
                    if (stk != null) {
                        // The checks run in order and the first failure decides the message. The
                        // stock code must match, then the link code, then the status must be "O",
                        // "0" or "2", then the serial needs an empty DEBDocNo or a RetnTxTp of
                        // POSART or POSCSR, and last it must not already be picked. For example,
                        // matching codes with status "2" and an empty DEBDocNo reach the picked
                        // check.
                        if (stk.StockCode.equalsIgnoreCase(LINE.StockCode)) {

                            if (!stk.LinkCode.equalsIgnoreCase(LINE.LinkCode)) {
                                res.put(0, "E-0001");
                                res.put(1, "Serial Number Is Not Part Of <b>" + LINE.Description1 + "</b>!!");
                            } else {

                                if (stk.Status.equalsIgnoreCase("O") || stk.Status.equalsIgnoreCase("0") || stk.Status.equalsIgnoreCase("2")) {
                                    if (stk.DEBDocNo.isEmpty() || stk.RetnTxTp.equalsIgnoreCase("POSART") || stk.RetnTxTp.equalsIgnoreCase("POSCSR")) {

                                        // A non-null result means the serial is already on a pick
                                        // slip, and that slip's number appears in the error.
                                        ORDPickSlipSerials itm = GLOBAL_SESSION.connection.GetSerialPicked_Count(LINE.PickSlipNo,
                                                LINE.StockCode, LINE.LinkCode, serialNo);
                                        if (itm == null) {

                                            // The new record copies its identifying fields from
                                            // LINE and takes only SerialNo from the stock record.
                                            ORDPickSlipSerials det = new ORDPickSlipSerials();
                                            det.CO = LINE.CO;
                                            det.Branch = LINE.Branch;
                                            det.Account = LINE.Account;
                                            det.DocNo = LINE.DocNo;
                                            det.PickSlipNo = LINE.PickSlipNo;
                                            det.TxTp = LINE.TxTp;
                                            det.StockCode = LINE.StockCode;
                                            det.LinkCode = LINE.LinkCode;
                                            det.SerialNo = stk.SerialNo;
                                            // This write happens on the io thread, and
                                            // RefreshMethod then reads the serial back through
                                            // getORDPickSlipSerials.
                                            GLOBAL_SESSION.myDB.updateORDPickSlipSerial(det);

                                            res.put(0, "0");
                                            res.put(1, "Done");
                                        } else {
                                            res.put(0, "E-0001");
                                            res.put(1, "Serial Number Was Picked On Slip <b>" + itm.PickSlipNo + "</b>!!");
                                        }
                                    } else {
                                        res.put(0, "E-0001");
                                        res.put(1, "Serial Number Already Sold!!");
                                    }
                                } else {
                                    res.put(0, "E-0001");
                                    res.put(1, "Serial Number Is Not Open!!");
                                }
                            }

                        } else {
                            res.put(0, "E-0001");
                            res.put(1, "Serial Number Is Not Part Of <b>" + LINE.Description1 + "</b>!!");
                        }
                    } else {
                        res.put(0, "E-0001");
                        res.put(1, "Serial Number Not Found!!");
                    }
                    return res;

                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.core.Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> res) {
                        StatusView(false, "");
                        try {
                            // On success the list reloads. Any other code shows the key 1 message
                            // and leaves the list unchanged.
                            if (Utils.Number_Map_String(res, 0).equalsIgnoreCase("0")) {
                                // We can Proceed
                                RefreshMethod();
                            } else {
                                ErrorDialog(Utils.Number_Map_String(res, 1));
                            }
                        } catch (Exception e) {
                            // If reading the result map throws, the list is hidden and focus goes
                            // back to the entry field for another scan.
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(e.getMessage());
                            edtStockcode.requestFocus();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // An exception in the background lookup arrives here, and the status is
                        // cleared before the dialog is shown.
                        StatusView(false, "");
                        ErrorDialog(error.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

}
