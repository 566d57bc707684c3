/*
 * Shows a dialog for entering an input parameter: a required name plus units, a description and a
 * default value, with OK and Cancel buttons. The button pressed is reported to an optional
 * listener. The host sets the listener and, on a positive callback, reads the four fields through
 * the getters, which look them up in the view kept in mView. The constructor's context, or else
 * the attaching Activity, is used when the fragment is destroyed to hide the soft keyboard.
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

public class InParamDialog extends DialogFragment {
	
	/**
	 * Both callbacks receive the dialog itself, so the receiver can cast it and call the getters.
	 */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	/**
	 * Stays null unless setNoticeListener is called, and both buttons check for null before
	 * calling it.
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
	public InParamDialog() {
	}

	public InParamDialog(Context context) {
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
	    
	    // Kept in mView so the button handlers, onActivityCreated and the four getters can find
	    // the fields after creation.
	    mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_in_param, null);
	    
	    builder.setView(mView);
	    builder.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   EditText et = (EditText) mView.findViewById(R.id.varName);
	        	   // Only the name is checked. Units, description and default value may be left
	        	   // empty and are returned as empty strings.
	        	   if (et.getText().toString().length() <= 0) {
	        		   // An empty name skips the listener and moves focus back to the name field.
	        		   et.requestFocus();
	        	   } else {
		        	   if (mListener != null) {
		        		   mListener.onDialogPositiveClick(InParamDialog.this);
		        	   }
		        	   InParamDialog.this.getDialog().cancel();   
	        	   }
	        	   
	           }
	       })
	       .setNegativeButton(R.string.bttn_cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   if (mListener != null) {
	        		   mListener.onDialogNegativeClick(InParamDialog.this);
	        	   }
		           InParamDialog.this.getDialog().cancel();
	           }
	       });
	           
	    return builder.create();
	}
	
    /**
     * Runs after onCreateDialog, so mView is ready. Focuses the name field and has the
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
     * All getters read live text from mView, so they only work after onCreateDialog has run.
     */
    public String getVarName() {
        return ((EditText) mView.findViewById(R.id.varName)).getText().toString();
    }
    
    public String getVarUnits() {
        return ((EditText) mView.findViewById(R.id.varUnits)).getText().toString();
    }
    
    public String getVarDescription() {
        return ((EditText) mView.findViewById(R.id.varDescription)).getText().toString();
    }
    
    /**
     * Returned as raw text with no parsing, so any numeric check is left to the caller.
     */
    public String getVarDefValue() {
    	return ((EditText) mView.findViewById(R.id.varDefValue)).getText().toString();
    }
    
    @Override
    public void onDestroy() {
          super.onDestroy();
          
          // Hides the keyboard shown by onActivityCreated, using the window token of the
          // Activity's content view. It only does so when the input method manager reports itself
          // active.
          InputMethodManager imm = (InputMethodManager)
                  hContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
          if (imm.isActive()) {
               Activity activityToClose = (Activity) hContext;
               View vv = activityToClose.findViewById(android.R.id.content);
               imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);
          }
     }
	
}
