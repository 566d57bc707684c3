/*
 * A spinner whose entries are key and value pairs read from JSON. The values are shown, and the
 * keys are looked up by position. _items and the adapter are filled in the same order, so spinner
 * position i maps to _items entry i, which GetSelectedItemKey and SetSelectionByKey depend on. The
 * inner adapter applies textColor each time it builds a row for the closed spinner.
 */
package com.ixvidex.qqformulas.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvidex.libs.BTUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComboList extends Spinner {

	/**
	 * Runs parallel to the adapter's rows and is only replaced by SetListFromJSON.
	 */
	private List<ItemRecord> _items = new ArrayList<ItemRecord>();
	/**
	 * Green until setTextColor is called. The string overload falls back to black, not green.
	 */
	private int textColor = Color.GREEN;
	
	public ComboList(Context context) {
		super(context);
	}

	public ComboList(Context context, int mode) {
		super(context, mode);
	}

	public ComboList(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.spinnerStyle);
	}

	public ComboList(Context context, AttributeSet attrs, int defStyle) {
		// -1 selects the spinner mode from the theme
		super(context, attrs, defStyle, -1);
	}

	public ComboList(Context context, AttributeSet attrs, int defStyle,
			int mode) {
		super(context, attrs, defStyle, mode);
	}
	
	class ItemRecord {
		private String _val;
		private String _key;
		
		public ItemRecord(String key, String value) {
			this._key = key;
			this._val = value;
		}
		
		public String GetKey() {
			return this._key;
		}

		public String GetValue() {
			return this._val;
		}
	}
	
	// [ { "key":"0","value":"Departure" }, { "key":"1","value":"Destination" } ]
	public void SetListFromJSONString(String jsonString) {
		// Null, too-short or non-array input returns early and leaves the current list and adapter
		// as they are.
		if (jsonString == null) return;
		if (jsonString.length() < 2) return; // just there must be at least "[]"
		if (jsonString.charAt(0) != '[') return;

		try {
			JSONArray array = new JSONArray(jsonString);
			SetListFromJSON(array);
		} catch (JSONException e) {
			// Just no list
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the list. Reading stops at the first element missing "key" or "value". Elements
	 * before it are kept.
	 */
	public void SetListFromJSON(JSONArray arr) {
		SpinnerAdapter spinnerList = new SpinnerAdapter(getContext());
		// Cleared before parsing, so a failing array ends with an empty or partial list rather
		// than the previous one.
		_items.clear();
		
		try {
			for (int i=0; i<arr.length(); i++) {
				// For the array in the comment above, keys "0" and "1" are stored with values
				// Departure and Destination, which are shown at positions 0 and 1.
				JSONObject obj = (JSONObject) arr.get(i);
				String key = obj.getString("key");
				String value = obj.getString("value");
				_items.add(new ItemRecord(key, value));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for (int i=0; i<_items.size(); i++) {
			spinnerList.add(_items.get(i).GetValue());
		}

		spinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Setting a new adapter resets what the spinner shows, so any earlier selection has to be
		// restored by the caller, for example with SetSelectionByKey.
		this.setAdapter(spinnerList);
	}

	public String GetSelectedItemKey() {
		int pos = this.getSelectedItemPosition();
		// A position of -1, meaning nothing is selected, or one past the end of _items gives null.
		if (pos < 0 || pos >= _items.size()) return null;

		return _items.get(pos).GetKey();
	}
	
	public void SetSelectionByKey(String key) {
		int selectedPos = -1;
		for (int i=0; i<_items.size(); i++) {
			// The first matching key wins. A null or unknown key leaves the current selection
			// unchanged.
			if (_items.get(i).GetKey().equals(key)) {
				selectedPos = i;
				break;
			}
		}
		if (selectedPos >= 0) {
			setSelection(selectedPos);
		}
	}
	
	public void setTextColor(int color) {
		// Read in getView, so only rows built after this call show the new colour.
		this.textColor = color;
	}
	
	/**
	 * A result of Color.TRANSPARENT from StringToColor is treated as a failed parse, so that colour
	 * cannot be set through a string.
	 */
	public void setTextColor(String sColor) {
		if (sColor != null) {
			int clr = BTUtils.StringToColor(sColor);
			if (clr != Color.TRANSPARENT) {
				setTextColor(clr);
				return;
			}
		}
		// Just set to default
		setTextColor(Color.BLACK);
	}
	
	class SpinnerAdapter extends ArrayAdapter<String> {
	
		public SpinnerAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
		}

	    @Override
	    public View getView(int position, View convertView,
	            ViewGroup parent) {
	        View res = super.getView(position, convertView, parent);
	        TextView tv = (TextView)res.findViewById(android.R.id.text1);
	        // Only rows of the closed spinner are coloured here, because the drop-down rows come
	        // from getDropDownView, which is not overridden.
	        tv.setTextColor(textColor);
	        return res;
	    }
	}
	
}
