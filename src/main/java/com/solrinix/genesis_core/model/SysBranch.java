package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A branch's details as printed on the head of a slip.
 * Every String field starts as "" (never null).
 */
public class SysBranch implements Serializable {

    private static final long serialVersionUID = 1L;

    public String BRName = "";
    public String BRBusAddress1 = "";
    public String BRBusAddress2 = "";
    public String BRBusAddress3 = "";
    public String BRBusAddress4 = "";
    public String BRTel = "";
    public String BRFax = "";
    public String BREmail = "";

    public SysBranch() {
    }

}
