/*
 * Shows a searchable, paged list of code master records of one type, and hands the record the user
 * taps back to the calling activity as its result. onCreate reads the intent extras and makes sure
 * the global session profile is loaded. It then wires the header, empty-state, footer and list
 * views, and the last of these starts the first search. Every search or page change goes through
 * RefreshMethod into SearchRecords. SearchRecords queries GLOBAL_SESSION.connection off the main
 * thread, then rebuilds the footer, pager buttons and list adapter from that shared connection's
 * TOTAL_PAGES, PAGE_NUM and ErrorMessage. Between onResume and onPause a broadcast receiver swaps
 * the header logo as network status messages arrive.
 */
package com.solrinix.gendopicking.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import com.solrinix.gendopicking.view.widget.RecyclerCodeMasterSelAdapter;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.CodeMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

public class SelectCodeMasterActivity extends MyAppActivity {
    private static final String TAG = "SelectCodeMasterActivity";
    /**
     * Page size passed to GetCodeMasters, so each request asks for at most 12 records.
     */
    private final int pagemax = 12;
    /**
     * Code type filter taken from the "CODE_TYPE" extra; stays empty when the extra is absent.
     */
    private String CODE_TYPE = "";
    /**
     * Set from the "SELECTABLE" extra; in this class it only chooses the header title.
     */
    private boolean SELECTABLE_RECORDS = true;
    private TextView MessageEmpty;
    private View EmptyView;
    private TextInputEditText edtWords;
    private RecyclerView listDoc;

    private LOCAL_SESSION session;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private MyAppActivity curActivity = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Current search text, seeded from the "WORD" extra and replaced when Enter or Search is
     * pressed; swipe refresh and pager buttons reuse it.
     */
    private String query = "";
    TextView txtFooter;
    private LinearLayout vwPager;
    private RecyclerCodeMasterSelAdapter objAdapter;
    /**
     * Taken from the "ACTION" extra and copied unchanged into the result intent.
     */
    private String ACTION_TYPE = "";
    /**
     * Page most recently requested, so a swipe refresh reloads the same page instead of page 1.
     */
    private int last_page = 1;
    private ImageView imgLogo;

    /**
     * Closes the screen without setting a result, so the caller sees RESULT_CANCELED unless a
     * record was picked first.
     */
    void Out() {
        curActivity.finish();
    }

