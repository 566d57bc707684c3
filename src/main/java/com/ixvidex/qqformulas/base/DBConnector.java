package com.ixvidex.qqformulas.base;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixvidex.libs.BTUtils;

import org.json.JSONObject;

/**
 * Single SQLiteOpenHelper for the app database, with static helpers that open and close
 * connections around each operation.
 */
public class DBConnector extends SQLiteOpenHelper {
    /**
     * Raising this makes Android call onUpgrade on existing databases.
     */
    public static final int DB_VERSION = 55;
    private static final String DB_NAME = "qqformulas.sqlite3";

    private static DBConnector _instance = null;
    private static Context _context = null;

    /**
     * The first call creates the helper with the given context. BeginTransaction and Begin pass
     * null and reuse it. A non-null context is kept for reading assets in UpdateTablesFromFile.
     */
    static public DBConnector GetInstance(Context context) {
        if (context != null) {
            _context = context;
        }
        if (_instance == null) {
            final String dbPath = GetDatabaseFilePath(DB_NAME);
            _instance = new DBConnector(context, dbPath);
        }
        return _instance;
    }

    public DBConnector(Context context, String databaseFilePath) {
        super(context, databaseFilePath, null, DB_VERSION);
    }

    // It is going to be called by Android if the database is missing
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before UpdateTablesFromFile imports into them.
        DBCategory.CreateTables(db);
        DBFormula.CreateTables(db);
        DBFormulaParam.CreateTables(db);

        // update predefined items
        UpdateTablesFromFile(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DBCategory.UpdateTables(db, oldVersion, newVersion);
        DBFormula.UpdateTables(db, oldVersion, newVersion);
        DBFormulaParam.UpdateTables(db, oldVersion, newVersion);
    }

    protected void UpdateTablesFromFile(SQLiteDatabase db) {
        JSONObject data = BTUtils.ReadJsonFromAssetsFile(_context, "common.json");
        // The db given to onCreate is passed on, so the import joins the transaction Android runs
        // onCreate in. Opening the database again from inside onCreate would fail as a recursive
        // open.
        ImportFromJSON(data, db);
    }

    /**
     * Runs all three importers even after one fails. The result is true only if all three return
     * true and a transaction opened here commits. That transaction is committed either way.
     */
    static public boolean ImportFromJSON(JSONObject data, SQLiteDatabase inDB) {
        boolean res = true;
        SQLiteDatabase db;
        if (inDB != null) {
            db = inDB;
        } else {
            db = DBConnector.BeginTransaction(false);
        }

        res = DBCategory.ImportFromJSON(data, db) && res;
        res = DBFormula.ImportFromJSON(data, db) && res;
        res = DBFormulaParam.ImportFromJSON(data, db) && res;

        if (inDB == null && !DBConnector.EndTransaction(db)) {
            res = false;
        }
        return res;
    }

    /**
     * The name is returned unchanged, so SQLiteOpenHelper places the file in the app's database
     * directory.
     */
    static protected String GetDatabaseFilePath(String databaseFileName) {
        return databaseFileName;
    }

    /**
     * Pair with EndTransaction to commit or CancelTransaction to roll back; both also close db.
     * Each caller takes its own reference to the shared database, so closing it releases only
     * that reference and leaves the database open for other threads, such as an upload.
     */
    static public SQLiteDatabase BeginTransaction(boolean forReadOnly) {
        SQLiteDatabase db = null;
        DBConnector helper = DBConnector.GetInstance(null);
        if (helper != null) {
            if (forReadOnly) {
                db = helper.getReadableDatabase();
            } else {
                db = helper.getWritableDatabase();
            }
            db.acquireReference();
            db.beginTransaction();
        }
        return db;
    }

    /**
     * Gives false when the commit or close fails.
     */
    static public boolean EndTransaction(SQLiteDatabase db) {
        try {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (SQLException e) {
            Log.e(DBConnector.class.toString(), e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * endTransaction without setTransactionSuccessful rolls back every change since
     * beginTransaction.
     */
    static public void CancelTransaction(SQLiteDatabase db) {
        try {
            db.endTransaction();
            db.close();
        } catch (SQLException e) {
            Log.e(DBConnector.class.toString(), e.getLocalizedMessage());
        }
    }

    /**
     * Opens a connection without a transaction, taking a reference as BeginTransaction does;
     * pair with End.
     */
    static public SQLiteDatabase Begin(boolean forReadOnly) {
        SQLiteDatabase db = null;
        DBConnector helper = DBConnector.GetInstance(null);
        if (helper != null) {
            if (forReadOnly) {
                db = helper.getReadableDatabase();
            } else {
                db = helper.getWritableDatabase();
            }
            db.acquireReference();
        }
        return db;
    }

    static public void End(SQLiteDatabase db) {
        try {
            db.close();
        } catch (SQLException e) {
            Log.e(DBConnector.class.toString(), e.getLocalizedMessage());
        }
    }

}
