/*
 * Stores formula records in a SQLite table and keeps an in-memory cache of them keyed by uuid.
 * Static methods create the table and bulk-import rows from a server JSON response. A lazily
 * created singleton handles lookup, local save, soft delete and sync bookkeeping. Local writes and
 * deletes set sync_req=1, GetItemsForSync returns those rows, and SetAsSynced clears the flag and
 * physically removes rows already marked deleted. Any path that changes a row drops that uuid from
 * the shared cache so the next GetItemByUUID reloads it from the table.
 */
package com.ixvidex.qqformulas.base;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixvidex.qqformulas.data.Formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The column-name constants are used both in the CREATE statement and in every query, so a rename
 * here changes the schema and all SQL together.
 */
public class DBFormula {
    public static final String TABLE_NAME = "formula";
    public static final String FLD_ID = "_id";
    public static final String FLD_UUID = "uuid";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_MATH = "math";
    public static final String FLD_IMAGE = "image";
    public static final String FLD_USER_ID = "user_id";
    public static final String FLD_SYNC_REQ = "sync_req";
    public static final String FLD_VIEW_TYPE = "view_type";
    public static final String FLD_IMAGE_RATIO = "image_ratio";
    public static final String FLD_DELETED = "deleted";

    /**
     * Builds the table with uuid unique and deleted defaulting to 0, so the inserts below, which
     * never bind deleted, produce non-deleted rows. A SQLException is only logged, and the index
     * statement is skipped if the table statement fails.
     */
    public static void CreateTables(SQLiteDatabase db) {
        try {
            // [formula]
            String sql = String.format(Locale.getDefault(),
                    "CREATE TABLE [%s] ([%s] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] TEXT UNIQUE, " +
                            "[%s] TEXT, [%s] TEXT NOT NULL, [%s] TEXT, [%s] INTEGER, [%s] INTEGER, " +
                            "[%s] TEXT, [%s] REAL, [%s] INTEGER NOT NULL DEFAULT 0)",
                    TABLE_NAME, FLD_ID, FLD_UUID, FLD_DESCRIPTION, FLD_MATH, FLD_IMAGE,
                    FLD_USER_ID, FLD_SYNC_REQ, FLD_VIEW_TYPE, FLD_IMAGE_RATIO, FLD_DELETED);
            db.execSQL(sql);

            // A second, named unique index on uuid, on top of the UNIQUE column constraint.
            sql = String.format("CREATE UNIQUE INDEX frm_uuid_index ON [%s] ([%s])", TABLE_NAME, FLD_UUID);
            db.execSQL(sql);
        } catch (SQLException ex) {
            Log.e(DBFormula.class.toString(), ex.getLocalizedMessage());
        }
    }

