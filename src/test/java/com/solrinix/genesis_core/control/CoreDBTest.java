/*
 * Exercises the CoreDB held in GLOBAL_SESSION.myDB directly, with no server calls. Small factory
 * helpers build the rows, which are written and then read back through the matching getters. The
 * helpers fix company and branch to "01" and vary only the fields a key or look-up uses, so each
 * assertion shows which fields pick a row. The tests check when a write replaces, updates in place
 * or appends. They also check that deletes touch only rows of the given key, and the order in
 * which rows come back.
 */
package com.solrinix.genesis_core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;
import com.solrinix.genesis_core.model.TempKitItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The local database (GLOBAL_SESSION.myDB): replace, insert-or-update, delete-by-key and row-order rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreDBTest {
    private TestEnv env;
    private CoreDB db;

    @Before
    public void setUp() throws Exception {
        env = TestEnv.ready();
        // The database belongs to the session TestEnv.ready() prepares; a new environment is
        // started for every test.
        db = GLOBAL_SESSION.myDB;
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /**
     * Every line belongs to order DEBSOR 1001, so only stock code, link code and quantity vary.
     */
    private static DOCDetails orderLine(String stock, String link, float qty) {
        DOCDetails d = new DOCDetails();
        d.CO = "01";
        d.BRANCH = "01";
        d.TXTP = "DEBSOR";
        d.DOCNO = "1001";
        d.STOCKCODE = stock;
        d.LINKCODE = link;
        d.QUANTITY = qty;
        return d;
    }

    private static ORDPickSlipDet slipLine(int slip, String stock, String link, float picked) {
        ORDPickSlipDet d = new ORDPickSlipDet();
        d.CO = "01";
        d.Branch = "01";
        d.PickSlipNo = slip;
        d.StockCode = stock;
        d.LinkCode = link;
        d.PickQty = picked;
        return d;
    }

    /**
     * TXTP is always "PICKSLIP", and DOCNO carries the slip number as text.
     */
    private static TempKitItem kit(String docNo, String parent, String stock, String link, float qty) {
        TempKitItem k = new TempKitItem();
        k.CO = "01";
        k.BRANCH = "01";
        k.TXTP = "PICKSLIP";
        k.DOCNO = docNo;
        k.PARENT = parent;
        k.STOCKCODE = stock;
        k.LINKCODE = link;
        k.QUANTITY = qty;
        return k;
    }

    /**
     * The stock code is fixed to DRILL1; link code is left unset unless the caller sets it.
     */
    private static ORDPickSlipSerials serial(int slip, String serialNo) {
        ORDPickSlipSerials s = new ORDPickSlipSerials();
        s.CO = "01";
        s.Branch = "01";
        s.PickSlipNo = slip;
        s.StockCode = "DRILL1";
        s.SerialNo = serialNo;
        return s;
    }

    /**
     * Renders each line as stock/link=quantity, with floats printed as in "3.0", so order and
     * values compare as one string.
     */
    private static String keys(List<ORDPickSlipDet> rows) {
        return rows.stream().map(d -> d.StockCode + "/" + d.LinkCode + "=" + d.PickQty).collect(Collectors.joining(","));
    }

    // Order lines are replaced per import; headers upsert by key; empty link finds the link-less row first.
    @Test
    public void orderTablesReplaceAndUpsert() {
        db.createORDDetail(Arrays.asList(orderLine("OLD1", "", 1)));
        // Clearing removes the OLD1 line, so it is absent from the read below.
        db.clearORDDetails();
        db.createORDDetail(Arrays.asList(orderLine("BOLT10", "BOLT10-BX", 2), orderLine("BOLT10", "", 5), orderLine("NUT10", "", 10)));
        // Writing the same three lines twice still leaves three, so a create replaces the order's
        // lines rather than appending.
        db.createORDDetail(Arrays.asList(orderLine("BOLT10", "BOLT10-BX", 2), orderLine("BOLT10", "", 5), orderLine("NUT10", "", 10)));
        List<DOCDetails> lines = db.getORDDetails("1001", "DEBSOR", "01", "01");
        assertEquals(Arrays.asList("BOLT10/BOLT10-BX", "BOLT10/", "NUT10/"),
                lines.stream().map(d -> d.STOCKCODE + "/" + d.LINKCODE).collect(Collectors.toList()));
        // An empty link finds the link-less BOLT10 row (5), not the BOLT10-BX row (2).
        assertEquals(5f, db.getORDDetail("01", "01", "1001", "DEBSOR", "BOLT10", "").QUANTITY, 0.001);
        assertEquals(2f, db.getORDDetail("01", "01", "1001", "DEBSOR", "BOLT10", "BOLT10-BX").QUANTITY, 0.001);
        assertNull(db.getORDDetail("01", "01", "1001", "DEBSOR", "GLUE1", ""));

        DOCHeader h = new DOCHeader();
        h.CO = "01";
        h.BRANCH = "01";
        h.TXTP = "DEBQOD";
        h.DOCNO = "3001";
        h.NAME = "Acme Hardware";
        h.STATUS = "1";
        // The first write inserts and the second updates the same key to status 2; the DEBSOR
        // write with the same number is a separate row, since TXTP is part of the key.
        assertTrue(db.updateORDHeader(h));
        h.STATUS = "2";
        assertTrue(db.updateORDHeader(h));
        h.DOCNO = "3002";
        h.NAME = "Bolt Builders";
        assertTrue(db.updateORDHeader(h));
        h.TXTP = "DEBSOR";
        assertTrue(db.updateORDHeader(h));
        assertEquals(Arrays.asList("3001", "3002"),
                db.getORDHeaders("", "DEBQOD", "2").stream().map(x -> x.DOCNO).collect(Collectors.toList()));
        // The text "bolt" matches the header named with a capital B, so the match ignores case.
        assertEquals(Arrays.asList("3002"),
                db.getORDHeaders("bolt", "DEBQOD", "2").stream().map(x -> x.DOCNO).collect(Collectors.toList()));
        // No status 1 row is left, showing 3001 was updated rather than duplicated.
        assertTrue(db.getORDHeaders("", "DEBQOD", "1").isEmpty());

        ORDPickSlipHdr sh = new ORDPickSlipHdr();
        sh.CO = "01";
        sh.Branch = "01";
        sh.PickSlipNo = 5002;
        sh.Picker = "P01";
        assertTrue(db.updateORDPickSlipHdr(sh));
        sh.Picker = "P02";
        assertTrue(db.updateORDPickSlipHdr(sh));
        assertEquals("P02", db.getORDPickSlipHdr("01", "01", 5002).Picker);
        // The header is keyed by company, branch and number, so the same number in branch 02 finds
        // nothing.
        assertNull(db.getORDPickSlipHdr("01", "02", 5002));
        assertNull(db.getSYSBRSHARE("01", "01"));
    }

    // Slip lines and serials update in place by identity, append when new, delete by key only.
    @Test
    public void slipLinesAndSerialsKeepOrderAndKeys() {
        db.createORDPickSlipDet(Arrays.asList(slipLine(5002, "BOLT10", "BOLT10-BX", 0), slipLine(5002, "BOLT10", "", 0),
                slipLine(5002, "NUT10", "", 0), slipLine(5003, "NUT10", "", 9)));
        // The BOLT10 link-less line is updated in place to 3, and the GLUE1 line, being new, is
        // appended at the end.
        db.updateORDPickSlipDet_ID(slipLine(5002, "BOLT10", "", 3));
        db.updateORDPickSlipDet_ID(slipLine(5002, "GLUE1", "", 1));
        assertEquals("BOLT10/BOLT10-BX=0.0,BOLT10/=3.0,NUT10/=0.0,GLUE1/=1.0", keys(db.getORDPickSlipDets("01", "01", 5002)));
        assertEquals(3f, db.getORDPickSlipDet("01", "01", 5002, "BOLT10", "").PickQty, 0.001);
        assertEquals("BOLT10-BX", db.getORDPickSlipDet("01", "01", 5002, "BOLT10", "BOLT10-BX").LinkCode);
        // A link that no row has gives null rather than falling back to another row.
        assertNull(db.getORDPickSlipDet("01", "01", 5002, "BOLT10", "OTHER"));

        // The deleted line carries quantity 0 against the stored 3, yet is removed, so quantity is
        // not part of the key.
        db.deleteORDPickSlipDet(slipLine(5002, "BOLT10", "", 0));
        assertEquals("BOLT10/BOLT10-BX=0.0,NUT10/=0.0,GLUE1/=1.0", keys(db.getORDPickSlipDets("01", "01", 5002)));
        // Deleting by slip empties slip 5002 and leaves 5003's line alone.
        db.deleteORDPickSlipDet("01", "01", 5002);
        assertTrue(db.getORDPickSlipDets("01", "01", 5002).isEmpty());
        assertEquals("NUT10/=9.0", keys(db.getORDPickSlipDets("01", "01", 5003)));

        db.updateORDPickSlipSerial(serial(5002, "DRL-001"));
        db.updateORDPickSlipSerial(serial(5002, "DRL-002"));
        // Writing DRL-001 again keeps one row, not two.
        db.updateORDPickSlipSerial(serial(5002, "DRL-001"));
        db.updateORDPickSlipSerial(serial(5003, "DRL-003"));
        ORDPickSlipSerials set = serial(5002, "DRL-S01");
        set.LinkCode = "DRILL1-SET";
        db.updateORDPickSlipSerial(set);
        // Here an empty link returns only link-less serials, so DRL-S01 with its set link is left
        // out.
        assertEquals(Arrays.asList("DRL-001", "DRL-002"), db.getORDPickSlipSerials("01", "01", 5002, "DRILL1", "")
                .stream().map(s -> s.SerialNo).collect(Collectors.toList()));
        // Looking up by slip alone returns all three serials of 5002.
        assertEquals(3, db.getORDPickSlipSerials("01", "01", 5002).size());
        db.deleteORDPickSlipSerial(serial(5002, "DRL-001"));
        assertEquals(Arrays.asList("DRL-002", "DRL-S01"), db.getORDPickSlipSerials("01", "01", 5002)
                .stream().map(s -> s.SerialNo).collect(Collectors.toList()));
        assertEquals(1, db.getORDPickSlipSerials("01", "01", 5003).size());
    }

    // Kit rows by parent in order, component look-ups (empty link = any, link-less first), upsert and delete per slip.
    @Test
    public void kitItemsByParentAndComponent() {
        // Five items, three of them under KIT1 on slip 5002, the linked SCREW5 row written first.
        db.createKitItems(Arrays.asList(kit("5002", "KIT1", "SCREW5", "SCREW5-PK", 2), kit("5002", "KIT1", "HAMMER1", "", 1),
                kit("5002", "KIT1", "SCREW5", "", 2), kit("5002", "KIT2", "SCREW5", "", 4), kit("5003", "KIT1", "HAMMER1", "", 1)));
        // Rows by parent come back in insertion order, the linked SCREW5 row first.
        assertEquals(Arrays.asList("SCREW5-PK", "HAMMER1", "SCREW5"), db.getKitItems("01", "01", "PICKSLIP", "5002", "KIT1")
                .stream().map(k -> k.LINKCODE.isEmpty() ? k.STOCKCODE : k.LINKCODE).collect(Collectors.toList()));
        // Unlike serials, an empty link here matches any link; link-less rows of both parents come
        // ahead of the linked row, though it was written first.
        List<TempKitItem> screws = db.getKitItems("01", "01", "PICKSLIP", "5002", "SCREW5", "");
        assertEquals(Arrays.asList("KIT1/", "KIT2/", "KIT1/SCREW5-PK"),
                screws.stream().map(k -> k.PARENT + "/" + k.LINKCODE).collect(Collectors.toList()));
        assertEquals(1, db.getKitItems("01", "01", "PICKSLIP", "5002", "SCREW5", "SCREW5-PK").size());
        // With a parent given, the empty link picks the link-less SCREW5 row over the linked one.
        assertEquals("", db.getKitItem("01", "01", "PICKSLIP", "5002", "KIT1", "SCREW5", "").LINKCODE);
        assertNull(db.getKitItem("01", "01", "PICKSLIP", "5002", "KIT2", "HAMMER1", ""));

        TempKitItem hammer = kit("5002", "KIT1", "HAMMER1", "", 1);
        hammer.CAPTURE_QTY = 1;
        // Same parent, stock and link, so the HAMMER1 row is updated in place: KIT1 keeps three
        // rows and its second gets CAPTURE_QTY 1.
        db.updateKitItem_ID(hammer);
        // KIT2 had no HAMMER1, so this row is added and KIT2 grows to two rows.
        db.updateKitItem_ID(kit("5002", "KIT2", "HAMMER1", "", 3));
        List<TempKitItem> kit1 = db.getKitItems("01", "01", "PICKSLIP", "5002", "KIT1");
        assertEquals(3, kit1.size());
        assertEquals(1f, kit1.get(1).CAPTURE_QTY, 0.001);
        assertEquals(2, db.getKitItems("01", "01", "PICKSLIP", "5002", "KIT2").size());

        // Deleting by slip clears every kit row of 5002 while slip 5003's row remains.
        db.deleteKitItems("01", "01", "PICKSLIP", "5002");
        assertTrue(db.getKitItems("01", "01", "PICKSLIP", "5002", "HAMMER1", "").isEmpty());
        assertEquals(1, db.getKitItems("01", "01", "PICKSLIP", "5003", "KIT1").size());
    }
}
