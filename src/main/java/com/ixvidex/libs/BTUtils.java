/*
 * Static helpers for an Android app: reading an asset or an HTTP response into a JSONObject,
 * reading the display size, turning colour strings into packed ints and formatting values for
 * display. Both JSON readers join lines without separators, swallow errors and return null when
 * the text cannot be parsed.
 */
package com.ixvidex.libs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public class BTUtils {
	
	/**
	 * Returns null both when the asset cannot be opened and when its contents are not one JSON
	 * object, since an empty buffer also fails to parse.
	 */
	public static JSONObject ReadJsonFromAssetsFile(Context context, String sFileName) {
		final StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        
        try {
            fIn = context.getResources().getAssets().open(sFileName);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
        }
        catch (Exception ex) {
            Log.d(BTUtils.class.getName(), "Error reading file from assets - " + sFileName + ": " + ex.getMessage());
        }
        finally {
            try {
                if (isr != null) isr.close();
                if (fIn != null) fIn.close();
                if (input != null) input.close();
            }
            catch (Exception ex) {
                Log.d(BTUtils.class.getName(), "Error closing file after reading - " + sFileName + ": " + ex.getMessage());
            }
        }
		
        JSONObject output = null;

		try {
			output = new JSONObject(returnString.toString());
		}
		catch (Exception ex) {}
		
		return output;
	}

	public static JSONObject GetJsonFromUrl(String sUrl) {
		
		// Sends a POST with no body, only a JSON content-type header; the reply is read as UTF-8,
		// and any network or parse failure yields null.
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(sUrl);
		httppost.setHeader("Content-type", "application/json");

		InputStream inputStream = null;
		StringBuilder returnString = new StringBuilder();
		
		try {
			HttpResponse response = httpclient.execute(httppost);           
			HttpEntity entity = response.getEntity();

			inputStream = entity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				returnString.append(line);
			}

		}
		catch (Exception ex) { /* Do Nothing */ }
		finally
		{
			try
			{
				if (inputStream != null) inputStream.close();
			}
			catch (Exception squish)
			{}
		}
		
		JSONObject output = null;

		try {
			output = new JSONObject(returnString.toString());
		}
		catch (Exception ex) {}
		
		return output;
	}
	
	public static Point GetScreenSize(Activity screen)
    {
        Display display = screen.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        return screenSize;
    }
    
    /**
     * Unrecognised formats return Color.TRANSPARENT, and a '#' string goes to Color.parseColor,
     * which throws on values it cannot read; str must be non-null.
     */
    public static int StringToColor(String str) {
    	int color = Color.TRANSPARENT;
    	if (str.startsWith("#")) {
    		color = Color.parseColor(str);
    	}
    	else if (str.startsWith("rgb(")) {
    		// substring(4, length-1) strips 'rgb(' and the closing ')', so 'rgb(255,128,0)' gives
    		// '255','128','0'; components must be bare integers, as parseInt rejects spaces.
    		String params[] = str.substring(4, str.length()-1).split(",",0);
    		color = Color.rgb(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
    	}
    	else if (str.startsWith("rgba(")) {
    		String params[] = str.substring(5, str.length()-1).split(",",0);
    		// Color.argb takes alpha first, so the fourth component moves to the front as an
    		// integer 0-255, e.g. 'rgba(0,0,255,128)' is half-transparent blue.
    		color = Color.argb(Integer.parseInt(params[3]), Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
    	}
    	
    	return color;
    }
    
    /**
     * Strings pass through unchanged and any type other than String or Double gives an empty
     * string.
     */
    public static String FormatOutput(Object output, int precision) {
    	String strOutput = "";
    	if (output instanceof String) {
    		strOutput = (String)output;
    	}
    	else if (output instanceof Double) {
			if (precision > 0) {
				// Trims trailing zeros and, when every decimal was zero, the separator too, with
				// the comma covering locales that use one; with precision 2, 3.5 becomes '3.50'
				// then '3.5', and 3.0 becomes '3.00' then '3'.
				strOutput = String.format("%."+precision+"f", output).replaceAll("(\\.|\\,)?[0]+$", "");
			}
			else {
				strOutput = String.format("%.0f", output);
			}
    	}
    	
    	return strOutput;
    }
}
