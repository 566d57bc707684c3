/*
 * Shows the global variables as rows of a name and an editable value, and writes edits back into
 * Storage's global variables. The name list is a snapshot of the key set taken at construction or
 * on Reload. Each value field is tagged with its variable name, and its watcher reads that tag, so
 * a recycled row writes to whichever variable it currently shows.
 */
package com.ixvidex.qqformulas.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.libs.BTValidate;
import com.ixvidex.libs.math.BTVariables;
import com.ixvidex.qqformulas.R;
import com.ixvidex.qqformulas.base.Storage;

import java.util.ArrayList;
import java.util.List;

public class VariableListItemAdapter extends BaseAdapter {

    /**
     * Watches one value field and stores its text into the variable named by the field's tag.
     */
    private class EditTextWatcher implements TextWatcher {
        private EditText mEditText;
        public EditTextWatcher(EditText e) {
            mEditText = e;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            BTVariables vars = Storage.getGlobalVars();

            String varName = (String)this.mEditText.getTag();
            // Only variables already present are updated; an edit never adds a key.
            if (varName != null && vars.containsKey(varName)) {
                Double dd = null;
                String ss = s.toString();
                try {
                    // Text that BTValidate.isNumber rejects leaves dd null, so the variable is set
                    // to null.
                    if(BTValidate.isNumber(ss)) dd = Double.valueOf(ss);
                }
                finally {
                    // Because the put runs in finally, it still happens, with null, if
                    // Double.valueOf throws; the exception then propagates.
                    vars.put(varName, dd);
                }
            }
        }
    }

    private Context context = null;
    private List<String> list = null;

    public VariableListItemAdapter(Context context) {
        super();
        this.context = context;
        // Variables added to Storage later appear only after Reload.
        list = new ArrayList<String>(Storage.getGlobalVars().keySet());
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout layView;
        if (convertView == null) {
            layView = (RelativeLayout) View.inflate(this.context, R.layout.variable_item, null);
        }
        else {
            layView = (RelativeLayout) convertView;
        }

        TextView varName = (TextView) layView.findViewById(R.id.varName);
        EditText varValue = (EditText) layView.findViewById(R.id.varValue);

        String vName = getItem(position);
        varName.setText(vName);
        // The tag must be set before setText below. On a reused row, setText fires the existing
        // watcher, which writes the shown value back under this tag.
        varValue.setTag(vName);
        BTVariables vars = Storage.getGlobalVars();
        Object obj = vars.get(vName);
        // A value that is not a Double, such as a new variable's null, shows an empty field.
        if (obj instanceof Double) {
            varValue.setText(String.valueOf(obj));
        } else {
            varValue.setText("");
        }
        // One watcher per field: it reads the tag, so a reused row writes to its new variable.
        if (convertView == null) {
            varValue.addTextChangedListener(new EditTextWatcher(varValue));
        }

        return layView;
    }

    public int getCount() {
        return this.list != null ? this.list.size() : 0;
    }

    public String getItem(int position) {
        // Positions past the end, or any position after onDestroy, give null.
        return this.list != null && position < this.list.size() ? this.list.get(position) : null;
    }

    public void onDestroy() {
        // getCount returns 0 from now on, so the list shows no rows.
        this.list = null;
        this.context = null;
    }

    public void Reload() {
        this.list = new ArrayList<String>(Storage.getGlobalVars().keySet());
        this.notifyDataSetChanged();
    }

}
