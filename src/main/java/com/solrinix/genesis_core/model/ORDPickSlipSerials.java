package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A serial number captured on a pick slip line.
 * Every String field starts as "" (never null).
 */
public class ORDPickSlipSerials implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String Branch = "";
    public String Account = "";
    public String DocNo = "";
    public String TxTp = "";
    public String StockCode = "";
    public String LinkCode = "";
    public String SerialNo = "";
    public int PickSlipNo;

    public ORDPickSlipSerials() {
    }

}
