/*
 * Robolectric tests of picking a kit line: components are captured on the kit screen, by scan, by
 * row field, by the quantity dialog or by the minus button, and the kit line's PickQty follows
 * whether every component is complete. Captures are read back as TempKitItem rows of the local
 * database, keyed by "PICKSLIP", the slip number and KIT1. setUp raises KIT1's ordered quantity to
 * 2 on the server before the order is imported, so the component needs and the picked quantity the
 * tests expect follow from it.
 */
package com.solrinix.gendopicking.view;

import static com.solrinix.gendopicking.view.SlipFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.TempKitItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PickKitsTest {
    private TestEnv env;
    private int slip;

    @Before
    public void setUp() throws Exception {
        env = TestEnv.ready();
        // Only affects slips imported after this line, so it comes before importOrder.
        env.server.data().getJSONArray("ORDER_LINES").getJSONObject(4).put("QUANTITY", 2); // two KIT1
        slip = importOrder(env, "DEBSOR", "1001");
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /** The terminal row shows each component's need; captured by scan + row field and by the dialog, they complete the kit; LINE returns its PickQty. */
    @Test
    public void capturedComponentsCompleteTheKitLine() throws Exception {
        PickingTerminalActivity t = terminal();
        // The row's sub-description lists what each component still needs.
        TextView need = row(t, position(slip, "KIT1", "")).findViewById(R.id.txtSubDesc);
        TestEnv.waitFor("the kit items", () -> need.getText().toString().contains("Screwdriver (4.0000 qty.)"));
        assertTrue(need.getText().toString().contains("Claw Hammer (2.0000 qty.)"));
        row(t, position(slip, "KIT1", "")).findViewById(R.id.txtDesc).performClick();
        Intent open = shadowOf(t).getNextStartedActivityForResult().intent;
        PickKitsActivity k = open(PickKitsActivity.class, open, "the kit items");
        // Scanning this barcode moves the focus to HAMMER1's quantity field, as the next wait
        // checks.
        enter(k.findViewById(R.id.edtStockcode), "6001000000073");
        EditText hammer = row(k, kitPosition("HAMMER1")).findViewById(R.id.txtQtyInput);
        TestEnv.waitFor("the HAMMER1 field focused", hammer::hasFocus);
        enter(hammer, "2");
        TestEnv.waitFor("HAMMER1 captured", () -> kit("HAMMER1").CAPTURE_QTY == 2f);
        EditText scanField = k.findViewById(R.id.edtStockcode);
        // Moves focus back to the scan field and forces a relayout, so a focus move by the later
        // layout pass would show here.
        scanField.requestFocus();
        k.findViewById(R.id.lstEvents).requestLayout();
        TestEnv.settle();
        assertTrue("a later layout leaves the focus where it is", scanField.hasFocus());
        row(k, kitPosition("SCREW5")).findViewById(R.id.txtDesc).performClick();
        Dialog d = TestEnv.dialog();
        ((EditText) d.findViewById(R.id.txtQty)).setText("4");
        d.findViewById(R.id.button).performClick();
        // With every component complete the kit line is picked at its full 2.
        TestEnv.waitFor("the kit line picked", () -> line(slip, "KIT1", "").PickQty == 2f);

        k.findViewById(R.id.btnBack).performClick();
        // Back returns RESULT_OK with the updated line under "LINE".
        assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
        Intent back = shadowOf(k).getResultIntent();
        assertEquals(2f, ((ORDPickSlipDet) back.getSerializableExtra("LINE")).PickQty, 0f);
        // A second kit line, its components not stored yet, first loads while the server is out of reach.
        ORDPickSlipDet kit2 = line(slip, "KIT1", "");
        kit2.StockCode = "KIT2";
        kit2.PickQty = 0;
        GLOBAL_SESSION.myDB.createORDPickSlipDet(Collections.singletonList(kit2));
        JSONArray kitMasters = env.server.data().getJSONArray("KITS");
        kitMasters.put(new JSONObject(kitMasters.getJSONObject(0).toString()).put("StockCode", "KIT2").put("KitStockCode", "NUT10").put("Description1", "Hex Nut"));
        // Port 1 on the loopback address makes the next component load fail.
        GLOBAL_SESSION.connection.ServerURL = "http://127.0.0.1:1/";
        // Delivers the kit screen's result to the terminal, as its return from the kit screen
        // would.
        shadowOf(t).receiveResult(open, Activity.RESULT_OK, back);
        TextView total = t.findViewById(R.id.txtTotal);
        TestEnv.waitFor("the terminal's total", () -> total.getText().toString().equals("2.0000"));
        int kit2At = position(slip, "KIT2", "");
        Supplier<String> kit2Need = () -> ((TextView) row(t, kit2At).findViewById(R.id.txtSubDesc)).getText().toString();
        TestEnv.waitFor("the failed load", () -> kit2Need.get().contains("No Kit Items Found"));
        // The failure is not kept: bound again (as when scrolled back into view), the row loads KIT2's
        // components, and KIT1's stored components and captures stay.
        GLOBAL_SESSION.connection.ServerURL = env.url();
        ((RecyclerView) t.findViewById(R.id.lstEvents)).getAdapter().notifyItemChanged(kit2At);
        TestEnv.waitFor("KIT2's components", () -> kit2Need.get().contains("Hex Nut (2.0000 qty.)"));
        // KIT1 still has its 2 stored components and the hammer capture of 2.
        assertEquals(2, kits().size());
        assertEquals(2f, kit("HAMMER1").CAPTURE_QTY, 0f);
    }

    /** Over-capture is refused and the kit line stays picked only while every component is complete. */
    @Test
    public void kitLinePickedOnlyWhileAllComponentsComplete() {
        // Opens the kit screen directly with the line and header extras, skipping the terminal.
        Intent open = new Intent(env.context, PickKitsActivity.class)
                .putExtra("LINE", line(slip, "KIT1", ""))
                .putExtra("HEADER", GLOBAL_SESSION.myDB.getORDPickSlipHdr("01", "01", slip));
        PickKitsActivity k = open(PickKitsActivity.class, open, "the kit items");
        int screw = kitPosition("SCREW5");
        // 5 exceeds SCREW5's need of 4, so it is refused with a dialog and nothing is captured.
        enter(row(k, screw).findViewById(R.id.txtQtyInput), "5");
        assertTrue(TestEnv.dialogText().contains("Sorry, Only 4.0000 Needed For Screwdriver"));
        TestEnv.dialog().dismiss();
        enter(row(k, screw).findViewById(R.id.txtQtyInput), "4");
        TestEnv.waitFor("SCREW5 captured", () -> kit("SCREW5").CAPTURE_QTY == 4f);
        // Only SCREW5 is complete, so the kit line stays at 0.
        assertEquals(0f, line(slip, "KIT1", "").PickQty, 0f);
        enter(row(k, kitPosition("HAMMER1")).findViewById(R.id.txtQtyInput), "2");
        TestEnv.waitFor("the kit line picked", () -> line(slip, "KIT1", "").PickQty == 2f);
        // Minus lowers SCREW5 from 4 to 3, which leaves a component short and resets the kit line
        // to 0.
        row(k, screw).findViewById(R.id.btnQtyMinus).performClick();
        TestEnv.waitFor("the kit line unpicked", () -> line(slip, "KIT1", "").PickQty == 0f);
        assertEquals(3f, kit("SCREW5").CAPTURE_QTY, 0f);
    }

    private List<TempKitItem> kits() {
        // Captures stored for KIT1 on this slip, in the order getKitItems returns them.
        return GLOBAL_SESSION.myDB.getKitItems("01", "01", "PICKSLIP", String.valueOf(slip), "KIT1");
    }

    private TempKitItem kit(String stock) {
        return GLOBAL_SESSION.myDB.getKitItem("01", "01", "PICKSLIP", String.valueOf(slip), "KIT1", stock, "");
    }

    private int kitPosition(String stock) {
        // The index among KIT1's stored components, used by the tests as the component's row
        // position on the kit screen.
        return kits().indexOf(kit(stock));
    }
}
