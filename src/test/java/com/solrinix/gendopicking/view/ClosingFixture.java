package com.solrinix.gendopicking.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.CoreDB;
import com.solrinix.genesis_core.control.ERPConnection;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.STKKitMaster;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempKitItem;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

final class ClosingFixture {
    private ClosingFixture() {
    }

    static int slip(TestEnv env, String txtp, String docNo) throws Exception {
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
            if (l.BinLocation.isEmpty()) {
                StkMaster m = conn.SearchStkMaster(l.StockCode, l.LinkCode, false);
                if (m != null) {
                    l.BinLocation = m.Binlocation;
                    if (!m.SerialTrack.isEmpty()) {
                        l.SERIALTRACK = m.SerialTrack;
                    }
                }
            }
            if (!l.StockType.equalsIgnoreCase("K")) {
                STKBalance b = conn.getSTKBalance(l.StockCode, hdr.WH, 0);
                l.OnHand = b == null ? 0 : b.OnHand / l.Unit;
                if (l.OnHand <= 0) {
                    continue;
                }
            }
            lines.add(l);
        }
        SparseArray<String> save = conn.SavePicking(hdr, lines, new ArrayList<TempKitItem>(), "3", "Y");
        assertEquals(Utils.Number_Map_String(save, 1), "0", Utils.Number_Map_String(save, 0));
        hdr.PickSlipNo = Utils.String2Int(Utils.Number_Map_String(save, 2));
        List<TempKitItem> kits = new ArrayList<>();
        for (ORDPickSlipDet l : lines) {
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
        env.prefs().edit().putString("CURRENT_DOCNO", String.valueOf(hdr.PickSlipNo))
                .putString("LAST_CLIENT_CO", hdr.CO).putString("LAST_CLIENT_BRANCH", hdr.Branch).commit();
        return hdr.PickSlipNo;
    }

    static void pick(int slip, String stock, String link, float qty, String bin) {
        ORDPickSlipDet l = GLOBAL_SESSION.myDB.getORDPickSlipDet("01", "01", slip, stock, link);
        l.PickQty = qty;
        l.NewBinLocation = bin.isEmpty() ? l.BinLocation : bin;
        GLOBAL_SESSION.myDB.updateORDPickSlipDet_ID(l);
    }

    static void pickAll(int slip) {
        for (ORDPickSlipDet l : GLOBAL_SESSION.myDB.getORDPickSlipDets("01", "01", slip)) {
            pick(slip, l.StockCode, l.LinkCode, l.OrdQty, "");
        }
    }

    static void serial(int slip, String stock, String serialNo) {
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
        TestEnv.waitFor("the slip lines", () -> list.getAdapter() != null || TestEnv.dialog() != null);
        return a;
    }

    static void click(int id) {
        TestEnv.dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String resultStatus(Activity a) {
        return shadowOf(a).getResultIntent() == null ? "" : shadowOf(a).getResultIntent().getStringExtra("Status");
    }
}
