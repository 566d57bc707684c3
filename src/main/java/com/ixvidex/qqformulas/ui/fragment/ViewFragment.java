/*
 * Base fragment that holds a display title set by subclasses and exposes the fragment's id as a
 * long.
 */
package com.ixvidex.qqformulas.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;

public class ViewFragment extends Fragment {

	protected String fragmentName = null;
	
	public String getTitle() {
		return fragmentName;
	}
	
	protected void setTitle(String sName) {
		fragmentName = sName;
	}
	
	public long getUID() {
		// The int from getId widened to long. It is 0 when the fragment was given no id.
		return this.getId();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
