/*
 * Robolectric test of the local orders list and its order details screen. It reloads slip 4001
 * through the main screen's old-pick result and waits for the CURRENT_DOCNO preference as the
 * signal that the reload has finished. It then lists the stored orders and opens one, and checks
 * the lines shown against a later import of another order and against a screen opened with no
 * order. The lines helper opens a details screen from an intent and returns all of its visible
 * text.
 */
package com.solrinix.gendopicking.view;

import static com.solrinix.gendopicking.MainScreenTest.nextForResult;
import static com.solrinix.gendopicking.MainScreenTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrinix.gendopicking.MainActivity;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PickUpsTest {
    private TestEnv env;

    @After
    public void tearDown() {
        env.stop();
    }

    // Reloading slip 4001 stores its delivery order; the local orders screen lists it and opens it with its own lines.
    @Test
    public void listsLocalOrdersAndOpensAnOrdersLines() throws Exception {
        env = TestEnv.ready();
        MainActivity main = openMain();
        main.findViewById(R.id.btnOldPick).performClick();
        // Answering the main screen's pending request with Status "0", the server's header for
        // slip 4001 and picker P02 drives the reload the same way the slip chooser would.
        shadowOf(main).receiveResult(nextForResult(main), Activity.RESULT_OK, new Intent().putExtra("Status", "0")
                .putExtra("PICKSLIP", GLOBAL_SESSION.connection.GetPickSlipHdr(4001)).putExtra("PICKER", "P02"));
        TestEnv.waitFor("the slip reloaded", () -> env.prefs().getString("CURRENT_DOCNO", "").equals("4001"));

        PickUpsActivity ups = Robolectric.buildActivity(PickUpsActivity.class).setup().get();
        TextView footer = ups.findViewById(R.id.txtFooter);
        // The footer counts the stored orders; exactly one is expected after the reload.
        TestEnv.waitFor("the orders", () -> footer.getText().toString().equals("Records 1"));
        RecyclerView orders = ups.findViewById(R.id.lstEvents);
        assertTrue(TestEnv.texts(orders).contains("DELIVERY ORDER"));
        orders.getChildAt(0).performClick();
        // The order tap starts the details screen for a result; its intent is reused below to
        // reopen the same order.
        ShadowActivity.IntentForResult next = shadowOf(ups).getNextStartedActivityForResult();
        assertEquals(PickUpDetailsActivity.class.getName(), next.intent.getComponent().getClassName());
        String text = lines(next.intent);
        assertTrue(text, text.contains("Order: 3001") && text.contains("HAMMER1 - Claw Hammer") && text.contains("SCREW5 - Screwdriver"));

        // Another order's lines, stored by a later import, are not shown as this order's.
        GLOBAL_SESSION.myDB.clearORDDetails();
        GLOBAL_SESSION.myDB.createORDDetail(GLOBAL_SESSION.connection.GetDocumentDetails("01", "01", "DEBQOT", "2001"));
        text = lines(next.intent);
        assertTrue(text, text.contains("Order: 3001"));
        assertFalse(text, text.contains("NUT10"));

        // Opened without an order: a pull to refresh reloads nothing and the missing-order error shows.
        PickUpDetailsActivity none = Robolectric.buildActivity(PickUpDetailsActivity.class).setup().get();
        // SwipeRefreshLayout has no public getter for its refresh listener, so reflection reads
        // its private field to fire a refresh the way a pull gesture would.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(none.findViewById(R.id.swiperefresh))).onRefresh();
        TestEnv.waitFor("the missing-order error", () -> TestEnv.dialogText().contains("Not Found From Local DB"));
    }

    private static String lines(Intent intent) {
        // A fresh screen is built on each call, so its lines are read again from the database's
        // current contents.
        PickUpDetailsActivity details = Robolectric.buildActivity(PickUpDetailsActivity.class, intent).setup().get();
        RecyclerView lines = details.findViewById(R.id.lstEvents);
        TestEnv.waitFor("the order lines", () -> lines.getAdapter() != null);
        // Settling after the adapter is attached lets the rows bind before their text is
        // collected.
        TestEnv.settle();
        return TestEnv.texts(details.getWindow().getDecorView());
    }
}
