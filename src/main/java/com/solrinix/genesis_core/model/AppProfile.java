package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * The running app's profile (GLOBAL_SESSION.CurrentProfile), built by GLOBAL_SESSION.ini. An empty
 * Primary_DB_NAME means ini has not run (or failed), and screens call ini again.
 * Every String field starts as "" (never null).
 */
public class AppProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Primary_DB_NAME = "";
    public String ServerURL = "";
    public String ClientCode = "";
    public String AppID = "";

    public AppProfile() {
    }

}