    public static void UpdateTables(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns true once the formulaItems array has been walked, even if single items failed, and
     * false for a null response, a missing key or a JSONException. When inDB is null it opens its
     * own write transaction and ends it in finally; otherwise the caller owns the transaction.
     */
    public static boolean ImportFromJSON(final JSONObject serverResp, SQLiteDatabase inDB) {
        if (serverResp == null) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            if (serverResp.has("formulaItems")) {
                final JSONArray formulaArray = serverResp.getJSONArray("formulaItems");
                if (formulaArray != null) {
                    if (inDB != null) {
                        db = inDB;
                    } else {
                        db = DBConnector.BeginTransaction(false);
                    }
                    // INSERT OR REPLACE on the unique uuid replaces an existing row with a new
                    // one. Unlisted columns take their defaults: sync_req becomes NULL and deleted
                    // becomes 0, so an imported uuid is neither queued for sync nor soft-deleted
                    // afterwards.
                    String sql = String.format(Locale.getDefault(),
                            "INSERT OR REPLACE INTO [%s] ([%s],[%s],[%s],[%s],[%s],[%s],[%s]) VALUES (?,?,?,?,?,?,?)",
                            TABLE_NAME, FLD_UUID, FLD_DESCRIPTION, FLD_MATH, FLD_IMAGE, FLD_USER_ID, FLD_VIEW_TYPE, FLD_IMAGE_RATIO);
                    // The statement is compiled once and rebound for each array entry.
                    SQLiteStatement stmt = db.compileStatement(sql);
                    for (int i = 0; i < formulaArray.length(); i++) {
                        // Only SQLException is caught per item, so that item is logged and
                        // skipped. A non-object entry makes getJSONObject throw a JSONException,
                        // which ends the whole loop through the outer handler.
                        try {
                            JSONObject item = formulaArray.getJSONObject(i);

                            // Entries need a uuid and a math key. A JSON-null uuid gives an empty
                            // string from optString and is dropped by the length check.
                            if (item.has("uuid") && item.has("math")) {
                                String sUUID = item.optString("uuid");
                                String sMath = item.optString("math");
                                if (sUUID != null && sUUID.length() > 0 && sMath != null) {
                                    // Missing or JSON-null fields fall back to defaults:
                                    // description null, user_id 0, view_type "full" and
                                    // image_ratio null, which maps to a NULL column.
                                    String sDesc = item.has("description") && !item.isNull("description")
                                            ? item.optString("description") : null;
                                    String sImage = item.has("image") && !item.isNull("image")
                                            ? item.optString("image") : null;
                                    int nUserId = item.has("user_id") && !item.isNull("user_id")
                                            ? item.optInt("user_id") : 0;
                                    String sViewType = item.has("view_type") && !item.isNull("view_type")
                                            ? item.optString("view_type") : "full";
                                    Double fImageRatio = item.has("image_ratio") && !item.isNull("image_ratio")
                                            ? item.optDouble("image_ratio") : null;

                                    stmt.bindString(1, sUUID);
                                    if (sDesc == null) {
                                        stmt.bindNull(2);
                                    } else {
                                        stmt.bindString(2, sDesc);
                                    }
                                    stmt.bindString(3, sMath);
                                    if (sImage == null) {
                                        stmt.bindNull(4);
                                    } else {
                                        stmt.bindString(4, sImage);
                                    }
                                    stmt.bindLong(5, nUserId);

                                    if (sViewType == null) {
                                        stmt.bindNull(6);
                                    } else {
                                        stmt.bindString(6, sViewType);
                                    }

                                    if (fImageRatio == null) {
                                        stmt.bindNull(7);
                                    } else {
                                        stmt.bindDouble(7, fImageRatio);
                                    }

                                    stmt.execute();
                                    stmt.clearBindings();

                                    // Clear data in formula_params
                                    db.execSQL("DELETE FROM [formula_params] WHERE [item_uuid]=?;", new Object[]{sUUID});

                                    // Clear cache if item exists in it
                                    if (DBFormula.GetInstance()._cache.containsKey(sUUID)) {
                                        // The method is static, so it reaches the cache through
                                        // the singleton.
                                        DBFormula.GetInstance()._cache.remove(sUUID);
                                    }
                                }
                            }
                        } catch (SQLException ex) {
                            Log.e(DBFormula.class.toString(), ex.getLocalizedMessage());
                        }
                    } // for
                    stmt.close();
                    return true;
                }
            } // if has
        } catch (JSONException ex) {
            Log.e(DBFormula.class.toString(), ex.getLocalizedMessage());
            // Only a transaction this method opened is cancelled. db is then nulled, so the
            // finally block passes null to EndTransaction.
            if (inDB == null) {
                DBConnector.CancelTransaction(db);
            }
            db = null;
        }
        finally {
            if (inDB == null) {
                DBConnector.EndTransaction(db);
            }
        }
        return false;
    }

    ////////////////////////////////////////////
    //          Implementation part           //
    ////////////////////////////////////////////

    private static DBFormula instance = null;

    protected DBFormula() {
    }

    /**
     * Created on first use. Static and instance methods share this one object, and with it the one
     * cache.
     */
    public static DBFormula GetInstance() {
        if (instance == null) {
            instance = new DBFormula();
        }
        return instance;
    }

