/*
 * Robolectric tests of the device-facing core classes. They check that the network-check service
 * broadcasts whether the server can be reached, that the slip printer sends raw slip text to a
 * network listener and reports failures, and that the Bluetooth path refuses a bad address. Each
 * test creates its own environment, which tearDown stops. code() reads the CODE entry of a printer
 * result.
 */
package com.solrinix.genesis_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solrinix.gendopicking.TestEnv;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.SlipPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.services.NetworkCheckService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreDevicesTest {
    private TestEnv env;

    @After
    public void tearDown() {
        env.stop();
    }

    private static String code(android.util.SparseArray<String> result) {
        return Utils.Map_String(result, "CODE");
    }

    // The network check broadcasts "network_status" true while the server answers and false once it stops.
    @Test
    public void networkCheckBroadcastsServerReachability() throws Exception {
        env = TestEnv.ready();
        // Holds the latest broadcast value; it stays null until the first broadcast arrives.
        Boolean[] last = new Boolean[1];
        env.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last[0] = intent.getBooleanExtra("server_reachable", false);
            }
        }, new IntentFilter("network_status"), Context.RECEIVER_EXPORTED);
        // Creates the service and starts it as a started service with start id 1.
        ServiceController<NetworkCheckService> service = Robolectric.buildService(NetworkCheckService.class).create().startCommand(0, 1);
        try {
            TestEnv.waitFor("reachable", () -> Boolean.TRUE.equals(last[0]));
            // Stopping the environment takes the server down, so the next check must broadcast
            // false.
            env.stop();
            TestEnv.waitFor("unreachable", () -> Boolean.FALSE.equals(last[0]));
        } finally {
            service.destroy();
        }
    }

    // NET printer: the slip reaches the listener at PRINTER_NET_ADDRESS; no address or no listener is not "0".
    @Test
    public void netPrintReachesListener() throws Exception {
        env = TestEnv.ready();
        SlipPrinter printer = new SlipPrinter(env.context);
        // Port 0 lets the system choose a free port; the listener accepts one pending connection
        // on loopback only.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts on another thread because the print call blocks. Reading to end of stream
            // means the text is complete only once the printer has closed the socket.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = listener.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    // ISO-8859-1 maps each byte to one character, so the raw bytes compare as
                    // text.
                    return out.toString(StandardCharsets.ISO_8859_1);
                } catch (Exception e) {
                    return "failed: " + e;
                }
            });
            env.prefs().edit().putString("PRINTER_DEVICE", "NET")
                    .putString("PRINTER_NET_ADDRESS", "127.0.0.1:" + listener.getLocalPort()).commit();
            // Reloads the session settings so the printer uses the NET device and address just
            // written.
            GLOBAL_SESSION.ini(env.context, TestEnv.APPID);
            assertEquals("0", code(printer.Print_Raw_Slip("5002", new StringBuilder("SLIP 5002\nBOLT10 x5\n"), null)));
            assertEquals("SLIP 5002\nBOLT10 x5\n", received.get(10, TimeUnit.SECONDS));
        }
        // Once the listener is closed, the connection fails and the code is not "0".
        assertNotEquals("0", code(printer.Print_Raw_Slip("5002", new StringBuilder("SLIP"), null)));
        GLOBAL_SESSION.PRINTER_NET_ADDRESS = "";
        // With an empty address, printing is refused with code "1".
        assertEquals("1", code(printer.Print_Raw_Slip("5002", new StringBuilder("SLIP"), null)));
    }

    /** BT printer: an address that is no Bluetooth address is refused with code "1". */
    @Test
    public void bluetoothPrintRefusesBadAddress() throws Exception {
        env = TestEnv.ready();
        // The address does not match the Bluetooth address format, so printing is refused with
        // code "1".
        GLOBAL_SESSION.PRINTER_BT_ADDRESS = "not-an-address";
        assertEquals("1", code(new SlipPrinter(env.context).BTPrintData("SLIP".getBytes(StandardCharsets.US_ASCII))));
    }
}
