/*
 * Lists order headers that match a search word and lets the user open one in
 * PickUpDetailsActivity. The shared query starts from the "WORD" extra and is replaced by Enter or
 * Search in the edit box, or by a scanned code. Each RefreshMethod call shows a status and runs
 * SearchRecords. SearchRecords queries the headers on an IO thread, then rebuilds the adapter, the
 * footer count and the click handler. When the details screen returns, launchActivity reads a
 * "Status" extra: "0" refreshes the list, "1" shows an error, "x" closes the screen, and "xx" runs
 * DB_INI again.
 */
package com.solrinix.gendopicking.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.view.widget.RecyclerDOCHeaderSelAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

public class PickUpsActivity extends MyAppActivity {
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;


    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The current search word, read by every refresh; it starts empty when no "WORD" extra is
     * supplied.
     */
    private String query = "";

    private View EmptyView;
    private TextView MessageEmpty;

    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    TextView txtFooter;
    private RecyclerDOCHeaderSelAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Registered as a field initialiser, so registration happens before the activity starts, as
     * androidx requires of registerForActivityResult.
     */
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            session = new LOCAL_SESSION(curActivity);
                            // Any result code other than RESULT_OK is ignored, and so is a result
                            // with no data.
                            if (result.getResultCode() == RESULT_OK) {


                                Intent data = result.getData();
                                if (data != null) {

                                    String RESULT_KEY = "";
                                    String RESULT_MESSAGE = "";
                                    Bundle params = data.getExtras();
                                    if ((params != null)) {

                                        // A missing "Status" leaves the key empty, which matches
                                        // none of the cases below, so nothing happens.
                                        RESULT_KEY = params.containsKey("Status") ? params.getString("Status") : "";
                                        if (params.containsKey("Message")) {
                                            RESULT_MESSAGE = params.getString("Message");
                                        }
                                        // Read after "Message", so when both keys are present
                                        // "MSG" wins.
                                        if (params.containsKey("MSG")) {
                                            RESULT_MESSAGE = params.getString("MSG");
                                        }

                                    }
                                    // Lowercasing lets "X" and "XX" match as well. A "Status" key
                                    // mapped to null makes requireNonNull throw.
                                    RESULT_KEY = Objects.requireNonNull(RESULT_KEY).toLowerCase();
                                    switch (RESULT_KEY) {
                                        // The success message is optional; the list is reloaded
                                        // with the current query either way.
                                        case "0":
                                            if (!Objects.requireNonNull(RESULT_MESSAGE).isEmpty()) {
                                                SuccessDialog(RESULT_MESSAGE);
                                            }
                                            RefreshMethod();
                                            break;
                                        case "1":
                                            if (!Objects.requireNonNull(RESULT_MESSAGE).isEmpty()) {
                                                ErrorDialog(RESULT_MESSAGE);
                                            }
                                            break;
                                        case "x":
                                            curActivity.finish();
                                            break;

                                        case "xx":
                                            // Rereads "WORD" from the launching intent into query
                                            // and re-initialises the global session only if the
                                            // profile is still missing. The list is not reloaded
                                            // here.
                                            DB_INI();
                                            break;

                                    }
                                }
                            }
                        }
                    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_ups);
        try {
            Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            // DB_INI sets query before loadMain_Controls copies it into the edit box.
            // loadEmpty_Controls and loadFooter_Controls run first because loadMain_Controls ends
            // with the first search, whose result writes to the footer and empty views.
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            e.fillInStackTrace();
            ErrorDialog(e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStatus_Controls();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }
    void Out() {
        curActivity.finish();
    }

    void DB_INI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("WORD")) {
                query = bundle.getString("WORD");

            }

        }

        // Initialise the global session only when no database profile is loaded yet
        if ((GLOBAL_SESSION.CurrentProfile == null) ||
                ((GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null) ||
                        (GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()))
        ) {

            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }


    }

    void loadFooter_Controls() {

        txtFooter = findViewById(R.id.txtFooter);

    }

    void loadHeader_Controls() {
        ((TextView) findViewById(R.id.txtHeader)).setText(Utils.fromHtml("Last Pick-Ups"));
        ((ImageButton) findViewById(R.id.btnPower)).setOnClickListener(v -> Out());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }


    private void ShowRecords(boolean show) {

        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));

        if (show) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);

        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    void RefreshMethod() {
        // The status shown here is hidden again in the SearchRecords callbacks, on both success
        // and error.
        StatusView( true, "Loading Records...");
        SearchRecords(query);
    }

    void loadMain_Controls() {

        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);


        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());


        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // The spinner is dismissed at once. The reload reuses the stored query, not
                    // whatever is currently typed in the edit box.
                    swipeRefreshLayout.setRefreshing(false);
                    RefreshMethod();
                }
        );


        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Acting only on ACTION_DOWN keeps one key press from searching twice. Returning true
            // consumes Enter or Search, so the edit box does not handle them itself.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                boolean handled = false;
                switch (keyCode) {

                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_ENTER:
                        // The typed text is trimmed before it becomes the query; for example "
                        // 1234 " searches for "1234". An empty box searches with an empty string.
                        query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                        RefreshMethod();
                        handled = true;
                        break;

                    default:
                        break;
                }
                return handled;
            }
            return false;
        });
        // The edit box shows the initial query, and the first search runs immediately with it.
        edtWords.setText(query);
        RefreshMethod();
        edtWords.requestFocus();
        // A non-empty scanned code replaces the query and triggers a search, but the edit box
        // keeps its old text. Empty codes are ignored.
        curActivity.setOnScanListner((code, type) -> {
            if (!code.isEmpty()) {
                query = code;
                RefreshMethod();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes pending header queries so their callbacks cannot touch views after the
        // activity is destroyed.
        disposables.clear();
    }

    private void SearchRecords(String words) {
        // The search words are passed together with two fixed arguments to the header query, which
        // runs on an IO thread.
        Observable.fromCallable(() -> GLOBAL_SESSION.myDB.getORDHeaders(words,"DEBQOD","2"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DOCHeader>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<DOCHeader> headers) {

                        StatusView(false, "");
                        try {
                            // The count is rendered as HTML; three headers show as "Records"
                            // followed by a bold 3.
                            txtFooter.setText(Utils.fromHtml("Records <b>" + headers.size() + "</b>"));
                            objAdapter = new RecyclerDOCHeaderSelAdapter(headers);
                            listDoc.setAdapter(objAdapter);

                            // The listener captures this call's headers list, so position indexes
                            // the same list the adapter was built from.
                            objAdapter.setOnClickListner((view, position) -> {

                                DOCHeader d = headers.get(position);
                                try {
                                    // A null header or an empty DOCNO is rejected. A null DOCNO
                                    // throws NullPointerException, which the catch below reports.
                                    if ((d != null) && (!d.DOCNO.isEmpty())) {
                                        Intent intent = new Intent(PickUpsActivity.this.curActivity, PickUpDetailsActivity.class);
                                        // Passed under "DOCHEADER", the key PickUpDetailsActivity
                                        // reads back in its DB_INI.
                                        intent.putExtra("DOCHEADER", d);
                                        launchActivity.launch(intent);
                                    } else {
                                        StatusView( false, "");
                                        ErrorDialog("Invalid Record!!");
                                    }

                                } catch (Exception ex) {
                                    StatusView( false, "");
                                    ErrorDialog(ex.getMessage());
                                }
                            });

                            ShowRecords(!headers.isEmpty());

                            // The connection's error text is checked even after a successful
                            // query, so a stored error is shown alongside the rows.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                            }
                            edtWords.requestFocus();
                        } catch (Exception e) {
                            // If building the list fails, the empty view is shown and the status
                            // view is hidden before the error is displayed.
                            ShowRecords(false);
                            StatusView( false, "");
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


}
