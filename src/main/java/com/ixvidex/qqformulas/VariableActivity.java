/*
 * Shows the global user variables through a VariableListItemAdapter and adds new ones with
 * AddVariableDialog. An accepted name is put into Storage's global variable map with a null value,
 * then Update rebinds the adapter and reloads it so the list shows the new entry.
 */
package com.ixvidex.qqformulas;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.ui.adapter.VariableListItemAdapter;
import com.ixvidex.qqformulas.ui.dialogs.AddVariableDialog;

/**
 * Activity to create and store global user variables
 */
public class VariableActivity extends Activity {

	private ListView variableList = null;
	private VariableListItemAdapter adapter = null;
	private Button addNewVarButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_variables);

		variableList = (ListView) findViewById(R.id.variableList);
		addNewVarButton = (Button) findViewById(R.id.addVarButton);

		// The existing adapter is reused when this instance already has one.
		if (adapter == null) {
			adapter = new VariableListItemAdapter(this);
		}
		variableList.setAdapter(adapter);
		addNewVarButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAddNewVariableClick();
			}
		});
	}

	public VariableListItemAdapter getAdapter() {
		return adapter;
	}

	public void Update() {
		// Detaching the adapter and attaching it again makes the ListView rebuild its rows before
		// Reload refreshes the data.
		variableList.setAdapter(null);
		variableList.setAdapter(adapter);
		adapter.Reload();
	}

	private void onAddNewVariableClick() {

		AddVariableDialog newFragment = new AddVariableDialog(VariableActivity.this);
		newFragment.setNoticeListener(new AddVariableDialog.NoticeDialogListener() {
			@Override
			public void onDialogPositiveClick(DialogFragment dialog) {
				AddVariableDialog dlg = (AddVariableDialog) dialog;
				String varName = dlg.getVarName();
				// Only the name is taken from the dialog; the value starts as null.
				Storage.getGlobalVars().put(varName, null);
				Update();
			}

			@Override
			public void onDialogNegativeClick(DialogFragment dialog) {

			}
		});
		newFragment.show(VariableActivity.this.getFragmentManager(), "AddVariableDialog");
	}
}
