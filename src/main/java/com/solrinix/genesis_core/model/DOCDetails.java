package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * An order line. Quantities are in order units; UNITS is the stock units per order unit.
 * Every String field starts as "" (never null).
 */
public class DOCDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String DESCRIPTION1 = "";
    public String DESCRIPTION2 = "";
    public String STOCKTYPE = "";
    public String SERIALTRACK = "";
    public String BinLocation = "";
    public String BARCODE = "";
    public float QUANTITY;
    public float UNITS;
    public float QTYINVOICE;
    public float QTYBALANCE;
    public float PickQty;

    public DOCDetails() {
    }

}
