package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A pick slip header. PickSlipNo is the slip number the server gives a new slip.
 * Every String field starts as "" (never null).
 */
public class ORDPickSlipHdr implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String Branch = "";
    public String Account = "";
    public String DocNo = "";
    public String TxTp = "";
    public String Picker = "";
    public String Status = "";
    public String WH = "";
    public String CreateDate = "";
    public String CreateTime = "";
    public String CreateUser = "";
    public String CloseDate = "";
    public String CloseTime = "";
    public String CloseUser = "";
    public String ImportDate = "";
    public String ImportTime = "";
    public String ImportUser = "";
    public int PickSlipNo;

    public ORDPickSlipHdr() {
    }

}
