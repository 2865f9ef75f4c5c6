/*
 * Lists picking-slip headers page by page from the shared connection, filtered by a search word,
 * and hands the tapped slip back to the calling activity as its result. onCreate reads the intent
 * extras, sets up the global session if no profile database is known, binds the views and loads
 * page 1. Every reload (search key, swipe, pager button) goes through RefreshMethod, which
 * remembers the page and calls SearchRecords. SearchRecords fetches on an IO thread, then on the
 * main thread rebuilds the footer, the pager buttons and the list adapter from the connection's
 * paging fields. Between onResume and onPause a broadcast receiver switches the cloud logo as
 * reachability reports arrive.
 */
package com.solrinix.gendopicking.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.view.widget.RecyclerSlipHDRSelAdapter;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

public class SelectPickUpsActivity extends MyAppActivity {
    /**
     * Page size passed to GetPickSlipHdrs on every load, so each page asks for at most 12 headers.
     */
    private final int pagemax=12;
    /**
     * Defaults to true unless the SELECTABLE extra overrides it; in this class it only picks the
     * header title, and tapping a row returns it either way.
     */
    private boolean SELECTABLE_RECORDS = true;
    private TextInputEditText edtWords;
    /// MAIN
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * txtFooter shares the statement with vwPager but has no modifier of its own, so it is
     * package-private rather than private.
     */
    private LinearLayout vwPager; TextView txtFooter;
    private View EmptyView; private TextView MessageEmpty;
    private ImageView imgLogo;
    /// ADAPTER
    private RecyclerSlipHDRSelAdapter objAdapter;
    /// SESSION
    private LOCAL_SESSION session;

    /**
     * Assigned at the start of onCreate, before DB_INI and the view setup that use it for context
     * and finish().
     */
    private MyAppActivity curActivity = null;
    /**
     * Holds the subscription of every SearchRecords call so onDestroy can drop pending results
     * instead of delivering them to a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Not used for the search; it is read from the extras and echoed back unchanged in the result
     * intent.
     */
    private String PICKER = "";
    /**
     * Current search text: first the WORD extra, then whatever is typed when a search key is
     * pressed.
     */
    private String query = "";
    /**
     * Page shown last, so swipe-to-refresh reloads the same page instead of jumping back to page
     * 1.
     */
    private int last_page = 1;

    void Out() {
        curActivity.finish();
    }

    /**
     * Reads the launch extras, keeping the field defaults for any missing key, and loads the
     * global session only when it holds no usable database name.
     */
    void DB_INI()
    {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if (bundle.containsKey("WORD")) {
                query = bundle.getString("WORD");
            }

            if (bundle.containsKey("PICKER")) {
                PICKER = bundle.getString("PICKER");
            }

            if (bundle.containsKey("SELECTABLE")) {
                SELECTABLE_RECORDS = bundle.getBoolean("SELECTABLE");
            }
        }

        // session must already be built (onCreate creates it just before this call) because its
        // APP_ID and USERCODE drive the reload.
        if(GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID );
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadFooter_Controls()
    {
        txtFooter = findViewById(com.solrinix.gendopicking.R.id.txtFooter);
    }


