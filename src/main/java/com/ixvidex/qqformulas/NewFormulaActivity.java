/*
 * Collects a new formula's title, description, expression and named input and output variables,
 * test-evaluates the expression, and then stores everything. Variables are added through
 * InParamDialog and tracked in aInVars and aOutVars, where each VariableData ties a name to its
 * table row and to its value or result view. checkNewFormula fills a BTVariables map from the
 * input fields, runs BTMath over the expression and writes the results into the output rows before
 * setting the checked flag, which enables Save. Editing the title or expression, or adding or
 * removing a variable, clears that flag. save builds a Formula, a Category linked to it and one
 * FormulaParam per variable, stores them, starts an upload and closes the activity.
 */
package com.ixvidex.qqformulas;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvidex.libs.math.BTMath;
import com.ixvidex.libs.math.BTVariables;
import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.DBFormula;
import com.ixvidex.qqformulas.base.DBFormulaParam;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.base.SyncData;
import com.ixvidex.qqformulas.data.Category;
import com.ixvidex.qqformulas.data.Formula;
import com.ixvidex.qqformulas.data.FormulaParam;
import com.ixvidex.qqformulas.ui.dialogs.InParamDialog;

import java.util.ArrayList;

public class NewFormulaActivity extends Activity {

    protected EditText hTitle;
    protected EditText hDescription;
    protected EditText hExpression;
    protected TableLayout hInputParams;
    protected TableLayout hOutputParams;
    protected Button hButtonCheck;
    protected Button hButtonSave;
    protected ImageButton hImgButtonAddIn;
    protected ImageButton hImgButtonAddOut;

    /**
     * Input variables in the order they were added; they are looked up by exact name match, and a
     * name appears at most once across both lists.
     */
    protected ArrayList<VariableData> aInVars = new ArrayList<VariableData>();
    protected ArrayList<VariableData> aOutVars = new ArrayList<VariableData>();

