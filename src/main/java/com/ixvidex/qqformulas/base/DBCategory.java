/*
 * Manages the categories table of the app's SQLite database: it creates the schema, loads rows
 * from a JSON document, and reads and writes rows through connections from DBConnector, pairing
 * each Begin with End and each BeginTransaction with EndTransaction or CancelTransaction.
 * Categories form a tree through parent_uuid, and NULL marks a root. Writes made on the device set
 * sync_req, GetItemsForSync hands those rows out, and SetAsSynced clears the flag and removes rows
 * that were only soft-deleted. One shared instance holds a per-UUID cache of Category objects.
 * Reads fill it, and import, add and delete remove entries from it, so the next lookup of a
 * changed UUID goes back to the table.
 */
package com.ixvidex.qqformulas.base;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixvidex.qqformulas.data.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBCategory {

    public final static String TABLE_NAME = "categories";

    public final static String FLD_ID = "_id";
    public final static String FLD_UUID = "uuid";
    public final static String FLD_PARENT_UUID = "parent_uuid";
    public final static String FLD_NAME = "name";
    public final static String FLD_DESCRIPTION = "description";
    public final static String FLD_THUMB = "thumb";
    public final static String FLD_USER_ID = "user_id";
    public final static String FLD_ITEM_UUID = "item_uuid";
    /**
     * 1 marks a row waiting for upload. AddNewCategory and DeleteItem set it, SetAsSynced clears
     * it, and imported rows leave it NULL.
     */
    public final static String FLD_SYNC_REQ = "sync_req";
    /**
     * AddNewCategory always stores "full" here; imported rows keep whatever the JSON gives.
     */
    public final static String FLD_VIEW_TYPE = "view_type";
    /**
     * Soft-delete flag. Reads other than GetItemsForSync only see rows where it is 0.
     */
    public final static String FLD_DELETED = "deleted";

    // singleton
    private static DBCategory instance = null;

    // cache of visited categories
    private Map<String, Category> _cache;

    protected DBCategory() {
        // Entries are removed only by import, AddNewCategory and DeleteItem. A cache hit hands
        // every caller the same Category object.
        _cache = new HashMap<>();
    }

    /**
     * Created lazily on first call. The static ImportFromJSON also reaches the cache through this
     * instance.
     */
    public static DBCategory GetInstance() {
        if (instance == null) {
            instance = new DBCategory();
        }
        return instance;
    }

    /**
     * Called from DBConnector.onCreate on a new database. A SQLException is logged and swallowed,
     * and a failed CREATE TABLE skips both index statements.
     */
    public static void CreateTables(SQLiteDatabase db) {
        try {
            String sql = String.format(Locale.getDefault(), "CREATE TABLE [%s] ([%s] INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "[%s] TEXT UNIQUE, " +
                            "[%s] TEXT, " +
                            "[%s] TEXT NOT NULL, " +
                            "[%s] TEXT, [%s] TEXT, " +
                            "[%s] INTEGER, " +
                            "[%s] TEXT, " +
                            "[%s] INTEGER, " +
                            "[%s] TEXT, " +
                            "[%s] INTEGER NOT NULL DEFAULT 0)",
                    TABLE_NAME,
                    FLD_ID,
                    FLD_UUID,
                    FLD_PARENT_UUID,
                    FLD_NAME,
                    FLD_DESCRIPTION, FLD_THUMB,
                    FLD_USER_ID,
                    FLD_ITEM_UUID,
                    FLD_SYNC_REQ,
                    FLD_VIEW_TYPE,
                    FLD_DELETED);
            db.execSQL(sql);
            sql = String.format(Locale.getDefault(), "CREATE INDEX cat_uuid_index ON [%s] ([%s])", TABLE_NAME, FLD_UUID);
            db.execSQL(sql);
            sql = String.format(Locale.getDefault(), "CREATE INDEX cat_parent_id_index ON [%s] ([%s])", TABLE_NAME, FLD_PARENT_UUID);
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(DBCategory.class.toString(), e.getLocalizedMessage());
        }
    }

    /**
     * Called from DBConnector.onUpgrade. It is empty, so a version change leaves this table as
     * CreateTables made it.
     */
    public static void UpdateTables(SQLiteDatabase db, int from, int to) {
    }

    /**
     * Loads the "categories" array of data. When inDB is given, as DBConnector does, the rows join
     * the caller's transaction and the caller ends it. Otherwise this method opens its own
     * transaction and commits it in finally. It returns false for null data, a missing key or a
     * JSONException. A SQLException on one item is only logged, and the loop moves to the next
     * item.
     */
    public static boolean ImportFromJSON(JSONObject data, SQLiteDatabase inDB) {
        if (data == null) {
            return false;
        }

        SQLiteDatabase db = null;
        try {
            if (data.has("categories")) {
                JSONArray items = data.getJSONArray("categories");
                if (items == null) {
                    return false;
                }

                if (inDB != null) {
                    db = inDB;
                } else {
                    db = DBConnector.BeginTransaction(false);
                }

                // With INSERT OR REPLACE, an incoming uuid that already exists breaks the UNIQUE
                // constraint. SQLite then deletes the old row and inserts a new one with a new
                // _id. sync_req is not listed, so it becomes NULL, and deleted falls back to 0,
                // which cancels a pending soft delete.
                String sql = String.format(Locale.getDefault(),
                        "INSERT OR REPLACE INTO [%s] " +
                                "([%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s]) " +
                                "VALUES " +
                                "(?,?,?,?,?,?,?,?)",
                        TABLE_NAME,
                        FLD_UUID,
                        FLD_PARENT_UUID,
                        FLD_NAME,
                        FLD_DESCRIPTION, FLD_THUMB,
                        FLD_USER_ID,
                        FLD_ITEM_UUID,
                        FLD_VIEW_TYPE);
                // Compiled once and rebound for each item.
                SQLiteStatement stmt = db.compileStatement(sql);

                for (int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);

                        // All three keys must be present, but parent_uuid may be JSON null.
                        // Example: {"uuid":"a","parent_uuid":null,"name":"Math"} is stored as a
                        // root with user_id 0 and the other columns NULL. The same object without
                        // the parent_uuid key is skipped.
                        if (item.has(FLD_UUID) && item.has(FLD_PARENT_UUID) && item.has(FLD_NAME)) {

                            String sUUID = item.optString(FLD_UUID);
                            String sName = item.optString(FLD_NAME);
                            String sParentUUID = null;
                            String sDesc = null;
                            String sThumb = null;
                            int nUserId = 0;
                            String sItemUUID = null;
                            String sViewType = null;

                            // Skips an item with an empty uuid or name, because the uuid keys the
                            // row and the cache and the name column is NOT NULL.
                            if (sUUID == null || sUUID.length() <= 0 || sName == null || sName.length() <= 0) {
                                continue;
                            }

                            // The isNull check turns a JSON null into SQL NULL, so the category is
                            // stored as a root.
                            if (item.has(FLD_PARENT_UUID) && !item.isNull(FLD_PARENT_UUID)) {
                                sParentUUID = item.optString(FLD_PARENT_UUID);
                            }

                            if (item.has(FLD_DESCRIPTION) && !item.isNull(FLD_DESCRIPTION)) {
                                sDesc = item.optString(FLD_DESCRIPTION);
                            }

                            if (item.has(FLD_THUMB) && !item.isNull(FLD_THUMB)) {
                                sThumb = item.optString(FLD_THUMB);
                            }

                            // user_id stays 0 when it is absent or null.
                            if (item.has(FLD_USER_ID) && !item.isNull(FLD_USER_ID)) {
                                nUserId = item.optInt(FLD_USER_ID);
                            }

                            if (item.has(FLD_ITEM_UUID) && !item.isNull(FLD_ITEM_UUID)) {
                                sItemUUID = item.optString(FLD_ITEM_UUID);
                            }

                            if (item.has(FLD_VIEW_TYPE) && !item.isNull(FLD_VIEW_TYPE)) {
                                sViewType = item.optString(FLD_VIEW_TYPE);
                            }

                            // Parameter numbers follow the column list above: 1 uuid, 2 parent, 3
                            // name, 4 description, 5 thumb, 6 user, 7 item_uuid, 8 view_type.
                            stmt.bindString(1, sUUID);
                            if (sParentUUID == null) {
                                stmt.bindNull(2);
                            } else {
                                stmt.bindString(2, sParentUUID);
                            }
                            stmt.bindString(3, sName);
                            if (sDesc == null) {
                                stmt.bindNull(4);
                            } else {
                                stmt.bindString(4, sDesc);
                            }
                            if (sThumb == null) {
                                stmt.bindNull(5);
                            } else {
                                stmt.bindString(5, sThumb);
                            }
                            stmt.bindLong(6, nUserId);
                            if (sItemUUID == null) {
                                stmt.bindNull(7);
                            } else {
                                stmt.bindString(7, sItemUUID);
                            }
                            if (sViewType == null) {
                                stmt.bindNull(8);
                            } else {
                                stmt.bindString(8, sViewType);
                            }
                            stmt.execute();
                            stmt.clearBindings();

                            // clean up cache
                            if (DBCategory.GetInstance()._cache.containsKey(sUUID)) {
                                DBCategory.GetInstance()._cache.remove(sUUID);
                            }
                        }
                    } catch (SQLException e) {
                        Log.e(DBCategory.class.toString(), e.getLocalizedMessage());
                    }
                }
                stmt.close();
            } else {
                return false;
            }
        } catch (JSONException e) {
            Log.e(DBCategory.class.toString(), e.getLocalizedMessage());
            // Rolls back only a transaction this method opened. Clearing db afterwards stops
            // finally from committing it.
            if (inDB == null) {
                DBConnector.CancelTransaction(db);
            }
            // transaction already finished
            db = null;
            return false;
        } finally {
            // Commits a transaction opened here once the loop is done. The early returns happen
            // before any transaction exists, so db is still null and nothing is committed.
            if (inDB == null && db != null) {
                DBConnector.EndTransaction(db);
            }
        }
        return true;
    }

    /**
     * Writes one category in its own transaction with sync_req set to 1, so GetItemsForSync will
     * offer it. An existing uuid is replaced, which gives it a new _id and resets deleted to 0. A
     * SQLException is logged and the transaction is still committed.
     */
    public void AddNewCategory(Category cat) {
        SQLiteDatabase db = DBConnector.BeginTransaction(false);

        String sql = String.format(Locale.getDefault(),
                "INSERT OR REPLACE INTO [%s] " +
                        "([%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s]) " +
                        "VALUES " +
                        "(?,?,?,?,?,?,?,?,?)",
                TABLE_NAME,
                FLD_UUID,
                FLD_PARENT_UUID,
                FLD_NAME,
                FLD_DESCRIPTION, FLD_THUMB,
                FLD_USER_ID,
                FLD_ITEM_UUID,
                FLD_SYNC_REQ,
                FLD_VIEW_TYPE);
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.bindString(1, cat.getUUID());
            if (cat.getParentUUID() == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, cat.getParentUUID());
            }
            stmt.bindString(3, cat.getName());
            if (cat.getDescription() == null) {
                stmt.bindNull(4);
            } else {
                stmt.bindString(4, cat.getDescription());
            }
            if (cat.getThumb() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, cat.getThumb());
            }
            stmt.bindLong(6, cat.getUserId());
            if (cat.getItemUUID() == null) {
                stmt.bindNull(7);
            } else {
                stmt.bindString(7, cat.getItemUUID());
            }
            // Marks the row as needing upload.
            stmt.bindLong(8, 1);
            stmt.bindString(9, "full");
            stmt.execute();
            stmt.clearBindings();
        } catch (SQLException e) {
            Log.e(DBCategory.class.toString(), e.getLocalizedMessage());
        }
        stmt.close();
        // Commits first and then evicts the cache entry, so a later lookup rereads the committed
        // row.
        DBConnector.EndTransaction(db);
        // clean up cache
        _cache.remove(cat.getUUID());
    }

    /**
     * Returns the non-deleted children of parentUUID, sorted by name. A null parentUUID returns
     * the roots. Every row read is put in the cache, replacing any object already held for that
     * UUID.
     */
    public List<Category> GetCategoriesByParentUUID(String parentUUID) {
        SQLiteDatabase db = DBConnector.Begin(true);

        List<Category> arr = new ArrayList<>();

        String sql;
        String[] args = null;
        if (parentUUID != null) {
            // The select order must match the column indexes 0–8 that getRecordFromCursor reads.
            sql = String.format(Locale.getDefault(), "SELECT [%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s] FROM [%s] WHERE [%s]=? AND [%s]=0 ORDER BY [%s]", FLD_ID, FLD_UUID, FLD_PARENT_UUID, FLD_NAME, FLD_DESCRIPTION, FLD_THUMB, FLD_USER_ID,
                    FLD_ITEM_UUID, FLD_VIEW_TYPE, TABLE_NAME, FLD_PARENT_UUID, FLD_DELETED, FLD_NAME);
            args = new String[]{parentUUID};
        } else {
            // Uses IS NULL because "= ?" never matches a NULL column.
            sql = String.format(Locale.getDefault(), "SELECT [%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s] FROM [%s] WHERE [%s] IS NULL AND [%s]=0 ORDER BY [%s]", FLD_ID, FLD_UUID, FLD_PARENT_UUID, FLD_NAME, FLD_DESCRIPTION, FLD_THUMB, FLD_USER_ID,
                    FLD_ITEM_UUID, FLD_VIEW_TYPE, TABLE_NAME, FLD_PARENT_UUID, FLD_DELETED, FLD_NAME);
        }

        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Category item = getRecordFromCursor(cursor);
                arr.add(item);
                _cache.put(item.getUUID(), item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DBConnector.End(db);
        return arr;
    }

    /**
     * Returns every row with sync_req 1, including soft-deleted ones. That is why there is no
     * deleted filter and why deleted is selected as a tenth column, at index 9. The results are
     * neither cached nor sorted.
     */
    public List<Category> GetItemsForSync() {
        SQLiteDatabase db = DBConnector.Begin(true);

        List<Category> arr = new ArrayList<>();

        String sql = String.format(Locale.getDefault(), "SELECT [%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s] FROM [%s] WHERE [%s]=1", FLD_ID, FLD_UUID, FLD_PARENT_UUID, FLD_NAME, FLD_DESCRIPTION, FLD_THUMB, FLD_USER_ID, FLD_ITEM_UUID, FLD_VIEW_TYPE, FLD_DELETED, TABLE_NAME, FLD_SYNC_REQ);

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Category item = getRecordFromCursor(cursor);
                // getRecordFromCursor always builds the object as not deleted, so the flag is
                // copied here from column 9.
                if (cursor.getLong(9) == 1) {
                    item.setDeleted(true);
                }
                arr.add(item);

                cursor.moveToNext();
            }
        }
        cursor.close();
        DBConnector.End(db);
        return arr;
    }

    /**
     * Called once sUUID has been sent. A soft-deleted row is removed outright; otherwise its
     * sync_req is cleared to 0. The cache is not touched.
     */
    public void SetAsSynced(String sUUID) {
        SQLiteDatabase db = DBConnector.Begin(true);

        String sql = String.format(Locale.getDefault(), "DELETE FROM [%s] WHERE [%s]=? AND [%s]=1", TABLE_NAME, FLD_UUID, FLD_DELETED);
        db.execSQL(sql, new Object[]{sUUID});

        sql = String.format(Locale.getDefault(), "UPDATE [%s] SET [%s]=0 WHERE [%s]=?", TABLE_NAME, FLD_SYNC_REQ, FLD_UUID);
        db.execSQL(sql, new Object[]{sUUID});

        DBConnector.End(db);
    }

    /**
     * Soft delete: the row stays, with deleted and sync_req both set to 1, so GetItemsForSync can
     * report the deletion and SetAsSynced removes the row afterwards. Reads that filter on
     * deleted=0 stop returning it at once.
     */
    public void DeleteItem(String sUUID) {
        SQLiteDatabase db = DBConnector.Begin(true);

        String sql = String.format(Locale.getDefault(), "UPDATE [%s] SET [%s]=1,[%s]=1 WHERE [%s] = ?", TABLE_NAME, FLD_DELETED, FLD_SYNC_REQ, FLD_UUID);
        db.execSQL(sql, new Object[]{sUUID});

        DBConnector.End(db);

        // clean up cache
        if (_cache.containsKey(sUUID)) {
            _cache.remove(sUUID);
        }
    }

    /**
     * Returns null for a null or empty UUID. A cache hit returns the cached object without
     * checking the table. On a miss it queries for a non-deleted row. If none is found it returns
     * null and caches nothing, so every later miss queries again.
     */
    public Category GetItemByUUID(String sUUID) {
        Category result = null;

        if (sUUID == null || sUUID.length() <= 0) {
            return result;
        }

        // look up in existing cache
        if (_cache.containsKey(sUUID)) {
            result = _cache.get(sUUID);
        } else {
            SQLiteDatabase db = DBConnector.Begin(true);

            String sql = String.format(Locale.getDefault(), "SELECT [%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s] FROM [%s] WHERE [%s] = ? AND [%s]=0", FLD_ID, FLD_UUID, FLD_PARENT_UUID, FLD_NAME, FLD_DESCRIPTION, FLD_THUMB, FLD_USER_ID,
                    FLD_ITEM_UUID, FLD_VIEW_TYPE, TABLE_NAME, FLD_UUID, FLD_DELETED);
            Cursor cursor = db.rawQuery(sql, new String[]{sUUID});

            // On an empty result, moveToFirst leaves the cursor after the last row, so result
            // stays null.
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                result = getRecordFromCursor(cursor);
            }

            cursor.close();
            DBConnector.End(db);

            if (result != null) {
                _cache.put(result.getUUID(), result);
            }
        }

        return result;
    }

    /**
     * Reads the columns by position 0–8, so every query that feeds it must select in that order.
     * Both boolean arguments are always false.
     */
    private Category getRecordFromCursor(Cursor cursor) {
        long nId = cursor.getLong(0);
        String sUUID = cursor.getString(1);
        String sParentUUID = cursor.getString(2);
        String sName = cursor.getString(3);
        String sDesc = cursor.getString(4);
        String sThumb = cursor.getString(5);
        long nUserId = cursor.getLong(6);
        String sItemUUID = cursor.getString(7);
        String sViewType = cursor.getString(8);

        return new Category(nId,
                sUUID,
                sParentUUID,
                sName,
                sDesc,
                sThumb,
                nUserId,
                sItemUUID,
                false,
                sViewType,
                false);
    }

    /**
     * Returns the distinct thumb values of non-deleted categories, in no fixed order. GROUP BY
     * folds duplicates into one row, and the NULL group and empty strings are dropped in the loop.
     */
    public List<String> GetImages() {
        ArrayList<String> images = new ArrayList<>();

        SQLiteDatabase db = DBConnector.Begin(true);

        String sql = String.format(Locale.getDefault(), "SELECT [%s] FROM [%s] WHERE [%s]=0 GROUP BY [%s]", FLD_THUMB, DBCategory.TABLE_NAME, FLD_DELETED, FLD_THUMB);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String sThumb = cursor.getString(0);
                if (sThumb != null && sThumb.length() > 0) {
                    images.add(sThumb);
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        DBConnector.End(db);

        return images;
    }
}
