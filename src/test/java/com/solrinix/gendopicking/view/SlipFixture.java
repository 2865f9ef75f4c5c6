/*
 * Shared helpers for the picking screen tests. importOrder fetches an order and its details,
 * stores them locally and builds slip lines, leaving out S and M lines and non-kit lines with no
 * stock. It saves the slip on the server, then stores the header, lines and kit components locally
 * and sets the current-slip preferences. The other helpers open screens and wait for their lists,
 * find rows by stored line position, and enter typed or scanned codes. Lookups use company and
 * branch "01".
 */
package com.solrinix.gendopicking.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.CoreDB;
import com.solrinix.genesis_core.control.ERPConnection;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.STKKitMaster;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempKitItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A current slip as MainActivity.ImportOrder leaves it (picker P01), and screen helpers. */
final class SlipFixture {
    private SlipFixture() {
    }

    /**
     * Needs TestEnv.ready() first; returns the pick slip number the server assigns.
     */
    static int importOrder(TestEnv env, String txtp, String docNo) throws Exception {
        ERPConnection conn = GLOBAL_SESSION.connection;
        CoreDB db = GLOBAL_SESSION.myDB;
        DOCHeader order = conn.GetOrder(txtp, docNo);
        ORDPickSlipHdr hdr = new ORDPickSlipHdr();
        hdr.CO = order.CO;
        hdr.Branch = order.BRANCH;
        hdr.Account = order.ACCOUNT;
        hdr.DocNo = order.DOCNO;
        hdr.TxTp = order.TXTP;
        hdr.Picker = "P01";
        hdr.Status = "0";
        hdr.WH = order.WH;
        List<DOCDetails> details = conn.GetDocumentDetails(order.CO, order.BRANCH, txtp, docNo);
        // Clearing first leaves only this order's lines in the local detail table.
        db.clearORDDetails();
        db.createORDDetail(details);
        db.updateORDHeader(order);
        List<ORDPickSlipDet> lines = new ArrayList<>();
        for (DOCDetails d : details) {
            if (d.STOCKTYPE.equalsIgnoreCase("S") || d.STOCKTYPE.equalsIgnoreCase("M")) {
                continue;
            }
            ORDPickSlipDet l = new ORDPickSlipDet();
            l.CO = hdr.CO;
            l.Branch = hdr.Branch;
            l.Account = hdr.Account;
            l.DocNo = hdr.DocNo;
            l.TxTp = hdr.TxTp;
            l.StockCode = d.STOCKCODE;
            l.LinkCode = d.LINKCODE;
            l.SERIALTRACK = d.SERIALTRACK;
            l.Description1 = d.DESCRIPTION1;
            l.Description2 = d.DESCRIPTION2;
            l.OrdQty = d.QUANTITY;
            l.Unit = d.UNITS;
            l.StockType = d.STOCKTYPE;
            l.BinLocation = d.BinLocation;
            // An empty bin falls back to the stock master's bin, and the master's serial tracking
            // replaces the detail's only when it is not empty.
            if (l.BinLocation.isEmpty()) {
                StkMaster m = conn.SearchStkMaster(l.StockCode, l.LinkCode, false);
                if (m != null) {
                    l.BinLocation = m.Binlocation;
                    if (!m.SerialTrack.isEmpty()) {
                        l.SERIALTRACK = m.SerialTrack;
                    }
                }
            }
            // Kit lines skip the balance check; any other line with OnHand of 0 or less is left
            // off the slip.
            if (!l.StockType.equalsIgnoreCase("K")) {
                STKBalance b = conn.getSTKBalance(l.StockCode, hdr.WH, 0);
                // The warehouse balance is divided by the line's unit, so a balance of 12 with
                // Unit 6 gives OnHand 2.
                l.OnHand = b == null ? 0 : b.OnHand / l.Unit;
                if (l.OnHand <= 0) {
                    continue;
                }
            }
            lines.add(l);
        }
        SparseArray<String> save = conn.SavePicking(hdr, lines, new ArrayList<TempKitItem>(), "3", "Y");
        // Key 0 of the save result must be "0"; key 1 is shown as the failure message and key 2
        // holds the new slip number.
        assertEquals(Utils.Number_Map_String(save, 1), "0", Utils.Number_Map_String(save, 0));
        hdr.PickSlipNo = Utils.String2Int(Utils.Number_Map_String(save, 2));
        List<TempKitItem> kits = new ArrayList<>();
        for (ORDPickSlipDet l : lines) {
            // Lines get the slip number only after the server has assigned it, and before they are
            // stored.
            l.PickSlipNo = hdr.PickSlipNo;
            if (l.StockType.equalsIgnoreCase("K")) {
                for (STKKitMaster k : conn.GetStockKits(hdr.CO, hdr.Branch, l.StockCode)) {
                    TempKitItem item = new TempKitItem();
                    item.CO = l.CO;
                    item.BRANCH = l.Branch;
                    item.TXTP = "PICKSLIP";
                    item.DOCNO = String.valueOf(l.PickSlipNo);
                    item.PARENT = l.StockCode;
                    item.STOCKCODE = k.KitStockCode;
                    item.LINKCODE = k.KitLinkCode;
                    item.DESCRIPTION1 = k.Description1;
                    // Component quantity is KitQty times what is still to pick: 2 per kit, 3
                    // ordered and 1 already picked gives 4.
                    item.QUANTITY = k.KitQty * (l.OrdQty - l.AlreadyPicked);
                    item.FIXEDCOST = k.KitFixedCost;
                    item.PRODUCTITEM = k.KitProdItem;
                    kits.add(item);
                }
            }
        }
        db.updateORDPickSlipHdr(hdr);
        db.createORDPickSlipDet(lines);
        db.createKitItems(kits);
        // commit writes synchronously, so the screens opened next read the new current slip and
        // client.
        env.prefs().edit().putString("CURRENT_DOCNO", String.valueOf(hdr.PickSlipNo))
                .putString("LAST_CLIENT_CO", hdr.CO).putString("LAST_CLIENT_BRANCH", hdr.Branch).commit();
        return hdr.PickSlipNo;
    }

    /** The picking terminal opened on the current slip, its lines shown. */
    static PickingTerminalActivity terminal() {
        PickingTerminalActivity a = Robolectric.buildActivity(PickingTerminalActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.lstEvents);
        // Waits for at least one line, so a slip with no lines times out here.
        TestEnv.waitFor("the slip lines", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return a;
    }

    /**
     * Waits only for the list's adapter; the list may still have no rows.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent, String what) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.lstEvents);
        TestEnv.waitFor(what, () -> list.getAdapter() != null);
        return a;
    }

    static ORDPickSlipDet line(int slip, String stock, String link) {
        return GLOBAL_SESSION.myDB.getORDPickSlipDet("01", "01", slip, stock, link);
    }

    /** The row of the screen's list at the line's position. */
    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.lstEvents);
        // Scrolling and idling the main looper make the list bind the row, since
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int position(int slip, String stock, String link) {
        // Index of the line in the stored list, matched by equals; -1 if it is absent. This
        // assumes the screen lists lines in the same order.
        return GLOBAL_SESSION.myDB.getORDPickSlipDets("01", "01", slip).indexOf(line(slip, stock, link));
    }

    static void enter(EditText field, String text) {
        field.setText(text);
        // Only an Enter ACTION_DOWN is sent; that is the event the screens' fields act on here.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void scan(String code) {
        // Broadcasts the scan action with the code in its extra from the application context, as a
        // hardware scanner would.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MyAppActivity.SCAN_ACTION).putExtra(MyAppActivity.SCAN_EXTRA, code));
    }
}
