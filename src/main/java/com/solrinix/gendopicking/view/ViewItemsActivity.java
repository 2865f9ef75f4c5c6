/*
 * Lets a user search stock by words and page through the results, either picking one item to hand
 * back to the calling screen or only viewing item details. onCreate reads the intent extras and
 * the warehouse of the current pick slip, finds the views and runs the first search at page 1.
 * Every search goes through RefreshMethod into SearchRecords, which queries the shared
 * GLOBAL_SESSION connection off the main thread and then rebuilds the list adapter, footer and
 * pager buttons on the main thread. The pager buttons, the swipe refresh and the search field all
 * call RefreshMethod again. A broadcast receiver, active between onResume and onPause, swaps the
 * cloud icon as server reachability changes.
 */
package com.solrinix.gendopicking.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.view.widget.RecyclerStockSelAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

/**
 * Stock browser started from the picking terminal. The WORD extra is the first search, and with
 * SELECTABLE a tapped item goes back to the caller as STKMASTER with Status "0". Stock is searched
 * in the warehouse of the current pick slip.
 */
public class ViewItemsActivity extends MyAppActivity {
    private static final String TAG = "ViewItemsActivity";
    /**
     * Number of records asked for per page in every SearchStock call, so the page count read back
     * from the connection depends on it.
     */
    private final int pagemax = 12;
    // Prices in the list are shown VAT inclusive ("E" would show them exclusive).
    private final String VAT_INDICATOR = "I";
    /**
     * Defaults to true, so a caller that sends no SELECTABLE extra gets the selecting behaviour:
     * tapping a row ends the activity with the item as its result.
     */
    private boolean SELECTABLE_RECORDS = true;
    private TextView MessageEmpty;
    private View EmptyView;
    private TextInputEditText edtWords;
    private RecyclerView listDoc;

    private LOCAL_SESSION session;

    /**
     * Holds the subscription of each search. onDestroy clears it so a search that finishes after
     * the screen is gone is not delivered to its views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set to this in onCreate before DB_INI and the control loaders, which use it for the session,
     * resources and dialogs. Finishing the activity also goes through it.
     */
    private MyAppActivity curActivity = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Words of the current search. It starts as the WORD extra, is shown in the search field, and
     * is replaced by the trimmed field text on Enter or Search. Swipe refresh and the pager reuse
     * it.
     */
    private String query = "";
    TextView txtFooter;
    private LinearLayout vwPager;
    private RecyclerStockSelAdapter objAdapter;
    /**
     * Passed to every SearchStock call. It stays empty unless DB_INI finds a pick slip header that
     * has a warehouse.
     */
    private String WAREHOUSE = "";
    /**
     * Page last asked for, kept so a swipe refresh reloads that same page rather than page 1.
     */
    private int last_page = 1;
    private ImageView imgLogo;

    void Out() {
        curActivity.finish();
    }

