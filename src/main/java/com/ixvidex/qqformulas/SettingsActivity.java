/*
 * Shows SettingsFragment as the whole content of the screen, adding it only on first creation.
 */
package com.ixvidex.qqformulas;

import android.app.Activity;
import android.os.Bundle;

import com.ixvidex.qqformulas.ui.fragment.SettingsFragment;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created screen gets its fragment back from the fragment manager, so a second copy
        // is never made.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
