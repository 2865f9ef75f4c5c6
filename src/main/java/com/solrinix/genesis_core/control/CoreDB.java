/*
 * Stores picking data in one local SQLite file and turns rows into model objects and back through
 * paired xxxValues and cursorToXxx helpers. Saves by identity follow one pattern: update the rows
 * that match the identity columns, and insert a new row only when the update changed none. Bulk
 * writes run inside one transaction, so the rows become visible together. Null strings are stored
 * as empty text, and empty text comes back for NULL cells, so an empty string is a real key value.
 * A change of DATABASE_VERSION drops and rebuilds every table through the nested helper.
 */
package com.solrinix.genesis_core.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;
import com.solrinix.genesis_core.model.SysBRShare;
import com.solrinix.genesis_core.model.TempKitItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the core library's local database (the type of GLOBAL_SESSION.myDB): order headers and
 * lines, pick slip headers, lines and serials, kit component rows and the shared branch, kept in
 * SQLite through the nested CoreDBHelper.
 *
 * Written in the style of the app's LocalDB: methods open the database on first use through
 * ensureOpen; failures are logged, so callers get false, null or an empty list instead of an
 * exception. No method declares a checked exception, and nothing here starts a thread: the callers
 * use it from the main thread and from io threads alike.
 *
 * Lists come back in insertion order (ORDER BY rowid): callers index re-read lists by old
 * positions. Updates change rows in place, so an updated row keeps its place.
 *
 * An empty link code in a look-up by stock and link code means "any link code of that stock
 * code" (the picking terminal looks a kit parent up by stock code alone); a row whose own link code
 * is empty comes first. A non-empty link code must match exactly.
 */
public class CoreDB {

    /**
     * Log tag for every error below; the message names the failing method, so one tag is enough to
     * filter on.
     */
    private static final String TAG = "CoreDB";

    /**
     * SQLiteOpenHelper creates and opens a file of this name in the app's database directory.
     */
    public static final String DATABASE_NAME = "genesis_core.db";
    /**
     * Raising this number makes the helper run onUpgrade once on the next open, which drops all
     * seven tables and their rows.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Table names shared by the schema and the queries. The ORD header, order line, kit and
     * shared-branch tables use upper-case column names; the slip tables mix cases (Branch,
     * PickSlipNo).
     */
    static final String T_ORD_HEADER = "ORDHeader";
    static final String T_ORD_DETAILS = "ORDDetails";
    static final String T_SLIP_HDR = "ORDPickSlipHdr";
    static final String T_SLIP_DET = "ORDPickSlipDet";
    static final String T_SLIP_SERIALS = "ORDPickSlipSerials";
    static final String T_KIT_ITEM = "TempKitItem";
    static final String T_BR_SHARE = "SysBRShare";

    /**
     * rowid grows with each insert, so sorting by it returns rows in the order they were first
     * written, and updates in place do not move a row.
     */
    private static final String ROWID_ORDER = "rowid";
    /**
     * With a wildcard link code, rows without a link code come first, then insertion order
     * (SQLite column names ignore case, so it serves LinkCode and LINKCODE tables alike).
     */
    private static final String ANY_LINK_ORDER = "(LinkCode<>''), rowid";

    /**
     * Stays null when the constructor failed; open then leaves database null, and each data method
     * ends in its catch block.
     */
    private CoreDBHelper dbHelper;
    /**
     * Volatile so that ensureOpen, which reads this field without the lock, sees the value that
     * open or close last set under the lock.
     */
    private volatile SQLiteDatabase database;
    Context context;

    /**
     * Builds only the helper; no file is opened or created until the first call that needs the
     * database.
     */
    public CoreDB(Context context) {
        try {
            dbHelper = new CoreDBHelper(context);
            this.context = context;
        } catch (Exception error) {
            Log.e(TAG, "Constructor error", error);
        }
    }

    /**
     * Synchronized and re-checks isOpen, so two threads that both saw a closed database in
     * ensureOpen open it once. getWritableDatabase runs onCreate or onUpgrade the first time the
     * file is opened.
     */
    public synchronized void open() {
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
     * Clearing database after closing the helper makes the next ensureOpen reopen the file, so
     * close may be called between uses.
     */
    public synchronized void close() {
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
            database = null;
        } catch (Exception error) {
            Log.e(TAG, "close error", error);
        }
    }

    /**
     * This check runs outside the lock; open repeats it under the lock before doing any work.
     */
    private void ensureOpen() {
        if (database == null || !database.isOpen()) {
            open();
        }
    }

    // ---------------------------------------------------------------- shared branch

