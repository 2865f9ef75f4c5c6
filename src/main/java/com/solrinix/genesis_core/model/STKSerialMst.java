package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A serial number master record (GetSTKSerial).
 * Every String field starts as "" (never null).
 */
public class STKSerialMst implements Serializable {

    private static final long serialVersionUID = 1L;

    public String StockCode = "";
    public String LinkCode = "";
    public String SerialNo = "";
    public String Status = "";
    public String DEBDocNo = "";
    public String RetnTxTp = "";

    public STKSerialMst() {
    }

}
