/*
 * Each test drives the main screen's pick flows. It opens each list screen from the intent the
 * main screen started, chooses a row with rows() and returns that row with giveBack. Then it
 * checks the slip, either by starting the terminal or by reading the refusal text, and compares
 * what the fake server and GLOBAL_SESSION.myDB then hold. importRules skips the list screens and
 * passes the main screen a ready-made order result built by orderChosen. The server data is
 * changed in place before the screens read it.
 */
package com.solrinix.gendopicking;

import static com.solrinix.gendopicking.MainScreenTest.nextForResult;
import static com.solrinix.gendopicking.MainScreenTest.open;
import static com.solrinix.gendopicking.MainScreenTest.openMain;
import static com.solrinix.gendopicking.MainScreenTest.rows;
import static com.solrinix.gendopicking.MainScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.control.BitmapDesc;
import com.solrinix.gendopicking.control.LocalDB;
import com.solrinix.gendopicking.view.PickingTerminalActivity;
import com.solrinix.gendopicking.view.SelectCodeMasterActivity;
import com.solrinix.gendopicking.view.SelectOrderActivity;
import com.solrinix.gendopicking.view.SelectPickUpsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.TempKitItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** New pick, reloading a slip and the import rules (on hand, services, single pick). */
@RunWith(RobolectricTestRunner.class)
public class PickImportTest {
    private TestEnv env;

    @After
    public void tearDown() {
        // Stops the environment that each test sets up in the env field.
        env.stop();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void giveBack(MainActivity main, Intent launched, Activity screen) {
        // A list screen must have finished after its row was clicked before its result is passed
        // back to the main screen.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(launched, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static String terminal(MainActivity main) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Waits for either the terminal or a dialog. When a dialog comes first, its text is
        // returned in place of the class name, so a refused import fails the test with the reason
        // as its message.
        TestEnv.waitFor("the terminal", () -> (next[0] = shadowOf(main).getNextStartedActivityForResult()) != null || TestEnv.dialog() != null);
        return next[0] == null ? TestEnv.dialogText() : started(next[0].intent);
    }

    List<String> serverLines(int slip) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray det = env.server.data().getJSONArray("PICKSLIP_DET");
        for (int i = 0; i < det.length(); i++) {
            JSONObject d = det.getJSONObject(i);
            if (d.getInt("PickSlipNo") == slip) {
                // StockCode and LinkCode are joined with nothing between them, and a missing
                // LinkCode adds "". So "BOLT10BOLT10-BX" is BOLT10 with link code BOLT10-BX.
                out.add(d.getString("StockCode") + d.optString("LinkCode", ""));
            }
        }
        return out;
    }

    static Intent orderChosen(String txtp, String docNo, String picker) throws Exception {
        // Builds the result that the order list returns. DOCHEADER is the order fetched from the
        // server, which lets a test skip the list screens.
        return new Intent().putExtra("Status", "0").putExtra("DOCHEADER", GLOBAL_SESSION.connection.GetOrder(txtp, docNo))
                .putExtra("PICKER", picker);
    }

