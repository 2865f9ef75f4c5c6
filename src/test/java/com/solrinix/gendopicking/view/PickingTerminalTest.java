/*
 * Robolectric tests of the picking terminal on the slip that setUp imports from order 1001 with
 * picker P01. They cover code lookup by scan and by typed entry, saving quantities through the
 * dialog and the row's + button, and the bin, over-pick and on-hand checks. They also cover adding
 * items chosen in the stock browser, the header info, leaving the screen and a failed re-import.
 * Each test starts from a new TestEnv.ready() and a new import. Some tests change the fake
 * server's data or replace GLOBAL_SESSION.connection. qtyDialog opens a line's quantity dialog,
 * and refused expects one refusal from it.
 */
package com.solrinix.gendopicking.view;

import static com.solrinix.gendopicking.view.SlipFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.gendopicking.view.widget.RecyclerSlipLinesAdapter;
import com.solrinix.genesis_core.control.ERPConnection;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.TempKitItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickingTerminalTest {
    private TestEnv env;
    private int slip;

    @Before
    public void setUp() throws Exception {
        env = TestEnv.ready();
        slip = importOrder(env, "DEBSOR", "1001");
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /** A scanned or typed code finds its line, a kit component opens the kit screen, others are refused. */
    @Test
    public void scanFindsLineKitComponentOrRefuses() {
        PickingTerminalActivity t = terminal();
        EditText code = t.findViewById(R.id.edtStockcode);
        int nut = position(slip, "NUT10", "");
        // This barcode matches NUT10, which has no kit or dialog step, so the terminal only moves
        // focus to that row's quantity field.
        scan("6001000000035");
        View qty = row(t, nut).findViewById(R.id.txtQtyInput);
        TestEnv.waitFor("the NUT10 quantity field focused", qty::hasFocus);

        enter(code, "6001000000073");
        // One-element array so the waitFor lambda can keep the started intent.
        Intent[] kit = new Intent[1];
        TestEnv.waitFor("the kit screen", () -> (kit[0] = shadowOf(t).getNextStartedActivity()) != null);
        assertEquals(PickKitsActivity.class.getName(), kit[0].getComponent().getClassName());
        // The kit screen receives the KIT1 slip line, the HAMMER1 component the code matched, and
        // the slip header.
        assertEquals("KIT1", ((ORDPickSlipDet) kit[0].getSerializableExtra("LINE")).StockCode);
        assertEquals("HAMMER1", ((TempKitItem) kit[0].getSerializableExtra("LINE_KIT")).STOCKCODE);
        assertNotNull(kit[0].getSerializableExtra("HEADER"));

        // A product that exists but is not on the slip gets a different message from a code that
        // is not found at all.
        enter(code, "6001000000066");
        TestEnv.waitFor("not on the slip", () -> TestEnv.dialogText().contains("Wood Glue 500ml] Is Not On The Picking Slip"));
        TestEnv.dialog().dismiss();
        enter(code, "NOSUCH99");
        TestEnv.waitFor("not found", () -> TestEnv.dialogText().contains("Product[NOSUCH99] Not Found"));
    }

    /** A quantity from the dialog or the row's + is saved locally and the total follows. */
    @Test
    public void pickedQuantityIsSavedAndTotalled() {
        PickingTerminalActivity t = terminal();
        Dialog d = qtyDialog(t, "BOLT10");
        ((EditText) d.findViewById(R.id.txtBinLocation)).setText("A-01-1");
        ((EditText) d.findViewById(R.id.txtQty)).setText("3");
        d.findViewById(R.id.button).performClick();
        TestEnv.waitFor("BOLT10 saved", () -> line(slip, "BOLT10", "").PickQty == 3f);
        // The + button adds one to NUT10's quantity, taking it from 0 to 1.
        row(t, position(slip, "NUT10", "")).findViewById(R.id.btnQtyAdd).performClick();
        TestEnv.waitFor("NUT10 saved", () -> line(slip, "NUT10", "").PickQty == 1f);
        TextView total = t.findViewById(R.id.txtTotal);
        // The total is the sum of picked quantities, 3 + 1 = 4, shown with four decimals.
        TestEnv.waitFor("the total", () -> total.getText().toString().equals("4.0000"));

        // A line taken off the list moves the rows below it up, and their + saves their own line.
        PickingTerminalActivity again = terminal();
        View add = row(again, position(slip, "NUT10", "")).findViewById(R.id.btnQtyAdd);
        ((RecyclerSlipLinesAdapter) ((RecyclerView) again.findViewById(R.id.lstEvents)).getAdapter()).deleteItem(line(slip, "BOLT10", ""));
        // Lets the list rebind the shifted rows before the click.
        TestEnv.settle();
        add.performClick();
        TestEnv.waitFor("NUT10 saved again", () -> line(slip, "NUT10", "").PickQty == 2f);
    }

    /** Picking bin required and equal to the stock's, over-pick refused, on-hand limit under till param 96. */
    @Test
    public void binOverPickAndOnHandChecks() throws Exception {
        PickingTerminalActivity t = terminal();
        Dialog d = qtyDialog(t, "BOLT10");
        EditText bin = d.findViewById(R.id.txtBinLocation);
        EditText qty = d.findViewById(R.id.txtQty);
        qty.setText("2");
        // With no bin entered, the missing-bin refusal comes before any quantity check.
        refused(d, "Please Provide Picking Bin For [BOLT10");
        bin.setText("B-09-9");
        // B-09-9 does not match the stock's bin, A-01-1.
        refused(d, "Was Picked On Different Bin(B-09-9) As Stock's Bin(A-01-1)");
        // Lower-case a-01-1 gets past the bin check, since the next refusal is for over-pick, so
        // the bin comparison ignores case.
        bin.setText("a-01-1");
        qty.setText("6");
        // 6 is more than the 5 ordered.
        refused(d, "Sorry, Only 5.0000 Needed");
        qty.setText("5");
        d.findViewById(R.id.button).performClick();
        TestEnv.waitFor("BOLT10 saved", () -> line(slip, "BOLT10", "").PickQty == 5f);

        int nut = position(slip, "NUT10", "");
        // Quantities typed into the row go through the same over-pick check; NUT10 needs 10.
        enter(row(t, nut).findViewById(R.id.txtQtyInput), "11");
        assertTrue(TestEnv.dialogText().contains("Sorry, Only 10.0000 Needed"));
        TestEnv.dialog().dismiss();
        // Sets parameter 96 to Y for the first user and OnHand to 4 in the balance entry at index
        // 2, then reloads PICK1's local parameters so the terminal sees the change.
        env.server.data().getJSONArray("USERS").getJSONObject(0).getJSONObject("TIL_PARAM").put("96", "Y");
        env.server.data().getJSONArray("BALANCES").getJSONObject(2).put("OnHand", 4);
        GLOBAL_SESSION.LoadLocalParameters(env.context, "PICK1");
        // 6 is within the 10 needed, so only the on-hand limit of 4 can refuse it.
        enter(row(t, nut).findViewById(R.id.txtQtyInput), "6");
        TestEnv.waitFor("the on-hand refusal", () -> TestEnv.dialogText().contains("You Can Only Pick 4.0000"));
        // A refused entry leaves the stored quantity at 0.
        assertEquals(0f, line(slip, "NUT10", "").PickQty, 0f);
    }

    /** The stock browser's chosen item opens the quantity dialog when it is on the order, on the slip or not. */
    @Test
    public void browsedItemIsAddedWhenOnTheOrder() {
        PickingTerminalActivity t = terminal();
        ((EditText) t.findViewById(R.id.edtStockcode)).setText("Nut");
        t.findViewById(R.id.btnBrowser).performClick();
        Intent browse = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals("Nut", browse.getStringExtra("WORD"));
        ViewItemsActivity v = open(ViewItemsActivity.class, browse, "the stock list");
        row(v, 0).performClick();
        assertTrue(v.isFinishing());
        // The test passes the browser's result code and intent to the terminal itself, completing
        // the round trip between the two screens.
        shadowOf(t).receiveResult(browse, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        assertTrue(TestEnv.dialogText().contains("CODE: NUT10"));
        Dialog d = TestEnv.dialog();
        ((EditText) d.findViewById(R.id.txtBinLocation)).setText("A-02-1");
        ((EditText) d.findViewById(R.id.txtQty)).setText("2");
        d.findViewById(R.id.button).performClick();
        TestEnv.waitFor("NUT10 saved", () -> line(slip, "NUT10", "").PickQty == 2f);

        // Reusing the intent with a new WORD opens a fresh browser on another search.
        browse.putExtra("WORD", "Hammer");
        v = open(ViewItemsActivity.class, browse, "the stock list");
        row(v, 0).performClick();
        shadowOf(t).receiveResult(browse, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        assertTrue(TestEnv.dialogText().contains("Stock Item is Not On The Order!!"));

        // GLUE1 is on the order but was left off the slip (no stock in WH 01): it joins this slip.
        browse.putExtra("WORD", "Glue");
        v = open(ViewItemsActivity.class, browse, "the stock list");
        row(v, 0).performClick();
        shadowOf(t).receiveResult(browse, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        d = TestEnv.dialog();
        ((EditText) d.findViewById(R.id.txtBinLocation)).setText("C-01-1");
        ((EditText) d.findViewById(R.id.txtQty)).setText("1");
        d.findViewById(R.id.button).performClick();
        TestEnv.waitFor("GLUE1 saved on the slip", () -> line(slip, "GLUE1", "") != null && line(slip, "GLUE1", "").PickQty == 1f);
        // The added line keeps the stock type "I" from the order detail.
        assertEquals("I", line(slip, "GLUE1", "").StockType);
    }

    /** The header button shows the slip's order and picker. */
    @Test
    public void headerInfoShowsOrderAndPicker() {
        PickingTerminalActivity t = terminal();
        t.findViewById(R.id.btnEdit).performClick();
        String text = TestEnv.dialogText();
        assertTrue(text, text.contains("Doc No. 1001") && text.contains("Picker P01"));
    }

    /** Leaving (by the back button or key) with [NO] keeps the current slip, [YES] cancels the session. */
    @Test
    public void leavingKeepsOrCancelsTheSlip() {
        PickingTerminalActivity t = terminal();
        t.findViewById(R.id.btnBack).performClick();
        assertTrue(TestEnv.dialogText().contains("Do you want to cancel the session?"));
        TestEnv.dialog().findViewById(R.id.btnNo).performClick();
        assertTrue(t.isFinishing());
        // [NO] closes the terminal but leaves CURRENT_DOCNO on this slip.
        assertEquals(String.valueOf(slip), new LOCAL_SESSION(env.context).CURRENT_DOCNO);

        PickingTerminalActivity again = terminal();
        // The back key prompts too, and the screen stays open until the question is answered.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        TestEnv.dialog().findViewById(R.id.btnYes).performClick();
        assertTrue(again.isFinishing());
        // [YES] clears CURRENT_DOCNO and deletes the slip's stored kit components for KIT1.
        assertEquals("", new LOCAL_SESSION(env.context).CURRENT_DOCNO);
        assertTrue(GLOBAL_SESSION.myDB.getKitItems("01", "01", "PICKSLIP", String.valueOf(slip), "KIT1").isEmpty());
    }

    /** A slip not stored here is fetched again from the server; a failed fetch is shown, not an empty slip. */
    @Test
    public void failedReImportIsShown() {
        // Slip 5001 was never stored locally, so opening the terminal has to fetch it from the
        // server again.
        env.prefs().edit().putString("CURRENT_DOCNO", "5001").commit();
        // Keeps the server URL and client identifiers but makes the detail fetch fail with a
        // connection error.
        GLOBAL_SESSION.connection = new ERPConnection(GLOBAL_SESSION.connection.ServerURL, TestEnv.CLIENT, TestEnv.APPID) {
            @Override
            public List<DOCDetails> GetDocumentDetails(String co, String branch, String txtp, String docNo) throws Exception {
                throw new ConnectException("Connection refused");
            }
        };
        Robolectric.buildActivity(PickingTerminalActivity.class).setup();
        TestEnv.waitFor("the error", () -> TestEnv.dialogText().contains("[Re-Import] Connection refused"));
        // After the failure, no header for 5001 is stored, so an empty slip cannot be reopened
        // later.
        assertNull(GLOBAL_SESSION.myDB.getORDPickSlipHdr("01", "01", 5001));
    }

    /**
     * Opens the quantity dialog from the stock's row and checks that it belongs to that stock
     * code.
     */
    private Dialog qtyDialog(PickingTerminalActivity t, String stock) {
        row(t, position(slip, stock, "")).findViewById(R.id.txtDesc).performClick();
        assertTrue(TestEnv.dialogText().contains("CODE: " + stock));
        return TestEnv.dialog();
    }

    /**
     * The refusal is dismissed so that the next press works on the same quantity dialog.
     */
    private void refused(Dialog qty, String message) {
        qty.findViewById(R.id.button).performClick();
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains(message));
        TestEnv.dialog().dismiss();
    }
}