    /**
     * Saves a formula locally in its own write transaction and marks it for upload with
     * sync_req=1. Because of OR REPLACE, saving an existing uuid also resets deleted to 0.
     */
    public void AddNewFormula(Formula formula) {
        SQLiteDatabase db = DBConnector.BeginTransaction(false);
        String sql = String.format(Locale.getDefault(),
                "INSERT OR REPLACE INTO [%s] ([%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s]) VALUES (?,?,?,?,?,?,?,?)",
                TABLE_NAME, FLD_UUID, FLD_DESCRIPTION, FLD_MATH, FLD_IMAGE, FLD_USER_ID, FLD_SYNC_REQ, FLD_VIEW_TYPE, FLD_IMAGE_RATIO);
        SQLiteStatement stmt = db.compileStatement(sql);

        try {
            stmt.bindString(1, formula.getUUID());
            if (formula.getDescription() == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, formula.getDescription());
            }
            // math is NOT NULL in the schema, so a null value is stored as an empty string.
            stmt.bindString(3, formula.getMath() != null ? formula.getMath() : "");
            if (formula.getImage() == null) {
                stmt.bindNull(4);
            } else {
                stmt.bindString(4, formula.getImage());
            }
            stmt.bindLong(5, formula.getUserId());
            stmt.bindLong(6, 1); // synchronization required

            stmt.bindString(7, formula.getViewType());
            if (formula.getImageRatio() == null) {
                stmt.bindNull(8);
            } else {
                stmt.bindDouble(8, formula.getImageRatio());
            }
            stmt.execute();
            stmt.clearBindings();
        }
        catch (SQLException ex) {
            // A failed insert is only logged; the statement is still closed and the transaction
            // still ended.
            Log.e(DBFormula.class.toString(), ex.getLocalizedMessage());
        }
        stmt.close();
        DBConnector.EndTransaction(db);
        // The next lookup reads the saved row, not an earlier copy.
        _cache.remove(formula.getUUID());
    }

    /**
     * Returns null for a null or empty uuid, and for a uuid that is absent or soft-deleted, since
     * the query requires deleted=0. Only found items are cached, so a miss queries the table again
     * each time. A hit returns the same Formula instance held in the cache.
     */
    public Formula GetItemByUUID(String uuid) {
        Formula item = null;
        if (uuid != null && uuid.length() > 0) {
            if (_cache.containsKey(uuid)) {
                item = _cache.get(uuid);
            } else {
                // true requests a read-only transaction from DBConnector, where the writers pass
                // false.
                SQLiteDatabase db = DBConnector.BeginTransaction(true);
                String sql = String.format(Locale.getDefault(),
                        "SELECT [%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s] FROM [%s] " +
                                "WHERE [%s]=? AND [%s]=0",
                        FLD_UUID, FLD_DESCRIPTION, FLD_MATH, FLD_IMAGE,
                        FLD_USER_ID, FLD_VIEW_TYPE, FLD_IMAGE_RATIO, FLD_DELETED,
                        TABLE_NAME,
                        FLD_UUID,
                        FLD_DELETED);
                Cursor cursor = db.rawQuery(sql, new String[]{uuid});
                // uuid is unique, so at most one row comes back and only the first is read.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        item = this.getRecordFromCursor(cursor);
                    }
                }
                cursor.close();
                DBConnector.EndTransaction(db);
                if (item != null) {
                    _cache.put(item.getUUID(), item);
                }
            }
        }
        return item;
    }

    /**
     * Selects every row with sync_req=1, deleted ones included, so deletions are uploaded too.
     * getRecordFromCursor flags them. This path neither reads nor fills the cache.
     */
    public List<Formula> GetItemsForSync() {
        SQLiteDatabase db = DBConnector.BeginTransaction(true);
        List<Formula> list = new ArrayList<Formula>();
        String sql = String.format(Locale.getDefault(),
                "SELECT [%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s] FROM [%s] WHERE [%s]=1",
                FLD_UUID, FLD_DESCRIPTION, FLD_MATH, FLD_IMAGE,
                FLD_USER_ID, FLD_VIEW_TYPE, FLD_IMAGE_RATIO, FLD_DELETED,
                TABLE_NAME, FLD_SYNC_REQ);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Formula item = this.getRecordFromCursor(cursor);
                list.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DBConnector.EndTransaction(db);
        return list;
    }

    /**
     * The order matters. A soft-deleted row is removed outright first, so the following update
     * matches nothing for it. A live row keeps existing with sync_req cleared. The cache is not
     * touched here.
     */
    public void SetAsSynced(String uuid) {
        SQLiteDatabase db = DBConnector.BeginTransaction(false);

        // delete entry if it is marked as deleted
        String sql = String.format(Locale.getDefault(),
                "DELETE FROM [%s] WHERE [%s]=? AND [%s]=1",
                TABLE_NAME, FLD_UUID, FLD_DELETED);
        db.execSQL(sql, new Object[]{uuid});

        sql = String.format(Locale.getDefault(),
                "update [%s] set [%s]=0 WHERE [%s]=?",
                TABLE_NAME, FLD_SYNC_REQ, FLD_UUID);
        db.execSQL(sql, new Object[]{uuid});

        DBConnector.EndTransaction(db);
    }

    /**
     * Soft delete: the row stays with deleted=1 and sync_req=1 until SetAsSynced removes it.
     * Meanwhile GetItemByUUID returns null, because the cache entry is dropped and the query
     * filters deleted rows.
     */
    public void DeleteItem(String uuid) {
        SQLiteDatabase db = DBConnector.BeginTransaction(false);
        String sql = String.format(Locale.getDefault(),
                "UPDATE [%s] SET [%s]=1,[%s]=1 WHERE [%s]=?",
                TABLE_NAME, FLD_DELETED, FLD_SYNC_REQ, FLD_UUID);
        db.execSQL(sql, new Object[]{uuid});
        DBConnector.EndTransaction(db);
        if (_cache.containsKey(uuid)) {
            _cache.remove(uuid);
        }
    }

    ////////////////////////////////////////////
    //            Internal fields             //
    ////////////////////////////////////////////

    private Map<String, Formula> _cache = new HashMap<String, Formula>();

    /**
     * Reads columns by position, so both SELECT lists must keep this order: uuid, description,
     * math, image, user_id, view_type, image_ratio, deleted.
     */
    private Formula getRecordFromCursor(Cursor cursor) {
        String sUUID = cursor.getString(0);
        String sDesc = cursor.isNull(1) ? null : cursor.getString(1);
        String sMath = cursor.getString(2);
        String sImage = cursor.isNull(3) ? null : cursor.getString(3);
        long nUserId = cursor.getLong(4);
        // A NULL view_type becomes "full", the same default the import uses.
        String sViewType = cursor.isNull(5) ? "full" : cursor.getString(5);
        Double d = cursor.isNull(6) ? null : cursor.getDouble(6);
        long nDeleted = cursor.getLong(7);

        Formula res = new Formula(sUUID, sDesc, sMath, sImage, nUserId, sViewType, d);
        // Only the value 1 sets the flag. Any other value leaves the Formula at its constructor
        // state.
        if (nDeleted == 1) {
            res.setDeleted(true);
        }
        return res;
    }
}
