package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A code master record (for example a picker of code type BRCPIK), as SelectCodeMasterActivity lists it.
 * Every String field starts as "" (never null).
 */
public class CodeMaster implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Code = "";
    public String Description = "";

    public CodeMaster() {
    }

}
