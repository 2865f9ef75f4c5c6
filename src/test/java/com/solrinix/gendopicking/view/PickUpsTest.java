package com.solrinix.gendopicking.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DOCHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickUpsTest {
    private TestEnv env;

    @After
    public void tearDown() {
        env.stop();
    }

    private static DOCHeader header(String txtp, String docNo, String status) {
        DOCHeader h = new DOCHeader();
        h.CO = "01";
        h.BRANCH = "01";
        h.TXTP = txtp;
        h.DOCNO = docNo;
        h.ACCOUNT = "ACME01";
        h.NAME = "Acme Hardware";
        h.STATUS = status;
        return h;
    }

    @Test // Job 23: the local order headers are listed and a tapped order opens with its lines.
    public void listsLocalOrdersAndOpensAnOrdersLines() throws Exception {
        env = TestEnv.ready();
        GLOBAL_SESSION.myDB.updateORDHeader(header("DEBQOD", "3001", "2"));
        GLOBAL_SESSION.myDB.updateORDHeader(header("DEBSOR", "1001", "1"));
        GLOBAL_SESSION.myDB.createORDDetail(GLOBAL_SESSION.connection.GetDocumentDetails("01", "01", "DEBQOT", "2001"));
        PickUpsActivity ups = Robolectric.buildActivity(PickUpsActivity.class).setup().get();
        TextView footer = ups.findViewById(R.id.txtFooter);
        TestEnv.waitFor("the orders", () -> footer.getText().toString().equals("Records 1"));
        RecyclerView orders = ups.findViewById(R.id.lstEvents);
        assertTrue(TestEnv.texts(orders).contains("DELIVERY ORDER"));
        orders.getChildAt(0).performClick();
        ShadowActivity.IntentForResult next = shadowOf(ups).getNextStartedActivityForResult();
        assertEquals(PickUpDetailsActivity.class.getName(), next.intent.getComponent().getClassName());

        PickUpDetailsActivity details = Robolectric.buildActivity(PickUpDetailsActivity.class, next.intent).setup().get();
        RecyclerView lines = details.findViewById(R.id.lstEvents);
        TestEnv.waitFor("the order lines", () -> lines.getAdapter() != null);
        TestEnv.settle();
        String text = TestEnv.texts(details.getWindow().getDecorView());
        assertTrue(text, text.contains("Order: 3001") && text.contains("NUT10 - Nut M10") && text.contains("BOLT10 - Bolt M10 x 50"));
    }
}
