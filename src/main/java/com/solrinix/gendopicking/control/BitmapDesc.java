/*
 * Serializable holder that pairs a bitmap with a description, which starts empty, and an int id.
 */
package com.solrinix.gendopicking.control;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapDesc implements Serializable {
    public String DESC;
    public Bitmap DATA;
    public int ID;
    public BitmapDesc(){
        DESC = "";
    }

}
