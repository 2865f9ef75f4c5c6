/*
 * Shows the detail lines of one order that the caller passes in the "DOCHEADER" intent extra.
 * onCreate reads that header and, if no database profile is loaded yet, sets up the global
 * session; it then binds the views, and loadMain_Controls ends by calling DB_Connect. SetupPage
 * loads the local parameters on an IO thread and turns a missing header into an error status. On
 * status "0" it hands over to RefreshMethod, which queries the order's lines and fills the list.
 * Every subscription goes into one CompositeDisposable, which onDestroy clears.
 */
package com.solrinix.gendopicking.view;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.view.widget.RecyclerDOCDetailsAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class PickUpDetailsActivity extends MyAppActivity {

    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;

    /**
     * Holds the subscriptions made by SetupPage and RefreshMethod so that onDestroy can cancel
     * database work that is still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private View EmptyView;
    private TextView MessageEmpty;
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;
    TextView txtLogo;
    /**
     * Stays null when the "DOCHEADER" extra is absent; SetupPage then reports the order as not
     * found instead of loading lines.
     */
    private DOCHeader HEADER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_up_details);
        try {
            // The order of the calls below matters. DB_INI must fill HEADER and the global session
            // before loadMain_Controls starts the load, and loadHeader_Controls must bind txtLogo
            // before RefreshMethod writes the order number into it.
            Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            DB_INI();
            loadEmpty_Controls();
            loadStatus_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            e.fillInStackTrace();
            ErrorDialog(e.getMessage());
        }
    }

    void Out() {
        curActivity.finish();
    }


    void DB_Connect() {
        StatusView( true,  "Connecting....");
        SetupPage();
    }

    private void SetupPage() {
        // Runs on an IO thread. In the returned map, key 0 carries the status and key 1 the
        // message. A null HEADER overwrites both keys, so the failure branch is taken even when
        // the parameters loaded: the status becomes "E-0006" and the message becomes
        // "Order[<CURRENT_DOCNO>] Not Found From Local DB".
        Observable.fromCallable(() -> {
                    SparseArray<String> _res = GLOBAL_SESSION.LoadLocalParameters(curActivity,  session.USERCODE);
                    if (HEADER == null) {
                        _res.put(0,"E-0006");
                        _res.put(1,"Order[" + session.CURRENT_DOCNO + "] Not Found From Local DB");
                    }
                    return _res;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> _res) {
                        // The status view is hidden before branching, so it is cleared on both the
                        // success path and the failure path of onNext.
                        StatusView(false, "");
                        try {
                            // Only a status equal to "0", compared without regard to case, counts
                            // as success; any other code is passed on with its message.
                            if (Utils.Number_Map_String(_res, 0).equalsIgnoreCase("0")) {
                                RefreshMethod();
                            } else {
                                FatalError(Utils.Number_Map_String(_res, 0), Utils.Number_Map_String(_res, 1), true);
                            }
                        } catch (Exception e) {
                            FatalError( e.getMessage(), true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes pending queries, so their callbacks cannot touch views after the
        // activity is destroyed.
        disposables.clear();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        curActivity.finish();
    }

    void DB_INI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("DOCHEADER")) {
                // The extra is cast without a type check; a value that is not a DOCHeader throws
                // ClassCastException, which the catch in onCreate handles.
                HEADER = (DOCHeader) bundle.get("DOCHEADER");
            }
        }

        // Initialise the global session only when no database profile is loaded yet
        if ((GLOBAL_SESSION.CurrentProfile == null) ||
                ((GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null) ||
                        (GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()))
        ) {

            // ini runs before the parameters are loaded, and both are skipped when a profile with
            // a non-empty Primary_DB_NAME already exists.
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,  session.USERCODE);
        }


    }

    void loadHeader_Controls() {

        txtLogo = findViewById(R.id.txtHeader);
        txtLogo.setText(Utils.fromHtml("PICK UP DETAILS"));
        ImageButton btnBack = findViewById(R.id.btnPower);
        btnBack.setOnClickListener(v -> Out());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }


    /**
     * When show is true it shows the list and hides the empty view; false does the reverse.
     */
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

    /**
     * Needs a non-null HEADER. It is reached only through the success branch in SetupPage or a
     * swipe with an order. Each call builds a new adapter from the freshly queried lines.
     */
    void RefreshMethod() {
        txtLogo.setText(Utils.fromHtml("Order: " + HEADER.DOCNO));
        // The lines are looked up by the header's DOCNO, TXTP, CO and BRANCH together, on an IO
        // thread.
        Observable.fromCallable(() -> GLOBAL_SESSION.myDB.getORDDetails(HEADER.DOCNO,HEADER.TXTP,HEADER.CO,HEADER.BRANCH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DOCDetails>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<DOCDetails> details) {

                        // A new adapter is set on every refresh, even for an empty list. The empty
                        // view is then chosen by the list size: zero lines hide the list.
                        RecyclerDOCDetailsAdapter objAdapter = new RecyclerDOCDetailsAdapter(curActivity, details);
                        listDoc.setAdapter(objAdapter);
                        ShowRecords(!details.isEmpty());

                    }

                    @Override
                    public void onError(Throwable e) {
                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    void loadMain_Controls() {

        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());


        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // The spinner is dismissed at once. Progress is not tied to the reload that
                    // follows. Without an order there is nothing to reload; SetupPage reports it.
                    swipeRefreshLayout.setRefreshing(false);
                    if (HEADER != null)
                        RefreshMethod();
                }
        );

        // Called last so that every view used by the asynchronous result is already bound when the
        // result arrives.
        DB_Connect();
    }


}
