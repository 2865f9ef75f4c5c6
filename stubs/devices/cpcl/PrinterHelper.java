/*
 * STAND-IN for the SDK of a CPCL label printer (a device). Written from its callers in this
 * project (LitePrinter, PickCompleteActivity, SlipPrinter), not from any maker's SDK. It prints
 * nothing: each job sent with Print() is appended to cpcl.txt through devices.DeviceOutput.
 */
package cpcl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;

import devices.DeviceOutput;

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
        if (!DeviceOutput.append("cpcl.txt", "port=" + port + " paper=" + paperType + "/" + paperSize, data, "\n")) {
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