    /**
     * Mirrors the Save button's enabled state once it has been changed; it is written only through
     * setCheckedState.
     */
    protected boolean bChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_formula_form);

        hTitle = (EditText) findViewById(R.id.formulaName);
        hDescription = (EditText) findViewById(R.id.formulaDescription);
        hExpression = (EditText) findViewById(R.id.formulaExpression);

        hButtonCheck = (Button) findViewById(R.id.buttonCheck);
        hButtonSave = (Button) findViewById(R.id.buttonSave);

        hImgButtonAddIn = (ImageButton) findViewById(R.id.button_addInParam);
        hImgButtonAddOut = (ImageButton) findViewById(R.id.button_addOutParam);

        hInputParams = (TableLayout) findViewById(R.id.inputParamsList);
        hOutputParams = (TableLayout) findViewById(R.id.outputParamsList);

        hButtonCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNewFormula();
            }
        });

        hButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        hImgButtonAddIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewInParam();
            }
        });

        hImgButtonAddOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewOutParam();
            }
        });

        // Only the title and expression are watched, so editing the description or an input value
        // keeps an earlier check valid.
        hTitle.addTextChangedListener(onImportantFieldChanged);
        hExpression.addTextChangedListener(onImportantFieldChanged);

    }

    /**
     * Opens the parameter dialog for a new input; the variable is added only from the
     * positive-click callback, after the dialog has been dismissed.
     */
    protected void addNewInParam() {
        // clear focus from current selected cell to remove keyboard from layout
        View vv = getCurrentFocus();
        if (vv != null) {
            vv.clearFocus();
        }

        InParamDialog newFragment = new InParamDialog(this);
        newFragment.setNoticeListener(new InParamDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                InParamDialog dlg = (InParamDialog) dialog;
                String varName = dlg.getVarName();
                String varUnits = dlg.getVarUnits();
                String varDesc = dlg.getVarDescription();
                String varDefValue = dlg.getVarDefValue();
                // checkVariableForUse searches both lists, so a name already used as an output is
                // refused as an input too, and the row is not added.
                if (checkVariableForUse(varName)) {
                    String txt = getResources().getString(R.string.variable_already_present);
                    Toast.makeText(dlg.getContext(), txt, Toast.LENGTH_SHORT).show();
                } else {
                    NewFormulaActivity.this.addInputVariable(varName, varUnits, varDesc, varDefValue);
                }
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {

            }
        });
        newFragment.show(getFragmentManager(), "InParamDialog");
    }

    /**
     * Same flow as addNewInParam, but the accepted variable goes to the output list; the dialog's
     * default value is kept and later stored by save.
     */
    protected void addNewOutParam() {
        // clear focus from current selected cell to remove keyboard from layout
        View vv = getCurrentFocus();
        if (vv != null) {
            vv.clearFocus();
        }

        InParamDialog newFragment = new InParamDialog(this);
        newFragment.setNoticeListener(new InParamDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                InParamDialog dlg = (InParamDialog) dialog;
                String varName = dlg.getVarName();
                String varUnits = dlg.getVarUnits();
                String varDesc = dlg.getVarDescription();
                String varDefValue = dlg.getVarDefValue();
                if (checkVariableForUse(varName)) {
                    String txt = getResources().getString(R.string.variable_already_present);
                    Toast.makeText(dlg.getContext(), txt, Toast.LENGTH_SHORT).show();
                } else {
                    NewFormulaActivity.this.addOutputVariable(varName, varUnits, varDesc, varDefValue);
                }
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {

            }
        });
        newFragment.show(getFragmentManager(), "OutParamDialog");
    }

    // TextWatcher used to disable Save button when the title or expression changes
    protected TextWatcher onImportantFieldChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Any change to the text, even one that restores the same text, resets the check and
            // disables Save.
            setCheckedState(false);
        }
    };

    /**
     * Returns early when the flag already has the requested value, so the button is written only
     * when the flag flips; until the first flip to true, the button keeps the state set by the
     * layout.
     */
    protected void setCheckedState(boolean b) {
        if (bChecked == b) {
            return;
        }
        bChecked = b;
        hButtonSave.setEnabled(bChecked);
    }

    // parse expression
    protected void checkNewFormula() {

        // check essential fields
        String title = hTitle.getText().toString();
        String expr = hExpression.getText().toString();
        // Only empty text is rejected; a title of spaces passes this check. On failure the checked
        // flag is left as it was.
        if (title.length() <= 0) {
            String txt = getResources().getString(R.string.title_is_important);
            Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
            return;
        }
        if (expr.length() <= 0) {
            String txt = getResources().getString(R.string.expression_is_important);
            Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
            return;
        }

        // get variables listed
        BTVariables vars = new BTVariables();

        // Builds the evaluation variables from the current text of each input field. Text that
        // Double.valueOf cannot parse, such as an empty field, leaves dd null, so that name is
        // simply missing from vars; for example "2.5" in the field for a gives vars {a: 2.5}.
        for (int qq = 0; qq < aInVars.size(); qq++) {
            String vn = aInVars.get(qq).VarName;
            String vv = aInVars.get(qq).hEditField.getText().toString();

            Double dd = null;
            try {
                dd = Double.valueOf(vv);
            } catch (Exception e) {
            }
            if (dd != null) {
                vars.put(vn, dd);
            }
        }

        BTMath math = new BTMath();
        math.setVariables(vars);
        // A non-null return is an error message; it is shown and the method stops before the
        // outputs are updated or the flag is set.
        String err = math.execute(expr, false);
        if (err != null) {
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            return;
        }

        for (int qq = 0; qq < aOutVars.size(); qq++) {
            String vn = aOutVars.get(qq).VarName;
            String vu = aOutVars.get(qq).VarUnits;
            // Results are read back from the same vars instance passed to setVariables, so outputs
            // depend on execute storing assigned values into it.
            Object oo = vars.get(vn);
            String rv = null;
            // A Double is formatted with String.valueOf, so 5.0 for output x in m shows "x = 5.0
            // m"; a String is shown as it is, and a missing or other-typed value shows "x = ? m".
            if (oo instanceof Double) {
                rv = String.valueOf(oo);
            } else if (oo instanceof String) {
                rv = (String) oo;
            }

            if (rv == null) {
                aOutVars.get(qq).hTextField.setText(vn + " = ? " + vu);
            } else {
                aOutVars.get(qq).hTextField.setText(vn + " = " + rv + " " + vu);
            }
        }

        // Reached only when both fields are filled and execute returned no error.
        setCheckedState(true);
    }

    /**
     * Reads the fields as they are now and does not evaluate the expression again; an empty
     * description is stored as null.
     */
    protected void save() {

        String title = hTitle.getText().toString();
        String desc = hDescription.getText().toString();
        if (desc.length() <= 0) {
            desc = null;
        }
        String expr = hExpression.getText().toString();

        // formula.getUUID() is used just after construction to link both the category and every
        // parameter, so the UUID has to exist before the formula is stored.
        Formula formula = new Formula(null, desc, expr, null, 99L, "full", null);

        String uuid = Storage.getSelectedCategoryUUID();
        Category cat;
        // With no selected category the new category gets a null parent; otherwise it gets the
        // parent's UUID, or an empty string when no category with that UUID is found.
        if  (uuid == null || uuid.length() <= 0) {
            cat = new Category(0L, null, null, title, desc, null, 99L, formula.getUUID(), false, "full", false);
        } else {
            Category parent = DBCategory.GetInstance().GetItemByUUID(uuid);
            cat = new Category(0L, null, (parent != null) ? parent.getUUID() : "", title, desc, null, 99L, formula.getUUID(), false, "full", false);
        }
        DBCategory.GetInstance().AddNewCategory(cat);

        DBFormula.GetInstance().AddNewFormula(formula);

        // Each input is stored with the default value given in the dialog, not the text currently
        // typed in its row. A null or empty default, or one that fails to parse, becomes null;
        // empty descriptions and units also become null.
        for (int qq = 0; qq < aInVars.size(); qq++) {
            String vn = aInVars.get(qq).VarName;
            String vu = aInVars.get(qq).VarUnits;
            String vd = aInVars.get(qq).VarDesc;
            Double vv = null;
            try {
                String tmp = aInVars.get(qq).VarDefValue;
                if (tmp == null || tmp.length() <= 0) {
                    vv = null;
                } else {
                    vv = Double.valueOf(tmp);
                }
            } catch (Exception e) {
            }

            FormulaParam fp = new FormulaParam(0L, formula.getUUID(), "in", vn, null, (vd == null || vd.length() <= 0) ? null : vd,
                    (vu == null || vu.length() <= 0) ? null : vu, null, null, null, null,
                    vv, null, null, null, null, "num");
            DBFormulaParam.GetInstance().AddNewParam(fp);
        }

        // Outputs are stored the same way, with direction "out" instead of "in".
        for (int qq = 0; qq < aOutVars.size(); qq++) {
            String vn = aOutVars.get(qq).VarName;
            String vu = aOutVars.get(qq).VarUnits;
            String vd = aOutVars.get(qq).VarDesc;
            Double vv = null;
            try {
                String tmp = aOutVars.get(qq).VarDefValue;
                if (tmp == null || tmp.length() <= 0) {
                    vv = null;
                } else {
                    vv = Double.valueOf(tmp);
                }
            } catch (Exception e) {
            }

            FormulaParam fp = new FormulaParam(0L, formula.getUUID(), "out", vn, null, (vd == null || vd.length() <= 0) ? null : vd,
                    (vu == null || vu.length() <= 0) ? null : vu, null, null, null, null,
                    vv, null, null, null, null, "num");
            DBFormulaParam.GetInstance().AddNewParam(fp);
        }

        // upload new data instantly to server
        new SyncData().doUploadNewDataToServer();

        this.finish();
    }

    // helper class used to pack variable data together
    public class VariableData {
        public String VarName = null;
        public String VarUnits = null;
        public String VarDesc = null;
        public String VarDefValue = null;
        public TableRow hTableRow = null;
        /**
         * Set only for input rows; output rows use hTextField instead, so the other field stays
         * null.
         */
        public EditText hEditField = null;
        public TextView hTextField = null;
    }

    /**
     * returns true if provided varName is already in use.
     * @param varName variable name to check
     * @return true is such variable already in use or false - if it is a new one and can be used for new formula
     */
    protected boolean checkVariableForUse(String varName) {
        // contentEquals makes this an exact, case-sensitive comparison, so "X" and "x" count as
        // different names.
        for (int qq = 0; qq < aInVars.size(); qq++) {
            if (aInVars.get(qq).VarName.contentEquals(varName)) {
                return true;
            }
        }
        for (int qq = 0; qq < aOutVars.size(); qq++) {
            if (aOutVars.get(qq).VarName.contentEquals(varName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds new input variable to layout and registers it in variables list
     * @param varName variable name
     * @param varUnits variable units of measurements
     * @param varDescription variable description
     * @param varDefValue variable default value
     */
    protected void addInputVariable(String varName, String varUnits, String varDescription, String varDefValue) {

        // A new variable changes what the expression can be evaluated against, so an earlier check
        // no longer holds.
        setCheckedState(false);

        // add row to the list layout
        TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.new_formula_in_var, hInputParams, false);
        hInputParams.addView(row);
        // The remove handler finds the matching VariableData through this tag, which relies on
        // names being unique across both lists.
        row.setTag(varName);

        // modify new row as it needed
        TextView nameField = (TextView)row.findViewById(R.id.varName);
        nameField.setText(varName);

        EditText valueField = (EditText)row.findViewById(R.id.varValue);
        // The default value fills the input field, and checkNewFormula reads it from there.
        valueField.setText(varDefValue);

        TextView unitsField = (TextView)row.findViewById(R.id.varUnits);
        unitsField.setText(varUnits);

        ImageButton removeButton = (ImageButton)row.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(this.onRemoveVariableClick);

        VariableData newRec = new VariableData();
        newRec.VarName = varName;
        newRec.VarUnits = varUnits;
        newRec.VarDesc = varDescription;
        newRec.VarDefValue = varDefValue;
        newRec.hTableRow = row;
        newRec.hEditField = valueField;
        aInVars.add(newRec);

        // take care for keyboard
        View vv = getCurrentFocus();
        // Clears focus and hides the soft keyboard so the new row is not hidden behind it.
        if (vv != null) {
            vv.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);
        }
    }

    /**
     * Adds new output variable to layout and registers it in variables list
     * @param varName variable name
     * @param varUnits variable units of measurements
     * @param varDescription variable description
     * @param varDefValue variable default value
     */
    protected void addOutputVariable(String varName, String varUnits, String varDescription, String varDefValue) {

        setCheckedState(false);

        // add row to the list layout
        TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.new_formula_out_var, hOutputParams, false);
        hOutputParams.addView(row);
        row.setTag(varName);

        // modify new row as it needed
        TextView resultField = (TextView)row.findViewById(R.id.description);
        // Placeholder text, for example "x = ? m", until checkNewFormula fills in the computed
        // value.
        resultField.setText(varName + " = ? " + varUnits);

        ImageButton removeButton = (ImageButton)row.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(this.onRemoveVariableClick);

        VariableData newRec = new VariableData();
        newRec.VarName = varName;
        newRec.VarUnits = varUnits;
        newRec.VarDesc = varDescription;
        newRec.VarDefValue = varDefValue;
        newRec.hTableRow = row;
        newRec.hTextField = resultField;
        aOutVars.add(newRec);

        // take care for keyboard
        View vv = getCurrentFocus();
        if (vv != null) {
            vv.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);
        }
    }

    /**
     * Event handler used to remove variable record from the list.
     */
    private View.OnClickListener onRemoveVariableClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Removing a variable can change the result, so an earlier check no longer holds.
            setCheckedState(false);

            // the row holding the button is tagged with the variable name
            ViewGroup vv = (ViewGroup) v.getParent();
            String tag = (String) vv.getTag();

            ViewGroup parent = (ViewGroup) vv.getParent();
            parent.removeView(vv);

            // find in storage by tag
            for (int qq = 0; qq < aInVars.size(); qq++) {
                if (aInVars.get(qq).VarName.contentEquals(tag)) {
                    aInVars.remove(qq);
                    break;
                }
            }
            for (int qq = 0; qq < aOutVars.size(); qq++) {
                if (aOutVars.get(qq).VarName.contentEquals(tag)) {
                    aOutVars.remove(qq);
                    break;
                }
            }
        }
    };
}
