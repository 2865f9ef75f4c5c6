/*
 * Test helpers that write picked quantities, bins and serials straight into the local slip tables
 * held by GLOBAL_SESSION.myDB for company and branch "01", then open the closing screen and drive
 * its dialogs. They need a loaded session (TestEnv.ready) and a slip already imported into the
 * local database.
 */
package com.solrinix.gendopicking.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;

import org.robolectric.Robolectric;

final class ClosingFixture {
    private ClosingFixture() {
    }

    static void pick(int slip, String stock, String link, float qty, String bin) {
        ORDPickSlipDet l = GLOBAL_SESSION.myDB.getORDPickSlipDet("01", "01", slip, stock, link);
        l.PickQty = qty;
        // An empty bin keeps the line's own BinLocation, so the line counts as picked on its bin;
        // any other value records a different bin.
        l.NewBinLocation = bin.isEmpty() ? l.BinLocation : bin;
        GLOBAL_SESSION.myDB.updateORDPickSlipDet_ID(l);
    }

    static void pickAll(int slip) {
        for (ORDPickSlipDet l : GLOBAL_SESSION.myDB.getORDPickSlipDets("01", "01", slip)) {
            // Each line gets its full ordered quantity on its own bin, so no line keeps a balance.
            pick(slip, l.StockCode, l.LinkCode, l.OrdQty, "");
        }
    }

    static void serial(int slip, String stock, String serialNo) {
        // The line is looked up with an empty link code, and the serial copies its key fields so
        // it belongs to that line's document.
        ORDPickSlipDet l = GLOBAL_SESSION.myDB.getORDPickSlipDet("01", "01", slip, stock, "");
        ORDPickSlipSerials s = new ORDPickSlipSerials();
        s.CO = l.CO;
        s.Branch = l.Branch;
        s.Account = l.Account;
        s.DocNo = l.DocNo;
        s.TxTp = l.TxTp;
        s.StockCode = stock;
        s.SerialNo = serialNo;
        s.PickSlipNo = slip;
        GLOBAL_SESSION.myDB.updateORDPickSlipSerial(s);
    }

    static PickCompleteActivity openClosing() {
        PickCompleteActivity a = Robolectric.buildActivity(PickCompleteActivity.class).setup().get();
        RecyclerView list = a.findViewById(com.solrinix.gendopicking.R.id.lstEvents);
        // Returns once the list is bound, or once a dialog shows instead.
        TestEnv.waitFor("the slip lines", () -> list.getAdapter() != null || TestEnv.dialog() != null);
        return a;
    }

    static void click(int id) {
        // Acts on the newest showing dialog and throws when none shows; the idle runs whatever the
        // click posted.
        TestEnv.dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String resultStatus(Activity a) {
        // "" when the activity has set no result.
        return shadowOf(a).getResultIntent() == null ? "" : shadowOf(a).getResultIntent().getStringExtra("Status");
    }
}
