package com.solrinix.genesis_core.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** A dialog without a title, placed on the screen by the given gravity (android.view.Gravity). */
public class BoldDialog extends Dialog {
    public BoldDialog(Context context, int gravity) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }
}
