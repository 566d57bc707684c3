/*
 * Gives app-level Robolectric tests a shared base and helpers. Before each test, freshProcess puts
 * the database helper, table singletons, Storage fields, wait dialog and connection token back to
 * their first-launch values. The helpers drive the UI as a user would: they tap list rows by text,
 * find pager pages and type into tagged fields. They also re-create a screen while its dialog is
 * open and wait on the main looper for background work.
 */
package com.ixvidex.qqformulas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.libs.JSONConnection;
import com.ixvidex.libs.math.BTVariables;
import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.DBConnector;
import com.ixvidex.qqformulas.base.DBFormula;
import com.ixvidex.qqformulas.base.DBFormulaParam;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.data.FormulaPageData;
import com.ixvidex.qqformulas.ui.dialogs.WaitDialog;

import formulaserver.FormulaServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts as a freshly installed app would: the process-wide singletons and Storage are
 * emptied, since Robolectric keeps static fields between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        // The old helper is closed as well as dropped, so its database connection doesn't carry
        // into the next test.
        DBConnector helper = (DBConnector) setStatic(DBConnector.class, "_instance", null);
        if (helper != null) helper.close();
        setStatic(DBCategory.class, "instance", null);
        setStatic(DBFormula.class, "instance", null);
        setStatic(DBFormulaParam.class, "instance", null);
        // These get fresh empty containers rather than null, so code that reads Storage finds
        // empty data.
        setStatic(Storage.class, "globalVariables", new BTVariables());
        setStatic(Storage.class, "formulaPagesData", new ArrayList<FormulaPageData>());
        setStatic(Storage.class, "_selectedCategoryUUID", "");
        setStatic(Storage.class, "selectedPage", 0);
        setStatic(Storage.class, "userId", 0);
        setStatic(Storage.class, "token", null);
        setStatic(WaitDialog.class, "dialog", null);
        // The token is reset through its setter, so the app starts signed out.
        JSONConnection.SetToken(null);
    }

    /** Starts the stand-in formula server where the qqformulas.server property points, once. */
    static void startServer() throws Exception {
        // The port is taken from SERVER_BASE_URL so that requests the app makes reach this server,
        // which serves files from stubs/server.
        FormulaServer.start(Paths.get("stubs/server"), URI.create(Storage.SERVER_BASE_URL).getPort());
    }

    /** Taps the row of the list that shows the text. */
    static void tap(ListView list, String text) {
        // Only laid-out rows are searched, and the child index is used as the item position, which
        // matches while the list is scrolled to the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                // Runs what the click posted, such as navigation, before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists every visible text, to show what the list held.
        throw new AssertionError(text + " is not in " + texts(list));
    }

    /** The formula page at the pager position, as the user sees it. */
    static View page(MainActivity activity, int position) {
        return activity.getPageAdapter().getRegisteredFragment(position).getView();
    }

    /** Types into the EditText of the page's row or field tagged with the variable name. */
    static void type(View page, String varName, String text) {
        View tagged = page.findViewWithTag(varName);
        // The tag may sit on the EditText itself or on a row that holds one with the id varValue.
        EditText edit = (EditText) (tagged instanceof EditText ? tagged : tagged.findViewById(R.id.varValue));
        edit.setText(text);
    }

    /** Opens the screen's dialog with the button, re-creates the screen and checks it is back. */
    static void assertDialogShownAgainWhenRecreated(Class<? extends Activity> screenClass, int button,
            String tag, Class<?> dialogClass) {
        // setup takes the screen through create, start and resume.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass).setup();
        screen.get().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Re-creating destroys and rebuilds the activity as a rotation would, and the dialog
        // fragment has to come back under its tag.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogClass.isInstance(screen.get().getFragmentManager().findFragmentByTag(tag)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Sets a static field and gives its former value. */
    static Object setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        // Needed because the fields are private.
        field.setAccessible(true);
        Object former = field.get(null);
        field.set(null, value);
        return former;
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** The texts of all visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        // Hidden and gone views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView, including subclasses such as EditText or Button, adds its text and is not
        // looked into further.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
