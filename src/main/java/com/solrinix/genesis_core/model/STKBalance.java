package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A stock balance of one item in one warehouse. OnHand is in stock units.
 * Every String field starts as "" (never null).
 */
public class STKBalance implements Serializable {

    private static final long serialVersionUID = 1L;

    public float OnHand;

    public STKBalance() {
    }

}
