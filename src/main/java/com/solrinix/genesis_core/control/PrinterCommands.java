package com.solrinix.genesis_core.control;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * ESC/POS commands for the slip printers. The String ones are appended to the slip text as they
 * are; the byte[] ones are turned into text by the caller (Utils.Cp1252String or new String).
 * Every byte these send stays below 0x80, so both ways keep it unchanged.
 */
public class PrinterCommands {

    public static final byte ESC = 0x1B;
    public static final byte GS = 0x1D;
    public static final byte LF = 0x0A;

    /** ESC @ : initialise the printer (clears bold, size, alignment and reverse modes). */
    public static String RESET() {
        return "" + (char) ESC + '@';
    }

    /**
     * ESC ! n : print mode. Bits: 1 = font B, 8 = emphasized, 16 = double height,
     * 32 = double width, 128 = underline. 0 is the plain mode.
     */
    public static String MASTER_SELECT(int n) {
        return "" + (char) ESC + '!' + (char) (n & 0xFF);
    }

    /** GS B n : reverse (white on black) printing, 1 on, 0 off. */
    public static String BACKGROUND_MODE(int n) {
        return "" + (char) GS + 'B' + (char) (n & 0x01);
    }

    /** ESC a n : justification, 0 left, 1 centre, 2 right. */
    public static String V_ALIGN(int n) {
        return "" + (char) ESC + 'a' + (char) (n & 0x03);
    }

    /** ESC E 1 : emphasized (bold) on. */
    public static byte[] boldOn() {
        return new byte[]{ESC, 'E', 1};
    }

    /** ESC E 0 : emphasized (bold) off. */
    public static byte[] boldOff() {
        return new byte[]{ESC, 'E', 0};
    }

    /** n line feeds (none for n below 1). */
    public static byte[] nextLine(int n) {
        if (n < 1) {
            return new byte[0];
        }
        byte[] feeds = new byte[n];
        for (int i = 0; i < n; i++) {
            feeds[i] = LF;
        }
        return feeds;
    }

    /**
     * A bar code in the SUNMI printers' symbology numbering (see Utils.getSumniBarcodeSymbology):
     * 0 UPC-A, 1 UPC-E, 2 EAN13, 3 EAN8, 4 CODE39, 5 ITF, 6 CODABAR, 7 CODE93, 8 CODE128.
     * height is in dots (1-127, else 80), width the module width (2-6, else 2), textPos where the
     * human readable text goes (0 none, 1 above, 2 below, 3 both, else 0).
     * A null data or an unknown symbology gives a line feed only.
     */
    public static byte[] getPrintBarCode(String data, int symbology, int height, int width, int textPos) {
        if (data == null || symbology < 0 || symbology > 8) {
            return new byte[]{LF};
        }
        if (height < 1 || height > 127) {
            height = 80;
        }
        if (width < 2 || width > 6) {
            width = 2;
        }
        if (textPos < 0 || textPos > 3) {
            textPos = 0;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] code = data.getBytes(StandardCharsets.US_ASCII);
        // GS H: text position, GS w: module width, GS h: height.
        out.write(GS);
        out.write('H');
        out.write(textPos);
        out.write(GS);
        out.write('w');
        out.write(width);
        out.write(GS);
        out.write('h');
        out.write(height);
        if (symbology == 8) {
            // GS k 73 n {B data : CODE128, code set B (digits and letters).
            out.write(GS);
            out.write('k');
            out.write(73);
            out.write(code.length + 2);
            out.write('{');
            out.write('B');
        } else {
            // GS k m n data : m = 65 (UPC-A) .. 72 (CODE93).
            out.write(GS);
            out.write('k');
            out.write(65 + symbology);
            out.write(code.length);
        }
        out.write(code, 0, code.length);
        return out.toByteArray();
    }

    /** A CODE128 bar code, text below, as every ESC/POS printer prints it. */
    public static byte[] PrintBarcode(String data) {
        return getPrintBarCode(data, 8, 80, 2, 2);
    }
}