    /**
     * The shared branch of (co, branch), or null when none is stored. Nothing in the app writes
     * this table, so callers then ask the server.
     */
    public SysBRShare getSYSBRSHARE(String co, String branch) {
        try {
            ensureOpen();
            // The limit "1" with rowid order returns the row stored first when (CO, BRANCH) occurs
            // more than once.
            Cursor cursor = database.query(T_BR_SHARE, null,
                    "CO=? AND BRANCH=?",
                    new String[]{ nz(co), nz(branch) },
                    null, null, ROWID_ORDER, "1");
            try {
                // moveToFirst is false on an empty result, so the method falls through to the null
                // return.
                if (cursor.moveToFirst()) {
                    SysBRShare share = new SysBRShare();
                    share.CO = str(cursor, "CO");
                    share.BRANCH = str(cursor, "BRANCH");
                    share.SHSTK = str(cursor, "SHSTK");
                    return share;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getSYSBRSHARE error", error);
        }
        return null;
    }

    // ---------------------------------------------------------------- order headers

    /** Insert or update by (CO, BRANCH, TXTP, DOCNO). True when the row is stored. */
    public boolean updateORDHeader(DOCHeader header) {
        try {
            if (header == null) {
                return false;
            }
            ensureOpen();
            // The values include the four key columns, so an update writes them back unchanged and
            // the row keeps its identity.
            ContentValues values = orderHeaderValues(header);
            String where = "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=?";
            String[] args = { nz(header.CO), nz(header.BRANCH), nz(header.TXTP), nz(header.DOCNO) };
            // update returns the number of changed rows; when duplicates of the key exist, all of
            // them receive the new values.
            if (database.update(T_ORD_HEADER, values, where, args) > 0) {
                return true;
            }
            // insert returns the new rowid, or -1 when the row could not be written, so the result
            // is false only in that case.
            return database.insert(T_ORD_HEADER, null, values) > 0;
        } catch (Exception error) {
            Log.e(TAG, "updateORDHeader error", error);
            return false;
        }
    }

    /**
     * Headers of one type and status whose number, account, name or reference contains words.
     * An empty words, txtp or status leaves that condition out.
     */
    public List<DOCHeader> getORDHeaders(String words, String txtp, String status) {
        List<DOCHeader> list = new ArrayList<>();
        try {
            ensureOpen();
            // The constant true condition lets each optional filter be appended as " AND ..."
            // without tracking whether it is the first.
            StringBuilder where = new StringBuilder("1=1");
            List<String> args = new ArrayList<>();
            // Each placeholder gets its argument in the same order it is appended: type, then
            // status, then four copies of the search pattern.
            if (!nz(txtp).isEmpty()) {
                where.append(" AND TXTP=?");
                args.add(txtp);
            }
            if (!nz(status).isEmpty()) {
                where.append(" AND STATUS=?");
                args.add(status);
            }
            // Surrounding spaces are trimmed, so a search of only spaces applies no text filter at
            // all.
            String word = nz(words).trim();
            if (!word.isEmpty()) {
                where.append(" AND (DOCNO LIKE ? OR ACCOUNT LIKE ? OR NAME LIKE ? OR REFERENCE LIKE ?)");
                // For words " 12 " the pattern is "%12%", which matches DOCNO "A120" or a NAME
                // containing "12"; SQLite's LIKE ignores ASCII letter case.
                String like = "%" + word + "%";
                args.add(like);
                args.add(like);
                args.add(like);
                args.add(like);
            }
            // No limit: every matching header is read into the list.
            Cursor cursor = database.query(T_ORD_HEADER, null, where.toString(),
                    args.toArray(new String[0]), null, null, ROWID_ORDER);
            try {
                while (cursor.moveToNext()) {
                    list.add(cursorToOrderHeader(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getORDHeaders error", error);
        }
        return list;
    }

    // ---------------------------------------------------------------- order lines

    /** Empties the order lines table. */
    public void clearORDDetails() {
        try {
            ensureOpen();
            // A null where clause deletes every row of every order.
            database.delete(T_ORD_DETAILS, null, null);
        } catch (Exception error) {
            Log.e(TAG, "clearORDDetails error", error);
        }
    }

    /**
     * Stores the lines of the order being picked, in their order, in one transaction. The table
     * holds one order's lines at a time: the lines already stored are replaced by these (every
     * caller also calls clearORDDetails first).
     */
    public void createORDDetail(List<DOCDetails> items) {
        try {
            if (items == null) {
                return;
            }
            ensureOpen();
            // Deleting and inserting in one transaction means a reader sees either the old lines
            // or the new ones, never an empty table between them.
            database.beginTransaction();
            try {
                // This delete has no where clause, so lines of every order are removed, not only
                // those of the incoming order.
                database.delete(T_ORD_DETAILS, null, null);
                for (DOCDetails item : items) {
                    // Null entries are skipped; the remaining lines keep their list order through
                    // ascending rowids.
                    if (item != null) {
                        // SQLiteDatabase.insert reports a failed row by returning -1 instead of
                        // throwing, so such a row is left out while the others still commit.
                        database.insert(T_ORD_DETAILS, null, orderDetailValues(item));
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful, because an exception left the try block,
                // endTransaction rolls back both the delete and the inserts, and the old lines
                // remain.
                database.endTransaction();
            }
        } catch (Exception error) {
            Log.e(TAG, "createORDDetail error", error);
        }
    }

    /** The stored lines of the order, in their order (empty when another order's lines are stored). */
    public List<DOCDetails> getORDDetails(String docNo, String txtp, String co, String branch) {
        List<DOCDetails> list = new ArrayList<>();
        try {
            ensureOpen();
            // The four key columns must all match; an order whose lines were replaced by another
            // order's yields an empty list.
            Cursor cursor = database.query(T_ORD_DETAILS, null,
                    "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=?",
                    new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo) },
                    null, null, ROWID_ORDER);
            try {
                while (cursor.moveToNext()) {
                    // If a column is missing, getColumnIndexOrThrow throws mid-loop; the catch
                    // logs it and the lines read so far are returned.
                    list.add(cursorToOrderDetail(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getORDDetails error", error);
        }
        return list;
    }

    /** The first stored order line for stock and link code (empty link: any), or null. */
    public DOCDetails getORDDetail(String co, String branch, String docNo, String txtp, String stock, String link) {
        try {
            ensureOpen();
            // A null link counts as empty, so the wildcard branch is taken.
            boolean anyLink = nz(link).isEmpty();
            Cursor cursor = database.query(T_ORD_DETAILS, null,
                    anyLink ? "CO=? AND BRANCH=? AND STOCKCODE=?"
                            : "CO=? AND BRANCH=? AND STOCKCODE=? AND LINKCODE=?",
                    anyLink ? new String[]{ nz(co), nz(branch), nz(stock) }
                            : new String[]{ nz(co), nz(branch), nz(stock), link },
                    null, null, anyLink ? ANY_LINK_ORDER : ROWID_ORDER, "1");
            try {
                if (cursor.moveToFirst()) {
                    return cursorToOrderDetail(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getORDDetail error", error);
        }
        return null;
    }

    // ---------------------------------------------------------------- pick slip header

    /** The stored slip header, or null when absent. */
    public ORDPickSlipHdr getORDPickSlipHdr(String co, String branch, int slipNo) {
        try {
            ensureOpen();
            // slipNo is bound as text; SQLite applies the column's INTEGER affinity to it, so "42"
            // matches the stored 42.
            Cursor cursor = database.query(T_SLIP_HDR, null,
                    "CO=? AND Branch=? AND PickSlipNo=?",
                    new String[]{ nz(co), nz(branch), String.valueOf(slipNo) },
                    null, null, ROWID_ORDER, "1");
            try {
                if (cursor.moveToFirst()) {
                    return cursorToSlipHeader(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getORDPickSlipHdr error", error);
        }
        return null;
    }

    /** Insert or update by (CO, Branch, PickSlipNo). True when the row is stored. */
    public boolean updateORDPickSlipHdr(ORDPickSlipHdr header) {
        try {
            if (header == null) {
                return false;
            }
            ensureOpen();
            ContentValues values = slipHeaderValues(header);
            String where = "CO=? AND Branch=? AND PickSlipNo=?";
            // The slip number of the header itself becomes part of the key, so a header with
            // PickSlipNo 0 is stored and found under 0.
            String[] args = { nz(header.CO), nz(header.Branch), String.valueOf(header.PickSlipNo) };
            if (database.update(T_SLIP_HDR, values, where, args) > 0) {
                return true;
            }
            return database.insert(T_SLIP_HDR, null, values) > 0;
        } catch (Exception error) {
            Log.e(TAG, "updateORDPickSlipHdr error", error);
            return false;
        }
    }

    // ---------------------------------------------------------------- pick slip lines

    public List<ORDPickSlipDet> getORDPickSlipDets(String co, String branch, int slipNo) {
        List<ORDPickSlipDet> list = new ArrayList<>();
        try {
            ensureOpen();
            // Callers re-read this list and index it by earlier positions, which rowid order keeps
            // stable across updates.
            Cursor cursor = database.query(T_SLIP_DET, null,
                    "CO=? AND Branch=? AND PickSlipNo=?",
                    new String[]{ nz(co), nz(branch), String.valueOf(slipNo) },
                    null, null, ROWID_ORDER);
            try {
                while (cursor.moveToNext()) {
                    list.add(cursorToSlipLine(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getORDPickSlipDets error", error);
        }
        return list;
    }

    /** The first slip line for stock and link code (empty link: any), or null. */
    public ORDPickSlipDet getORDPickSlipDet(String co, String branch, int slipNo, String stock, String link) {
        try {
            ensureOpen();
            boolean anyLink = nz(link).isEmpty();
            // Same wildcard rule as getORDDetail: an empty link returns the slip line without a
            // link code ahead of lines that have one.
            Cursor cursor = database.query(T_SLIP_DET, null,
                    anyLink ? "CO=? AND Branch=? AND PickSlipNo=? AND StockCode=?"
                            : "CO=? AND Branch=? AND PickSlipNo=? AND StockCode=? AND LinkCode=?",
                    anyLink ? new String[]{ nz(co), nz(branch), String.valueOf(slipNo), nz(stock) }
                            : new String[]{ nz(co), nz(branch), String.valueOf(slipNo), nz(stock), link },
                    null, null, anyLink ? ANY_LINK_ORDER : ROWID_ORDER, "1");
            try {
                if (cursor.moveToFirst()) {
                    return cursorToSlipLine(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, "getORDPickSlipDet error", error);
        }
        return null;
    }

    /** Appends the lines, in their order, in one transaction (callers delete the slip's lines first). */
    public void createORDPickSlipDet(List<ORDPickSlipDet> items) {
        try {
            if (items == null) {
                return;
            }
            ensureOpen();
            // All lines are inserted together; a failed row returns -1 from insert and is skipped
            // while the rest still commit.
            database.beginTransaction();
            try {
                for (ORDPickSlipDet item : items) {
                    if (item != null) {
                        database.insert(T_SLIP_DET, null, slipLineValues(item));
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception error) {
            Log.e(TAG, "createORDPickSlipDet error", error);
        }
    }

    /**
     * Saves the line by its identity (CO, Branch, PickSlipNo, StockCode, LinkCode): updates the
     * stored row in place, or appends the line when none is stored (the picking terminal saves an
     * order line that is not on the slip yet).
     */
    public void updateORDPickSlipDet_ID(ORDPickSlipDet item) {
        try {
            if (item == null) {
                return;
            }
            ensureOpen();
            ContentValues values = slipLineValues(item);
            // The identity uses nz(LinkCode), so a line with a null link code updates the stored
            // row whose LinkCode is empty.
            if (database.update(T_SLIP_DET, values, SLIP_LINE_KEY, slipLineKey(item)) <= 0) {
                database.insert(T_SLIP_DET, null, values);
            }
        } catch (Exception error) {
            Log.e(TAG, "updateORDPickSlipDet_ID error", error);
        }
    }

    /** Deletes every line of the slip. */
    public void deleteORDPickSlipDet(String co, String branch, int slipNo) {
        try {
            ensureOpen();
            // All lines of the slip go, regardless of stock or link code; serials and the header
            // are left in their own tables.
            database.delete(T_SLIP_DET,
                    "CO=? AND Branch=? AND PickSlipNo=?",
                    new String[]{ nz(co), nz(branch), String.valueOf(slipNo) });
        } catch (Exception error) {
            Log.e(TAG, "deleteORDPickSlipDet error", error);
        }
    }

    /** Deletes the line with this identity. */
    public void deleteORDPickSlipDet(ORDPickSlipDet item) {
        try {
            if (item == null) {
                return;
            }
            ensureOpen();
            // The link code is matched exactly here, so an empty link code deletes only the line
            // stored with an empty LinkCode, not every line of the stock code.
            database.delete(T_SLIP_DET, SLIP_LINE_KEY, slipLineKey(item));
        } catch (Exception error) {
            Log.e(TAG, "deleteORDPickSlipDet(item) error", error);
        }
    }

    /**
     * Shared by the update and the delete of one slip line, so both address the same row; its
     * placeholders follow the order of slipLineKey.
     */
    private static final String SLIP_LINE_KEY =
            "CO=? AND Branch=? AND PickSlipNo=? AND StockCode=? AND LinkCode=?";

    /**
     * The argument order must stay in step with SLIP_LINE_KEY: company, branch, slip number as
     * text, stock code, link code.
     */
    private static String[] slipLineKey(ORDPickSlipDet item) {
        return new String[]{ nz(item.CO), nz(item.Branch), String.valueOf(item.PickSlipNo),
                nz(item.StockCode), nz(item.LinkCode) };
    }

    // ---------------------------------------------------------------- kit items

    /** The components of one kit line (parent stock code), in insertion order. */
    public List<TempKitItem> getKitItems(String co, String branch, String txtp, String docNo, String parent) {
        // A null limit in queryKitItems reads every component of the kit.
        return queryKitItems("CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? AND PARENT=?",
                new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo), nz(parent) },
                ROWID_ORDER, null, "getKitItems(parent)");
    }

    /** The component rows of any kit of the document for stock and link code (empty link: any). */
    public List<TempKitItem> getKitItems(String co, String branch, String txtp, String docNo, String stock, String link) {
        // With an empty link, rows of any link code for the stock code are returned, those without
        // a link code first.
        boolean anyLink = nz(link).isEmpty();
        return queryKitItems(
                anyLink ? "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? AND STOCKCODE=?"
                        : "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? AND STOCKCODE=? AND LINKCODE=?",
                anyLink ? new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo), nz(stock) }
                        : new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo), nz(stock), link },
                anyLink ? ANY_LINK_ORDER : ROWID_ORDER, null, "getKitItems(component)");
    }

    /** The first component row of the kit (parent) for stock and link code (empty link: any), or null. */
    public TempKitItem getKitItem(String co, String branch, String txtp, String docNo, String parent, String stock, String link) {
        boolean anyLink = nz(link).isEmpty();
        // The same filter as above narrowed by PARENT, read with limit "1" so at most one row
        // comes back.
        List<TempKitItem> found = queryKitItems(
                anyLink ? "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? AND PARENT=? AND STOCKCODE=?"
                        : "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? AND PARENT=? AND STOCKCODE=? AND LINKCODE=?",
                anyLink ? new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo), nz(parent), nz(stock) }
                        : new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo), nz(parent), nz(stock), link },
                anyLink ? ANY_LINK_ORDER : ROWID_ORDER, "1", "getKitItem");
        // An empty list, including one left empty by a logged query error, gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Saves the row by its identity (CO, BRANCH, TXTP, DOCNO, PARENT, STOCKCODE, LINKCODE):
     * updates it in place, or appends it when none is stored.
     */
    public void updateKitItem_ID(TempKitItem item) {
        try {
            if (item == null) {
                return;
            }
            ensureOpen();
            ContentValues values = kitItemValues(item);
            // LINKCODE is matched exactly, so an empty link code addresses only the row stored
            // with an empty LINKCODE.
            String where = "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? AND PARENT=? AND STOCKCODE=? AND LINKCODE=?";
            String[] args = { nz(item.CO), nz(item.BRANCH), nz(item.TXTP), nz(item.DOCNO),
                    nz(item.PARENT), nz(item.STOCKCODE), nz(item.LINKCODE) };
            // When no row matched, the item is appended and lands last in rowid order of its kit.
            if (database.update(T_KIT_ITEM, values, where, args) <= 0) {
                database.insert(T_KIT_ITEM, null, values);
            }
        } catch (Exception error) {
            Log.e(TAG, "updateKitItem_ID error", error);
        }
    }

    /** Appends the rows, in their order, in one transaction (callers delete the document's or the kit's rows first). */
    public void createKitItems(List<TempKitItem> items) {
        try {
            if (items == null) {
                return;
            }
            ensureOpen();
            // One transaction for all rows; the list order becomes the rowid order the kit reads
            // return.
            database.beginTransaction();
            try {
                for (TempKitItem item : items) {
                    if (item != null) {
                        database.insert(T_KIT_ITEM, null, kitItemValues(item));
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception error) {
            Log.e(TAG, "createKitItems error", error);
        }
    }

    /** Deletes every kit row of the document (all its kits). */
    public void deleteKitItems(String co, String branch, String txtp, String docNo) {
        try {
            ensureOpen();
            // Removes the rows of every kit of the document, whatever their PARENT value.
            database.delete(T_KIT_ITEM,
                    "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=?",
                    new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo) });
        } catch (Exception error) {
            Log.e(TAG, "deleteKitItems error", error);
        }
    }

    /** Deletes the kit rows of one kit line (parent stock code) of the document. */
    public void deleteKitItems(String co, String branch, String txtp, String docNo, String parent) {
        try {
            ensureOpen();
            // Other kits of the same document keep their rows.
            database.delete(T_KIT_ITEM,
                    "CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? AND PARENT=?",
                    new String[]{ nz(co), nz(branch), nz(txtp), nz(docNo), nz(parent) });
        } catch (Exception error) {
            Log.e(TAG, "deleteKitItems(parent) error", error);
        }
    }

    /**
     * Shared reader for the three kit look-ups; name only labels the log message, so a failure
     * still returns whatever rows were read before it.
     */
    private List<TempKitItem> queryKitItems(String where, String[] args, String orderBy, String limit, String name) {
        List<TempKitItem> list = new ArrayList<>();
        try {
            ensureOpen();
            // A null limit means no LIMIT clause; "1" caps the result at one row.
            Cursor cursor = database.query(T_KIT_ITEM, null, where, args, null, null, orderBy, limit);
            try {
                while (cursor.moveToNext()) {
                    list.add(cursorToKitItem(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, name + " error", error);
        }
        return list;
    }

    // ---------------------------------------------------------------- pick slip serials

    /** Every serial of the slip, in insertion order. */
    public List<ORDPickSlipSerials> getORDPickSlipSerials(String co, String branch, int slipNo) {
        // Every serial of the slip across all its lines and link codes.
        return querySerials("CO=? AND Branch=? AND PickSlipNo=?",
                new String[]{ nz(co), nz(branch), String.valueOf(slipNo) }, "getORDPickSlipSerials");
    }

    /** The serials of one slip line; the link code must match exactly (the slip lines list keys serials by it). */
    public List<ORDPickSlipSerials> getORDPickSlipSerials(String co, String branch, int slipNo, String stock, String link) {
        // nz(link) turns a null link into "", so a null selects the serials stored with an empty
        // LinkCode.
        return querySerials("CO=? AND Branch=? AND PickSlipNo=? AND StockCode=? AND LinkCode=?",
                new String[]{ nz(co), nz(branch), String.valueOf(slipNo), nz(stock), nz(link) },
                "getORDPickSlipSerials(line)");
    }

    /** Insert or update by (CO, Branch, PickSlipNo, StockCode, LinkCode, SerialNo). */
    public void updateORDPickSlipSerial(ORDPickSlipSerials serial) {
        try {
            if (serial == null) {
                return;
            }
            ensureOpen();
            ContentValues values = serialValues(serial);
            // The key includes SerialNo, so a second save of the same serial for the same line
            // rewrites its row instead of adding a duplicate.
            if (database.update(T_SLIP_SERIALS, values, SERIAL_KEY, serialKey(serial)) <= 0) {
                database.insert(T_SLIP_SERIALS, null, values);
            }
        } catch (Exception error) {
            Log.e(TAG, "updateORDPickSlipSerial error", error);
        }
    }

    /** Deletes the serial with this identity. */
    public void deleteORDPickSlipSerial(ORDPickSlipSerials serial) {
        try {
            if (serial == null) {
                return;
            }
            ensureOpen();
            // Only the serial whose six key values all match is removed.
            database.delete(T_SLIP_SERIALS, SERIAL_KEY, serialKey(serial));
        } catch (Exception error) {
            Log.e(TAG, "deleteORDPickSlipSerial error", error);
        }
    }

    /**
     * Used by both the update and the delete of one serial, so they address the same row;
     * placeholders follow serialKey's order.
     */
    private static final String SERIAL_KEY =
            "CO=? AND Branch=? AND PickSlipNo=? AND StockCode=? AND LinkCode=? AND SerialNo=?";

    /**
     * Argument order must follow SERIAL_KEY; the slip number is bound as text and compared as an
     * integer.
     */
    private static String[] serialKey(ORDPickSlipSerials serial) {
        return new String[]{ nz(serial.CO), nz(serial.Branch), String.valueOf(serial.PickSlipNo),
                nz(serial.StockCode), nz(serial.LinkCode), nz(serial.SerialNo) };
    }

    /**
     * Serial reads are not limited and come back in the order the serials were first stored.
     */
    private List<ORDPickSlipSerials> querySerials(String where, String[] args, String name) {
        List<ORDPickSlipSerials> list = new ArrayList<>();
        try {
            ensureOpen();
            Cursor cursor = database.query(T_SLIP_SERIALS, null, where, args, null, null, ROWID_ORDER);
            try {
                while (cursor.moveToNext()) {
                    list.add(cursorToSerial(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e(TAG, name + " error", error);
        }
        return list;
    }

    // ---------------------------------------------------------------- row <-> model

    private static ContentValues orderHeaderValues(DOCHeader h) {
        // Every text field goes through nz because the columns are NOT NULL; the key columns are
        // included, so an update by key rewrites them unchanged.
        ContentValues v = new ContentValues();
        v.put("CO", nz(h.CO));
        v.put("BRANCH", nz(h.BRANCH));
        v.put("ACCOUNT", nz(h.ACCOUNT));
        v.put("DOCNO", nz(h.DOCNO));
        v.put("TXTP", nz(h.TXTP));
        v.put("WH", nz(h.WH));
        v.put("NAME", nz(h.NAME));
        v.put("REFERENCE", nz(h.REFERENCE));
        v.put("STATUS", nz(h.STATUS));
        v.put("TRANDATE", nz(h.TRANDATE));
        v.put("TRANTIME", nz(h.TRANTIME));
        v.put("DETAILLINES", nz(h.DETAILLINES));
        return v;
    }

    /**
     * Each column is looked up by name, so the cursor's column order does not matter; a missing
     * column throws and the caller's catch logs it.
     */
    private static DOCHeader cursorToOrderHeader(Cursor c) {
        DOCHeader h = new DOCHeader();
        h.CO = str(c, "CO");
        h.BRANCH = str(c, "BRANCH");
        h.ACCOUNT = str(c, "ACCOUNT");
        h.DOCNO = str(c, "DOCNO");
        h.TXTP = str(c, "TXTP");
        h.WH = str(c, "WH");
        h.NAME = str(c, "NAME");
        h.REFERENCE = str(c, "REFERENCE");
        h.STATUS = str(c, "STATUS");
        h.TRANDATE = str(c, "TRANDATE");
        h.TRANTIME = str(c, "TRANTIME");
        h.DETAILLINES = str(c, "DETAILLINES");
        return h;
    }

    /**
     * Text fields are normalised with nz; the float fields are primitives and are stored as they
     * are.
     */
    private static ContentValues orderDetailValues(DOCDetails d) {
        ContentValues v = new ContentValues();
        v.put("CO", nz(d.CO));
        v.put("BRANCH", nz(d.BRANCH));
        v.put("TXTP", nz(d.TXTP));
        v.put("DOCNO", nz(d.DOCNO));
        v.put("STOCKCODE", nz(d.STOCKCODE));
        v.put("LINKCODE", nz(d.LINKCODE));
        v.put("DESCRIPTION1", nz(d.DESCRIPTION1));
        v.put("DESCRIPTION2", nz(d.DESCRIPTION2));
        v.put("STOCKTYPE", nz(d.STOCKTYPE));
        v.put("SERIALTRACK", nz(d.SERIALTRACK));
        v.put("BinLocation", nz(d.BinLocation));
        v.put("BARCODE", nz(d.BARCODE));
        // Quantities go into REAL columns; the values read back through flt are floats again.
        v.put("QUANTITY", d.QUANTITY);
        v.put("UNITS", d.UNITS);
        v.put("QTYINVOICE", d.QTYINVOICE);
        v.put("QTYBALANCE", d.QTYBALANCE);
        v.put("PickQty", d.PickQty);
        return v;
    }

    /**
     * str turns any NULL cell into "", so the returned line has no null text fields.
     */
    private static DOCDetails cursorToOrderDetail(Cursor c) {
        DOCDetails d = new DOCDetails();
        d.CO = str(c, "CO");
        d.BRANCH = str(c, "BRANCH");
        d.TXTP = str(c, "TXTP");
        d.DOCNO = str(c, "DOCNO");
        d.STOCKCODE = str(c, "STOCKCODE");
        d.LINKCODE = str(c, "LINKCODE");
        d.DESCRIPTION1 = str(c, "DESCRIPTION1");
        d.DESCRIPTION2 = str(c, "DESCRIPTION2");
        d.STOCKTYPE = str(c, "STOCKTYPE");
        d.SERIALTRACK = str(c, "SERIALTRACK");
        d.BinLocation = str(c, "BinLocation");
        d.BARCODE = str(c, "BARCODE");
        d.QUANTITY = flt(c, "QUANTITY");
        d.UNITS = flt(c, "UNITS");
        d.QTYINVOICE = flt(c, "QTYINVOICE");
        d.QTYBALANCE = flt(c, "QTYBALANCE");
        d.PickQty = flt(c, "PickQty");
        return d;
    }

    private static ContentValues slipHeaderValues(ORDPickSlipHdr h) {
        ContentValues v = new ContentValues();
        v.put("CO", nz(h.CO));
        v.put("Branch", nz(h.Branch));
        // PickSlipNo is stored as an integer, unlike the text key columns beside it.
        v.put("PickSlipNo", h.PickSlipNo);
        v.put("Account", nz(h.Account));
        v.put("DocNo", nz(h.DocNo));
        v.put("TxTp", nz(h.TxTp));
        v.put("Picker", nz(h.Picker));
        v.put("Status", nz(h.Status));
        v.put("WH", nz(h.WH));
        v.put("CreateDate", nz(h.CreateDate));
        v.put("CreateTime", nz(h.CreateTime));
        v.put("CreateUser", nz(h.CreateUser));
        v.put("CloseDate", nz(h.CloseDate));
        v.put("CloseTime", nz(h.CloseTime));
        v.put("CloseUser", nz(h.CloseUser));
        v.put("ImportDate", nz(h.ImportDate));
        v.put("ImportTime", nz(h.ImportTime));
        v.put("ImportUser", nz(h.ImportUser));
        return v;
    }

    private static ORDPickSlipHdr cursorToSlipHeader(Cursor c) {
        ORDPickSlipHdr h = new ORDPickSlipHdr();
        h.CO = str(c, "CO");
        h.Branch = str(c, "Branch");
        // The slip number is read with getInt, matching the INTEGER column it was written to.
        h.PickSlipNo = c.getInt(c.getColumnIndexOrThrow("PickSlipNo"));
        h.Account = str(c, "Account");
        h.DocNo = str(c, "DocNo");
        h.TxTp = str(c, "TxTp");
        h.Picker = str(c, "Picker");
        h.Status = str(c, "Status");
        h.WH = str(c, "WH");
        h.CreateDate = str(c, "CreateDate");
        h.CreateTime = str(c, "CreateTime");
        h.CreateUser = str(c, "CreateUser");
        h.CloseDate = str(c, "CloseDate");
        h.CloseTime = str(c, "CloseTime");
        h.CloseUser = str(c, "CloseUser");
        h.ImportDate = str(c, "ImportDate");
        h.ImportTime = str(c, "ImportTime");
        h.ImportUser = str(c, "ImportUser");
        return h;
    }

    /**
     * The identity columns CO, Branch, PickSlipNo, StockCode and LinkCode are included, so an
     * update by SLIP_LINE_KEY writes them back unchanged.
     */
    private static ContentValues slipLineValues(ORDPickSlipDet d) {
        ContentValues v = new ContentValues();
        v.put("CO", nz(d.CO));
        v.put("Branch", nz(d.Branch));
        v.put("PickSlipNo", d.PickSlipNo);
        v.put("Account", nz(d.Account));
        v.put("DocNo", nz(d.DocNo));
        v.put("TxTp", nz(d.TxTp));
        v.put("StockCode", nz(d.StockCode));
        v.put("LinkCode", nz(d.LinkCode));
        v.put("SERIALTRACK", nz(d.SERIALTRACK));
        v.put("Description1", nz(d.Description1));
        v.put("Description2", nz(d.Description2));
        v.put("StockType", nz(d.StockType));
        v.put("BinLocation", nz(d.BinLocation));
        v.put("NewBinLocation", nz(d.NewBinLocation));
        v.put("OrdQty", d.OrdQty);
        v.put("PickQty", d.PickQty);
        v.put("AlreadyPicked", d.AlreadyPicked);
        v.put("OnHand", d.OnHand);
        v.put("Unit", d.Unit);
        return v;
    }

    /**
     * Field names mirror the column names, so this list and slipLineValues must name the same
     * columns.
     */
    private static ORDPickSlipDet cursorToSlipLine(Cursor c) {
        ORDPickSlipDet d = new ORDPickSlipDet();
        d.CO = str(c, "CO");
        d.Branch = str(c, "Branch");
        d.PickSlipNo = c.getInt(c.getColumnIndexOrThrow("PickSlipNo"));
        d.Account = str(c, "Account");
        d.DocNo = str(c, "DocNo");
        d.TxTp = str(c, "TxTp");
        d.StockCode = str(c, "StockCode");
        d.LinkCode = str(c, "LinkCode");
        d.SERIALTRACK = str(c, "SERIALTRACK");
        d.Description1 = str(c, "Description1");
        d.Description2 = str(c, "Description2");
        d.StockType = str(c, "StockType");
        d.BinLocation = str(c, "BinLocation");
        d.NewBinLocation = str(c, "NewBinLocation");
        d.OrdQty = flt(c, "OrdQty");
        d.PickQty = flt(c, "PickQty");
        d.AlreadyPicked = flt(c, "AlreadyPicked");
        d.OnHand = flt(c, "OnHand");
        d.Unit = flt(c, "Unit");
        return d;
    }

    /**
     * SerialNo is written like the other key columns; an update by SERIAL_KEY leaves all six
     * unchanged.
     */
    private static ContentValues serialValues(ORDPickSlipSerials s) {
        ContentValues v = new ContentValues();
        v.put("CO", nz(s.CO));
        v.put("Branch", nz(s.Branch));
        v.put("PickSlipNo", s.PickSlipNo);
        v.put("Account", nz(s.Account));
        v.put("DocNo", nz(s.DocNo));
        v.put("TxTp", nz(s.TxTp));
        v.put("StockCode", nz(s.StockCode));
        v.put("LinkCode", nz(s.LinkCode));
        v.put("SerialNo", nz(s.SerialNo));
        return v;
    }

    /**
     * Reads the same nine columns that serialValues writes.
     */
    private static ORDPickSlipSerials cursorToSerial(Cursor c) {
        ORDPickSlipSerials s = new ORDPickSlipSerials();
        s.CO = str(c, "CO");
        s.Branch = str(c, "Branch");
        s.PickSlipNo = c.getInt(c.getColumnIndexOrThrow("PickSlipNo"));
        s.Account = str(c, "Account");
        s.DocNo = str(c, "DocNo");
        s.TxTp = str(c, "TxTp");
        s.StockCode = str(c, "StockCode");
        s.LinkCode = str(c, "LinkCode");
        s.SerialNo = str(c, "SerialNo");
        return s;
    }

    /**
     * FIXEDCOST and PRODUCTITEM are stored as text, not as numbers.
     */
    private static ContentValues kitItemValues(TempKitItem k) {
        ContentValues v = new ContentValues();
        v.put("CO", nz(k.CO));
        v.put("BRANCH", nz(k.BRANCH));
        v.put("TXTP", nz(k.TXTP));
        v.put("DOCNO", nz(k.DOCNO));
        v.put("PARENT", nz(k.PARENT));
        v.put("STOCKCODE", nz(k.STOCKCODE));
        v.put("LINKCODE", nz(k.LINKCODE));
        v.put("DESCRIPTION1", nz(k.DESCRIPTION1));
        v.put("DTO", nz(k.DTO));
        v.put("QUANTITY", k.QUANTITY);
        v.put("CAPTURE_QTY", k.CAPTURE_QTY);
        v.put("FIXEDCOST", nz(k.FIXEDCOST));
        v.put("PRODUCTITEM", nz(k.PRODUCTITEM));
        return v;
    }

    /**
     * QUANTITY and CAPTURE_QTY come back as floats; all text fields come back non-null.
     */
    private static TempKitItem cursorToKitItem(Cursor c) {
        TempKitItem k = new TempKitItem();
        k.CO = str(c, "CO");
        k.BRANCH = str(c, "BRANCH");
        k.TXTP = str(c, "TXTP");
        k.DOCNO = str(c, "DOCNO");
        k.PARENT = str(c, "PARENT");
        k.STOCKCODE = str(c, "STOCKCODE");
        k.LINKCODE = str(c, "LINKCODE");
        k.DESCRIPTION1 = str(c, "DESCRIPTION1");
        k.DTO = str(c, "DTO");
        k.QUANTITY = flt(c, "QUANTITY");
        k.CAPTURE_QTY = flt(c, "CAPTURE_QTY");
        k.FIXEDCOST = str(c, "FIXEDCOST");
        k.PRODUCTITEM = str(c, "PRODUCTITEM");
        return k;
    }

    /** Null becomes "": columns are NOT NULL and bind arguments may not be null. */
    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /**
     * A NULL cell becomes "", matching what nz writes, so text read back can be compared without
     * null checks.
     */
    private static String str(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? "" : c.getString(index);
    }

    /**
     * The REAL columns are NOT NULL DEFAULT 0, so a value left unset at insert reads back as 0.
     */
    private static float flt(Cursor c, String column) {
        return c.getFloat(c.getColumnIndexOrThrow(column));
    }

    // ---------------------------------------------------------------- schema

    /** Creates the tables; column names are the model field names. */
    static class CoreDBHelper extends SQLiteOpenHelper {

        /**
         * A null cursor factory makes SQLite use its default cursors.
         */
        CoreDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the trailing part of a column list: text("A", "B") gives ", A TEXT NOT NULL
         * DEFAULT '', B TEXT NOT NULL DEFAULT ''", which is why each table writes its first column
         * by hand.
         */
        private static String text(String... names) {
            StringBuilder sb = new StringBuilder();
            for (String name : names) {
                sb.append(", ").append(name).append(" TEXT NOT NULL DEFAULT ''");
            }
            return sb.toString();
        }

        /**
         * Same pattern for numeric columns: real("Q") gives ", Q REAL NOT NULL DEFAULT 0".
         */
        private static String real(String... names) {
            StringBuilder sb = new StringBuilder();
            for (String name : names) {
                sb.append(", ").append(name).append(" REAL NOT NULL DEFAULT 0");
            }
            return sb.toString();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The index on the four key columns serves both the header upsert and the delete-free
            // look-ups by order.
            db.execSQL("CREATE TABLE " + T_ORD_HEADER + " (CO TEXT NOT NULL DEFAULT ''"
                    + text("BRANCH", "ACCOUNT", "DOCNO", "TXTP", "WH", "NAME", "REFERENCE", "STATUS",
                            "TRANDATE", "TRANTIME", "DETAILLINES") + ")");
            db.execSQL("CREATE INDEX IX_" + T_ORD_HEADER + " ON " + T_ORD_HEADER + " (CO, BRANCH, TXTP, DOCNO)");

            // This table has no index; it holds the lines of one order at a time.
            db.execSQL("CREATE TABLE " + T_ORD_DETAILS + " (CO TEXT NOT NULL DEFAULT ''"
                    + text("BRANCH", "TXTP", "DOCNO", "STOCKCODE", "LINKCODE", "DESCRIPTION1", "DESCRIPTION2", "STOCKTYPE",
                            "SERIALTRACK", "BinLocation", "BARCODE")
                    + real("QUANTITY", "UNITS", "QTYINVOICE", "QTYBALANCE", "PickQty") + ")");

            // PickSlipNo is placed between Branch and the other text columns, so it is spliced in
            // by hand between two text() calls.
            db.execSQL("CREATE TABLE " + T_SLIP_HDR + " (CO TEXT NOT NULL DEFAULT ''"
                    + text("Branch") + ", PickSlipNo INTEGER NOT NULL DEFAULT 0"
                    + text("Account", "DocNo", "TxTp", "Picker", "Status", "WH",
                            "CreateDate", "CreateTime", "CreateUser", "CloseDate", "CloseTime", "CloseUser",
                            "ImportDate", "ImportTime", "ImportUser") + ")");
            db.execSQL("CREATE INDEX IX_" + T_SLIP_HDR + " ON " + T_SLIP_HDR + " (CO, Branch, PickSlipNo)");

            db.execSQL("CREATE TABLE " + T_SLIP_DET + " (CO TEXT NOT NULL DEFAULT ''"
                    + text("Branch") + ", PickSlipNo INTEGER NOT NULL DEFAULT 0"
                    + text("Account", "DocNo", "TxTp", "StockCode", "LinkCode", "SERIALTRACK", "Description1",
                            "Description2", "StockType", "BinLocation", "NewBinLocation")
                    + real("OrdQty", "PickQty", "AlreadyPicked", "OnHand", "Unit") + ")");
            // The index covers the slip and stock code; the link code is filtered after it.
            db.execSQL("CREATE INDEX IX_" + T_SLIP_DET + " ON " + T_SLIP_DET + " (CO, Branch, PickSlipNo, StockCode)");

            db.execSQL("CREATE TABLE " + T_SLIP_SERIALS + " (CO TEXT NOT NULL DEFAULT ''"
                    + text("Branch") + ", PickSlipNo INTEGER NOT NULL DEFAULT 0"
                    + text("Account", "DocNo", "TxTp", "StockCode", "LinkCode", "SerialNo") + ")");
            db.execSQL("CREATE INDEX IX_" + T_SLIP_SERIALS + " ON " + T_SLIP_SERIALS + " (CO, Branch, PickSlipNo, StockCode)");

            db.execSQL("CREATE TABLE " + T_KIT_ITEM + " (CO TEXT NOT NULL DEFAULT ''"
                    + text("BRANCH", "TXTP", "DOCNO", "PARENT", "STOCKCODE", "LINKCODE", "DESCRIPTION1", "DTO")
                    + real("QUANTITY", "CAPTURE_QTY")
                    + text("FIXEDCOST", "PRODUCTITEM") + ")");
            // The index covers the document columns used by every kit read and delete; PARENT and
            // STOCKCODE are filtered after it.
            db.execSQL("CREATE INDEX IX_" + T_KIT_ITEM + " ON " + T_KIT_ITEM + " (CO, BRANCH, TXTP, DOCNO)");

            // No index: look-ups by (CO, BRANCH) scan this table.
            db.execSQL("CREATE TABLE " + T_BR_SHARE + " (CO TEXT NOT NULL DEFAULT ''"
                    + text("BRANCH", "SHSTK") + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change, up from 1 or later, drops all tables, so every stored order,
            // slip, serial and kit row is discarded.
            for (String table : new String[]{ T_ORD_HEADER, T_ORD_DETAILS, T_SLIP_HDR, T_SLIP_DET,
                    T_SLIP_SERIALS, T_KIT_ITEM, T_BR_SHARE }) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            // Rebuilding through onCreate keeps one schema definition for both a fresh install and
            // an upgrade.
            onCreate(db);
        }
    }
}
