/*
 * Holds process-wide app state in static fields. This covers server endpoint URLs, the data folder
 * derived from the package name, the selected category and page, global math variables, per-page
 * formula data, and the user id, token and language. saveState and readState carry part of this
 * state through a Bundle. getDataFolder returns null until setPackageName has run.
 */
package com.ixvidex.qqformulas.base;

import android.os.Bundle;

import com.ixvidex.libs.math.BTVariables;
import com.ixvidex.qqformulas.data.FormulaPageData;

import java.util.ArrayList;

public class Storage
{
	public static final String BUNDLE_KEY_NAME = "storage_data";
	/**
	 * The system property qqformulas.server points the app at another server.
	 */
	public static final String SERVER_BASE_URL = System.getProperty("qqformulas.server", "https://formula-server.example");
	/**
	 * Every URL is concatenated when the class is initialised, so the system property must be set
	 * before Storage is first used; changing it later has no effect on them.
	 */
	public static final String URL_HELP = SERVER_BASE_URL + "/qqformulas/help";
	
	private static String PACKAGE_NAME;
	private static String DATA_FOLDER;

	public final static String URL_GET_DB = SERVER_BASE_URL + "/qqformulas/get.json";
	public final static String URL_GOOGLE_AUTH = SERVER_BASE_URL + "/qqformulas/GoogleAuth.json";
	public final static String URL_CHECK_AUTH = SERVER_BASE_URL + "/qqformulas/AuthCheck.json";
	public final static String URL_SET_FORMULA = SERVER_BASE_URL + "/qqformulas/SetFormula.json";
	public final static String URL_REMOVE_FORMULA = SERVER_BASE_URL + "/qqformulas/RemoveFormula.json";
	public final static String URL_SET_CATEGORY = SERVER_BASE_URL + "/qqformulas/SetCategory.json";
	public final static String URL_REMOVE_CATEGORY = SERVER_BASE_URL + "/qqformulas/RemoveCategory.json";

	private static BTVariables globalVariables = new BTVariables();
	private static ArrayList<FormulaPageData> formulaPagesData = new ArrayList<FormulaPageData>();

	public static ArrayList<FormulaPageData> getFormulaPagesData()
	{
		return formulaPagesData;
	}
	
	/**
	 * Also derives the data folder: for a package name p the folder becomes "data/p/". Until this
	 * runs, both getters return null.
	 */
	public static void setPackageName(String sPkgName)
	{
		PACKAGE_NAME = sPkgName;
		DATA_FOLDER = "data/" + PACKAGE_NAME + "/";
	}
	public static String getPackageName()
	{
		return PACKAGE_NAME;
	}
	public static String getDataFolder()
	{
		return DATA_FOLDER;
	}
	
	/**
	 * An empty string means the root category. The setter maps null to empty, but readState can
	 * still restore null, which isSelectedRootCategory also treats as root.
	 */
	private static String _selectedCategoryUUID = "";
	public static boolean isSelectedRootCategory()
	{
		return _selectedCategoryUUID == null || _selectedCategoryUUID.length() <= 0;
	}
	public static String getSelectedCategoryUUID()
	{
		return _selectedCategoryUUID;
	}
	public static void setSelectedCategoryUUID(String sSelectedCategoryUUID)
	{
		_selectedCategoryUUID = sSelectedCategoryUUID != null ? sSelectedCategoryUUID : "";
	}

	private static int selectedPage = 0;
	public static int getSelectedPage()
	{
		return selectedPage;
	}
	public static void setSelectedPage(int nSelectedPage)
	{
		selectedPage = nSelectedPage;
	}

	public static BTVariables getGlobalVars()
	{
		return globalVariables;
	}
	
	/**
	 * Bundles the global variables, the selected category and the page data. The selected page,
	 * user id, token and language are not included, so readState leaves them at their current
	 * values.
	 */
	public static Bundle saveState()
	{
		Bundle data = new Bundle();
		
		data.putSerializable("global_vars", globalVariables);
		data.putString("selected_category_uuid", _selectedCategoryUUID);
		data.putSerializable("pages_data", formulaPagesData);
		
		return data;
	}

	/**
	 * Overwrites the three saved fields from the bundle. A bundle missing one of the keys sets
	 * that field to null, not back to its initial value.
	 */
	public static void readState(Bundle data)
	{
		if(data != null)
		{			
			globalVariables = (BTVariables)data.getSerializable("global_vars");
			_selectedCategoryUUID = data.getString("selected_category_uuid");
			formulaPagesData = (ArrayList<FormulaPageData>)data.getSerializable("pages_data");
		}
	}

	private static int userId = 0;
	public static int getUserId() {return userId;}
	public static void setUserId(int id) {userId = id;}

	private static String token = null;
	public static String getToken() {return token;}
	public static void setToken(String value) {token = value;}

	private static String lang = "en";
	public static String getLang() {return lang;}
	public static void setLang(String value) {lang = value;}

}
