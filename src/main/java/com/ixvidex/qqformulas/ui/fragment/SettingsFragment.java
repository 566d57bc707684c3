/*
 * Shows a preference screen whose entries are inflated from the common_settings XML resource when
 * the fragment is created.
 */
package com.ixvidex.qqformulas.ui.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ixvidex.qqformulas.R;

public class SettingsFragment extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.common_settings);
	}
	
}
