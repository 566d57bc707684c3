/*
 * Drives the new-formula editor, which is opened from MainActivity's menu. It covers adding input
 * and output variables through a dialog, the check button that validates and evaluates the
 * expression, Save being enabled only by a successful check, and what saving writes to the
 * database. Setup first moves into Physics, so saved formulas land under that category. The static
 * helpers openEditor, addVariable and write are also used by ServerJobsTest. While the editor
 * runs, the main activity is stopped, and it must be restarted to show what was saved.
 */
package com.ixvidex.qqformulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.DBFormula;
import com.ixvidex.qqformulas.base.DBFormulaParam;
import com.ixvidex.qqformulas.controller.Navigation;
import com.ixvidex.qqformulas.data.Category;
import com.ixvidex.qqformulas.data.Formula;
import com.ixvidex.qqformulas.data.FormulaParam;
import com.ixvidex.qqformulas.ui.dialogs.InParamDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewFormulaActivityTest extends AppTestBase {

    /**
     * The main controller is kept so the tests can bring the start screen back after the editor
     * finishes.
     */
    private ActivityController<MainActivity> main;
    private NewFormulaActivity editor;

    @Before
    public void openEditorFromTheMenu() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The current category when the editor opens becomes the parent of the saved formula,
        // which is "c-physics" here.
        tap((ListView) Navigation.GetCategoryFragment().getView(), "Physics");
        editor = openEditor(main);
    }

    /** Opens the editor from the start screen's menu, which goes to the background. */
    static NewFormulaActivity openEditor(ActivityController<MainActivity> main) {
        // The menu click only records the start intent. The editor is then built from that same
        // intent, so whatever it carries reaches the new activity.
        shadowOf(main.get()).clickMenuItem(R.id.action_new_formula);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NewFormulaActivity.class.getName(), intent.getComponent().getClassName());
        // Stopping main here makes the later restart().start().resume() a valid lifecycle order.
        main.pause().stop();
        return Robolectric.buildActivity(NewFormulaActivity.class, intent).setup().get();
    }

    /**
     * button picks the input or output dialog. Empty strings leave a field blank, and confirming
     * runs the dialog's own validation.
     */
    static void addVariable(NewFormulaActivity editor, int button, String name, String units, String desc, String def) {
        editor.findViewById(button).performClick();
        // The idle shows the posted dialog so the latest dialog can be read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.varName)).setText(name);
        ((EditText) dialog.findViewById(R.id.varUnits)).setText(units);
        ((EditText) dialog.findViewById(R.id.varDescription)).setText(desc);
        ((EditText) dialog.findViewById(R.id.varDefValue)).setText(def);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This idle lets the confirm handler add its row or show its toast before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An empty expression clears the field, which the validation test relies on.
     */
    static void write(NewFormulaActivity editor, String title, String expression) {
        ((EditText) editor.findViewById(R.id.formulaName)).setText(title);
        ((EditText) editor.findViewById(R.id.formulaExpression)).setText(expression);
    }

    private TableLayout inputs() {
        return (TableLayout) editor.findViewById(R.id.inputParamsList);
    }

    private boolean saveEnabled() {
        return editor.findViewById(R.id.buttonSave).isEnabled();
    }

    @Test
    public void aCheckedFormulaIsSavedListedOpenedAndComputed() {
        // m defaults to 2 and a is typed as 3, so the check shows F = 2 * 3 = 6.0, formatted as a
        // raw double.
        write(editor, "Force", "F = m * a");
        addVariable(editor, R.id.button_addInParam, "m", "kg", "Mass", "2");
        addVariable(editor, R.id.button_addInParam, "a", "m/s2", "", "");
        addVariable(editor, R.id.button_addOutParam, "F", "N", "", "");
        type(inputs(), "a", "3");
        editor.findViewById(R.id.buttonCheck).performClick();
        assertEquals("F = 6.0 N", texts(editor.findViewById(R.id.outputParamsList)).get(0));
        assertTrue(saveEnabled());

        editor.findViewById(R.id.buttonSave).performClick();
        assertTrue(editor.isFinishing());

        // Restarting main reloads the list, so the new category row appears.
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) Navigation.GetCategoryFragment().getView();
        assertTrue(texts(list).contains("Force"));
        tap(list, "Force");
        // On the formula page m keeps its default 2, so a = 4.5 gives F = 9, with the page's
        // formatting dropping the ".0".
        type(page(main.get(), 1), "a", "4.5");
        assertTrue(texts(page(main.get(), 1)).contains("F = 9 N"));
    }

    @Test
    public void aNameAlreadyUsedOrEmptyAddsNothingAndARowCanBeRemoved() {
        // A name is rejected when it is already used by either an input or an output. An empty
        // name adds no row either.
        addVariable(editor, R.id.button_addInParam, "x", "", "", "");
        addVariable(editor, R.id.button_addOutParam, "x", "", "", "");
        assertEquals("This variable is already present", ShadowToast.getTextOfLatestToast());
        addVariable(editor, R.id.button_addInParam, "", "", "", "");
        assertEquals(1, inputs().getChildCount());
        assertEquals(0, ((TableLayout) editor.findViewById(R.id.outputParamsList)).getChildCount());

        // Removing the input frees the name "x", so the output with that name is then accepted.
        inputs().getChildAt(0).findViewById(R.id.removeButton).performClick();
        assertEquals(0, inputs().getChildCount());
        addVariable(editor, R.id.button_addOutParam, "x", "", "", "");
        assertEquals(1, ((TableLayout) editor.findViewById(R.id.outputParamsList)).getChildCount());
    }

    @Test
    public void saveIsOnlyEnabledByACheckThatSucceeds() {
        assertFalse(saveEnabled());
        editor.findViewById(R.id.buttonCheck).performClick();
        assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());
        write(editor, "T", "");
        editor.findViewById(R.id.buttonCheck).performClick();
        assertEquals("Enter an expression", ShadowToast.getTextOfLatestToast());

        write(editor, "T", "y = 1 / x");
        // The default x = 0 makes 1 / x fail, so Save stays disabled.
        addVariable(editor, R.id.button_addInParam, "x", "", "", "0");
        addVariable(editor, R.id.button_addOutParam, "y", "", "", "");
        editor.findViewById(R.id.buttonCheck).performClick();
        assertEquals("Division by zero", ShadowToast.getTextOfLatestToast());
        assertFalse(saveEnabled());

        type(inputs(), "x", "4");
        editor.findViewById(R.id.buttonCheck).performClick();
        // Any later edit to the expression, the title or the variable list disables Save until the
        // next successful check. An unused extra input such as z still checks fine.
        assertTrue(saveEnabled());
        ((EditText) editor.findViewById(R.id.formulaExpression)).setText("y = 2 / x");
        assertFalse(saveEnabled());
        editor.findViewById(R.id.buttonCheck).performClick();
        ((EditText) editor.findViewById(R.id.formulaName)).setText("T2");
        assertFalse(saveEnabled());
        editor.findViewById(R.id.buttonCheck).performClick();
        addVariable(editor, R.id.button_addInParam, "z", "", "", "");
        assertFalse(saveEnabled());
        editor.findViewById(R.id.buttonCheck).performClick();
        assertTrue(saveEnabled());
        inputs().findViewWithTag("x").findViewById(R.id.removeButton).performClick();
        assertFalse(saveEnabled());
    }

    @Test
    public void theParamDialogIsShownAgainWhenTheScreenIsRecreated() {
        // The arguments are the activity class, the button that opens the dialog, the fragment tag
        // "OutParamDialog" and the dialog class InParamDialog, which the output button uses as
        // well.
        assertDialogShownAgainWhenRecreated(NewFormulaActivity.class, R.id.button_addOutParam, "OutParamDialog", InParamDialog.class);
    }

    @Test
    public void saveWritesTheCategoryTheFormulaAndItsParams() {
        write(editor, "Work", "W = F * s");
        ((EditText) editor.findViewById(R.id.formulaDescription)).setText("Force along a path");
        addVariable(editor, R.id.button_addInParam, "F", "N", "Force", "10");
        addVariable(editor, R.id.button_addInParam, "s", "", "", "x");
        addVariable(editor, R.id.button_addOutParam, "W", "J", "", "");
        type(inputs(), "s", "2");
        editor.findViewById(R.id.buttonCheck).performClick();
        editor.findViewById(R.id.buttonSave).performClick();

        Category cat = null;
        // The category is found by the title under the Physics parent. It carries the editor's
        // description and links to the formula through its item UUID.
        for (Category c : DBCategory.GetInstance().GetCategoriesByParentUUID("c-physics")) {
            if (c.getName().equals("Work")) cat = c;
        }
        assertEquals("Force along a path", cat.getDescription());
        Formula formula = DBFormula.GetInstance().GetItemByUUID(cat.getItemUUID());
        assertEquals("W = F * s", formula.getMath());
        // A save leaves exactly one pending sync item in each of the formula and category tables.
        assertTrue(DBFormula.GetInstance().GetItemsForSync().size() == 1 && DBCategory.GetInstance().GetItemsForSync().size() == 1);

        List<FormulaParam> params = DBFormulaParam.GetInstance().GetParamsByItemUUID(formula.getUUID());
        assertEquals(3, params.size());
        FormulaParam f = params.get(0);
        // Params come back with the inputs in the order added, then the output. The numeric
        // default 10 is stored as 10.0.
        assertEquals("in|F|N|Force|10.0|num", f.getType() + "|" + f.getName() + "|" + f.getUnitType() + "|" + f.getDescription() + "|" + f.getDefValue() + "|" + f.getVarType());
        // Empty units and a default that is not a number are both stored as null.
        assertNull(params.get(1).getUnitType());
        assertNull(params.get(1).getDefValue());
        assertEquals("out", params.get(2).getType());
        assertEquals("J", params.get(2).getUnitType());

        // Adding a formula with an existing UUID replaces its math instead of adding a second row.
        DBFormula.GetInstance().AddNewFormula(new Formula(formula.getUUID(), null, "W = F * s / 2", null, 99L, "full", null));
        assertEquals("W = F * s / 2", DBFormula.GetInstance().GetItemByUUID(formula.getUUID()).getMath());
        // A param added for the same formula UUID is appended, so the count grows from 3 to 4.
        DBFormulaParam.GetInstance().AddNewParam(new FormulaParam(0L, formula.getUUID(), "out", "P", null, null, "W",
                null, null, null, null, null, null, null, null, null, "num"));
        assertEquals(4, DBFormulaParam.GetInstance().GetParamsByItemUUID(formula.getUUID()).size());
    }
}
