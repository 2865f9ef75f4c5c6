/*
 * STAND-IN for the SDK of a CPCL label printer (a device). Written from its callers in this
 * project (LitePrinter, PickCompleteActivity, SlipPrinter), not from any maker's SDK. It prints
 * nothing: each job sent with Print() is appended to cpcl.txt in the directory named by the
 * system property "devices.out" (default: java.io.tmpdir + "/devices-out").
 */
package cpcl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PrinterHelper {
    private static String port = null;            // null = no port open
    private static final StringBuilder job = new StringBuilder();
    private static int paperType = 0, paperSize = 0;

    private PrinterHelper() {
    }

    /** 0 = open; -1 = no address. */
    public static synchronized int portOpenWIFI(Context context, String address) {
        return open(address == null || address.trim().isEmpty() ? null : "WIFI " + address.trim());
    }

    /** 0 = open; -1 = no address. */
    public static synchronized int portOpenBT(Context context, String address) {
        return open(address == null || address.trim().isEmpty() ? null : "BT " + address.trim());
    }

    /** 0 = open; -1 = no device. */
    public static synchronized int portOpenUSB(Context context, UsbDevice device) {
        return open(device == null ? null : "USB " + device.getVendorId() + ":" + device.getProductId());
    }

    private static int open(String name) {
        if (name == null) {
            return -1;
        }
        port = name;
        job.setLength(0);
        return 0;
    }

    /** The paper the next jobs are printed on (recorded with each job). */
    public static synchronized void setPaper(int type, int size) {
        paperType = type;
        paperSize = size;
    }

    public static synchronized void printText(String text) {
        job.append(text == null ? "" : text);
    }

    /** Feeds after the label; 0 = done, -1 = no port open. */
    public static synchronized int Postfeed(String lines) {
        if (port == null) {
            return -1;
        }
        job.append("\n[POSTFEED ").append(lines).append("]\n");
        return 0;
    }

    /** Sends the job: the number of bytes sent (> 0), 0 for an empty job, -1 when no port is open. */
    public static synchronized int Print() {
        if (port == null) {
            return -1;
        }
        byte[] data = job.toString().getBytes(StandardCharsets.UTF_8);
        job.setLength(0);
        if (data.length == 0) {
            return 0;
        }
        String head = "=== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " port=" + port + " paper=" + paperType + "/" + paperSize + " bytes=" + data.length + " ===\n";
        try {
            File dir = new File(System.getProperty("devices.out", System.getProperty("java.io.tmpdir") + "/devices-out"));
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, "cpcl.txt"), true)) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(data);
                out.write('\n');
            }
        } catch (Exception e) {
            return -2;
        }
        return data.length;
    }

    public static synchronized boolean portClose() {
        port = null;
        job.setLength(0);
        return true;
    }
}
