/*
 * Part of the device stand-ins (stubs/devices): where they write what a real device would print. Each
 * job is appended to a file in the directory named by the system property "devices.out" (default:
 * java.io.tmpdir + "/devices-out"), after a header line with the time, what the job is and its size.
 */
package devices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DeviceOutput {
    private DeviceOutput() {
    }

    /** Appends one job to the file; false when it could not be written. */
    public static synchronized boolean append(String file, String about, byte[] data, String tail) {
        String head = "=== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " " + about + " bytes=" + data.length + " ===\n";
        try {
            File dir = new File(System.getProperty("devices.out", System.getProperty("java.io.tmpdir") + "/devices-out"));
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, file), true)) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(data);
                out.write(tail.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