    // New pick: picker (pages, search), order (type and status), imported into a new server slip, terminal opens.
    @Test
    public void newPickImportsChosenOrder() throws Exception {
        env = TestEnv.ready();
        JSONArray codes = env.server.data().getJSONArray("CODEMASTERS");
        // Adds the twelve picker codes X10 to X21, so that the picker list needs a second page.
        for (int i = 10; i < 22; i++) {
            codes.put(new JSONObject().put("CO", "01").put("BRANCH", "01").put("CODETYPE", "BRCPIK").put("Code", "X" + i).put("Description", "Extra " + i));
        }
        MainActivity main = openMain();
        main.findViewById(R.id.btnNewPick).performClick();
        Intent pick = nextForResult(main);
        assertEquals(SelectCodeMasterActivity.class.getName(), started(pick));
        assertEquals("BRCPIK", pick.getStringExtra("CODE_TYPE"));
        SelectCodeMasterActivity pickers = open(SelectCodeMasterActivity.class, pick);
        RecyclerView list = pickers.findViewById(R.id.lstEvents);
        TestEnv.waitFor("page 1", () -> text(pickers, R.id.txtFooter).equals("1/2"));
        assertFalse(rows(list, null).contains("D01"));
        LinearLayout pager = pickers.findViewById(R.id.pagePager);
        // The pager shows "1", "2" and ">>". Child 1 is the page "2" button.
        assertEquals("1\n2\n>>\n", TestEnv.texts(pager));
        pager.getChildAt(1).performClick();
        TestEnv.waitFor("page 2", () -> text(pickers, R.id.txtFooter).equals("2/2"));
        assertEquals("X20 - Extra 20\n|X21 - Extra 21\n|", rows(list, null));
        EditText words = pickers.findViewById(R.id.edtWords);
        words.setText("mary");
        // The Enter key runs the search. "mary" finds "Mary Packer", so the search ignores case,
        // and the result fits on one page.
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestEnv.waitFor("the search", () -> text(pickers, R.id.txtFooter).equals("1/1"));
        assertEquals("P02 - Mary Packer\n|", rows(list, "P02"));
        giveBack(main, pick, pickers);

        Intent order = nextForResult(main);
        assertEquals(SelectOrderActivity.class.getName(), started(order));
        assertEquals("P02", order.getStringExtra("PICKER"));
        SelectOrderActivity orders = open(SelectOrderActivity.class, order);
        TestEnv.waitFor("orders", () -> text(orders, R.id.txtFooter).equals("1/1"));
        assertEquals("Select Order/Quotation", text(orders, R.id.txtHeader));
        assertEquals("* Order With Status [2,1]", text(orders, R.id.txtNote));
        String shown = rows(orders.findViewById(R.id.lstEvents), "NO: 1001");
        // Orders 2001 and 1002 are listed while 1003 is not, as the status note above describes.
        assertTrue(shown, shown.contains("NO: 2001") && shown.contains("NO: 1002") && !shown.contains("NO: 1003"));
        giveBack(main, order, orders);

        assertEquals(PickingTerminalActivity.class.getName(), terminal(main));
        // The server gives the new slip the number 5002, after the existing 5001, and that number
        // is stored as the current slip.
        assertEquals("5002", env.prefs().getString("CURRENT_DOCNO", ""));
        // Server and device both hold five lines. The kit KIT1 counts as one of them, and its
        // components are stored only as local kit items.
        assertEquals("[BOLT10, BOLT10BOLT10-BX, NUT10, DRILL1, KIT1]", serverLines(5002).toString());
        assertEquals("P02", GLOBAL_SESSION.connection.GetPickSlipHdr(5002).Picker);
        assertEquals(5, GLOBAL_SESSION.myDB.getORDPickSlipDets("01", "01", 5002).size());
        List<String> kit = new ArrayList<>();
        for (TempKitItem k : GLOBAL_SESSION.myDB.getKitItems("01", "01", "PICKSLIP", "5002", "KIT1")) {
            kit.add(k.STOCKCODE + " x" + k.QUANTITY);
        }
        assertEquals("[HAMMER1 x1.0, SCREW5 x2.0]", kit.toString());
    }

