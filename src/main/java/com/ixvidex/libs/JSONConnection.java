/*
 * Sends an HTTP request and parses the response body into a JSONObject. Callers queue form fields
 * with AddPostParam and then call Run, which sends a GET when no field was ever added and a UTF-8
 * form-encoded POST otherwise. The token from SetToken is static, so it is attached as a PHPSESSID
 * cookie to requests from every instance. Failures in sending, reading or parsing yield null.
 */
package com.ixvidex.libs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class JSONConnection {
	public static String _token = null;
	
	/**
	 * Stays null until the first AddPostParam call, which is what makes Run choose GET; once
	 * created it is never cleared, so a reused instance resends earlier fields.
	 */
	protected List<NameValuePair> pairs = null;
	
	public static void SetToken(String sToken) {
		_token = sToken;
	}
	
	public void AddPostParam(String sKey, String sVal) {
		if (pairs == null) pairs = new ArrayList<NameValuePair>();
		// The list is created even when sVal is null, so calls with only null values still turn
		// the request into a POST with an empty body.
		if (sVal != null) pairs.add(new BasicNameValuePair(sKey, sVal));
	}
	
	public void AddPostParam(String sKey, int nVal) {
		if (pairs == null) pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair(sKey, Integer.toString(nVal)));
	}

	public JSONObject Run(String sUrl) {
		if (pairs == null) return doGet(sUrl);
		return doPost(sUrl);
	}
	
	protected JSONObject doPost(String sUrl) {
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(sUrl);
		
		httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
		httppost.setHeader("Accept", "application/json");
		if (_token != null) {
			// Reads the static token, so a SetToken call affects requests from every instance made
			// after it.
			httppost.addHeader("Cookie", " PHPSESSID=" + _token);
		}

		try {
			httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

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
		
		// An empty or non-JSON body, including one left empty by a failed request, makes the
		// constructor throw and the method return null.
		JSONObject output = null;

		try {
			output = new JSONObject(returnString.toString());
		}
		catch (Exception ex) {}
		
		return output; 		
	}
	
	/**
	 * Mirrors doPost without a request entity.
	 */
	protected JSONObject doGet(String sUrl) {
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(sUrl);

		httpget.setHeader("Content-type", "application/x-www-form-urlencoded");
		httpget.setHeader("Accept", "application/json");
		if (_token != null) {
			httpget.addHeader("Cookie", " PHPSESSID=" + _token);
		}
		
		InputStream inputStream = null;
		StringBuilder returnString = new StringBuilder();
		
		try {
			HttpResponse response = httpclient.execute(httpget);           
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
}
