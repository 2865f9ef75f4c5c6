/*
 * Calls the ERPConnection held in GLOBAL_SESSION.connection against the test environment's server
 * and checks returned rows, status pairs and paging fields. setUp starts a ready environment
 * before each test and tearDown stops it afterwards. The tests read fixture data served there: two
 * pickers, orders 1001, 1002 and 2001, slips 4001 and 5001, and stock such as BOLT10, DRILL1 and
 * KIT1. Many calls return a SparseArray whose key 0 holds a status code, "0" on success, and key 1
 * a message. Failures also leave text in ErrorMessage, which the next successful call empties.
 * Search calls set PAGE_NUM and TOTAL_PAGES as a side effect, so those fields are read right after
 * the call they describe.
 */
package com.solrinix.genesis_core.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.SparseArray;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.model.CodeMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;
import com.solrinix.genesis_core.model.STKKitMaster;
import com.solrinix.genesis_core.model.StkMaster;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The server calls the jobs make through GLOBAL_SESSION.connection, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private TestEnv env;
    private ERPConnection c;

    @Before
    public void setUp() throws Exception {
        env = TestEnv.ready();
        // One shared connection, so ErrorMessage, PAGE_NUM and TOTAL_PAGES carry over from call to
        // call within a test.
        c = GLOBAL_SESSION.connection;
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /**
     * Maps rows to one string key each, in row order, so whole result lists compare in a single
     * assertion.
     */
    private static <T> List<String> codes(List<T> rows, java.util.function.Function<T, String> f) {
        return rows.stream().map(f).collect(Collectors.toList());
    }

    /**
     * Builds a line of order 1001 for the given slip; slip 0 is used for lines of a slip the
     * server has not numbered yet.
     */
    private static ORDPickSlipDet line(int slip, String stock, float ord, float picked) {
        ORDPickSlipDet d = new ORDPickSlipDet();
        d.CO = "01";
        d.Branch = "01";
        d.PickSlipNo = slip;
        d.Account = "ACME01";
        d.DocNo = "1001";
        d.TxTp = "DEBSOR";
        d.StockCode = stock;
        d.OrdQty = ord;
        d.PickQty = picked;
        d.Unit = 1;
        return d;
    }

    // Picker, order, slip and stock searches page with PAGE_NUM/TOTAL_PAGES; errors leave ErrorMessage, the next call clears it.
    @Test
    public void searchesPageAndReportErrors() throws Exception {
        // Page 1 with one row per page: two pickers at one per page give TOTAL_PAGES 2.
        List<CodeMaster> page1 = c.GetCodeMasters("BRCPIK", "", "", 1, 1, true);
        assertEquals(Collections.singletonList("P01"), codes(page1, m -> m.Code));
        assertEquals(1, c.PAGE_NUM);
        assertEquals(2, c.TOTAL_PAGES);
        // The same call for page 2 returns the second picker and moves PAGE_NUM to 2.
        assertEquals(Collections.singletonList("P02"), codes(c.GetCodeMasters("BRCPIK", "", "", 2, 1, true), m -> m.Code));
        assertEquals(2, c.PAGE_NUM);
        // The search text narrows the list to P02, and one row with 12 per page gives TOTAL_PAGES
        // 1.
        assertEquals(Collections.singletonList("P02"), codes(c.GetCodeMasters("BRCPIK", "mary", "", 1, 12, true), m -> m.Code));
        assertEquals(1, c.TOTAL_PAGES);

        String[] types = {"DEBQOD", "DEBSOR", "DEBQOT"};
        String[] statuses = {"0", "1", "5"};
        List<DOCHeader> orders = c.SearchOrdersPicking(types, statuses, "", "Y", 1, 12, true);
        assertEquals(Arrays.asList("1001", "2001"), codes(orders, h -> h.DOCNO));
        // DETAILLINES is a string; "7" matches the seven lines GetDocumentDetails returns for 1001
        // in importReads.
        assertEquals("7", orders.get(0).DETAILLINES);
        assertEquals(Collections.singletonList("2001"),
                codes(c.SearchOrdersPicking(new String[]{"DEBQOT"}, statuses, "", "Y", 1, 12, true), h -> h.DOCNO));
        // A two-word search text still finds just order 1001.
        assertEquals(Collections.singletonList("1001"),
                codes(c.SearchOrdersPicking(types, statuses, "acme po-7781", "Y", 1, 12, true), h -> h.DOCNO));

        // Slips come back with the higher number first, 5001 ahead of 4001.
        assertEquals(Arrays.asList("5001", "4001"),
                codes(c.GetPickSlipHdrs("", 1, 12, true, new String[]{"0", "1"}), h -> String.valueOf(h.PickSlipNo)));
        assertTrue(c.GetPickSlipHdrs("", 1, 12, true, new String[]{"5"}).isEmpty());

        // Paged as page 2 of size 1; two matching rows give TOTAL_PAGES 2, and that page holds the
        // BOLT10-BX row with 10 on hand.
        List<StkMaster> bolts = c.SearchStock("CASH", "01", "01", "bolt", false, false, false, false, false, true, 2, 1, true);
        assertEquals(2, c.TOTAL_PAGES);
        assertEquals("BOLT10-BX", bolts.get(0).LinkCode);
        assertEquals(10f, bolts.get(0).OnHand, 0.001);
        // With paging off (0, 0, false) TOTAL_PAGES stays 0; the scanned code resolves to the
        // BOLT10-BX row.
        List<StkMaster> scanned = c.SearchStock("CASH", "01", "01", "6001000000028", true, false, false, false, false, true, 0, 0, false);
        assertEquals(Collections.singletonList("BOLT10-BX"), codes(scanned, s -> s.LinkCode));
        assertEquals(0, c.TOTAL_PAGES);
        assertEquals(2, c.SearchStock("CASH", "01", "01", "bolt m10", true, false, false, false, false, true, 0, 0, false).size());

        // Changing the server's stored client code makes it refuse this connection's requests.
        env.server.data().put("CLIENT_CODE", "OTHER");
        // A refused list call returns an empty list, while a refused single read throws, as the
        // try block shows.
        assertTrue(c.GetCodeMasters("BRCPIK", "", "", 1, 12, true).isEmpty());
        assertTrue(c.ErrorMessage.toString(), c.ErrorMessage.toString().contains("Not Registered"));
        try {
            c.GetPickSlipHdr(5001);
            fail("a refused single read throws");
        } catch (Exception expected) {
            assertTrue(c.ErrorMessage.length() > 0);
        }
        // Restoring the client code lets the next call succeed, which empties ErrorMessage.
        env.server.data().put("CLIENT_CODE", TestEnv.CLIENT);
        assertEquals(2, c.GetCodeMasters("BRCPIK", "", "", 1, 12, true).size());
        assertEquals("", c.ErrorMessage.toString());
    }

    // Reads an import makes (order, lines, slip sums, stock master, balance, kits, share branch, serials).
    @Test
    public void importReads() throws Exception {
        assertEquals("01", c.GetSYSBRSHARE().SHSTK);
        assertEquals("01", c.GetOrder("DEBSOR", "1001").WH);
        // An unknown order gives null rather than an exception.
        assertNull(c.GetOrder("DEBSOR", "9999"));
        // Order 1001 has no slips yet; 1002 already has slip 5001.
        assertTrue(c.GetPickSlipHdrs("DEBSOR", "1001", 1, 100, false).isEmpty());
        assertEquals(5001, c.GetPickSlipHdrs("DEBSOR", "1002", 1, 100, false).get(0).PickSlipNo);

        List<DOCDetails> lines = c.GetDocumentDetails("01", "01", "DEBSOR", "1001");
        // BOLT10 appears twice, once plain and once as the BOLT10-BX link line with 10 units.
        assertEquals(Arrays.asList("BOLT10", "BOLT10", "NUT10", "DRILL1", "KIT1", "SERV1", "GLUE1"), codes(lines, d -> d.STOCKCODE));
        assertEquals("BOLT10-BX", lines.get(1).LINKCODE);
        assertEquals(10f, lines.get(1).UNITS, 0.001);
        // The order line's bin is empty even though the stock master below lists A-02-1 for NUT10.
        assertEquals("", lines.get(2).BinLocation);
        assertEquals("S", lines.get(5).STOCKTYPE);
        List<DOCDetails> picked = c.GetDocumentDetails("01", "01", "DEBSOR", "1002");
        assertEquals(2f, picked.get(0).PickQty, 0.001);

        // The slip number passed is left out of the sums: with 0 every slip counts, while 5001,
        // the only slip of order 1002, leaves nothing.
        List<ORDPickSlipDet> sums = c.GetPickSlipDet_SUMs("01", "01", "DEBSOR", "1002", 0);
        assertEquals(Arrays.asList("BOLT10", "DRILL1"), codes(sums, d -> d.StockCode));
        assertEquals(2f, sums.get(0).PickQty, 0.001);
        assertTrue(c.GetPickSlipDet_SUMs("01", "01", "DEBSOR", "1002", 5001).isEmpty());
        assertEquals(2, c.GetPickSlipDets("01", "01", "DEBSOR", "1002", 5001).size());
        // The final number takes part in the match: 4 finds the BOLT10 line of slip 5001, 5 finds
        // nothing.
        assertEquals(2f, c.GetPickSlipDet_SUM("DEBSOR", "1002", 0, "BOLT10", "", 4f).PickQty, 0.001);
        assertNull(c.GetPickSlipDet_SUM("DEBSOR", "1002", 5001, "BOLT10", "", 4f));
        assertEquals(2f, c.GetPickSlipDet("DEBSOR", "1002", 5001, "BOLT10", "", 4f).PickQty, 0.001);
        assertNull(c.GetPickSlipDet("DEBSOR", "1002", 5001, "BOLT10", "", 5f));

        StkMaster nut = c.SearchStkMaster("NUT10", "", false);
        assertEquals("A-02-1", nut.Binlocation);
        assertEquals(0f, nut.OnHand, 0.001);
        assertEquals("Y", c.SearchStkMaster("DRILL1", "", false).SerialTrack);
        assertNull(c.SearchStkMaster("NOPE", "", false));
        // Balances are per warehouse: GLUE1 has 0 in 01 and 20 in 02.
        assertEquals(100f, c.getSTKBalance("BOLT10", "01", 0).OnHand, 0.001);
        assertEquals(0f, c.getSTKBalance("GLUE1", "01", 0).OnHand, 0.001);
        assertEquals(20f, c.getSTKBalance("GLUE1", "02", 0).OnHand, 0.001);
        // SERV1, whose order line has STOCKTYPE "S", has no balance row and gives null.
        assertNull(c.getSTKBalance("SERV1", "01", 0));

        List<STKKitMaster> kit = c.GetStockKits("01", "01", "KIT1");
        // Kit components come back in the order HAMMER1, SCREW5.
        assertEquals(Arrays.asList("HAMMER1", "SCREW5"), codes(kit, k -> k.KitStockCode));
        assertEquals(2f, kit.get(1).KitQty, 0.001);
        assertEquals("Y", kit.get(1).KitProdItem);

        assertEquals("INV-9002", c.GetSTKSerial("DRL-005").DEBDocNo);
        assertEquals("POSART", c.GetSTKSerial("DRL-003").RetnTxTp);
        // An unknown serial gives null.
        assertNull(c.GetSTKSerial("NO-SUCH"));
    }

    // SavePicking creates a slip numbered by the server, updates it, reads back; SaveOrderStatus.
    @Test
    public void savePickingAndOrderStatus() throws Exception {
        ORDPickSlipHdr hdr = new ORDPickSlipHdr();
        hdr.CO = "01";
        hdr.Branch = "01";
        hdr.Account = "ACME01";
        hdr.DocNo = "1001";
        hdr.TxTp = "DEBSOR";
        hdr.Picker = "P01";
        hdr.Status = "0";
        hdr.WH = "01";
        // The header's PickSlipNo is still 0, so this save creates a slip; key 2 returns the
        // number the server gave it, 5002.
        SparseArray<String> saved = c.SavePicking(hdr, Arrays.asList(line(0, "BOLT10", 5, 0), line(0, "DRILL1", 2, 0)),
                Collections.emptyList(), "3", "Y");
        // Key 1 is the assertion message, so a failure shows the server's text.
        assertEquals(saved.get(1), "0", saved.get(0));
        assertEquals("5002", saved.get(2));
        // The header must carry the new number, or the next SavePicking would create another slip.
        hdr.PickSlipNo = 5002;
        ORDPickSlipHdr back = c.GetPickSlipHdr(5002);
        assertEquals("P01", back.Picker);
        assertEquals("PICK1", back.CreateUser);

        ORDPickSlipSerials sn = new ORDPickSlipSerials();
        sn.CO = "01";
        sn.Branch = "01";
        sn.PickSlipNo = 5002;
        sn.DocNo = "1001";
        sn.TxTp = "DEBSOR";
        sn.StockCode = "DRILL1";
        sn.SerialNo = "DRL-001";
        // The picker is changed here, yet the read-back below still shows P01, so this update
        // leaves the stored picker as it was.
        hdr.Picker = "P02";
        SparseArray<String> upd = c.SavePicking(hdr, Arrays.asList(line(5002, "BOLT10", 5, 3), line(5002, "DRILL1", 2, 1)),
                Collections.singletonList(sn), "3", "N");
        assertEquals(upd.get(1), "0", upd.get(0));
        assertEquals("P01", c.GetPickSlipHdr(5002).Picker);
        List<ORDPickSlipDet> dets = c.GetPickSlipDets("01", "01", "DEBSOR", "1001", 5002);
        assertEquals(2, dets.size());
        assertEquals(3f, dets.get(0).PickQty, 0.001);
        // The sum over all slips of order 1001 is the 3 just saved on slip 5002.
        assertEquals(3f, c.GetPickSlipDet_SUM("DEBSOR", "1001", 0, "BOLT10", "", 5f).PickQty, 0.001);
        // The slip passed is left out: leaving out 5002 finds no other slip holding DRL-001,
        // leaving out 5001 finds it on 5002, and DRL-006 is already on slip 5001.
        assertNull(c.GetSerialPicked_Count(5002, "DRILL1", "", "DRL-001"));
        assertEquals(5002, c.GetSerialPicked_Count(5001, "DRILL1", "", "DRL-001").PickSlipNo);
        assertEquals(5001, c.GetSerialPicked_Count(5002, "DRILL1", "", "DRL-006").PickSlipNo);

        sn.SerialNo = "DRL-006";
        // DRL-006 belongs to slip 5001, so saving it on 5002 is refused with E-402, and
        // ErrorMessage holds the same message.
        SparseArray<String> taken = c.SavePicking(hdr, dets, Collections.singletonList(sn), "3", "N");
        assertEquals("E-402", taken.get(0));
        assertEquals(taken.get(1), c.ErrorMessage.toString());
        hdr.PickSlipNo = 0;
        assertEquals("E-406", c.SavePicking(hdr, dets, Collections.emptyList(), "9", "Y").get(0));

        hdr.PickSlipNo = 5002;
        // Status "5" records the signed-in user as CloseUser; saving the slip again afterwards is
        // refused with E-403.
        hdr.Status = "5";
        assertEquals("0", c.SavePicking(hdr, dets, Collections.emptyList(), "3", "Y").get(0));
        assertEquals("PICK1", c.GetPickSlipHdr(5002).CloseUser);
        assertEquals("E-403", c.SavePicking(hdr, dets, Collections.emptyList(), "3", "Y").get(0));

        assertEquals("0", c.SaveOrderStatus("DEBSOR", "1001", "2", "Y").get(0));
        assertEquals("2", c.GetOrder("DEBSOR", "1001").STATUS);
        // After 1001 moves to status 2, a search for status 1 finds only 2001.
        assertEquals(Collections.singletonList("2001"),
                codes(c.SearchOrdersPicking(new String[]{"DEBSOR", "DEBQOT"}, new String[]{"1"}, "", "Y", 1, 12, true), h -> h.DOCNO));
        assertNotEquals("0", c.SaveOrderStatus("DEBSOR", "9999", "2", "Y").get(0));
    }

    /**
     * Arguments come in pairs, description then data; an odd count throws on the last pair. Keys
     * are separate in-memory streams, so two equal payloads still make two entries.
     */
    private static ListMultimap<InputStream, String> images(String... descAndData) {
        ListMultimap<InputStream, String> images = ArrayListMultimap.create();
        for (int i = 0; i < descAndData.length; i += 2) {
            images.put(new ByteArrayInputStream(descAndData[i + 1].getBytes()), descAndData[i]);
        }
        return images;
    }

    private static String imageUrl(int recId) {
        // Plain concatenation, so ServerURL must end in a slash.
        return GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID + "/SYSDOCIMGDETAILS/" + recId
                + "?client=" + GLOBAL_SESSION.SERVER_CODE + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH;
    }

    // savePOD uploads (replacing or adding), GetPODFiles lists them, the V1/LOCAL-IMAGE URL gives the bytes.
    @Test
    public void photosUploadListAndDownload() throws Exception {
        // true replaces the images already stored for slip 5001; two are sent here.
        SparseArray<String> first = c.savePOD(true, "01", "01", "DEBPIK", "5001", "BOLT02", "", images("front", "AAA", "back", "BBBB"),
                "", "", "", Utils.dateFormat.format(new java.util.Date()), "");
        assertEquals(first.get(1), "0", first.get(0));
        List<JSONObject> files = c.GetPODFiles("DEBPIK", "5001");
        assertEquals(Arrays.asList("front", "back"), codes(files, f -> Utils.JSON_String(f, "DESCRIPTION")));
        // The second file's RECID gives a URL whose bytes are exactly the uploaded data.
        assertArrayEquals("BBBB".getBytes(), Utils.getImageBytes(imageUrl(Utils.JSON_Int(files.get(1), "RECID"))));

        // Replacing again leaves only the one new image.
        assertEquals("0", c.savePOD(true, "01", "01", "DEBPIK", "5001", "BOLT02", "", images("only", "CC"), "", "", "", "", "").get(0));
        files = c.GetPODFiles("DEBPIK", "5001");
        assertEquals(Collections.singletonList("only"), codes(files, f -> Utils.JSON_String(f, "DESCRIPTION")));
        assertArrayEquals("CC".getBytes(), Utils.getImageBytes(imageUrl(Utils.JSON_Int(files.get(0), "RECID"))));
        // false adds to the stored images, so the count becomes 2.
        assertEquals("0", c.savePOD(false, "01", "01", "DEBPIK", "5001", "BOLT02", "", images("more", "DD"), "", "", "", "", "").get(0));
        assertEquals(2, c.GetPODFiles("DEBPIK", "5001").size());
        assertTrue(c.GetPODFiles("DEBPIK", "5002").isEmpty());
        try {
            // An unknown record id comes back as an IOException whose message holds the HTTP
            // status 404.
            Utils.getImageBytes(imageUrl(999));
            fail("an unknown image is an HTTP error");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    // Register, SignIn, the licence refusal, SignOut, Ping; a refused sign-in throws, an unreachable server is E-CONN.
    @Test
    public void registerSignInLicenceSignOut() throws Exception {
        // New connections are built for each register case, so c's state is untouched.
        assertEquals("0", new ERPConnection(env.url(), TestEnv.CLIENT, TestEnv.APPID).Register().get(0));
        SparseArray<String> badClient = new ERPConnection(env.url(), "NOBODY", TestEnv.APPID).Register();
        assertNotEquals("0", badClient.get(0));
        assertTrue(badClient.get(1).contains("NOBODY"));
        // An app id the server does not know is refused as well.
        assertNotEquals("0", new ERPConnection(env.url(), TestEnv.CLIENT, "otherApp").Register().get(0));

        JSONObject user = c.SignIn("PICK1", "pick123");
        assertEquals("11", user.getString("USERID"));
        assertEquals("01", user.getString("BRANCH"));
        assertEquals("CASH", user.getString("ACCOUNT"));
        try {
            c.SignIn("PICK1", "wrong");
            fail("a refused sign-in throws");
        } catch (Exception refused) {
            assertEquals("Invalid User Code Or Password", refused.getMessage());
        }
        // The licence refusal is a status pair, not an exception, unlike a refused SignIn.
        SparseArray<String> licence = c.CheckLicence(TestEnv.APPID, "PICK1");
        assertNotEquals("0", licence.get(0));
        assertTrue(licence.get(1).contains("Not Licensed"));
        assertEquals("0", c.SignOut("PICK1").get(0));
        assertTrue(c.Ping());

        // Once the server stops, Ping returns false instead of throwing, and Register reports
        // E-CONN with the same text in ErrorMessage.
        env.stop();
        assertFalse(c.Ping());
        SparseArray<String> down = c.Register();
        assertEquals("E-CONN", down.get(0));
        assertEquals(down.get(1), c.ErrorMessage.toString());
    }
}
