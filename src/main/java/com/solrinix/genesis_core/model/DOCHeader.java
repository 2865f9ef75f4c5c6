package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * An order header (SO/QO/DO and other order types) as the order list and the import read it.
 * Every String field starts as "" (never null).
 */
public class DOCHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String ACCOUNT = "";
    public String DOCNO = "";
    public String TXTP = "";
    public String WH = "";
    public String NAME = "";
    public String REFERENCE = "";
    public String STATUS = "";
    public String TRANDATE = "";
    public String TRANTIME = "";
    public String DETAILLINES = "";

    public DOCHeader() {
    }

}
