package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A component of a kit item. KitQty is the component quantity per kit; KitFixedCost and KitProdItem
 * are "Y"/"N" flags copied into TempKitItem.FIXEDCOST and PRODUCTITEM.
 * Every String field starts as "" (never null).
 */
public class STKKitMaster implements Serializable {

    private static final long serialVersionUID = 1L;

    public String KitStockCode = "";
    public String KitLinkCode = "";
    public String Description1 = "";
    public String KitFixedCost = "";
    public String KitProdItem = "";
    public float KitQty;

    public STKKitMaster() {
    }

}
