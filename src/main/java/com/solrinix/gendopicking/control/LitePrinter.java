/*
 * Builds a picking slip as one string of text mixed with printer command sequences, and sends text
 * to a CPCL printer. Picking_Slip appends, in order: a centred title, an optional branch header,
 * the slip header fields, one block per detail line, the summed quantity, a signature line and a
 * barcode of the slip number. PrinterCommands output for reset, alignment and bold is placed
 * between these sections. Line widths come from GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS. Print_CPCL
 * reports the result of PrinterHelper.printText as a two-entry code and message array.
 */
package com.solrinix.gendopicking.control;

import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.PrinterCommands;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.SysBranch;

import cpcl.PrinterHelper;

import java.util.List;

public class LitePrinter {

    /**
     * Any exception is caught and the builder is returned as it stands at that point. A failure
     * part way through therefore gives a partial slip, not an exception.
     */
    public static StringBuilder Picking_Slip(SysBranch iBranch, ORDPickSlipHdr ordPickSlipHdr, List<ORDPickSlipDet> ordPickSlipDetList, String MODEL) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.MASTER_SELECT(16));
            sb.append(PrinterCommands.BACKGROUND_MODE(1));

            sb.append(PrinterCommands.V_ALIGN(1));
            // Centres the title with spaces within the full slip width.
            sb.append(Utils.FullSizeString_CENTER("PICKING SLIP", " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            sb.append(PrinterCommands.RESET());

            if(iBranch!=null)
            {
                sb.append(PrinterCommands.V_ALIGN(1));
                // Company header from the branch setup
                if (!iBranch.BRName.isEmpty()) {
                    // The branch name, item names and document number go through Cp1252String on
                    // their bytes. Other fields are appended as plain strings.
                    sb.append(Utils.Cp1252String(iBranch.BRName.getBytes())).append("\n");
                }
                String address = "";
                if (!iBranch.BRBusAddress1.isEmpty()) {
                    address = address + iBranch.BRBusAddress1;
                }
                if (!iBranch.BRBusAddress2.isEmpty()) {
                    if (address.isEmpty()) {
                        address = address + iBranch.BRBusAddress2;
                    } else {
                        address = address + "\n" + iBranch.BRBusAddress2;
                    }
                }
                if (!iBranch.BRBusAddress3.isEmpty()) {
                    if (address.isEmpty()) {
                        address = address + iBranch.BRBusAddress3;
                    } else {
                        address = address + "\n" + iBranch.BRBusAddress3;
                    }
                }
                if (!iBranch.BRBusAddress4.isEmpty()) {
                    if (address.isEmpty()) {
                        address = address + iBranch.BRBusAddress4;
                    } else {
                        address = address + "\n" + iBranch.BRBusAddress4;
                    }
                }

                if (!address.isEmpty()) {
                    sb.append("Address : ").append(address).append("\n");
                }
                if (!iBranch.BRTel.isEmpty()) {
                    sb.append("Phone : ").append(iBranch.BRTel).append("\n");
                }
                if (!iBranch.BRFax.isEmpty()) {
                    sb.append("Fax : ").append(iBranch.BRFax).append("\n");
                }
                if (!iBranch.BREmail.isEmpty()) {
                    sb.append("Email : ").append(iBranch.BREmail).append("\n");
                }
                sb.append(Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
                sb.append(PrinterCommands.V_ALIGN(0));
            }
            else
            {
                // Without a branch, only the separator line is printed in the header area.
                sb.append(PrinterCommands.V_ALIGN(1));
                sb.append(Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
                sb.append(PrinterCommands.V_ALIGN(0));
            }


            sb.append(PrinterCommands.RESET());
            // A null header skips the picking number, picker and document lines, and the barcode
            // text below stays null.
            if (ordPickSlipHdr != null) {
                sb.append("Picking No. : ");
                sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                sb.append(ordPickSlipHdr.PickSlipNo);
                sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));

                if (!ordPickSlipHdr.Picker.isEmpty()) {
                    sb.append("Picker : ");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    sb.append(ordPickSlipHdr.Picker);
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }

                if (!ordPickSlipHdr.DocNo.isEmpty()) {
                    sb.append("Document No. : ");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    sb.append(Utils.Cp1252String(ordPickSlipHdr.DocNo.getBytes()));
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }
            }
            sb.append(PrinterCommands.MASTER_SELECT(0));
            sb.append(PrinterCommands.V_ALIGN(1));
            sb.append(Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            sb.append(PrinterCommands.V_ALIGN(0));

            //Item List
            String iItem, iCode, iQty;
            float TotalQty = 0F;
            sb.append(PrinterCommands.RESET());
            // The total adds the raw PickQty, but each line prints Math.round(PickQty). For
            // example, 2.6 prints as 3 while the total keeps 2.6.
            for (ORDPickSlipDet iDet : ordPickSlipDetList) {
                TotalQty += iDet.PickQty;
                iItem = iDet.Description1;
                iCode = iDet.StockCode;
                // A non-empty LinkCode is printed in place of StockCode.
                if (!iDet.LinkCode.isEmpty()) {
                    iCode = iDet.LinkCode;
                }
                iCode = "Code: " + iCode;
                iQty = " | " + Math.round(iDet.PickQty);


                sb.append(Utils.Cp1252String(iItem.getBytes())).append("\n");

                // Code and quantity share a line when their combined length is at most 45. A code
                // of up to 29 characters is fitted to width 29 and the quantity to 16; a longer
                // code is followed by the quantity fitted to the remaining slip width. For
                // example, "Code: AB12" (10) plus " | 5" (4) is 14, so both fit on one line at 29
                // and 16.
                if (iCode.length() + iQty.length() <= 45) {
                    if (iCode.length() <= 29) {
                        sb.append(Utils.FullSizeString_END(iCode, " ", 29));
                        sb.append(Utils.FullSizeString(iQty, " ", 16));
                        sb.append("\n");
                    } else {
                        sb.append(iCode);
                        sb.append(Utils.FullSizeString(iQty, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS - iCode.length()));
                        sb.append("\n");
                    }
                } else {
                    // Past 45 characters, the code gets its own line and the quantity follows on a
                    // separate line with alignment 2.
                    sb.append(iCode).append("\n");
                    sb.append(PrinterCommands.V_ALIGN(2));
                    sb.append(iQty).append("\n");
                }
                sb.append(PrinterCommands.V_ALIGN(1));
                // Each item block ends with a dashed line across the full slip width.
                sb.append(Utils.CharReplicate("-", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
                sb.append(PrinterCommands.V_ALIGN(0));

            }

            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append("Total Items  : ");
            sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
            // The summed quantity, not a count of lines, is printed after the "Total Items" label.
            // It is formatted with formatDecimal(TotalQty, 4) and fitted to 12 characters.
            sb.append(Utils.FullSizeString(Utils.formatDecimal(TotalQty, 4), " ", 12));
            sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));

            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(2)));
            sb.append("Signature : _____________________");
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(2)));

            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append(PrinterCommands.V_ALIGN(1));
            String barcode = null;

            if (ordPickSlipHdr != null) {
                // The barcode text is "61" followed by the slip number passed through
                // FullSizeString_END with fill "0" and width 10.
                barcode = "61" + Utils.FullSizeString_END(String.valueOf(ordPickSlipHdr.PickSlipNo), "0", 10);
            }

            // MODEL chooses the barcode encoder. The one named model uses getPrintBarCode with a
            // symbology derived from the slip number and fixed size arguments, and every other
            // value uses PrintBarcode.
            switch (MODEL.toUpperCase()) {
                case "SUNMI": {
                    int symbology = Utils.getSumniBarcodeSymbology(ordPickSlipHdr == null ? null : String.valueOf(ordPickSlipHdr.PickSlipNo));
                    byte[] barcodeBytes = PrinterCommands.getPrintBarCode(barcode, symbology, 80, 3, 2);
                    // The barcode bytes become a String using the platform default charset before
                    // being appended.
                    sb.append(new String(barcodeBytes)).append("\n");
                    break;
                }
                default: {
                    byte[] barcodeBytes = PrinterCommands.PrintBarcode(barcode);
                    sb.append(new String(barcodeBytes)).append("\n");
                }
            }

            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return sb;
    }



    /**
     * Sends iData through PrinterHelper.printText. Index 0 holds "0" on success or "EX" on
     * failure, and index 1 holds "Ready" or the exception message. Exceptions from printText are
     * caught and reported in the array.
     */
    public static SparseArray<String> Print_CPCL(String iData) throws Exception {
        SparseArray<String> iRet = new SparseArray<>();
        try {
            PrinterHelper.printText(iData);
            iRet.put(0, "0");
            iRet.put(1, "Ready");
        } catch (Exception ex) {
            iRet.put(0, "EX");
            iRet.put(1, ex.getMessage());
        }
        return iRet;
    }




}