    // Reload slip 5001 for a picker, with its old photos (BR 205 = Y); the terminal opens on it.
    @Test
    public void reloadSlipWithOldPhotos() throws Exception {
        env = TestEnv.ready();
        // Setting BR 205 to "Y" makes the reload ask whether to import old photos. A 4 by 3 PNG,
        // Base64-encoded, is stored as a DEBPIK photo of slip 5001.
        env.server.data().getJSONArray("BRANCH_PARAMS").getJSONObject(0).getJSONObject("PARAMS").put("205", "Y");
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        env.server.data().getJSONArray("POD").put(new JSONObject().put("RECID", 7).put("CO", "01").put("BRANCH", "01")
                .put("DOCTYPE", "DEBPIK").put("DOCNO", "5001").put("DESCRIPTION", "Pallet")
                .put("DATA", Base64.getEncoder().encodeToString(png.toByteArray())));
        MainActivity main = openMain();
        main.findViewById(R.id.btnOldPick).performClick();
        Intent pick = nextForResult(main);
        assertEquals("OLD", pick.getStringExtra("ACTION"));
        SelectCodeMasterActivity pickers = open(SelectCodeMasterActivity.class, pick);
        TestEnv.waitFor("pickers", () -> text(pickers, R.id.txtFooter).equals("1/1"));
        rows(pickers.findViewById(R.id.lstEvents), "P01");
        giveBack(main, pick, pickers);

        Intent slips = nextForResult(main);
        assertEquals(SelectPickUpsActivity.class.getName(), started(slips));
        assertEquals("P01", slips.getStringExtra("PICKER"));
        SelectPickUpsActivity slipList = open(SelectPickUpsActivity.class, slips);
        TestEnv.waitFor("slips", () -> text(slipList, R.id.txtFooter).equals("1/1"));
        String shown = rows(slipList.findViewById(R.id.lstEvents), "NO: 5001");
        assertTrue(shown, shown.contains("Doc No. 1002") && shown.contains("Status. OPEN"));
        giveBack(main, slips, slipList);

        // Answering Yes copies the slip's one photo, with its description, into the local image
        // store.
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("Do you want to import Old Images?"));
        TestEnv.dialog().findViewById(R.id.btnYes).performClick();
        assertEquals(PickingTerminalActivity.class.getName(), terminal(main));
        assertEquals("5001", env.prefs().getString("CURRENT_DOCNO", ""));
        List<BitmapDesc> photos = new LocalDB(env.context).getImages();
        assertEquals(1, photos.size());
        assertEquals("Pallet", photos.get(0).DESC);
        List<String> lines = new ArrayList<>();
        for (ORDPickSlipDet d : GLOBAL_SESSION.myDB.getORDPickSlipDets("01", "01", 5001)) {
            lines.add(d.StockCode + " " + d.PickQty + "/" + d.OrdQty);
        }
        // Each entry reads as picked over ordered: BOLT10 has 2 of 4 picked and DRILL1 has 1 of 1.
        assertEquals("[BOLT10 2.0/4.0, DRILL1 1.0/1.0]", lines.toString());
    }

    // Rules of the lists: with no ready status (BR 181) orders of status 2, 3 and 5 are listed; a failed search ends the loading state.
    @Test
    public void orderStatusesAndFailedSearches() throws Exception {
        env = TestEnv.ready();
        // Clearing BR 181 changes which order statuses the order list accepts.
        env.server.data().getJSONArray("BRANCH_PARAMS").getJSONObject(0).getJSONObject("PARAMS").put("181", "");
        // The three lists are opened directly from plain intents, with no main screen and no
        // PICKER extra.
        SelectOrderActivity orders = open(SelectOrderActivity.class, new Intent(env.context, SelectOrderActivity.class));
        SelectCodeMasterActivity pickers = open(SelectCodeMasterActivity.class,
                new Intent(env.context, SelectCodeMasterActivity.class).putExtra("CODE_TYPE", "BRCPIK"));
        SelectPickUpsActivity slips = open(SelectPickUpsActivity.class, new Intent(env.context, SelectPickUpsActivity.class));
        TestEnv.waitFor("the lists", () -> text(orders, R.id.txtFooter).equals("1/1") && text(pickers, R.id.txtFooter).equals("1/1")
                && text(slips, R.id.txtFooter).equals("1/1"));
        String shown = rows(orders.findViewById(R.id.lstEvents), null);
        assertTrue(shown, shown.contains("NO: 1002") && !shown.contains("NO: 1001"));

        // With the server stopped, every list's search must show an error dialog and hide the
        // loading overlay.
        env.server.stop();
        for (Activity list : new Activity[]{orders, pickers, slips}) {
            ((EditText) list.findViewById(R.id.edtWords)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            TestEnv.waitFor("the failed search", () -> TestEnv.dialog() != null);
            assertNotEquals(list.getLocalClassName(), View.VISIBLE, list.findViewById(R.id.statusOverlay).getVisibility());
            // The dialog is dismissed so that the next list's wait finds that list's own dialog,
            // not this one.
            TestEnv.dialog().dismiss();
        }
    }

    // Rules: single pick (185=N) refuses an order with a slip; zero on hand (183=Y) and services (TIL 98) on import.
    @Test
    public void importRules() throws Exception {
        env = TestEnv.ready();
        JSONObject data = env.server.data();
        // Copies order 0 as order 1009. Going through toString makes an independent JSON copy, so
        // the change leaves the original order as it was.
        data.getJSONArray("ORDERS").put(new JSONObject(data.getJSONArray("ORDERS").getJSONObject(0).toString()).put("DOCNO", "1009"));
        JSONArray lines = data.getJSONArray("ORDER_LINES");
        // Walks backwards from the last original index, so the lines appended during the loop are
        // never visited again.
        for (int i = lines.length() - 1; i >= 0; i--) {
            String stock = lines.getJSONObject(i).getString("STOCKCODE");
            if (lines.getJSONObject(i).getString("DOCNO").equals("1001") && (stock.equals("GLUE1") || stock.equals("SERV1"))) {
                lines.put(new JSONObject(lines.getJSONObject(i).toString()).put("DOCNO", "1009"));
            }
        }
        MainActivity main = openMain();
        main.findViewById(R.id.btnNewPick).performClick();
        Intent launched = nextForResult(main);

        // Order 1002 already has slip 5001, and single pick refuses a second slip for it.
        shadowOf(main).receiveResult(launched, Activity.RESULT_OK, orderChosen("DEBSOR", "1002", "P01"));
        TestEnv.waitFor("refusal", () -> TestEnv.dialogText().contains("We Already Have Picking Slip For Document #1002"));
        TestEnv.dialog().findViewById(R.id.btnYes).performClick();

        shadowOf(main).receiveResult(launched, Activity.RESULT_OK, orderChosen("DEBSOR", "1009", "P01"));
        // Both lines of 1009 are rejected, so the dialog lists one reason for each line. No slip
        // is made: CURRENT_DOCNO stays empty and the server still has 2 headers.
        TestEnv.waitFor("E-0006", () -> TestEnv.dialogText().contains("No Stock Found On The Order Needing Picking!"));
        String reasons = TestEnv.dialogText();
        assertTrue(reasons, reasons.contains("Item[SERV1 - Delivery Charge] Is Not Allowed To Be Picked!"));
        assertTrue(reasons, reasons.contains("Item[GLUE1 - Wood Glue 500ml] Can Not Be Picked...OnHand Is ZERO or Less."));
        assertEquals("", env.prefs().getString("CURRENT_DOCNO", ""));
        assertEquals(2, data.getJSONArray("PICKSLIP_HDR").length());
        TestEnv.dialog().findViewById(R.id.btnYes).performClick();

        // Setting TIL 98 to "Y" and reloading the parameters allows services. Only SERV1 is
        // imported this time, because GLUE1 still has nothing on hand. The slip number 5002 is
        // free, since the refused import made no header.
        data.getJSONArray("USERS").getJSONObject(0).getJSONObject("TIL_PARAM").put("98", "Y");
        GLOBAL_SESSION.LoadLocalParameters(env.context, "PICK1");
        shadowOf(main).receiveResult(launched, Activity.RESULT_OK, orderChosen("DEBSOR", "1009", "P01"));
        assertEquals(PickingTerminalActivity.class.getName(), terminal(main));
        assertEquals("[SERV1]", serverLines(5002).toString());
    }
}
