/*
 * Shows a dialog with one name field and OK and Cancel buttons, and reports which button was
 * pressed to an optional listener. The host creates the dialog and may set the listener. On a
 * positive callback it reads the text through getVarName, which works because the callback runs
 * while the inflated view is still held in mView. The context from the constructor, or else the
 * Activity from onAttach, is used in onDestroy to hide the soft keyboard.
 */
package com.ixvidex.qqformulas.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixvidex.qqformulas.R;

public class AddVariableDialog extends DialogFragment {
	
	/**
	 * Both callbacks receive the dialog itself, so the receiver can cast it and read the entered
	 * name.
	 */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	/**
	 * Stays null unless setNoticeListener is called, and both button handlers check for null
	 * before using it.
	 */
	protected NoticeDialogListener mListener = null;
	protected View mView = null;
	/**
	 * Must be an Activity by the time onDestroy runs, because it is cast to one there.
	 */
	protected Context hContext = null;
	
	/**
	 * Used when the system re-creates the dialog, after which onAttach supplies the Activity. The
	 * listener is not restored, so both buttons then just close the dialog.
	 */
	public AddVariableDialog() {
	}

	public AddVariableDialog(Context context) {
        hContext = context;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A context passed to the constructor is kept rather than replaced by the attaching
		// Activity.
		if (hContext == null) {
			hContext = activity;
		}
	}

	public void setNoticeListener(NoticeDialogListener listener) {
		this.mListener = listener;
	}

	public Context getContext() {
		return hContext;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Kept in mView so the button handlers, onActivityCreated and getVarName can all find the
        // name field after creation.
        mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_variable, null);
        
        builder.setView(mView);
        builder.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   EditText et = (EditText) mView.findViewById(R.id.varName);
            	   // An empty name skips the listener and moves focus back to the field. Any
            	   // non-empty text, including only spaces, counts as a name.
            	   if (et.getText().toString().length() <= 0) {
            		   et.requestFocus();
            	   } else {
            		   if (mListener != null) {
            			   mListener.onDialogPositiveClick(AddVariableDialog.this);
            		   }
            		   AddVariableDialog.this.getDialog().cancel();   
            	   }
            	   
               }
           })
           .setNegativeButton(R.string.bttn_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   if (mListener != null) {
            		   mListener.onDialogNegativeClick(AddVariableDialog.this);
            	   }
	               AddVariableDialog.this.getDialog().cancel();
               }
           });
	           
	    return builder.create();
	}
	
    /**
     * Runs after onCreateDialog, so mView is already inflated. Focuses the name field and has the
     * dialog's window show the keyboard.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
               
           View varName = mView.findViewById(R.id.varName);
           varName.requestFocus();
           
           getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    /**
     * Reads the field's current text, so it can only be used after onCreateDialog has inflated
     * mView.
     */
    public String getVarName() {
        return ((EditText) mView.findViewById(R.id.varName)).getText().toString();
    }
    
    @Override
    public void onDestroy() {
          super.onDestroy();
          
          // Hides the keyboard that onActivityCreated asked for, using the window token of the
          // Activity's content view. It only does so when the input method manager reports itself
          // active.
          InputMethodManager imm = (InputMethodManager) hContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
          if (imm.isActive()) {
               Activity activityToClose = (Activity) hContext;
               View vv = activityToClose.findViewById(android.R.id.content);
               imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);
          }
     }
	
}
