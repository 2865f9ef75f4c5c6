/*
 * Robolectric tests of closing a pick slip against the local ERP server: the slip is imported,
 * lines are picked straight in the local database, then the closing screen is driven through its
 * dialogs and the outcome is read back from the server. Branch parameters are changed on the
 * server's data before a screen is opened, and printer settings are set on GLOBAL_SESSION. A close
 * that passes its checks leaves the slip in status "5", while an open or parked slip stays "0".
 */
package com.solrinix.gendopicking.view;

import static com.solrinix.gendopicking.view.ClosingFixture.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.gendopicking.control.BitmapDesc;
import com.solrinix.gendopicking.control.LocalDB;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.ORDPickSlipDet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PickCompleteTest {
    private TestEnv env;

    @After
    public void tearDown() {
        // Only printerChoiceTakesEachDevicePath sets this property; clearing it here keeps it from
        // reaching later tests.
        System.clearProperty("devices.out");
        env.stop();
    }

    private void branchParam(String key, String value) throws Exception {
        // Edits the first branch's PARAMS object in place, so it only matters for screens opened
        // after the call.
        env.server.data().getJSONArray("BRANCH_PARAMS").getJSONObject(0).getJSONObject("PARAMS").put(key, value);
    }

    private static String status(int slip) throws Exception {
        // Read through the server connection, not the local database, so it shows what the close
        // sent.
        return GLOBAL_SESSION.connection.GetPickSlipHdr(slip).Status;
    }

    /**
     * A signature prompt, spotted by "Sign" in the dialog, is declined with No so the close goes
     * on unsigned; it then waits for the next dialog, which holds either the result or an error.
     */
    private static void close(PickCompleteActivity a) {
        a.findViewById(R.id.btnDone).performClick();
        if (TestEnv.dialogText().contains("Sign")) {
            click(R.id.btnNo);
        }
        TestEnv.waitFor("the save", () -> TestEnv.dialog() != null);
    }

    private static void okAndFinish(PickCompleteActivity a) {
        // The result dialog must not start with "Error"; Yes then finishes the screen, whose
        // result intent must carry Status "x".
        assertFalse(TestEnv.dialogText(), TestEnv.dialogText().startsWith("Error"));
        click(R.id.btnYes);
        TestEnv.waitFor("the screen to close", a::isFinishing);
        assertEquals("x", ClosingFixture.resultStatus(a));
    }

    @Test // [Confirm] on the terminal saves the picking to the server and opens the closing screen.
    public void confirmSavesSlipAndOpensClosing() throws Exception {
        env = TestEnv.ready();
        int slip = SlipFixture.importOrder(env, "DEBQOT", "2001");
        // NUT10 gets 3, which the server copy is checked for after the save.
        ClosingFixture.pick(slip, "NUT10", "", 3, "");
        PickingTerminalActivity t = Robolectric.buildActivity(PickingTerminalActivity.class).setup().get();
        RecyclerView list = t.findViewById(R.id.lstEvents);
        // Waits for both lines of the imported order to be bound.
        TestEnv.waitFor("the slip lines", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        t.findViewById(R.id.btnDone).performClick();
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the started intent; the wait also ends if a
        // dialog shows first, and its text becomes the assertion message.
        TestEnv.waitFor("the closing screen", () -> (next[0] = shadowOf(t).getNextStartedActivityForResult()) != null || TestEnv.dialog() != null);
        assertEquals(TestEnv.dialogText(), PickCompleteActivity.class.getName(), next[0].intent.getComponent().getClassName());
        List<ORDPickSlipDet> saved = GLOBAL_SESSION.connection.GetPickSlipDets("01", "01", "DEBQOT", "2001", slip);
        assertEquals(3f, saved.stream().filter(l -> l.StockCode.equals("NUT10")).findFirst().get().PickQty, 0f);
        // Saving from the terminal keeps the slip open at "0".
        assertEquals("0", status(slip));
    }

    @Test // Close with a signature: checks pass, photos uploaded, slip closed on the server, current slip cleared.
    public void closeSignsUploadsPhotosAndClosesSlip() throws Exception {
        env = TestEnv.ready();
        int slip = SlipFixture.importOrder(env, "DEBQOT", "2001");
        ClosingFixture.pickAll(slip);
        LocalDB photos = new LocalDB(env.context);
        BitmapDesc photo = new BitmapDesc();
        // A 40×30 bitmap saved under "Pallet" in the local photo store, which the close uploads
        // and then empties.
        photo.DATA = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.DESC = "Pallet";
        photos.updateImage(photo);
        PickCompleteActivity a = ClosingFixture.openClosing();
        a.findViewById(R.id.btnDone).performClick();
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("Sign"));
        // Yes on the signature prompt opens the pad.
        click(R.id.btnYes);
        View pad = TestEnv.dialog().findViewById(R.id.signature_view);
        long t0 = SystemClock.uptimeMillis();
        // A down, move and up event, 50 ms apart, draw one stroke from (10,10) to (90,80).
        pad.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100, MotionEvent.ACTION_UP, 90, 80, 0));
        click(R.id.btnYes);
        // The wait skips the signature dialog itself and ends on the next one, the save result.
        TestEnv.waitFor("the save", () -> TestEnv.dialog() != null && !TestEnv.dialogText().startsWith("Signature"));
        okAndFinish(a);
        assertEquals("5", status(slip));
        // Uploaded files are listed under "DEBPIK" and the slip number, and their descriptions are
        // sorted so the order of upload does not matter.
        List<String> files = GLOBAL_SESSION.connection.GetPODFiles("DEBPIK", String.valueOf(slip)).stream()
                .map(o -> o.optString("DESCRIPTION")).sorted().collect(Collectors.toList());
        assertEquals(List.of("Pallet", "Signature"), files);
        // The close clears the current document in the preferences to "".
        assertEquals("", env.prefs().getString("CURRENT_DOCNO", null));
        assertTrue(photos.getImages().isEmpty());
    }

    @Test // A slip that fails the checks is parked with [YES] on "Picking Error".
    public void parkSlipThatFailsChecks() throws Exception {
        env = TestEnv.ready();
        int slip = SlipFixture.importOrder(env, "DEBQOT", "2001");
        // Only 2 of NUT10 are picked, so the balance check fails with partial picking at its
        // default.
        ClosingFixture.pick(slip, "NUT10", "", 2, "");
        PickCompleteActivity a = ClosingFixture.openClosing();
        close(a);
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("Picking Error"));
        // Yes on "Picking Error" parks the slip instead of closing it.
        click(R.id.btnYes);
        TestEnv.waitFor("the park", () -> TestEnv.dialog() != null);
        okAndFinish(a);
        // The parked slip stays "0" on the server, but its picked quantity of 2 is saved there.
        assertEquals("0", status(slip));
        List<ORDPickSlipDet> saved = GLOBAL_SESSION.connection.GetPickSlipDets("01", "01", "DEBQOT", "2001", slip);
        assertEquals(2f, saved.stream().filter(l -> l.StockCode.equals("NUT10")).findFirst().get().PickQty, 0f);
        assertEquals("", env.prefs().getString("CURRENT_DOCNO", null));
    }

    @Test // After closing, the slip prints on the NET printer, then the cut-receipt prompt.
    public void printsOnNetPrinterAndAsksToCut() throws Exception {
        env = TestEnv.ready();
        int slip = SlipFixture.importOrder(env, "DEBQOT", "2001");
        ClosingFixture.pickAll(slip);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Port 0 takes a free loopback port with a backlog of 1; the thread takes the one print
        // connection and copies every byte until the app closes it.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread reader = new Thread(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    in.transferTo(printed);
                } catch (Exception ignored) {
                }
            });
            reader.start();
            GLOBAL_SESSION.PRINTER_DEVICE = "NET";
            GLOBAL_SESSION.PRINTER_NET_ADDRESS = "127.0.0.1:" + printer.getLocalPort();
            GLOBAL_SESSION.ASK_TO_CUT_SLIP = true;
            PickCompleteActivity a = ClosingFixture.openClosing();
            close(a);
            // Yes on the save result starts printing, and the cut prompt follows instead of the
            // screen closing.
            click(R.id.btnYes);
            TestEnv.waitFor("the cut prompt", () -> TestEnv.dialogText().contains("Please Cut The Receipt"));
            // Waits up to 5 s for the printer connection to close, so the buffer holds the whole
            // print before it is read.
            reader.join(5000);
            assertFalse(a.isFinishing());
            okAndFinish(a);
        }
        // ISO-8859-1 maps every byte to one char, so printer control bytes cannot break the text
        // search.
        String text = printed.toString(StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("PICKING SLIP") && text.contains("Picking No. : ") && text.contains(String.valueOf(slip)));
        assertTrue(text, text.contains("Code: NUT10"));
    }

    @Test // Rule: close checks: partial (BR 184), bins, photos required (BR 205).
    public void closeChecksPartialBinsAndPhotos() throws Exception {
        env = TestEnv.ready();
        int slip = SlipFixture.importOrder(env, "DEBQOT", "2001");
        ClosingFixture.pick(slip, "NUT10", "", 2, "");
        ClosingFixture.pick(slip, "BOLT10", "", 2, "Z-09-9");
        PickCompleteActivity a = ClosingFixture.openClosing();
        close(a);
        String error = TestEnv.dialogText();
        // With BR 184 at its default the picked 2 leave a balance, reported as "Has Balance Of
        // 2.0".
        assertTrue(error, error.contains("Picking Error") && error.contains("Has Balance Of 2.0"));
        // No on the error closes the screen without parking the slip.
        click(R.id.btnNo);
        assertTrue(a.isFinishing());

        // With partial picking allowed the balance is no longer reported, and the next check is
        // BOLT10's bin Z-09-9.
        branchParam("184", "Y");
        a = ClosingFixture.openClosing();
        close(a);
        error = TestEnv.dialogText();
        assertTrue(error, error.contains("Was Picked On Different Bin(Z-09-9)") && !error.contains("Balance"));
        click(R.id.btnNo);

        // BOLT10 is picked again on bin a-01-1, which the bin check then passes, so only the photo
        // rule is left.
        ClosingFixture.pick(slip, "BOLT10", "", 2, "a-01-1");
        branchParam("205", "Y");
        a = ClosingFixture.openClosing();
        close(a);
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("Please Take Photos Of Your Picking"));
        // Yes on the photo prompt opens the photo screen; the slip is still open at "0".
        click(R.id.btnYes);
        assertEquals(PickUpPhotosActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("0", status(slip));
    }

    @Test // Rule: a kitted slip needs full quantities even with partial allowed; serial counts must match.
    public void kitsNeedFullQuantitiesAndSerialCountsMustMatch() throws Exception {
        env = TestEnv.ready();
        // Partial picking is allowed here, yet the kit line below must still be complete.
        branchParam("184", "Y");
        branchParam("186", "N");
        int slip = SlipFixture.importOrder(env, "DEBSOR", "1001");
        ClosingFixture.pickAll(slip);
        // KIT1 back to 0 after pickAll leaves its balance of 1.0, reported although BR 184 is "Y".
        ClosingFixture.pick(slip, "KIT1", "", 0, "");
        // One serial for DRILL1, whose full quantity pickAll picked, so counts differ.
        ClosingFixture.serial(slip, "DRILL1", "DRL-001");
        PickCompleteActivity a = ClosingFixture.openClosing();
        close(a);
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("[KIT1-Tool Kit] Has Balance Of 1.0"));
        click(R.id.btnNo);

        ClosingFixture.pick(slip, "KIT1", "", 1, "");
        a = ClosingFixture.openClosing();
        close(a);
        assertTrue(TestEnv.dialogText(), TestEnv.dialogText().contains("[Cordless Drill 18V] Picked Quantity and Picked Serials Do Not Match"));
        // Yes on the mismatch leaves the slip at "0" and the same screen can close again.
        click(R.id.btnYes);
        assertEquals("0", status(slip));

        // A second serial lets the repeat close pass every check and reach "5".
        ClosingFixture.serial(slip, "DRILL1", "DRL-002");
        close(a);
        okAndFinish(a);
        assertEquals("5", status(slip));
    }

    @Test // Rule: the printer choice: SUNMI, HK716 and CPCL_WIFI each print on their device; any other prints nothing.
    public void printerChoiceTakesEachDevicePath() throws Exception {
        env = TestEnv.ready();
        branchParam("186", "N");
        // Device paths write their output into this temporary folder, named by the devices.out
        // property.
        File out = Files.createTempDirectory("devices").toFile();
        System.setProperty("devices.out", out.getPath());
        GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS = "127.0.0.1:6101";
        // Each pair names a device and the file it must write; "" means nothing may be written.
        String[][] devices = {{"SUNMI", "sunmi.txt"}, {"HK716", "hk716.txt"}, {"CPCL_WIFI", "cpcl.txt"}, {"LPT", ""}};
        for (String[] device : devices) {
            // Each round imports a new slip, since the previous round closed its own.
            int slip = SlipFixture.importOrder(env, "DEBQOT", "2001");
            ClosingFixture.pickAll(slip);
            GLOBAL_SESSION.PRINTER_DEVICE = device[0];
            PickCompleteActivity a = ClosingFixture.openClosing();
            close(a);
            okAndFinish(a);
            String[] files = out.list();
            // The device name is the assertion message, and the folder must hold exactly one file,
            // or none for "".
            assertEquals(device[0], device[1].isEmpty() ? 0 : 1, files.length);
            if (!device[1].isEmpty()) {
                File f = new File(out, device[1]);
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
                assertTrue(device[0] + ": " + text, text.contains("Picking No. : ") && text.contains(String.valueOf(slip)));
                // The file is deleted so the next round counts from an empty folder.
                assertTrue(f.delete());
            }
        }
    }
}