    void DB_INI() {
        // Extras are optional. Without them the search starts with no words and records stay
        // selectable.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if (extras.containsKey("SELECTABLE")) {
                SELECTABLE_RECORDS = extras.getBoolean("SELECTABLE");
            }
        }

        // If there is no profile, or its primary database name is null or empty, the global
        // session is rebuilt from this activity's app id and user code before any query runs.
        if (GLOBAL_SESSION.CurrentProfile == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }

        // The warehouse is the one of the pick slip in progress, read from the local database.
        // Without a current slip the search runs with an empty warehouse.
        if (!session.CURRENT_DOCNO.isEmpty() && GLOBAL_SESSION.myDB != null) {
            // The slip is looked up by the last client company and branch and by the current
            // document number converted to an int.
            ORDPickSlipHdr HEADER = GLOBAL_SESSION.myDB.getORDPickSlipHdr(session.LAST_CLIENT_CO, session.LAST_CLIENT_BRANCH, Utils.String2Int(session.CURRENT_DOCNO));
            if (HEADER != null && HEADER.WH != null) {
                WAREHOUSE = HEADER.WH;
            }
        }
    }

    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        if (SELECTABLE_RECORDS) {
            txtHeader.setText(Utils.fromHtml("Select Item"));
        } else {
            txtHeader.setText(Utils.fromHtml("View Items"));
        }

        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        imgLogo = findViewById(R.id.imgLogo);
        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(Utils.isNetworkConnected(curActivity) ? R.drawable.cloud : R.drawable.cloud_cross));
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    private void ShowRecords(boolean showRecords) {
        // The empty message is set on every call, so the empty view shows the same text whatever
        // the search was.
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (showRecords) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every search passes through here. It records the page for later refreshes, shows the loading
     * status and starts the asynchronous search with the current words; onNext or onError clears
     * the status again.
     */
    void RefreshMethod(int pageNumber) {
        this.last_page = pageNumber;
        StatusView(true, "Loading Items...");
        SearchRecords(query, pageNumber);
    }

    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        vwPager = findViewById(R.id.pagePager);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is stopped at once because the loading status from RefreshMethod shows
        // progress instead; the page last loaded is then searched again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN triggers a search, so one press of Enter or Search runs one query.
            // A new search always starts again at page 1.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER) ||
                            (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) ||
                            (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });
        // The field shows the starting words and the first search runs while the screen is built,
        // so the list loads without a key press.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    /**
     * Shows the item's details in a dialog. Nothing is returned to the caller from here.
     */
    void ViewItem(StkMaster STK) {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_button1);
        TextView title = dialog.findViewById(R.id.title);
        TextView sub_line = dialog.findViewById(R.id.message);
        // LinkCode, when not empty, is shown in place of StockCode, and OnHand is formatted with
        // four decimals.
        String Code = STK.StockCode;
        if (!STK.LinkCode.isEmpty()) {
            Code = STK.LinkCode;
        }
        sub_line.setText(Utils.fromHtml("<b>" + Code + "</b> - " + STK.Description1 +
                "<br><br>Bin Location <b>" + STK.Binlocation + "</b>" +
                "<br>Size <b>" + STK.PackSize + "</b>" +
                "<br>Units <b>" + STK.Units + "</b>" +
                "<br>On Hand <b>" + Utils.formatDecimal(STK.OnHand, 4) + "</b><br>"));
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> dialog.dismiss());
        final Button btnYes = dialog.findViewById(R.id.btnYes);
        // Hiding the layout's Yes button leaves close as the only action, so the dialog only shows
        // information.
        btnYes.setVisibility(View.GONE);
        title.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_code_master);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            // The session must exist before DB_INI, which reads the app id, user code, client and
            // current document from it.
            session = new LOCAL_SESSION(this);
            DB_INI();
            // Status controls are loaded before loadMain_Controls because its first RefreshMethod
            // call shows the loading status. The header, empty and footer views must be found
            // before then too, since the search results write to them. The header loader also sets
            // imgLogo, which the network receiver updates.
            loadStatus_Controls();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception exception) {
            Log.e(TAG, "onCreate error", exception);
            ErrorDialog(exception.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // The receiver and NetworkCheckService start here and stop in onPause, so they are active
        // only while the activity is in the foreground.
        super.onResume();
        try {
            // Broadcasts with the action network_status reach networkStatusReceiver. On Android 13
            // and later the export flag is passed explicitly, and RECEIVER_EXPORTED also accepts
            // broadcasts from outside the app.
            IntentFilter filter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            startService(serviceIntent);
        } catch (Exception exception) {
            Log.e(TAG, "onResume error", exception);
            ErrorDialog(exception.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Undoes the registration and service start of onResume. An exception here, for
            // instance from unregistering a receiver that onResume never registered, is logged and
            // shown rather than thrown.
            unregisterReceiver(networkStatusReceiver);
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            stopService(serviceIntent);
        } catch (Exception exception) {
            Log.e(TAG, "onPause error", exception);
            ErrorDialog(exception.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes every search subscription still running, so its onNext does not touch the
        // destroyed views.
        disposables.clear();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }

    /**
     * The icon follows the last broadcast, replacing the one-time connectivity check made in
     * loadHeader_Controls.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing server_reachable extra counts as unreachable.
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);
                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(isServerReachable ? R.drawable.cloud : R.drawable.cloud_cross));
            }
        }
    };

    /**
     * Runs the stock search on the io scheduler and delivers the list on the main thread. Unlike
     * the picking terminal's scan, the words are searched in the codes and descriptions (not one
     * exact code), and the result is paged, pagemax records per page, with the warehouse's on hand.
     */
    private void SearchRecords(String words, int current_page) {

        // fromCallable runs SearchStock on an io thread. A null result or an exception becomes an
        // onError call, which clears the status and shows the message. The account, the warehouse
        // from DB_INI, the words, the page and pagemax are passed along with fixed flags.
        Observable.fromCallable(() ->
                        GLOBAL_SESSION.connection.SearchStock(session.ACCOUNT, "01", WAREHOUSE, words, false, false, false, false, false, true, current_page, pagemax, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<StkMaster>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Each search's subscription is added here so onDestroy can dispose it.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<StkMaster> StkMasters) {
                        // The loading status is cleared first, whatever happens next.
                        StatusView(false, "");
                        int TOTAL_PAGES;
                        // The page counters come from fields of the shared connection, not from
                        // the list. Reading them inside a try means a failure there hides the list
                        // and shows the error instead of crashing.
                        try {
                            TOTAL_PAGES = GLOBAL_SESSION.connection.TOTAL_PAGES;
                        } catch (Exception exception) {
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(exception.getMessage());
                            return;
                        }
                        try {
                            // A positive page count shows PAGE_NUM/TOTAL_PAGES and the pager
                            // buttons. Otherwise the footer shows the number of records returned.
                            if (TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" +
                                        GLOBAL_SESSION.connection.PAGE_NUM + "/" +
                                        GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                // Old buttons are removed before the row is rebuilt for this page.
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                pagerParams.setMargins(5, 5, 5, 5);
                                // A single page needs no pager buttons
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {

                                    // Pager layout for page p of T: "<<" and p-1 when p > 1, then
                                    // p, then p+1 if it exists, then ">>" when p < T.
                                    if (current_page <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        // Upper bound of the loop that adds following pages, so at
                                        // most one page number is shown after the current one.
                                        int max_paging = current_page + 2;
                                        if (current_page > 1) {
                                            Button btnPrev = new Button(curActivity);
                                            btnPrev.setLayoutParams(pagerParams);
                                            btnPrev.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            // The tag holds the page the button loads, and each
                                            // click listener reads it back for RefreshMethod. For
                                            // page 3 of 5 the row is "<<" (tag 1), 2, 3, 4, ">>"
                                            // (tag 5). For page 1 of 5 it is 1, 2, ">>", and for
                                            // page 5 of 5 it is "<<", 4, 5.
                                            btnPrev.setTag(1);
                                            btnPrev.setText("<<");
                                            btnPrev.setHint("First Page");
                                            btnPrev.setOnClickListener(v -> {
                                                int curPage = (int) v.getTag();
                                                RefreshMethod(curPage);
                                            });
                                            vwPager.addView(btnPrev);
                                            // Runs once, for current_page - 1, which is at least 1
                                            // because current_page > 1 here.
                                            for (int i = current_page - 1; i < current_page; i++) {
                                                if (i > 0) {
                                                    Button btnDyn = new Button(curActivity);
                                                    btnDyn.setLayoutParams(pagerParams);
                                                    btnDyn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btnDyn.setTag(i);
                                                    btnDyn.setText(String.valueOf(i));
                                                    btnDyn.setHint("Page " + i);
                                                    btnDyn.setOnClickListener(v -> {
                                                        int curPage = (int) v.getTag();
                                                        RefreshMethod(curPage);
                                                    });
                                                    vwPager.addView(btnDyn);
                                                }
                                            }
                                        }
                                        // The current page has no click listener.
                                        Button btnDyn = new Button(curActivity);
                                        btnDyn.setLayoutParams(pagerParams);
                                        btnDyn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btnDyn.setTag(current_page);
                                        btnDyn.setText(String.valueOf(current_page));
                                        btnDyn.setHint("Page " + current_page);
                                        vwPager.addView(btnDyn);

                                        // Runs once, for current_page + 1, and adds nothing when
                                        // that is past the last page.
                                        for (int i = current_page + 1; i < max_paging; i++) {
                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btnDynamic = new Button(curActivity);
                                                btnDynamic.setLayoutParams(pagerParams);
                                                btnDynamic.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btnDynamic.setTag(i);
                                                btnDynamic.setText(String.valueOf(i));
                                                btnDynamic.setHint("Page " + i);
                                                btnDynamic.setOnClickListener(v -> {
                                                    int curPage = (int) v.getTag();
                                                    RefreshMethod(curPage);
                                                });
                                                vwPager.addView(btnDynamic);
                                            }
                                        }
                                        if (current_page < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btnNext = new Button(curActivity);
                                            btnNext.setLayoutParams(pagerParams);
                                            btnNext.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            // ">>" always jumps to the last page, just as "<<"
                                            // always jumps to page 1.
                                            btnNext.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btnNext.setText(">>");
                                            btnNext.setHint("Last Page");
                                            btnNext.setOnClickListener(v -> {
                                                int curPage = (int) v.getTag();
                                                RefreshMethod(curPage);
                                            });
                                            vwPager.addView(btnNext);
                                        }
                                    }
                                }
                            } else {
                                // With no page count, the footer shows how many records this call
                                // returned and the pager is emptied.
                                txtFooter.setText(Utils.fromHtml("Records <b>" + StkMasters.size() + "</b>"));
                                vwPager.removeAllViews();
                            }
                            // A new adapter is made for each result, so its listeners look up the
                            // tapped position in this page's list.
                            objAdapter = new RecyclerStockSelAdapter(StkMasters, VAT_INDICATOR);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((view, position) -> {
                                StkMaster selectedItem = StkMasters.get(position);
                                try {
                                    // Only a selectable screen returns the item, and only one
                                    // with a non-empty StockCode. A view-only screen shows the
                                    // item's details instead.
                                    if (selectedItem != null && !selectedItem.StockCode.isEmpty()) {
                                        if (SELECTABLE_RECORDS) {
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("Status", "0");
                                            returnIntent.putExtra("STKMASTER", selectedItem);
                                            setResult(RESULT_OK, returnIntent);
                                            curActivity.finish();
                                        } else {
                                            ViewItem(selectedItem);
                                        }
                                    } else {
                                        StatusView(false, "");
                                        ErrorDialog("Invalid Record!!");
                                    }
                                } catch (Exception exception) {
                                    StatusView(false, "");
                                    ErrorDialog(exception.getMessage());
                                }
                            });
                            // The view action opens the details dialog in both modes, so even a
                            // selectable list can show an item without returning it.
                            objAdapter.setOnViewListner((view, position) -> {
                                StkMaster selectedItem = StkMasters.get(position);
                                try {
                                    if (selectedItem != null) {
                                        ViewItem(selectedItem);
                                    }
                                } catch (Exception exception) {
                                    ErrorDialog(exception.getMessage());
                                }
                            });
                            // The empty view shows when the page returned no records.
                            ShowRecords(!StkMasters.isEmpty());
                            // A message left on the connection is shown even when records arrived,
                            // after the list is already on screen.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                            }
                        } catch (Exception exception) {
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(exception.getMessage());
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

}
