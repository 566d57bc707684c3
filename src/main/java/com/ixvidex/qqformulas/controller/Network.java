/*
 * Static helpers that send requests through JSONConnection to the server URLs held in Storage.
 * Each call builds a fresh connection, adds POST parameters and runs it against one URL. Every
 * call except doLoginWithGoogle first passes the token to the static JSONConnection.SetToken.
 * Create and delete calls reduce the reply to a boolean: true only for a non-null JSON object with
 * no "error" key. Login, check and download calls return the raw JSONObject.
 */
package com.ixvidex.qqformulas.controller;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvidex.libs.JSONConnection;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.data.Category;
import com.ixvidex.qqformulas.data.Formula;
import com.ixvidex.qqformulas.data.FormulaParam;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

	public static boolean isDeviceOnline(Activity activity) {
		// This only checks that an active network exists; it does not ask whether that network is
		// connected.
		ConnectivityManager conMgr =  (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMgr.getActiveNetworkInfo();
  	return ni != null;
	}

	public static JSONObject doLoginWithGoogle(String token) {
		final JSONConnection jc = new JSONConnection();
		// Login sends the Google token as a POST field instead of through SetToken.
		jc.AddPostParam("token", token);

		return jc.Run(Storage.URL_GOOGLE_AUTH);
	}

  public static JSONObject checkAuthorization(String token) {
  	// The token is set before the connection is created, the same order every authorized call here
  	// keeps.
  	JSONConnection.SetToken(token);
  	final JSONConnection jc = new JSONConnection();
  	return jc.Run(Storage.URL_CHECK_AUTH);
	}
  
  public static JSONObject getDataFromServer(String token) {  	
		JSONConnection.SetToken(token);
		final JSONConnection jc = new JSONConnection();
		// The language from Storage picks which data set the server returns.
		return jc.Run(Storage.URL_GET_DB + "?lang=" + Storage.getLang());
	}

  /**
   * Null optional fields such as description, thumb or item_uuid are passed to AddPostParam as
   * they are. The user id comes from Storage, not from catItem.
   */
  public static boolean postNewCategory(String token, Category catItem) {  	
		JSONConnection.SetToken(token);
		final JSONConnection jc = new JSONConnection();
		jc.AddPostParam("uuid", catItem.getUUID());
		jc.AddPostParam("parent_uuid", catItem.getParentUUID());
		jc.AddPostParam("name", catItem.getName());
		jc.AddPostParam("description", catItem.getDescription());
		jc.AddPostParam("thumb", catItem.getThumb());
		jc.AddPostParam("item_uuid", catItem.getItemUUID());
		jc.AddPostParam("user_id", Storage.getUserId());
		jc.AddPostParam("view_type", catItem.getViewType());
		final JSONObject jObject = jc.Run(Storage.URL_SET_CATEGORY + "?lang=" + Storage.getLang());
		return jObject != null && !jObject.has("error");
	}

  public static boolean deleteCategory(String token, Category catItem) {  	
		JSONConnection.SetToken(token);
		final JSONConnection jc = new JSONConnection();
		jc.AddPostParam("uuid", catItem.getUUID());
		// The server is sent only the UUID of the category to remove.
		final JSONObject jObject = jc.Run(Storage.URL_REMOVE_CATEGORY);
		return jObject != null && !jObject.has("error");
	}

  /**
   * The formula and its parameters go as two POST fields, each a JSON string. Null description,
   * image, unit type and default value are left out of the JSON. A JSONException while building
   * returns false.
   */
  public static boolean postNewFormula(String token, Formula fItem, List<FormulaParam> fParams) {	
  	boolean result = false;
		JSONConnection.SetToken(token);
		final JSONConnection jc = new JSONConnection();
		final JSONObject json = new JSONObject();
		try {
			json.put("uuid", fItem.getUUID());
			if (fItem.getDescription() != null) json.put("description", fItem.getDescription());
			json.put("math", fItem.getMath());
			if (fItem.getImage() != null) json.put("image", fItem.getImage());
			json.put("user_id", Storage.getUserId());
			json.put("view_type", fItem.getViewType());

			jc.AddPostParam("formula", json.toString());
			
			final JSONArray jsonArr = new JSONArray();
			// fParams must not be null. An empty list sends "[]".
			for (int qq = 0; qq < fParams.size(); qq++) {
				FormulaParam fp = fParams.get(qq);

				final JSONObject paramJson = new JSONObject();
				paramJson.put("item_uuid", fp.getItemUUID());
				paramJson.put("type", fp.getType());
				paramJson.put("name", fp.getName());
				if (fp.getDescription() != null) paramJson.put("description", fp.getDescription());
				if (fp.getUnitType() != null) paramJson.put("unit_type", fp.getUnitType());
				if (fp.getDefValue() != null) paramJson.put("def_value", fp.getDefValue());
				jsonArr.put(paramJson);				
			}
			jc.AddPostParam("params", jsonArr.toString());			
			final JSONObject jObject = jc.Run(Storage.URL_SET_FORMULA + "?lang=" + Storage.getLang());
			result = jObject != null && !jObject.has("error");
		} catch (JSONException e) {
		}
		return result;
	}

  public static boolean deleteFormula(String token, Formula fItem) {  	
		JSONConnection.SetToken(token);
		final JSONConnection jc = new JSONConnection();
		// Only the formula's UUID is sent.
		jc.AddPostParam("uuid", fItem.getUUID());
		final JSONObject jObject = jc.Run(Storage.URL_REMOVE_FORMULA);
		return jObject != null && !jObject.has("error");
	}
}
