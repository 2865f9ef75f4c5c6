package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * The branch whose stock a company/branch shares (GLOBAL_SESSION.SHARE_BRANCH). SHSTK is the sharing
 * stock branch.
 * Every String field starts as "" (never null).
 */
public class SysBRShare implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String SHSTK = "";

    public SysBRShare() {
    }

}
