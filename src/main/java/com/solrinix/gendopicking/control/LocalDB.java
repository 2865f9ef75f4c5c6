/*
 * Stores named bitmaps in the SQLite table table_image and reads them back as BitmapDesc objects.
 * The handle comes from DatabaseHelper and is opened lazily: each data method calls ensureOpen
 * before touching the table, so callers need not call open, and close only drops the handle so
 * that the next call reopens it. Bitmaps pass through Utils.reduceBitmapSize with
 * GLOBAL_SESSION.MAX_FILESIZE before they are stored, and BitmapFactory decodes them on the way
 * out. Most failures are logged under TAG and become false, null, an empty list or a silent return
 * instead of an exception.
 */
package com.solrinix.gendopicking.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;

import java.util.ArrayList;
import java.util.List;

public class LocalDB {

    private static final String TAG = "LocalDB";
    /**
     * These are the columns getImages reads, and they must match the names cursorToImage looks up.
     */
    private static final String[] COLUMNS_IMAGE_FULL = { "image_id", "image_name", "image_data"};

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    Context context;

    public LocalDB(Context context) {
        try {
            dbHelper = new DatabaseHelper(context);
            this.context = context;
        } catch (Exception error) {
            Log.e(TAG, "Constructor error", error);
        }
    }

    /**
     * A handle that is still open is reused, so repeated calls cost nothing. If the constructor
     * failed, dbHelper is null and database stays null.
     */
    public void open() {
        try {
            if (database != null && database.isOpen()) {
                return;
            }
            if (dbHelper != null) {
                database = dbHelper.getWritableDatabase();
            }
        } catch (Exception error) {
            Log.e(TAG, "open error", error);
        }
    }