    /**
     * Must run after DB_INI, since the title depends on SELECTABLE_RECORDS taken from the extras.
     */
    void loadHeader_Controls(){
        TextView txtTitleHeader = findViewById(com.solrinix.gendopicking.R.id.txtHeader);
        if(SELECTABLE_RECORDS) {
            txtTitleHeader.setText(Utils.fromHtml("Select Picking Slip"));
        }
        else {
            txtTitleHeader.setText(Utils.fromHtml("View Picking Slip"));
        }

        ImageButton btnPower = findViewById(com.solrinix.gendopicking.R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        /// IMAGE LOGO GROUP
        imgLogo = findViewById(com.solrinix.gendopicking.R.id.imgLogo);
        // Sets only the starting icon from the current connectivity; later changes come from
        // networkStatusReceiver.
        boolean IS_CLOUD = Utils.isNetworkConnected(curActivity);

        if (IS_CLOUD) {
            /// CLOUD
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.cloud));
        } else {
            /// CLOUD OFF
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.cloud_cross));
        }
    }


    void loadEmpty_Controls() {
        EmptyView = findViewById(com.solrinix.gendopicking.R.id.EmptyForm);
        MessageEmpty = findViewById(com.solrinix.gendopicking.R.id.txtEmpty);
    }

    /**
     * Toggles between the list and the empty placeholder; the placeholder text is reset on every
     * call whichever branch runs.
     */
    private void ShowRecords(boolean Enable) {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if(Enable) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
        else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the page before the search starts so swipe-refresh repeats it; the loading status
     * stays up until onNext, onError or an exception hides it.
     */
    void RefreshMethod(int page)
    {
        last_page = page;
        StatusView(true, "Loading Records...");
        SearchRecords(query, page);
    }

    /**
     * Runs last in onCreate because its final step starts the first load, whose callback writes to
     * the footer, pager and empty views found by the other loaders.
     */
    void loadMain_Controls() {
        edtWords = findViewById(com.solrinix.gendopicking.R.id.edtWords);
        //// LIST
        listDoc =  findViewById(com.solrinix.gendopicking.R.id.lstEvents);
        swipeRefreshLayout =  findViewById(com.solrinix.gendopicking.R.id.swiperefresh);
        vwPager = findViewById(com.solrinix.gendopicking.R.id.pagePager);
        /// HELPERS
        listDoc.setLayoutManager(new LinearLayoutManager(this));

        listDoc.setItemAnimator(new DefaultItemAnimator());
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once; progress is shown through StatusView instead.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        //// EVENTS
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Search, Enter and numpad Enter all start a search; returning true consumes the key
            // so the field does not also handle it.
            if(event.getAction()==KeyEvent.ACTION_DOWN//Optional to prevent multiple events
                    && (keyCode==KeyEvent.KEYCODE_ENTER ||keyCode==KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode== KeyEvent.KEYCODE_SEARCH) ){
                // The text is trimmed, so a blank or spaces-only entry searches with an empty
                // word; requireNonNull throws if the field has no Editable.
                query  = Objects.requireNonNull(edtWords.getText()).toString().trim();
                // A new search always restarts at page 1, because the old page number may not
                // exist for the new filter.
                RefreshMethod(1);
                return true;
            }
            return false;
        });

        //// RUN
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solrinix.gendopicking.R.layout.activity_select_pick_ups);

        try {
            Binding(SplashActivity.class);
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this; session = new LOCAL_SESSION(this);  DB_INI();
            loadHeader_Controls(); loadEmpty_Controls();
            loadFooter_Controls();  loadMain_Controls();
        } catch (Exception ex) {
            // Any setup failure is shown in a dialog and the activity stays open with whatever
            // views were bound.
            ex.fillInStackTrace();
            ErrorDialog(ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // Registers for the "network_status" action each time the screen becomes visible and
        // starts NetworkCheckService, whose broadcasts feed networkStatusReceiver.
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a runtime receiver must declare whether it is exported, so the flag
                // is passed there and the older overload is used below.
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else registerReceiver(networkStatusReceiver, filter);
            // Start the network check service
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            startService(serviceIntent);
        } catch (Exception ex){
            ex.fillInStackTrace();
            ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Unregisters the network status receiver and stops the network check
     * service while the activity is not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume; the service started there is stopped here
            // as well.
            unregisterReceiver(networkStatusReceiver);
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            stopService(serviceIntent);
        } catch (Exception ex){
            ex.fillInStackTrace();
            ErrorDialog(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes pending searches so no onNext runs against views of a destroyed activity.
        disposables.clear();
    }

    /**
     * Runs GetPickSlipHdrs off the main thread with the given word, page and page size, then
     * renders the result on the main thread; the connection's PAGE_NUM, TOTAL_PAGES and
     * ErrorMessage are read after the call.
     */
    private void SearchRecords(String query, int page) {
        Observable.fromCallable(() ->
                        GLOBAL_SESSION.connection.GetPickSlipHdrs( query,page,
                                    pagemax,  true, new String[] {"0", "1"}))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<ORDPickSlipHdr>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered here so onDestroy can dispose a fetch still in flight.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<ORDPickSlipHdr> slips) {
                        StatusView(false, "");
                        try {
                            // A positive TOTAL_PAGES means paged results; the footer then shows
                            // the connection's page number over the total, e.g. 3/7.
                            if(GLOBAL_SESSION.connection.TOTAL_PAGES>0) {
                                txtFooter.setText(Utils.fromHtml("<b>"+GLOBAL_SESSION.connection.PAGE_NUM+"/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                // Clears the previous load's buttons so they do not pile up.
                                vwPager.removeAllViews();
                                /// PAGING

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );

                                params.setMargins(5, 5, 5, 5);

                                // Builds buttons only when there is more than one page and the
                                // requested page is within range; a single page leaves the pager
                                // empty.
                                if ((GLOBAL_SESSION.connection.TOTAL_PAGES > 0) && (GLOBAL_SESSION.connection.TOTAL_PAGES != 1)
                                        && (page <= GLOBAL_SESSION.connection.TOTAL_PAGES)) {

                                    // Only page + 1 passes the later loop's i < pageto test, so
                                    // one following page is shown. Example page 3 of 7: << 2 3 4
                                    // >>; page 1 of 3: 1 2 >>; page 7 of 7: << 6 7.
                                    int pageto = page;
                                    pageto += 2;

                                    // From page 2 on, a "<<" button to page 1 and a button for the
                                    // previous page come first.
                                    if (page > 1) {
                                        Button btnFIRST = new Button(curActivity);
                                        btnFIRST.setLayoutParams(params);
                                        btnFIRST.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                        btnFIRST.setTag(1);
                                        btnFIRST.setText("<<");
                                        btnFIRST.setHint("First Page");
                                        btnFIRST.setOnClickListener(view -> {
                                            // Each button stores its target page in its tag, so
                                            // one listener shape serves them all; the Integer tag
                                            // unboxes to int here.
                                            int targetPage = (int) view.getTag();
                                            RefreshMethod(targetPage);
                                        });
                                        vwPager.addView(btnFIRST);

                                        // Runs once with i = page - 1, which is at least 1 here,
                                        // so the guard never skips.
                                        for (int i = page - 1; i < page; i++) {
                                            if (i > 0) {
                                                Button btn = new Button(curActivity);
                                                btn.setLayoutParams(params);
                                                btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                                btn.setTag(i);
                                                btn.setText(String.valueOf(i));
                                                btn.setHint("Page " + i);
                                                btn.setOnClickListener(view -> {
                                                    int targetPage = (int) view.getTag();
                                                    RefreshMethod(targetPage);
                                                });
                                                vwPager.addView(btn);
                                            }
                                        }

                                        // The current page gets the button_normal background and
                                        // no click listener, marking it and making it inert.
                                        if (page == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(params);
                                            btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_normal));
                                            btn.setTag(page);
                                            btn.setText(String.valueOf(page));
                                            btn.setHint("Page " + page);
                                            vwPager.addView(btn);
                                        } else {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(params);
                                            btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_normal));
                                            btn.setTag(page);
                                            btn.setText(String.valueOf(page));
                                            btn.setHint("Page " + page);
                                            vwPager.addView(btn);
                                        }

                                    } else {
                                        // On page 1 there is no "<<" or previous page; the list
                                        // starts with the inert current-page button.
                                        Button btn = new Button(curActivity);
                                        btn.setLayoutParams(params);
                                        btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_normal));
                                        btn.setTag(page);
                                        btn.setText(String.valueOf(page));
                                        btn.setHint("Page " + page);
                                        vwPager.addView(btn);
                                    }


                                    for (int i = page + 1; i < pageto; i++) {
                                        // Stops the following-page button from passing the last
                                        // page.
                                        if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(params);
                                            btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                            btn.setTag(i);
                                            btn.setText(String.valueOf(i));
                                            btn.setHint("Page " + i);
                                            btn.setOnClickListener(view -> {
                                                int targetPage = (int) view.getTag();
                                                RefreshMethod(targetPage);
                                            });
                                            vwPager.addView(btn);
                                        }
                                    }

                                    // ">>" jumps to TOTAL_PAGES and is left out when already on
                                    // the last page.
                                    if (page < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button btnLAST = new Button(curActivity);
                                        btnLAST.setLayoutParams(params);
                                        btnLAST.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                        btnLAST.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                        btnLAST.setText(">>");
                                        btnLAST.setHint("Last Page");
                                        btnLAST.setOnClickListener(view -> {
                                            int targetPage = (int) view.getTag();
                                            RefreshMethod(targetPage);
                                        });
                                        vwPager.addView(btnLAST);
                                    }

                                }

                            }
                            else {
                                // With no page total, the footer shows the record count and the
                                // pager stays empty.
                                txtFooter.setText(Utils.fromHtml("Records <b>" + slips.size() + "</b>"));
                                vwPager.removeAllViews();
                            }
                            // A new adapter is built per load; its click handler captures this
                            // load's list, so positions always index these slips.
                            objAdapter = new RecyclerSlipHDRSelAdapter(slips);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((itemView, position) -> {
                                    ORDPickSlipHdr pickup = slips.get(position);
                                    try {
                                        // Only a slip with a positive PickSlipNo is returned;
                                        // anything else shows an error and keeps the screen open.
                                        if (pickup != null && pickup.PickSlipNo>0) {
                                            //// Return
                                            Intent i = new Intent();
                                            // The result carries Status "0", the slip itself and
                                            // the PICKER from the extras, then RESULT_OK closes
                                            // this screen.
                                            i.putExtra("Status", "0");
                                            i.putExtra("PICKSLIP", pickup);
                                            i.putExtra("PICKER", PICKER);
                                            setResult(RESULT_OK, i);
                                            curActivity.finish();
                                        } else {
                                            StatusView(false, "");
                                            ErrorDialog("Invalid Record!!");
                                        }
                                    } catch (Exception ex) {
                                        StatusView(false, "");
                                        ErrorDialog(ex.getMessage());
                                    }
                                });
                            // An empty page shows the "No Record Found!!" placeholder instead of
                            // an empty list.
                            ShowRecords(!slips.isEmpty());
                            //// ERROR PRINT
                            if(!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                            }
                        } catch (Exception ex){
                            // A failure while rendering hides the list and the status before
                            // reporting.
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(ex.getMessage());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch only hides the status and shows the message; the list and
                        // pager keep what the previous load drew.
                        StatusView(false, "");
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Handles only the "network_status" action (case-insensitive); a missing server_reachable
     * extra counts as unreachable and shows the crossed cloud. It uses the genesis_core drawables,
     * whereas loadHeader_Controls uses this app's.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                boolean IS_CLOUD = intent.getBooleanExtra("server_reachable", false);
                if (IS_CLOUD) {
                    /// CLOUD
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                } else {
                    /// CLOUD OFF
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                }
            }

        }
    };
}
