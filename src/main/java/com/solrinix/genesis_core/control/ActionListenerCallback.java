package com.solrinix.genesis_core.control;

import android.util.SparseArray;

/**
 * Answer of a background action (GLOBAL_SESSION.SignOut), delivered on the main thread.
 * The result array holds the code at key 0 ("0" = success) and the message at key 1.
 */
public interface ActionListenerCallback {

    void onActionComplete(SparseArray<String> result);

    void onActionError(Throwable error);
}