    /**
     * Closing through the helper closes the handle it handed out. Nulling database makes the next
     * ensureOpen reopen instead of reusing a closed handle. Errors here are ignored without
     * logging.
     */
    public void close() {
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
            database = null;
        } catch (Exception error) {
        }
    }

    /**
     * Each data method calls this first, so a LocalDB that was never opened, or was closed,
     * reopens on demand.
     */
    private void ensureOpen() {
        if (database == null || !database.isOpen()) {
            open();
        }
    }

    public void clearImages() {
        try {
            ensureOpen();
            // A null where clause deletes every row of the table.
            database.delete("table_image", null, null);
        } catch (Exception error) {
            Log.e(TAG, "clearImages error", error);
        }
    }

    public void deleteImage(int imageId) {
        try {
            ensureOpen();
            database.delete("table_image",
                    "image_id=?",
                    new String[] { String.valueOf(imageId) });
        } catch (Exception error) {
            Log.e(TAG, "deleteImage error", error);
        }
    }

    /**
     * Returns false for a null image or any failure. image.ID is not written, so the row's
     * image_id is left to the table.
     */
    public boolean createImage(BitmapDesc image) {
        try {
            if (image == null) {
                return false;
            }
            ensureOpen();
            ContentValues values = new ContentValues();
            values.put("image_name", image.DESC);
            values.put("image_data",
                    Utils.reduceBitmapSize(image.DATA,
                            image.DATA.getWidth(),
                            image.DATA.getHeight(),
                            GLOBAL_SESSION.MAX_FILESIZE));
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
            // throwing, so only a positive id counts as success.
            long insertedId = database.insert("table_image", null, values);
            return insertedId > 0;
        } catch (Exception error) {
            Log.e(TAG, "createImage error", error);
            return false;
        }
    }

    /**
     * Inserts all items inside one transaction. A null list or null item is not screened here; it
     * throws inside the try and yields false. ensureOpen and beginTransaction run outside the try,
     * so failures there reach the caller.
     */
    public boolean createImages(List<BitmapDesc> items) {
        ensureOpen();
        database.beginTransaction();
        try {
            for (BitmapDesc item: items) {
                ContentValues values = new ContentValues();
                values.put("image_name", item.DESC);
                values.put("image_data",
                        Utils.reduceBitmapSize(item.DATA,
                                item.DATA.getWidth(),
                                item.DATA.getHeight(),
                                GLOBAL_SESSION.MAX_FILESIZE));
                database.insert("table_image", null, values);
            }
            database.setTransactionSuccessful();
            return true;
        } catch (Exception error) {
            Log.e(TAG, "createImages error", error);
            return false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran first. An exception
            // anywhere in the loop therefore rolls back every insert made so far.
            database.endTransaction();
        }
    }

    /**
     * An ID of zero or below counts as absent without a query. A query failure also gives false.
     */
    public boolean checkImage(BitmapDesc image) {
        try {
            if (image == null || image.ID <= 0) {
                return false;
            }
            ensureOpen();
            Cursor cur = database.query("table_image",
                    new String[]{ "image_id" },
                    "image_id=?",
                    new String[]{ String.valueOf(image.ID) },
                    null, null, null);
            try {
                // The finally block closes the cursor even after the return value has been
                // computed.
                return cur.getCount() > 0;
            } finally {
                cur.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "checkImage error", error);
            return false;
        }
    }

    /**
     * Works as an upsert: an existing row with image.ID gets its name and data replaced, and
     * otherwise createImage inserts the image. For example, an image with ID 0 fails checkImage at
     * once and becomes a new row whose image_id is left to the table.
     */
    public void updateImage(BitmapDesc image) {
        try {
            if (image == null) {
                return;
            }
            ensureOpen();
            ContentValues values = new ContentValues();
            values.put("image_name", image.DESC);
            values.put("image_data",
                    Utils.reduceBitmapSize(image.DATA,
                            image.DATA.getWidth(),
                            image.DATA.getHeight(),
                            GLOBAL_SESSION.MAX_FILESIZE));
            if (checkImage(image)) {
                database.update("table_image", values,
                        "image_id=?",
                        new String[] { String.valueOf(image.ID) });
            } else {
                // The values built above are not used on this path, because createImage reduces
                // the bitmap again and builds its own values.
                createImage(image);
            }
        } catch (Exception error) {
            Log.e(TAG, "updateImage error", error);
        }
    }

    /**
     * Expects a cursor positioned on a row that has image_id, image_name and image_data, as
     * COLUMNS_IMAGE_FULL supplies. A null blob leaves DATA unset instead of being decoded.
     */
    private BitmapDesc cursorToImage(Cursor cursor) {
        BitmapDesc item = new BitmapDesc();
        item.ID = Utils.getCursorINT(cursor, "image_id");
        item.DESC = Utils.getCursorString(cursor, "image_name");
        byte[] byteArray = Utils.getCursorBLOB(cursor, "image_data");
        if (byteArray != null) {
            item.DATA = getImage(byteArray);
        }
        return item;
    }

    /**
     * Returns every stored image fully decoded. If reading fails partway, the rows read so far
     * stay in the list and are returned.
     */
    public List<BitmapDesc> getImages() {
        List<BitmapDesc> list = new ArrayList<>();
        try {
            ensureOpen();
            Cursor cursor = database.query("table_image",
                    COLUMNS_IMAGE_FULL, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    list.add(cursorToImage(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getImages error", error);
        }
        return list;
    }


    /**
     * Returns null when no row matches, when the blob is null, when decoding fails or when the
     * query throws.
     */
    public Bitmap getImageData(int imageId) {
        try {
            ensureOpen();
            Cursor cursor = database.query("table_image",
                    new String[]{ "image_data" },
                    "image_id=?",
                    new String[]{ String.valueOf(imageId) },
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    byte[] byteArray = Utils.getCursorBLOB(cursor, "image_data");
                    return byteArray != null ? getImage(byteArray) : null;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getImageData error", error);
        }
        return null;
    }

    /**
     * BitmapFactory.decodeByteArray returns null for bytes it cannot decode. array must not be
     * null, and both callers check this first.
     */
    public static Bitmap getImage(byte[] array) {
        return BitmapFactory.decodeByteArray(array, 0, array.length);
    }
}
