/*
 * Turns a slip into bytes for the printer GLOBAL_SESSION names and answers every call with the
 * same two-entry result built by result. The SUNMI and HK716 paths pass the slip text to their
 * printer classes and map the returned number to a code. The NET and BT paths read their address
 * from GLOBAL_SESSION on each call, check it, then hand the socket work to offMain, which runs it
 * on a worker when called from the main thread. Any exception thrown inside that work comes back
 * as code "EX" with its message rather than being thrown.
 */
package com.solrinix.genesis_core.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.SparseArray;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cpcl.PrinterHelper;
import hk716.HK716Printer;
import sunmi.SunmiPrinter;

/**
 * The slip printer of a screen (MyAppActivity.myPrinter). Every call answers with [0] "0" on
 * success, else an error code, and [1] a message. The printer is the one GLOBAL_SESSION names:
 * NET (TCP to PRINTER_NET_ADDRESS "host:port"), BT (RFCOMM to PRINTER_BT_ADDRESS), and the
 * built-in SUNMI and HK716 printers.
 */
public class SlipPrinter {
    /**
     * The standard Serial Port Profile service UUID, which RFCOMM printers listen on.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Single-byte encoding, so the ESC/POS command characters below 0x80 reach the printer
     * unchanged; characters it cannot map are replaced by getBytes.
     */
    private static final Charset SLIP_CHARSET = Charset.forName("windows-1252");
    private final Context context;

    public SlipPrinter(Context context) {
        this.context = context;
    }

    /** The paper of the CPCL printer, used by its next jobs. */
    public SparseArray<String> SetCPCL_PaperSize(int paperType, int paperSize) {
        // A static call, so the paper applies to every later CPCL job, whichever SlipPrinter sends
        // it.
        PrinterHelper.setPaper(paperType, paperSize);
        return result("0", "Ready");
    }

    public SparseArray<String> Print_Woyou_Slip(String slipNo, StringBuilder slip, Bitmap logo) {
        int rc = SunmiPrinter.printSlip(slipNo, slip == null ? "" : slip.toString(), logo);
        // A positive rc counts as printed; otherwise rc becomes the code, e.g. -3 gives ["-3",
        // "SUNMI printer failed (-3)"].
        return rc > 0 ? result("0", "Printed") : result(String.valueOf(rc), "SUNMI printer failed (" + rc + ")");
    }

    public SparseArray<String> Print_HK716_Slip(String slipNo, StringBuilder slip, Bitmap logo) {
        int rc = HK716Printer.printSlip(slipNo, slip == null ? "" : slip.toString(), logo);
        return rc > 0 ? result("0", "Printed") : result(String.valueOf(rc), "HK716 printer failed (" + rc + ")");
    }

    /** Sends the slip as raw bytes to the network printer (logo not supported). */
    public SparseArray<String> Print_Raw_Slip(String slipNo, StringBuilder slip, Bitmap logo) {
        String address = GLOBAL_SESSION.PRINTER_NET_ADDRESS == null ? "" : GLOBAL_SESSION.PRINTER_NET_ADDRESS.trim();
        // The last colon splits "printer:9100" into host "printer" and port 9100; colon <= 0
        // rejects an address with no colon or an empty host such as ":9100".
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            return result("1", "No network printer address (host:port) set");
        }
        final String host = address.substring(0, colon);
        final int port;
        try {
            // The port range is not checked here: InetSocketAddress rejects an out-of-range port
            // inside the worker, and offMain reports it as "EX".
            port = Integer.parseInt(address.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return result("1", "Invalid network printer port: " + address);
        }
        final byte[] data = (slip == null ? "" : slip.toString()).getBytes(SLIP_CHARSET);
        return offMain(() -> {
            try (Socket socket = new Socket()) {
                // Both timeouts are 5 s; the 30 s cap in offMain bounds the whole job only when
                // the call came from the main thread.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
            }
            return result("0", "Printed");
        });
    }

    /** Sends the bytes to the Bluetooth printer over RFCOMM (serial port profile). */
    public SparseArray<String> BTPrintData(byte[] data) {
        final String address = GLOBAL_SESSION.PRINTER_BT_ADDRESS == null ? "" : GLOBAL_SESSION.PRINTER_BT_ADDRESS.trim();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return result("1", "No valid Bluetooth printer address set");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return result("2", "Bluetooth is not available");
        }
        final byte[] bytes = data == null ? new byte[0] : data;
        return offMain(() -> {
            try (BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)) {
                socket.connect();
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
            return result("0", "Printed");
        });
    }

    /** Socket work may not run on the main thread: it runs on a worker, and the caller waits. */
    private static SparseArray<String> offMain(Callable<SparseArray<String>> work) {
        // Off the main thread the work runs inline on the caller's thread, with no 30 s cap.
        ExecutorService worker = Looper.myLooper() == Looper.getMainLooper() ? Executors.newSingleThreadExecutor() : null;
        try {
            return worker == null ? work.call() : worker.submit(work).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Future.get wraps the work's exception in an ExecutionException, so its cause is
            // reported; a timeout has no cause and reports itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return result("EX", cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
        } finally {
            if (worker != null) {
                // Interrupts a job still running after the timeout and lets the single worker
                // thread end.
                worker.shutdownNow();
            }
        }
    }

    private static SparseArray<String> result(String code, String message) {
        SparseArray<String> ret = new SparseArray<>();
        ret.put(0, code);
        ret.put(1, message);
        return ret;
    }
}
