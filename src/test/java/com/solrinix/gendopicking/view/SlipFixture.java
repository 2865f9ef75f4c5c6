package com.solrinix.gendopicking.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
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
import com.solrinix.genesis_core.model.TempKitItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A current slip as MainActivity.ImportOrder leaves it (DEBSOR 1001, picker P01), and screen helpers. */
final class SlipFixture {
    private SlipFixture() {
    }

    static int importOrder1001(TestEnv env) throws Exception {
        ERPConnection c = GLOBAL_SESSION.connection;
        DOCHeader h = c.GetOrder("DEBSOR", "1001");
        List<DOCDetails> details = c.GetDocumentDetails(h.CO, h.BRANCH, h.TXTP, h.DOCNO);
        GLOBAL_SESSION.myDB.clearORDDetails();
        GLOBAL_SESSION.myDB.createORDDetail(details);
        GLOBAL_SESSION.myDB.updateORDHeader(h);
        ORDPickSlipHdr hdr = new ORDPickSlipHdr();
        hdr.CO = h.CO;
        hdr.Branch = h.BRANCH;
        hdr.Account = h.ACCOUNT;
        hdr.DocNo = h.DOCNO;
        hdr.TxTp = h.TXTP;
        hdr.Picker = "P01";
        hdr.Status = "0";
        hdr.WH = h.WH;
        List<ORDPickSlipDet> lines = new ArrayList<>();
        for (DOCDetails d : details) {
            if (d.STOCKTYPE.equals("S")) {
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
            l.BinLocation = d.BinLocation.isEmpty() ? c.SearchStkMaster(l.StockCode, l.LinkCode, false).Binlocation : d.BinLocation;
            if (!l.StockType.equals("K")) {
                STKBalance b = c.getSTKBalance(l.StockCode, hdr.WH, 0);
                l.OnHand = b == null ? 0 : b.OnHand / l.Unit;
                if (l.OnHand <= 0) {
                    continue;
                }
            }
            lines.add(l);
        }
        hdr.PickSlipNo = Utils.String2Int(c.SavePicking(hdr, lines, new ArrayList<TempKitItem>(), "3", "Y").get(2));
        List<TempKitItem> kits = new ArrayList<>();
        for (ORDPickSlipDet l : lines) {
            l.PickSlipNo = hdr.PickSlipNo;
            if (l.StockType.equals("K")) {
                for (STKKitMaster k : c.GetStockKits(hdr.CO, hdr.Branch, l.StockCode)) {
                    TempKitItem item = new TempKitItem();
                    item.CO = l.CO;
                    item.BRANCH = l.Branch;
                    item.TXTP = "PICKSLIP";
                    item.DOCNO = String.valueOf(l.PickSlipNo);
                    item.PARENT = l.StockCode;
                    item.STOCKCODE = k.KitStockCode;
                    item.LINKCODE = k.KitLinkCode;
                    item.DESCRIPTION1 = k.Description1;
                    item.QUANTITY = k.KitQty * (l.OrdQty - l.AlreadyPicked);
                    item.FIXEDCOST = k.KitFixedCost;
                    item.PRODUCTITEM = k.KitProdItem;
                    kits.add(item);
                }
            }
        }
        GLOBAL_SESSION.myDB.updateORDPickSlipHdr(hdr);
        GLOBAL_SESSION.myDB.createORDPickSlipDet(lines);
        GLOBAL_SESSION.myDB.createKitItems(kits);
        env.prefs().edit().putString("CURRENT_DOCNO", String.valueOf(hdr.PickSlipNo))
                .putString("LAST_CLIENT_CO", hdr.CO).putString("LAST_CLIENT_BRANCH", hdr.Branch).commit();
        return hdr.PickSlipNo;
    }

    /** The picking terminal opened on the current slip, its lines shown. */
    static PickingTerminalActivity terminal() {
        PickingTerminalActivity a = Robolectric.buildActivity(PickingTerminalActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.lstEvents);
        TestEnv.waitFor("the slip lines", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return a;
    }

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
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int position(int slip, String stock, String link) {
        return GLOBAL_SESSION.myDB.getORDPickSlipDets("01", "01", slip).indexOf(line(slip, stock, link));
    }

    static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MyAppActivity.SCAN_ACTION).putExtra(MyAppActivity.SCAN_EXTRA, code));
    }
}
