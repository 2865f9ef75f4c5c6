package com.solrinix.genesis_core.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A kit component to capture for a kit line of a pick slip (TXTP "PICKSLIP", DOCNO the slip
 * number, PARENT the kit's stock code). QUANTITY is the quantity needed, CAPTURE_QTY the quantity
 * captured; FIXEDCOST and PRODUCTITEM are "Y"/"N" flags from STKKitMaster.
 * Every String field starts as "" (never null).
 * <p>
 * Two items are equal when they are the same row: same CO, BRANCH, TXTP, DOCNO, PARENT, STOCKCODE
 * and LINKCODE (the kit screen finds an item again with indexOf and replaces it).
 */
public class TempKitItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String PARENT = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String DESCRIPTION1 = "";
    public String DTO = "";
    public String FIXEDCOST = "";
    public String PRODUCTITEM = "";
    public float QUANTITY;
    public float CAPTURE_QTY;

    public TempKitItem() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TempKitItem)) {
            return false;
        }
        TempKitItem other = (TempKitItem) o;
        return Objects.equals(CO, other.CO)
                && Objects.equals(BRANCH, other.BRANCH)
                && Objects.equals(TXTP, other.TXTP)
                && Objects.equals(DOCNO, other.DOCNO)
                && Objects.equals(PARENT, other.PARENT)
                && Objects.equals(STOCKCODE, other.STOCKCODE)
                && Objects.equals(LINKCODE, other.LINKCODE);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, BRANCH, TXTP, DOCNO, PARENT, STOCKCODE, LINKCODE);
    }

}
