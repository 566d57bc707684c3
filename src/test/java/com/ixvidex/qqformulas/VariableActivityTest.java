package com.ixvidex.qqformulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.ui.adapter.VariableListItemAdapter;
import com.ixvidex.qqformulas.ui.dialogs.AddVariableDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VariableActivityTest extends AppTestBase {

    @Test
    public void globalVariablesAreListedAddedAndTyped() {
        Storage.getGlobalVars().put("g", 9.81);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_variables);
        Intent intent = shadowOf(main).getNextStartedActivity();
        VariableActivity screen = Robolectric.buildActivity(VariableActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.variableList);
        assertEquals("[g, 9.81]", texts(list).toString());

        screen.findViewById(R.id.addVarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.varName)).setText("k");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());

        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.varName)).getText().toString().equals("k")) {
                EditText value = (EditText) list.getChildAt(i).findViewById(R.id.varValue);
                value.setText("1.5");
                assertEquals(1.5, Storage.getGlobalVars().getAsDouble("k"), 0);
                value.setText("abc");
                assertTrue(Storage.getGlobalVars().containsKey("k"));
                assertNull(Storage.getGlobalVars().get("k"));
            }
        }
        VariableListItemAdapter adapter = screen.getAdapter();
        int g = adapter.getItem(0).equals("g") ? 0 : 1;
        View recycled = adapter.getView(1 - g, adapter.getView(g, null, list), list);
        assertEquals("", ((EditText) recycled.findViewById(R.id.varValue)).getText().toString());

        screen.findViewById(R.id.addVarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Storage.getGlobalVars().size());
    }

    @Test
    public void theAddDialogIsShownAgainWhenTheScreenIsRecreated() {
        assertDialogShownAgainWhenRecreated(VariableActivity.class, R.id.addVarButton, "AddVariableDialog", AddVariableDialog.class);
    }
}
