/*
 * Robolectric tests for the serial-capture screen of a serial-tracked slip line. Before each test,
 * setUp builds the test environment and imports order 1001 through SlipFixture, keeping the pick
 * slip number in slip. Each check then reads the stored serials back from the local database under
 * that number. The tests wait on the "N Left" counter text because serial lookups finish
 * asynchronously.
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

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickSerialsTest {
    private TestEnv env;
    /**
     * Pick slip number returned by importOrder; serials() and the SlipFixture helpers use it to
     * find this slip's lines and serials.
     */
    private int slip;

    @Before
    public void setUp() throws Exception {
        env = TestEnv.ready();
        // importOrder uses the global connection and database, so it must run after
        // TestEnv.ready().
        slip = importOrder(env, "DEBSOR", "1001");
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /** Saving a serial-tracked line opens serial capture; typed and scanned serials are stored, one is deleted. */
    @Test
    public void serialsCapturedAndOneDeleted() {
        PickingTerminalActivity t = terminal();
        // Tapping the description of the DRILL1 row opens its quantity dialog; position finds the
        // row index from the stored line order.
        row(t, position(slip, "DRILL1", "")).findViewById(R.id.txtDesc).performClick();
        Dialog d = TestEnv.dialog();
        ((EditText) d.findViewById(R.id.txtBinLocation)).setText("B-01-1");
        ((EditText) d.findViewById(R.id.txtQty)).setText("2");
        d.findViewById(R.id.button).performClick();
        // A one-element array lets the waitFor lambda keep the started intent, because captured
        // locals must be effectively final.
        Intent[] open = new Intent[1];
        TestEnv.waitFor("the serial screen", () -> (open[0] = shadowOf(t).getNextStartedActivity()) != null);
        // The slip line handed to the serial screen carries the quantity just saved, 2, so two
        // serials are needed.
        assertEquals(2f, ((ORDPickSlipDet) open[0].getSerializableExtra("LINE")).PickQty, 0f);
        PickSerialsActivity s = open(PickSerialsActivity.class, open[0], "the serial list");
        TextView left = s.findViewById(R.id.txtTotal);
        assertEquals("2 Left", left.getText().toString());
        enter(s.findViewById(R.id.edtStockcode), "DRL-001");
        TestEnv.waitFor("one serial", () -> left.getText().toString().equals("1 Left"));
        // Sends the code as a scanner broadcast instead of typing it, so both input paths are
        // covered.
        scan("DRL-002");
        TestEnv.waitFor("two serials", () -> left.getText().toString().equals("0 Left"));
        // Deleting row 0 removes DRL-001, which leaves DRL-002 as the only stored serial.
        row(s, 0).findViewById(R.id.btnDelete).performClick();
        TestEnv.waitFor("one deleted", () -> left.getText().toString().equals("1 Left"));
        assertEquals("DRL-002", serials().get(0).SerialNo);
    }

    /** Each serial check in turn; only an open (or returned) serial is stored; a failed lookup ends the loading state. */
    @Test
    public void eachSerialCheck() {
        ORDPickSlipDet drill = line(slip, "DRILL1", "");
        // The line is opened directly with an in-memory quantity of 2, which skips the terminal
        // and its quantity dialog.
        drill.PickQty = 2;
        PickSerialsActivity s = open(PickSerialsActivity.class,
                new Intent(env.context, PickSerialsActivity.class).putExtra("LINE", drill), "the serial list");
        EditText field = s.findViewById(R.id.edtStockcode);
        // Each pair is a serial and the refusal text expected for it; each dialog is dismissed so
        // dialogText reads the next one.
        String[][] refused = {{"DRL-004", "Serial Number Is Not Open!!"}, {"DRL-005", "Serial Number Already Sold!!"},
                {"DRL-006", "Serial Number Was Picked On Slip 5001!!"}, {"DRL-S01", "Serial Number Is Not Part Of Cordless Drill 18V!!"},
                {"HAM-001", "Serial Number Is Not Part Of Cordless Drill 18V!!"}, {"DRL-999", "Serial Number Not Found!!"}};
        for (String[] c : refused) {
            enter(field, c[0]);
            TestEnv.waitFor(c[0] + " refused", () -> TestEnv.dialogText().contains(c[1]));
            TestEnv.dialog().dismiss();
        }
        // None of the refused serials may be written to the local table.
        assertTrue(serials().isEmpty());
        enter(field, "DRL-003");
        TextView left = s.findViewById(R.id.txtTotal);
        TestEnv.waitFor("the returned serial accepted", () -> left.getText().toString().equals("1 Left"));
        assertEquals("DRL-003", serials().get(0).SerialNo);

        // With the server stopped, the next lookup fails and must still end the loading overlay.
        env.server.stop();
        enter(field, "DRL-007");
        TestEnv.waitFor("the failed lookup", () -> TestEnv.dialog() != null);
        // Comparing against VISIBLE lets both GONE and INVISIBLE pass.
        assertNotEquals(View.VISIBLE, s.findViewById(R.id.statusOverlay).getVisibility());
    }

    /**
     * Serials stored for DRILL1 (empty link code) on this slip, under company and branch "01".
     */
    private List<ORDPickSlipSerials> serials() {
        return GLOBAL_SESSION.myDB.getORDPickSlipSerials("01", "01", slip, "DRILL1", "");
    }
}
