/*
 * Stores the input parameters of formula items in the SQLite table formula_params and reads them
 * back by item UUID. CreateTables and UpdateTables build and migrate the table. ImportFromJSON
 * bulk-loads rows from a JSON array, AddNewParam writes a single row, and GetParamsByItemUUID
 * turns an item's rows into FormulaParam objects. The one shared instance keeps a per-item cache
 * of loaded lists, which the write methods invalidate. Rows are unique per item UUID and name, so
 * writing a param with an existing pair replaces the old row instead of adding a second one.
 */
package com.ixvidex.qqformulas.base;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixvidex.qqformulas.data.FormulaParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBFormulaParam
{
	public static final String TABLE_NAME = "formula_params";
	
	/**
	 * Column names shared by the DDL, both insert statements and the select. The select reads
	 * columns by position in the order listed here, so its column list and the cursor indexes in
	 * GetParamsByItemUUID must change together.
	 */
	public final static String FLD_ID = "_id";
	public final static String FLD_ITEM_UUID = "item_uuid";
	public final static String FLD_TYPE = "type";
	public final static String FLD_NAME = "name";
	public final static String FLD_ALIAS = "alias";
	public final static String FLD_DESCRIPTION = "description";
	public final static String FLD_UNIT_TYPE = "unit_type";
	public final static String FLD_X = "x";
	public final static String FLD_Y = "y";
	public final static String FLD_WIDTH = "width";
	public final static String FLD_HEIGHT = "height";
	public final static String FLD_DEF_VALUE = "def_value";
	public final static String FLD_ANGLE = "angle";
	public final static String FLD_ALIGN = "align";
	public final static String FLD_TEXT_COLOR = "textcolor";
	public final static String FLD_BACK_COLOR = "backcolor";
	public final static String FLD_VAR_TYPE = "var_type";

	/**
	 * Created lazily on the first GetInstance call. The cache lives on this object, so every
	 * caller shares one cache.
	 */
	private static DBFormulaParam instance = null;
	
	protected DBFormulaParam()
	{
		// Exists only to defeat instantiation.
	}
	public static DBFormulaParam GetInstance()
	{
		if(instance == null)
		{
			instance = new DBFormulaParam();
		}
		return instance;
	}
	
	/**
	 * Creates the table with an autoincrement id, then a lookup index on item_uuid and a unique
	 * index on (item_uuid, name). The unique index is what makes the INSERT OR REPLACE statements
	 * overwrite a param of the same name rather than duplicate it. type and name are NOT NULL, so
	 * every insert must bind them. Any SQLException, such as the table already existing, is logged
	 * and the remaining statements are skipped.
	 */
	public static void CreateTables(SQLiteDatabase db)
	{
		try
		{
			String sql = String.format(Locale.getDefault(),
					"CREATE TABLE [%s] ([%s] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] TEXT, [%s] TEXT NOT NULL, [%s] TEXT NOT NULL, [%s] TEXT, [%s] TEXT, [%s] TEXT, [%s] REAL, [%s] REAL, [%s] REAL, [%s] REAL, [%s] REAL, [%s] REAL, [%s] TEXT, [%s] TEXT, [%s] TEXT, [%s] TEXT)",
					TABLE_NAME, FLD_ID, FLD_ITEM_UUID, FLD_TYPE, FLD_NAME, FLD_ALIAS, FLD_DESCRIPTION,
					FLD_UNIT_TYPE, FLD_X, FLD_Y, FLD_WIDTH, FLD_HEIGHT, FLD_DEF_VALUE, FLD_ANGLE,
					FLD_ALIGN, FLD_TEXT_COLOR, FLD_BACK_COLOR, FLD_VAR_TYPE
			);
			db.execSQL(sql);

			sql = String.format(Locale.getDefault(), "CREATE INDEX prm_item_uuid_index ON [%s] ([%s])", TABLE_NAME, FLD_ITEM_UUID);
			db.execSQL(sql);

			sql = String.format(Locale.getDefault(), "CREATE UNIQUE INDEX prm_item_uuid_name_index ON [%s] ([%s],[%s])",TABLE_NAME, FLD_ITEM_UUID, FLD_NAME);
			db.execSQL(sql);
		}
		catch(SQLException ex)
		{
			Log.e(DBFormulaParam.class.toString(), ex.getLocalizedMessage());
		}
	}

	/**
	 * Only the var_type column is migrated, and newVersion is not consulted. A failed ALTER, for
	 * example when the column already exists, is logged and ignored so the upgrade carries on.
	 */
	public static void UpdateTables(SQLiteDatabase db,int oldVersion, int newVersion)
	{
		// Databases older than version 55 have no var_type column
		if(oldVersion < 55) {
			try {
				String sql = String.format(Locale.getDefault(),
						"ALTER TABLE [%s] ADD COLUMN [%s] TEXT;",
						TABLE_NAME, FLD_VAR_TYPE);
				db.execSQL(sql);
			}
			catch (SQLException ex) {
				Log.e(DBFormulaParam.class.toString(), ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Returns false when the object or its formulaParams array is missing. Otherwise it inserts
	 * each valid element and returns true even if some rows failed. With inDB null it opens and
	 * ends its own transaction; with a database passed in, the caller owns the transaction and
	 * this method only writes to it.
	 */
	public static boolean ImportFromJSON(JSONObject jsonObject, SQLiteDatabase inDB)
	{
		if(jsonObject == null)
		{
			return false;
		}

		SQLiteDatabase db = null;
		try
		{
			if(!jsonObject.has("formulaParams"))
			{
				return false;
			}
			JSONArray formulaParams = jsonObject.getJSONArray("formulaParams");
			if(formulaParams == null)
			{
				return false;
			}
			// Cleared before any row is written, and it stays cleared even if the import then
			// aborts; the only cost is a reload on the next read.
			DBFormulaParam.GetInstance()._cache.clear();

			if(inDB != null)
				db = inDB;
			else
				db = DBConnector.BeginTransaction(false);
			
			// The column list leaves out _id, so each inserted row gets a fresh autoincrement id.
			// When (item_uuid, name) already exists, SQLite deletes the old row and inserts the
			// new one, which therefore gets a new _id.
			String sql = String.format(Locale.getDefault(),
					"INSERT OR REPLACE INTO [%s] ([%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s]) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					TABLE_NAME, FLD_ITEM_UUID, FLD_TYPE, FLD_NAME, FLD_ALIAS, FLD_DESCRIPTION,
					FLD_UNIT_TYPE, FLD_X, FLD_Y, FLD_WIDTH, FLD_HEIGHT, FLD_DEF_VALUE, FLD_ANGLE,
					FLD_ALIGN, FLD_TEXT_COLOR, FLD_BACK_COLOR, FLD_VAR_TYPE);
			// Compiled once and rebound for every element of the array.
			SQLiteStatement stmt = db.compileStatement(sql);
			for(int i = 0; i < formulaParams.length(); i++)
			{
				JSONObject item = null;
				try
				{
					item = formulaParams.getJSONObject(i);
					// Elements lacking item_uuid or name, or with an empty value for name,
					// item_uuid or type, are skipped silently. For example,
					// {"item_uuid":"u1","name":"a"} is skipped because optString returns an empty
					// string for the missing type.
					if(!item.has("item_uuid") || !item.has("name")) continue;
					String sItemUUID = item.optString("item_uuid");
					String sName = item.optString("name");
					String sType = item.optString("type");
					if(sName == null || sName.length() <= 0) continue;
					if(sItemUUID == null || sItemUUID.length() <= 0) continue;
					if(sType == null || sType.length() <= 0) continue;

					// Optional fields become SQL NULL when they are absent or JSON null. A numeric
					// field holding a non-numeric string yields NaN from optDouble rather than an
					// error.
					String sAlias = item.has("alias") && !item.isNull("alias") ? item.optString("alias") : null;
					String sDesc = item.has("description") && !item.isNull("description") ? item.optString("description") : null;
					String sUnitType = item.has("unit_type") && !item.isNull("unit_type") ? item.optString("unit_type") : null;
					Double fX = item.has("x") && !item.isNull("x") ? item.optDouble("x") : null;
					Double fY = item.has("y") && !item.isNull("y") ? item.optDouble("y") : null;
					Double fWidth = item.has("width") && !item.isNull("width") ? item.optDouble("width") : null;
					Double fHeight = item.has("height") && !item.isNull("height") ? item.optDouble("height") : null;
					Double fDefValue = item.has("def_value") && !item.isNull("def_value") ? item.optDouble("def_value") : null;
					Double fAngle = item.has("angle") && !item.isNull("angle") ? item.optDouble("angle") : null;
					String sAlign = item.has("align") && !item.isNull("align") ? item.optString("align") : null;
					String sTextColor = item.has("textcolor") && !item.isNull("textcolor") ? item.optString("textcolor") : null;
					String sBackColor = item.has("backcolor") && !item.isNull("backcolor") ? item.optString("backcolor") : null;
					// var_type defaults to "num", the same default AddNewParam uses, so imported
					// rows do not leave it NULL.
					String sVarType = item.has("var_type") && !item.isNull("var_type") ? item.optString("var_type") : "num";

					// Bind indexes follow the column order of the INSERT above, from 1 for
					// item_uuid to 16 for var_type.
					stmt.bindString(1, sItemUUID);
					stmt.bindString(2, sType);
					stmt.bindString(3, sName);
					if(sAlias == null) stmt.bindNull(4); else stmt.bindString(4, sAlias);
					if(sDesc == null) stmt.bindNull(5); else stmt.bindString(5, sDesc);
					if(sUnitType == null) stmt.bindNull(6); else stmt.bindString(6, sUnitType);
					if(fX == null) stmt.bindNull(7); else stmt.bindDouble(7, fX);
					if(fY == null) stmt.bindNull(8); else stmt.bindDouble(8, fY);
					if(fWidth == null) stmt.bindNull(9); else stmt.bindDouble(9, fWidth);
					if(fHeight == null) stmt.bindNull(10); else stmt.bindDouble(10, fHeight);
					if(fDefValue == null) stmt.bindNull(11); else stmt.bindDouble(11, fDefValue);
					if(fAngle == null) stmt.bindNull(12); else stmt.bindDouble(12, fAngle);
					if(sAlign == null) stmt.bindNull(13); else stmt.bindString(13, sAlign);
					if(sTextColor == null) stmt.bindNull(14); else stmt.bindString(14, sTextColor);
					if(sBackColor == null) stmt.bindNull(15); else stmt.bindString(15, sBackColor);
					if(sVarType == null) stmt.bindNull(16); else stmt.bindString(16, sVarType);
					stmt.execute();
					stmt.clearBindings();
				}
				catch(SQLException ex)
				{
					// A failing row is logged and the loop moves on, so one bad row does not stop
					// the import. JSON errors are not caught here; they abort the whole import
					// instead.
					Log.e(DBFormulaParam.class.toString(), ex.getLocalizedMessage());
				}
			}
			stmt.close();
			return true;
		}
		catch(JSONException ex)
		{
			// Reached when formulaParams is not an array or an element is not an object. The
			// transaction opened by this method, if any, is cancelled before false is returned.
			Log.e(DBFormulaParam.class.toString(), ex.getLocalizedMessage());
			if(inDB == null) DBConnector.CancelTransaction(db);
			db = null;
			return false;
		}
		finally 
		{
			// Ends the transaction this method opened; a database passed in by the caller is left
			// for the caller to end.
			if(inDB == null) DBConnector.EndTransaction(db);
		}
	}

	/**
	 * Keyed by item_uuid, and a null key is allowed. Callers receive the cached list itself.
	 * ImportFromJSON clears it, and AddNewParam drops the list of the param's item.
	 */
	private Map<String, List<FormulaParam>> _cache = new HashMap<String, List<FormulaParam>>();
	
	/**
	 * A cached entry is returned without touching the database. Otherwise every row for the UUID
	 * is read through a connection from DBConnector.Begin(true), one FormulaParam is built per
	 * row, and the new list is cached. A null UUID is queried with IS NULL, because "= ?" never
	 * matches NULL in SQL.
	 */
	public List<FormulaParam> GetParamsByItemUUID(String sItemUUID)
	{
		if(_cache.containsKey(sItemUUID))
		{
			return _cache.get(sItemUUID);
		}
		
		SQLiteDatabase db = DBConnector.Begin(true);
		List<FormulaParam> params = new ArrayList<FormulaParam>();
		
		String sql = String.format(Locale.getDefault(),
  	      	  "select [%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s] from [%s] WHERE [%s] %s",
  		  FLD_ID, FLD_ITEM_UUID, FLD_TYPE, FLD_NAME, FLD_ALIAS, FLD_DESCRIPTION,
  		  FLD_UNIT_TYPE, FLD_X, FLD_Y, FLD_WIDTH, FLD_HEIGHT, FLD_DEF_VALUE, FLD_ANGLE,
  		  FLD_ALIGN, FLD_TEXT_COLOR, FLD_BACK_COLOR, FLD_VAR_TYPE,
  		  TABLE_NAME, FLD_ITEM_UUID, sItemUUID != null ? "= ?" : "IS NULL"
        );
		Cursor cursor = db.rawQuery(sql, sItemUUID != null ? new String[] { sItemUUID } : null);
		
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				// Indexes match the select list: 0 is _id, 2 is type, and so on up to 16 for
				// var_type. Column 1, item_uuid, is not read; the argument is passed to each
				// FormulaParam instead.
				long nId = cursor.getLong(0);
				String sType = cursor.getString(2);
				String sName = cursor.getString(3);
				String sAlias = cursor.isNull(4) ? null : cursor.getString(4);
				String sDesc = cursor.isNull(5) ? null : cursor.getString(5);
				String sUnitType = cursor.isNull(6) ? null : cursor.getString(6);
				Double fX = cursor.isNull(7) ? null : cursor.getDouble(7);
				Double fY = cursor.isNull(8) ? null : cursor.getDouble(8);
				Double fWidth = cursor.isNull(9) ? null : cursor.getDouble(9);
				Double fHeight = cursor.isNull(10) ? null : cursor.getDouble(10);
				Double fDefValue = cursor.isNull(11) ? null : cursor.getDouble(11);
				Double fAngle = cursor.isNull(12) ? null : cursor.getDouble(12);
				String sAlign = cursor.isNull(13) ? null : cursor.getString(13);
				String sTextColor = cursor.isNull(14) ? null : cursor.getString(14);
				String sBackColor = cursor.isNull(15) ? null : cursor.getString(15);
				String sVarType = cursor.isNull(16) ? null : cursor.getString(16);
				FormulaParam item = new FormulaParam(
					nId,
						sItemUUID,
						sType,
						sName,
						sAlias,
						sDesc,
						sUnitType,
						fX, fY, fWidth, fHeight,
						fDefValue, fAngle,
						sAlign,
						sTextColor,
						sBackColor,
						sVarType
				);
				params.add(item);
				  
				cursor.moveToNext();
			}
		}
		cursor.close();
		DBConnector.End(db);
		
		// An empty list is cached as well, so an item with no params is queried only once until
		// the cache is invalidated.
		_cache.put(sItemUUID, params);
		
		return params;
	}

	/**
	 * Writes one param in its own transaction with the same INSERT OR REPLACE as ImportFromJSON,
	 * so a param whose item UUID and name already exist replaces that row. A null name is stored
	 * as an empty string and a null var type as "num"; item UUID and type are bound as given. A
	 * SQLException is logged, and the statement is still closed and the transaction ended.
	 */
	public void AddNewParam(FormulaParam fParam)
	{
		SQLiteDatabase db = DBConnector.BeginTransaction(false);

		String sql = String.format(Locale.getDefault(),
				"INSERT OR REPLACE INTO [%s] ([%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s],[%s]) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				TABLE_NAME, FLD_ITEM_UUID, FLD_TYPE, FLD_NAME, FLD_ALIAS, FLD_DESCRIPTION,
				FLD_UNIT_TYPE, FLD_X, FLD_Y, FLD_WIDTH, FLD_HEIGHT, FLD_DEF_VALUE, FLD_ANGLE,
				FLD_ALIGN, FLD_TEXT_COLOR, FLD_BACK_COLOR, FLD_VAR_TYPE);
		SQLiteStatement stmt = db.compileStatement(sql);
		try
		{
			stmt.bindString(1, fParam.getItemUUID());
			stmt.bindString(2, fParam.getType());
			stmt.bindString(3, fParam.getName() != null ? fParam.getName() : "");
			if(fParam.getAlias() == null) stmt.bindNull(4); else stmt.bindString(4, fParam.getAlias());
			if(fParam.getDescription() == null) stmt.bindNull(5); else stmt.bindString(5, fParam.getDescription());
			if(fParam.getUnitType() == null) stmt.bindNull(6); else stmt.bindString(6, fParam.getUnitType());
			if(fParam.getX() == null) stmt.bindNull(7); else stmt.bindDouble(7, fParam.getX());
			if(fParam.getY() == null) stmt.bindNull(8); else stmt.bindDouble(8, fParam.getY());
			if(fParam.getWidth() == null) stmt.bindNull(9); else stmt.bindDouble(9, fParam.getWidth());
			if(fParam.getHeight() == null) stmt.bindNull(10); else stmt.bindDouble(10, fParam.getHeight());
			if(fParam.getDefValue() == null) stmt.bindNull(11); else stmt.bindDouble(11, fParam.getDefValue());
			if(fParam.getAngle() == null) stmt.bindNull(12); else stmt.bindDouble(12, fParam.getAngle());
			if(fParam.getAlign() == null) stmt.bindNull(13); else stmt.bindString(13, fParam.getAlign());
			if(fParam.getTextColor() == null) stmt.bindNull(14); else stmt.bindString(14, fParam.getTextColor());
			if(fParam.getBackColor() == null) stmt.bindNull(15); else stmt.bindString(15, fParam.getBackColor());
			stmt.bindString(16, fParam.getVarType() != null ? fParam.getVarType() : "num");
			stmt.execute();
			stmt.clearBindings();
		}
		catch(SQLException ex)
		{
			Log.e(DBFormulaParam.class.toString(), ex.getLocalizedMessage());
		}

		stmt.close();
		DBConnector.EndTransaction(db);
		// The item's list is read again from the database, with this parameter.
		_cache.remove(fParam.getItemUUID());
	}
}
