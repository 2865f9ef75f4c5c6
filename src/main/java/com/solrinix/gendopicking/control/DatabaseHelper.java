/*
 * Creates and versions a local SQLite database that holds one image table. The table has an
 * autoincrement id, a name, a path and a BLOB data column, and its table and column names are
 * public constants.
 */
package com.solrinix.gendopicking.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_TABLE = "table_image";
    public static final String KEY_ID = "image_id";
    public static final String KEY_NAME = "image_name";
    public static final String KEY_PATH = "image_path";
    public static final String KEY_IMAGE = "image_data";
    private static final String DATABASE_NAME = "database_name";
    // Database Version
    private static final int DATABASE_VERSION = 2;
    //creation of image table sql query
    private static final String CREATE_TABLE_IMAGE = "CREATE TABLE " + DB_TABLE + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT,"
            + KEY_PATH + " TEXT," + KEY_IMAGE + " BLOB);";

    /**
     * Opens the database under DATABASE_NAME at DATABASE_VERSION, using the default cursor
     * factory.
     */
    public DatabaseHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

    @Override
    public void onCreate(SQLiteDatabase db) { db.execSQL(CREATE_TABLE_IMAGE); }
    /**
     * Called when the stored version is below DATABASE_VERSION. It drops the image table and
     * recreates it empty, so every stored row is lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
        onCreate(db);
    }
}
