/*
 * STAND-IN for the SDK of the HK716 handheld's built-in receipt printer (a device). Written from
 * its one caller, com.solrinix.genesis_core.control.SlipPrinter, not from any maker's SDK. It
 * prints nothing: each slip is appended to hk716.txt through devices.DeviceOutput.
 */
package hk716;

import android.graphics.Bitmap;

import java.nio.charset.Charset;

import devices.DeviceOutput;

public final class HK716Printer {
    private HK716Printer() {
    }

    /**
     * Prints one slip (text as built for the printer, optional logo above it, then a paper cut).
     * Returns the number of bytes printed (> 0), or -1 when there is nothing to print, -2 when
     * the printer fails.
     */
    public static synchronized int printSlip(String title, String text, Bitmap logo) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        byte[] data = text.getBytes(Charset.forName("windows-1252"));
        String about = "slip=" + title + (logo != null ? " logo=" + logo.getWidth() + "x" + logo.getHeight() : "");
        if (!DeviceOutput.append("hk716.txt", about, data, "\n[CUT]\n")) {
            return -2;
        }
        return data.length;
    }
}
