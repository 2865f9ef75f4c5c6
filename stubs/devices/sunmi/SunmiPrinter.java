/*
 * STAND-IN for the SDK of the SUNMI handheld's built-in receipt printer (a device). Written from
 * its one caller, com.solrinix.genesis_core.control.SlipPrinter, not from any maker's SDK. It
 * prints nothing: each slip is appended to sunmi.txt in the directory named by the system
 * property "devices.out" (default: java.io.tmpdir + "/devices-out").
 */
package sunmi;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SunmiPrinter {
    private SunmiPrinter() {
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
        String head = "=== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " slip=" + title + " bytes=" + data.length
                + (logo != null ? " logo=" + logo.getWidth() + "x" + logo.getHeight() : "") + " ===\n";
        try {
            File dir = new File(System.getProperty("devices.out", System.getProperty("java.io.tmpdir") + "/devices-out"));
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, "sunmi.txt"), true)) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(data);
                out.write("\n[CUT]\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return -2;
        }
        return data.length;
    }
}
