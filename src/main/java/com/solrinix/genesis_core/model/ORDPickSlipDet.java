package com.solrinix.genesis_core.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pick slip line. OrdQty is the ordered quantity, AlreadyPicked what earlier slips picked,
 * PickQty what this slip picks, all in order units; Unit is the stock units per order unit and
 * OnHand the on-hand in order units. NewBinLocation is the bin the picker picked from.
 * Every String field starts as "" (never null).
 * <p>
 * Two lines are equal when they are the same row: same CO, Branch, PickSlipNo, StockCode and
 * LinkCode (the adapters and screens find a line again with indexOf and replace it).
 */
public class ORDPickSlipDet implements Serializable {

    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String Branch = "";
    public String Account = "";
    public String DocNo = "";
    public String TxTp = "";
    public String StockCode = "";
    public String LinkCode = "";
    public String SERIALTRACK = "";
    public String Description1 = "";
    public String Description2 = "";
    public String StockType = "";
    public String BinLocation = "";
    public String NewBinLocation = "";
    public float OrdQty;
    public float PickQty;
    public float AlreadyPicked;
    public float OnHand;
    public float Unit;
    public int PickSlipNo;

    public ORDPickSlipDet() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ORDPickSlipDet)) {
            return false;
        }
        ORDPickSlipDet other = (ORDPickSlipDet) o;
        return PickSlipNo == other.PickSlipNo
                && Objects.equals(CO, other.CO)
                && Objects.equals(Branch, other.Branch)
                && Objects.equals(StockCode, other.StockCode)
                && Objects.equals(LinkCode, other.LinkCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, Branch, PickSlipNo, StockCode, LinkCode);
    }

}
