package com.ixvidex.qqformulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.controller.Navigation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    private ActivityController<MainActivity> main;

    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private ListView list() {
        return (ListView) Navigation.GetCategoryFragment().getView();
    }

    private ActivityController<SettingsActivity> settings;

    /** Opens the settings from the menu and gives their list. */
    private ListView openSettings() {
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private void closeSettings() {
        settings.pause().stop().destroy();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void precisionSetsTheDigitsOfTheOpenPages() {
        tap(list(), "Geometry");
        tap(list(), "Rectangle");
        type(page(main.get(), 1), "a", "4");
        assertTrue(texts(page(main.get(), 1)).contains("Diagonal = 5.657 m"));

        tap(openSettings(), "Digits after the point");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        closeSettings();

        assertTrue(texts(page(main.get(), 1)).contains("Diagonal = 5.7 m"));
    }

    @Test
    public void hidingDescriptionsTitlesAndPicturesChangesTheCategoryRows() throws Exception {
        // The server's seed holds a category row with a picture.
        startServer();
        shadowOf(main.get()).clickMenuItem(R.id.action_update);
        waitFor(() -> texts(list()).contains("Finance"));
        assertEquals("[Finance, Money matters, Geometry, Shapes and their measures, Physics, Motion]", texts(list()).toString());

        ListView prefs = openSettings();
        tap(prefs, "Hide descriptions of rows with a picture");
        tap(prefs, "Hide titles of rows with a picture");
        closeSettings();
        assertEquals("[Geometry, Shapes and their measures, Physics, Motion]", texts(list()).toString());

        tap(openSettings(), "Hide pictures");
        closeSettings();
        assertEquals("[Finance, Money matters, Geometry, Shapes and their measures, Physics, Motion]", texts(list()).toString());
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.imageThumb).getVisibility());

        tap(openSettings(), "Hide descriptions");
        closeSettings();
        assertEquals("[Finance, Geometry, Physics]", texts(list()).toString());
    }

    @Test
    public void helpOpensTheHelpAddress() {
        shadowOf(main.get()).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(Storage.URL_HELP), intent.getData());
        assertFalse(Storage.URL_HELP.isEmpty());
    }
}
