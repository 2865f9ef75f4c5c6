package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A stock master record as the stock searches return it.
 * Every String field starts as "" (never null).
 */
public class StkMaster implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String Branch = "";
    public String StockCode = "";
    public String LinkCode = "";
    public String Description1 = "";
    public String Binlocation = "";
    public String SerialTrack = "";
    public String PackSize = "";
    public String Units = "";
    public float OnHand;
    public float Excl;
    public float Incl;
    public int SellDecimal;

    public StkMaster() {
    }

}