    /**
     * Each extra overrides its default only when its key is present. This needs session and
     * curActivity already set, because the fallback below reads session.APP_ID and
     * session.USERCODE.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if (extras.containsKey("ACTION")) {
                ACTION_TYPE = extras.getString("ACTION");
            }
            if (extras.containsKey("CODE_TYPE")) {
                CODE_TYPE = extras.getString("CODE_TYPE");
            }
            if (extras.containsKey("SELECTABLE")) {
                SELECTABLE_RECORDS = extras.getBoolean("SELECTABLE");
            }
        }

        // Reinitialises the global session and reloads local parameters when there is no current
        // profile or it has no primary database name.
        if (GLOBAL_SESSION.CurrentProfile == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadFooter_Controls() {
        txtFooter = findViewById(com.solrinix.gendopicking.R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(com.solrinix.gendopicking.R.id.txtHeader);
        if (SELECTABLE_RECORDS) {
            txtHeader.setText(Utils.fromHtml("Select Picker"));
        } else {
            txtHeader.setText(Utils.fromHtml("View Picker"));
        }

        ImageButton btnPower = findViewById(com.solrinix.gendopicking.R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        imgLogo = findViewById(com.solrinix.gendopicking.R.id.imgLogo);
        // The starting icon reflects the device's own connectivity check; the receiver later
        // replaces it with the server reachability reported by NetworkCheckService.
        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(Utils.isNetworkConnected(curActivity) ? com.solrinix.gendopicking.R.drawable.cloud : com.solrinix.gendopicking.R.drawable.cloud_cross));
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(com.solrinix.gendopicking.R.id.EmptyForm);
        MessageEmpty = findViewById(com.solrinix.gendopicking.R.id.txtEmpty);
    }

    /**
     * Exactly one of the list and the empty-state view is visible after each call.
     */
    private void ShowRecords(boolean showRecords) {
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
     * Single entry point for loading a page: it stores the page first so swipe refresh repeats it,
     * and shows a loading status that onNext or onError clears.
     */
    void RefreshMethod(int pageNumber) {
        this.last_page = pageNumber;
        StatusView(true, "Loading Records...");
        SearchRecords(query, pageNumber);
    }

    void loadMain_Controls() {
        edtWords = findViewById(com.solrinix.gendopicking.R.id.edtWords);
        listDoc = findViewById(com.solrinix.gendopicking.R.id.lstEvents);
        swipeRefreshLayout = findViewById(com.solrinix.gendopicking.R.id.swiperefresh);
        vwPager = findViewById(com.solrinix.gendopicking.R.id.pagePager);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is dismissed at once, and loading progress is shown through StatusView
        // instead.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        // Only ACTION_DOWN is handled, so one key press starts one search, not two; returning true
        // consumes the key so no newline reaches the field.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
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
        // Prefills the field with the incoming word and loads page 1 straight away, so results
        // appear without user input.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    /**
     * Order matters: curActivity and session must exist before DB_INI. The header, empty-state and
     * footer views must be looked up before loadMain_Controls starts the first search, whose
     * callbacks use them. Any exception is shown in a dialog instead of crashing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solrinix.gendopicking.R.layout.activity_select_code_master);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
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
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter("network_status");
            // Android 13 and later require an explicit exported flag when registering a receiver
            // at runtime; older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }
            // The service is started here and stopped in onPause, so status broadcasts only arrive
            // while the screen is in the foreground.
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
            // If onResume failed before registering, unregisterReceiver throws; the exception is
            // caught and shown like the other errors.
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
        // Disposes any search still running, so its callbacks do not touch the views of a
        // destroyed activity.
        disposables.clear();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                // A missing extra counts as unreachable and shows the crossed-cloud icon.
                boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);
                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(isServerReachable ? R.drawable.cloud : R.drawable.cloud_cross));
            }
        }
    };

    /**
     * GetCodeMasters runs as a blocking call on an IO thread, and the result is handled on the
     * main thread. Page information is read afterwards from fields of the same shared connection
     * object, not from the returned list.
     */
    private void SearchRecords(String words, int current_page) {

        Observable.fromCallable(() ->
                        GLOBAL_SESSION.connection.GetCodeMasters(CODE_TYPE, words, "", current_page, pagemax, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<CodeMaster>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroy can cancel the request.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<CodeMaster> CodeMasters) {
                        // Clears the loading status before any branch below, including the error
                        // paths.
                        StatusView(false, "");
                        int TOTAL_PAGES;
                        try {
                            TOTAL_PAGES = GLOBAL_SESSION.connection.TOTAL_PAGES;
                        } catch (Exception exception) {
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(exception.getMessage());
                            return;
                        }
                        try {
                            // With a page count the footer shows "page/total" and a pager is
                            // built; otherwise the footer shows only the number of records
                            // returned.
                            if (TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" +
                                        GLOBAL_SESSION.connection.PAGE_NUM + "/" +
                                        GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                // Old buttons are removed first, or each page load would append
                                // another row of buttons.
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                pagerParams.setMargins(5, 5, 5, 5);
                                // A single page needs no pager buttons
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {

                                    // Pager layout, traced: "<<" and the previous page when past
                                    // page 1, then the highlighted current page, the next page if
                                    // it exists, and ">>" when not on the last page. With page 3
                                    // of 5 this gives << 2 3 4 >>; page 1 of 5 gives 1 2 >>; page
                                    // 5 of 5 gives << 4 5.
                                    if (current_page <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        int max_paging = current_page + 2;
                                        if (current_page > 1) {
                                            Button btnPrev = new Button(curActivity);
                                            btnPrev.setLayoutParams(pagerParams);
                                            btnPrev.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                            // Each button stores its target page as its tag; the
                                            // shared click logic casts the tag back to int and
                                            // reloads that page.
                                            btnPrev.setTag(1);
                                            btnPrev.setText("<<");
                                            btnPrev.setHint("First Page");
                                            btnPrev.setOnClickListener(v -> {
                                                int curPage = (int) v.getTag();
                                                RefreshMethod(curPage);
                                            });
                                            vwPager.addView(btnPrev);
                                            // Runs once, with i equal to the previous page, which
                                            // is at least 1 because current_page is greater than 1
                                            // here.
                                            for (int i = current_page - 1; i < current_page; i++) {
                                                if (i > 0) {
                                                    Button btnDyn = new Button(curActivity);
                                                    btnDyn.setLayoutParams(pagerParams);
                                                    btnDyn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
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
                                        // The current page gets the normal background and no click
                                        // listener, so it marks the position rather than acting as
                                        // a link.
                                        Button btnDyn = new Button(curActivity);
                                        btnDyn.setLayoutParams(pagerParams);
                                        btnDyn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_normal));
                                        btnDyn.setTag(current_page);
                                        btnDyn.setText(String.valueOf(current_page));
                                        btnDyn.setHint("Page " + current_page);
                                        vwPager.addView(btnDyn);

                                        // Because max_paging is current_page + 2, this loop only
                                        // considers the next page, and adds it only if it does not
                                        // exceed TOTAL_PAGES.
                                        for (int i = current_page + 1; i < max_paging; i++) {
                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btnDynamic = new Button(curActivity);
                                                btnDynamic.setLayoutParams(pagerParams);
                                                btnDynamic.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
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
                                            btnNext.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                            // ">>" jumps straight to the last page, for example to
                                            // page 5 when the total is 5.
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
                                // Reached when TOTAL_PAGES is zero or negative: no pager, only the
                                // count of records in this response.
                                txtFooter.setText(Utils.fromHtml("Records <b>" + CodeMasters.size() + "</b>"));
                                vwPager.removeAllViews();
                            }
                            // A new adapter is built for every response. Its click handler
                            // captures this response's list, so the clicked position indexes the
                            // records currently shown.
                            objAdapter = new RecyclerCodeMasterSelAdapter(CodeMasters);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((view, position) -> {
                                CodeMaster selectedItem = CodeMasters.get(position);
                                try {
                                    // Only a record with a non-empty Code is returned, with Status
                                    // "0", the record itself and ACTION_TYPE, and then the screen
                                    // closes. A null Code throws here and ends in the catch below.
                                    if (selectedItem != null && !selectedItem.Code.isEmpty()) {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("Status", "0");
                                        returnIntent.putExtra("CODEMASTER", selectedItem);
                                        returnIntent.putExtra("ACTION_TYPE", ACTION_TYPE);
                                        setResult(RESULT_OK, returnIntent);
                                        curActivity.finish();
                                    } else {
                                        StatusView(false, "");
                                        ErrorDialog("Invalid Record!!");
                                    }
                                } catch (Exception exception) {
                                    StatusView(false, "");
                                    ErrorDialog(exception.getMessage());
                                }
                            });
                            // An empty result switches to the "No Record Found!!" view.
                            boolean records_bool = false;
                            if (!CodeMasters.isEmpty()) {
                                records_bool = true;
                            }
                            ShowRecords(records_bool);
                            // A non-empty connection error message is shown even when records were
                            // loaded.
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
