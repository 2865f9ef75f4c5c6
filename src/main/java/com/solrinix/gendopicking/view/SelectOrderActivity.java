/*
 * Lets the user pick an order or quotation from a paged list and returns the chosen DOCHeader to
 * the caller as the activity result. onCreate reads the intent extras, makes sure the global
 * session is loaded, and binds the header, empty-state, footer and list views. It then starts
 * SetupPage, which loads local parameters on a background thread and uses them to set the document
 * types, allowed statuses and multiple-pick flag, and then requests page 1. Every search, whether
 * from Enter, swipe or a pager button, goes through RefreshMethod into SearchRecords, which
 * queries GLOBAL_SESSION.connection off the main thread and rebuilds the pager buttons and the
 * list adapter. While the activity is in the foreground, a "network_status" broadcast switches the
 * header cloud icon.
 */
package com.solrinix.gendopicking.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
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
import com.solrinix.gendopicking.view.widget.RecyclerDOCHeaderSelAdapter;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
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

public class SelectOrderActivity extends MyAppActivity {
    private static final String  TAG = "SelectOrderActivity";
    /**
     * Sent as the pagemax argument of every SearchOrdersPicking call, so each request asks for
     * pages of 12.
     */
    private final int pagemax = 12;
    /**
     * Status codes sent with every search. SetupPage replaces them only when a ready status is
     * configured under parameter 181.
     */
    private String[] order_status = {"2","3","5"};
    /**
     * Document type codes sent with every search. SetupPage replaces them whenever the parameter
     * load returns a non-empty status, so the three initial codes are used only by a swipe or
     * Enter search made before that result arrives.
     */
    private String[] order_txtp = {"DEBQOD","DEBSOR","DEBQOT"};
    /**
     * Set from the "SELECTABLE" extra. In this class it only chooses between "Select" and "View"
     * wording in the header.
     */
    private boolean  SELECTABLE_RECORDS = true;
    /**
     * Set from parameter 185 equal to "Y". SearchRecords sends the inverse flag, "N" when multiple
     * pick is allowed and "Y" when it is not.
     */
    private boolean  MULTIPLE_PICK = true;
    /**
     * Read from parameter 210 in SetupPage. "S" and "Q" narrow the search to one document type,
     * and any other value keeps both.
     */
    private String ORDER_TYPE = "B";
    /**
     * Holds the subscriptions of both background calls. onDestroy clears it, which disposes them
     * so late results are not delivered to a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private MyAppActivity curActivity = null;
    /**
     * Set from the "PICKER" extra and handed back unchanged in the result intent.
     */
    private String PICKER = "";
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    private RecyclerDOCHeaderSelAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout vwPager;
    TextView txtFooter,txtLogo;
    private TextView txtNote;
    private View EmptyView;
    private TextView MessageEmpty;
    /**
     * Current search text. It starts from the "WORD" extra, is replaced on Enter, and is reused by
     * swipe refresh and pager buttons.
     */
    private String query = "";
    /**
     * Page of the most recent request. Swipe refresh reloads this page instead of going back to
     * page 1.
     */
    private int last_page = 1;
    private ImageView imgLogo;
    private LOCAL_SESSION session;
    /**
     * Registered in onResume and unregistered in onPause, so the icon only follows broadcasts
     * while the activity is in the foreground. A missing "server_reachable" extra defaults to
     * false and shows the crossed cloud.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null){
                if (intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(isServerReachable?R.drawable.cloud:R.drawable.cloud_cross));
                }
            }
        }
    };

    /**
     * Used by the power button and after back handling. It finishes without setting a result, so
     * the caller gets RESULT_CANCELED unless a row was chosen first.
     */
    void Out(){
        curActivity.finish();
    }
    /**
     * Missing extras leave the field defaults. Because it reads session.APP_ID and
     * session.USERCODE, it must run after session is created in onCreate.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if (extras.containsKey("PICKER")) {
                PICKER = extras.getString("PICKER");
            }
            if (extras.containsKey("SELECTABLE")) {
                SELECTABLE_RECORDS = extras.getBoolean("SELECTABLE");
            }
        }
        // The short-circuit order keeps a null profile or null DB name from being dereferenced.
        // Both calls then run synchronously on the main thread.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }
    }
    void loadFooter_Controls(){
        txtFooter = findViewById(com.solrinix.gendopicking.R.id.txtFooter);
    }
    /**
     * Sets an initial title and cloud icon. SetupPage may overwrite the title once ORDER_TYPE is
     * known, and the icon shows Utils.isNetworkConnected until the first broadcast arrives.
     */
    void loadHeader_Controls() {
        txtLogo = findViewById(com.solrinix.gendopicking.R.id.txtHeader);
        if (SELECTABLE_RECORDS) {
            txtLogo.setText(Utils.fromHtml("Select Order"));
        }else{
            txtLogo.setText(Utils.fromHtml("View Order"));
        }
        ImageButton btnPower = findViewById(com.solrinix.gendopicking.R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        imgLogo = findViewById(com.solrinix.gendopicking.R.id.imgLogo);
        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(Utils.isNetworkConnected(curActivity)?com.solrinix.gendopicking.R.drawable.cloud:com.solrinix.gendopicking.R.drawable.cloud_cross));
    }
    void loadEmpty_Controls(){
        EmptyView = findViewById(com.solrinix.gendopicking.R.id.EmptyForm);
        MessageEmpty = findViewById(com.solrinix.gendopicking.R.id.txtEmpty);
    }
    /**
     * Toggles between the list and the empty form, resetting the empty message each time.
     */
    private void ShowRecords(boolean doshow) {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if(doshow){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the page before searching so a later swipe refresh repeats it. The loading indicator
     * shown here is hidden by SearchRecords in onNext or onError.
     */
    void RefreshMethod(int PAGE_NUM) {
        last_page = PAGE_NUM;
        StatusView(true, "Loading Records...");
        SearchRecords(query, last_page);
    }

    /**
     * Runs last in onCreate because it starts SetupPage, whose result writes to views found by the
     * other load methods.
     */
    void loadMain_Controls() {
        edtWords = findViewById(com.solrinix.gendopicking.R.id.edtWords);
        listDoc = findViewById(com.solrinix.gendopicking.R.id.lstEvents);
        swipeRefreshLayout = findViewById(com.solrinix.gendopicking.R.id.swiperefresh);
        vwPager = findViewById(com.solrinix.gendopicking.R.id.pagePager);
        txtNote = findViewById(com.solrinix.gendopicking.R.id.txtNote);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Stops the swipe spinner at once, because the StatusView loading indicator from
            // RefreshMethod takes its place.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);//Refresh Items
        });
        // Only the key-down of Enter, numpad Enter or Search starts a search. Returning true
        // consumes that key, and every other key is left to the field.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                    // A new query always starts at page 1, because the previous page number may
                    // exceed the page count of the new result.
                    RefreshMethod(1);
                    return true;
                }
            }
            return false;
        });
        // Pre-fills the field with the "WORD" extra so the first search and the visible text
        // match.
        edtWords.setText(query);
        SetupPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // curActivity and session are assigned before DB_INI and the view loaders because those
        // read them. Any exception during setup is logged and shown in a dialog instead of
        // crashing.
        super.onCreate(savedInstanceState);
        setContentView(com.solrinix.gendopicking.R.layout.activity_select_order);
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
        }catch (Exception ex) {
            Log.e(TAG, "onCreate error", ex);
            ErrorDialog(ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter("network_status");
            // On Android 13 (TIRAMISU) and later, RECEIVER_NOT_EXPORTED keeps other apps from
            // delivering to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(networkStatusReceiver, filter,RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(networkStatusReceiver, filter);
            }
            // NetworkCheckService is started on every resume and stopped in onPause, matching the
            // receiver's lifetime.
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception ex) {
            Log.e(TAG, "onResume error", ex);
            ErrorDialog(ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // If registration in onResume failed, unregisterReceiver throws IllegalArgumentException,
        // which the catch logs and reports in a dialog.
        super.onPause();
        try {
            // Unregister the BroadcastReceiver
            this.unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception ex) {
            Log.e(TAG, "onPause error", ex);
            ErrorDialog(ex.getMessage());
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }
    private void SetupPage() {
        // Runs LoadLocalParameters on an io thread and handles its SparseArray on the main thread.
        // Key 0 holds a status and key 1 a message. A null status throws inside onNext and is
        // reported by the catch.
        Observable.fromCallable(() -> GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        // Clears any status indicator before acting on the result.
                        StatusView(false, "");
                        try {
                            String status = result.get(0);
                            String msg = result.get(1);
                            if (!status.isEmpty()) {
                                // ORDER_TYPE and the title are applied whenever the status is
                                // non-empty, even if it is not "0". For example, "S" gives
                                // {"DEBSOR"}, "Q" gives {"DEBQOT"}, and "" or any other value
                                // gives {"DEBSOR","DEBQOT"}.
                                ORDER_TYPE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,210);
                                if (ORDER_TYPE.equalsIgnoreCase("S")){
                                    order_txtp = new String[]{"DEBSOR"};
                                    if (SELECTABLE_RECORDS) {
                                        txtLogo.setText(Utils.fromHtml("Select Order"));
                                    }else{
                                        txtLogo.setText(Utils.fromHtml("View Order"));
                                    }
                                }else if (ORDER_TYPE.equalsIgnoreCase("Q")){
                                    order_txtp = new String[]{"DEBQOT"};
                                    if (SELECTABLE_RECORDS) {
                                        txtLogo.setText(Utils.fromHtml("Select Quotation"));
                                    }else{
                                        txtLogo.setText(Utils.fromHtml("View Quotation"));
                                    }
                                }else{
                                    order_txtp = new String[]{"DEBSOR","DEBQOT"};
                                    if (SELECTABLE_RECORDS) {
                                        txtLogo.setText(Utils.fromHtml("Select Order/Quotation"));
                                    }else{
                                        txtLogo.setText(Utils.fromHtml("View Order/Quotation"));
                                    }
                                }
                                if (status.equalsIgnoreCase("0")) {
                                    StringBuilder Note = new StringBuilder();
                                    // Multiple pick and the ready status are only applied when the
                                    // status is "0". Any other non-empty status shows msg and
                                    // starts no search.
                                    MULTIPLE_PICK = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,185).equalsIgnoreCase("Y");
                                    String ReadyStatus = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,181);
                                    // With no ready status configured, order_status keeps its
                                    // initial statuses 2, 3 and 5 and only the note is set.
                                    if (ReadyStatus.isEmpty()) {
                                        Note.append("<br/>* Order With Status [2,3,5]");
                                    } else {
                                        // Without multiple pick, only status 2 and the ready
                                        // status are searched. For example, a ready status of "4"
                                        // gives {"2","4"} and the note "[2,4]".
                                        if (!MULTIPLE_PICK) {
                                            order_status = new String[]{"2", ReadyStatus};
                                            Note.append("* Order With Status [2,").append(ReadyStatus).append("]");
                                        } else {
                                            Note.append("* Allowed Multiple Pick Order");
                                            // With multiple pick, the ready status comes first,
                                            // followed by whichever of 2, 3 and 5 differ from it,
                                            // and the note lists only those others. For example,
                                            // "3" gives {"3","2","5"} with note "[2,5]", and "7"
                                            // gives {"7","2","3","5"}.
                                            if (ReadyStatus.equalsIgnoreCase("2")) {
                                                order_status = new String[]{ReadyStatus, "3","5"};
                                                Note.append("<br/>* Order With Status [3,5]");
                                            }else if (ReadyStatus.equalsIgnoreCase("3")) {
                                                order_status = new String[]{ReadyStatus, "2","5"};
                                                Note.append("<br/>* Order With Status [2,5]");
                                            }else if (ReadyStatus.equalsIgnoreCase("5")) {
                                                order_status = new String[]{ReadyStatus, "2","3"};
                                                Note.append("<br/>* Order With Status [2,3]");
                                            }else{
                                                order_status = new String[]{ReadyStatus,"2","3","5"};
                                                Note.append("<br/>* Order With Status [2,3,5]");
                                            }
                                        }
                                    }
                                    txtNote.setText(Utils.fromHtml(Note.toString()));
                                    // The first search waits until types, statuses and
                                    // MULTIPLE_PICK are set, so page 1 uses the configured
                                    // filters.
                                    RefreshMethod(1);
                                    edtWords.requestFocus();
                                } else {
                                    ErrorDialog(msg);
                                }
                            } else {
                                ErrorDialog(msg);
                            }
                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed parameter load shows its message and starts no search.
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    private void SearchRecords( final String KEYSEARCH, final int PAGE_NUM) {
        // The callable reads order_txtp, order_status and MULTIPLE_PICK when it runs on the io
        // thread, so it uses the values set most recently by SetupPage. TOTAL_PAGES, PAGE_NUM and
        // ErrorMessage are read from the shared connection afterwards in onNext.
        Observable.fromCallable(() -> GLOBAL_SESSION.connection.SearchOrdersPicking(order_txtp,order_status,KEYSEARCH,MULTIPLE_PICK?"N":"Y",PAGE_NUM,pagemax,true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DOCHeader>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<DOCHeader> objItems) {
                        StatusView(false,"");
                        try {
                            // A positive TOTAL_PAGES gives a "page/total" footer and pager
                            // buttons. Otherwise the footer shows the count of returned items and
                            // the pager is emptied.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams vwParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                vwParams.setMargins(5, 5, 5, 5);
                                // A single page shows only the footer, since removeAllViews has
                                // already emptied the pager. A requested page above TOTAL_PAGES
                                // also adds no buttons.
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                                    if (PAGE_NUM <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        // The following loop adds only PAGE_NUM + 1, since endPage
                                        // is two above PAGE_NUM. For example, page 4 of 10 gives
                                        // "<< 3 [4] 5 >>", page 1 of 2 gives "[1] 2 >>", and page
                                        // 10 of 10 gives "<< 9 [10]".
                                        int endPage = PAGE_NUM + 2;
                                        if (PAGE_NUM > 1) {
                                            Button btnFirst = new Button(curActivity);
                                            btnFirst.setLayoutParams(vwParams);
                                            btnFirst.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                            // Each pager button keeps its target page in its tag,
                                            // and its listener passes that tag to RefreshMethod.
                                            btnFirst.setTag(1);
                                            btnFirst.setText("<<");
                                            btnFirst.setHint("First Page");
                                            btnFirst.setOnClickListener(v -> {
                                                int tag = (int) v.getTag();
                                                RefreshMethod(tag);
                                            });
                                            vwPager.addView(btnFirst);
                                            // This loop runs exactly once, for the page just
                                            // before the current one. PAGE_NUM is above 1 here, so
                                            // page is at least 1.
                                            for (int page = PAGE_NUM - 1; page < PAGE_NUM; page++) {
                                                if (page > 0) {
                                                    Button btnPLnk1 = new Button(curActivity);
                                                    btnPLnk1.setLayoutParams(vwParams);
                                                    btnPLnk1.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                                    btnPLnk1.setTag(page);
                                                    btnPLnk1.setText(String.valueOf(page));
                                                    btnPLnk1.setHint("Page " + page);
                                                    btnPLnk1.setOnClickListener(v -> {
                                                        int tag = (int) v.getTag();
                                                        RefreshMethod(tag);
                                                    });
                                                    vwPager.addView(btnPLnk1);
                                                }
                                            }
                                        }
                                        // The current page gets a different background and no
                                        // click listener, so tapping it does nothing.
                                        Button btnPage = new Button(curActivity);
                                        btnPage.setLayoutParams(vwParams);
                                        btnPage.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_normal));
                                        btnPage.setTag(PAGE_NUM);
                                        btnPage.setText(String.valueOf(PAGE_NUM));
                                        btnPage.setHint("Page " + PAGE_NUM);
                                        vwPager.addView(btnPage);
                                        for (int page = PAGE_NUM + 1; page < endPage; page++) {
                                            if (page <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btnPLnk1 = new Button(curActivity);
                                                btnPLnk1.setLayoutParams(vwParams);
                                                btnPLnk1.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                                btnPLnk1.setTag(page);
                                                btnPLnk1.setText(String.valueOf(page));
                                                btnPLnk1.setHint("Page " + page);
                                                btnPLnk1.setOnClickListener(v -> {
                                                    int tag = (int) v.getTag();
                                                    RefreshMethod(tag);
                                                });
                                                vwPager.addView(btnPLnk1);
                                            }
                                        }
                                        // The ">>" button appears only when a later page exists,
                                        // and its tag is TOTAL_PAGES.
                                        if (PAGE_NUM < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btnLast = new Button(curActivity);
                                            btnLast.setLayoutParams(vwParams);
                                            btnLast.setBackground(curActivity.getResources().getDrawable(com.solrinix.gendopicking.R.drawable.button_white));
                                            btnLast.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btnLast.setText(">>");
                                            btnLast.setHint("Last Page");
                                            btnLast.setOnClickListener(v -> {
                                                int tag = (int) v.getTag();
                                                RefreshMethod(tag);
                                            });
                                            vwPager.addView(btnLast);
                                        }
                                    }
                                }
                            } else {
                                // Here the count is only the size of this response.
                                txtFooter.setText(Utils.fromHtml("Records <b>" + objItems.size() + "</b>"));
                                vwPager.removeAllViews();
                            }
                            // A new adapter is built for every response. The click listener
                            // captures this objItems list, so position indexes exactly the rows on
                            // screen.
                            objAdapter = new RecyclerDOCHeaderSelAdapter(objItems);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((v, position) -> {
                                DOCHeader header = objItems.get(position);
                                try {
                                    if (header != null) {
                                        // Only a header with a non-empty DOCNO is returned. A null
                                        // DOCNO throws and is reported by the catch. The result
                                        // carries Status "0", the header and PICKER with
                                        // RESULT_OK, and the activity then finishes.
                                        if (!header.DOCNO.isEmpty()){
                                            Intent intent = new Intent();
                                            intent.putExtra("Status","0");
                                            intent.putExtra("DOCHEADER",header);
                                            intent.putExtra("PICKER",PICKER);
                                            setResult(RESULT_OK,intent);
                                            curActivity.finish();
                                        }else{
                                            StatusView(false, "");
                                            ErrorDialog("Invalid Record!!");
                                        }
                                    }else{
                                        StatusView(false, "");
                                        ErrorDialog("Invalid Record!!");
                                    }
                                } catch (Exception ex) {
                                    StatusView(false, "");
                                    ErrorDialog(ex.getMessage());
                                }
                            });
                            // Empty results show the empty form instead of a blank list.
                            ShowRecords(!objItems.isEmpty());
                            // A non-empty connection error is shown even when rows were returned,
                            // after the list has been displayed.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                            }
                        } catch (Exception ex) {
                            // Any failure while building the page falls back to the empty form
                            // with the error message.
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(ex.getMessage());
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // A failed query hides the loading indicator and shows the error, leaving
                        // the previous list and pager in place.
                        StatusView(false, "");
                        ErrorDialog(e.getMessage());
                    }
                    @Override
                    public void onComplete() { }
                });

    }

}
