/*
 * Drives MainActivity under Robolectric through category browsing, the drop-down path menu, back
 * handling, formula pages in the view pager, live recomputation of outputs, the info dialog, the
 * picture layout and rotation. Every test starts from an activity freshly set up in launch().
 * After each action that posts work, the main looper is idled so the assertions see the finished
 * result. In portrait the category list is pager page 0 and formula pages open from index 1. The
 * inherited tap, type, texts and page helpers do the clicking and reading.
 */
package com.ixvidex.qqformulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.libs.ui.ImageCheckBox;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.controller.Navigation;
import com.ixvidex.qqformulas.ui.view.ComboList;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * The controller is kept so the rotation test can recreate the activity. After each recreate
     * the activity field has to be read again from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs the activity through create, start, resume and visible, so the list rows
        // are laid out before a test reads its children.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The list is looked up on every call instead of being stored, because a recreate builds a new
     * activity. The cast requires the category fragment's root view to be the ListView.
     */
    private ListView list() {
        return (ListView) Navigation.GetCategoryFragment().getView();
    }

    /**
     * getChildAt counts only the rows laid out now, so row must be on screen. The icon must be a
     * BitmapDrawable, and the pixel at (24, 24) is compared as a full ARGB int.
     */
    private int iconColor(int row) {
        ImageView icon = (ImageView) list().getChildAt(row).findViewById(R.id.itemIcon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24);
    }

    /**
     * The check passes when every given line appears somewhere among the view's texts, in any
     * order and with other texts allowed. On failure the message lists everything that was shown.
     */
    private static void assertShows(View view, String... lines) {
        List<String> shown = texts(view);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(lines)));
    }

    private void openTriangles() {
        tap(list(), "Geometry");
        tapTriangles();
    }

    /**
     * This clicks position 1 of whatever list is showing, so it reaches Triangles only while
     * Geometry's children are listed.
     */
    private void tapTriangles() {
        // The Triangles row shows only its picture.
        list().performItemClick(list().getChildAt(1), 1, 0);
        // The idle lets the posted navigation finish before the caller reads the list again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartListsTheRootCategoriesWithTheirIcons() {
        // texts gives every string in screen order, so each of the two rows contributes its name
        // followed by its description line.
        assertEquals(Arrays.asList("Geometry", "Shapes and their measures", "Physics", "Motion"), texts(list()));
        // assets/icons/category.png
        assertEquals(0xFF1565C0, iconColor(0));
        // Both root rows draw the same category icon bitmap.
        assertEquals(0xFF1565C0, iconColor(1));
    }

    @Test
    public void tappingACategoryListsItsChildrenAndTheDropDownShowsAndPicksThePath() {
        openTriangles();
        assertEquals(Arrays.asList("Right triangle", "Hypotenuse from the legs"), texts(list()));
        // assets/icons/formula.png
        assertEquals(0xFFEF6C00, iconColor(0));
        // The drop-down lists the app title first and then each category on the path. Index 2 is
        // selected because the current category, Triangles, is the last entry.
        assertEquals(Arrays.asList("QQ Formulas", "Geometry", "Triangles"), dropDown());
        assertEquals(2, activity.GetTopMenu().getSelectedNavigationIndex());

        // Picking entry 1 navigates back up to Geometry, whose first row is Rectangle, and the
        // path shrinks to end at the picked entry.
        activity.GetTopMenu().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Rectangle", "Area, diagonal and sides"), texts(list()));
        assertEquals(Arrays.asList("QQ Formulas", "Geometry"), dropDown());

        // Entry 0 returns to the root list, where Geometry is the first text again.
        activity.GetTopMenu().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Geometry", texts(list()).get(0));
    }

    /**
     * The adapter's items are copied so they can be compared as a list of strings.
     */
    private List<String> dropDown() {
        String[] items = new String[activity.GetTopMenuAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = activity.GetTopMenuAdapter().getItem(i);
        return Arrays.asList(items);
    }

    @Test
    public void backClosesTheFormulaPageThenGoesToTheParentThenLeaves() {
        openTriangles();
        tap(list(), "Right triangle");
        assertEquals(1, activity.GetViewPager().getCurrentItem());

        back();
        assertEquals(1, activity.getPageAdapter().getCount());
        assertEquals(0, activity.GetViewPager().getCurrentItem());
        assertEquals("Right triangle", texts(list()).get(0));

        back();
        assertEquals("Rectangle", texts(list()).get(0));
        back();
        assertEquals("Geometry", texts(list()).get(0));
        assertFalse(activity.isFinishing());

        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formulasOpenAsPagesInFrontAndTheCloseButtonClosesTheShownOne() {
        // A formula opened from the list always goes to index 1 and pushes the earlier formula
        // pages back. After Rectangle and then Right triangle, the pages are the list, Right
        // triangle and Rectangle, which is 3.
        tap(list(), "Geometry");
        tap(list(), "Rectangle");
        assertShows(page(activity, 1), "A rectangle with sides a and b");

        // The list lives on page 0, so the pager is moved there before navigating to Triangles.
        activity.GetViewPager().setCurrentItem(0);
        tapTriangles();
        tap(list(), "Right triangle");
        assertEquals(3, activity.getPageAdapter().getCount());
        assertEquals(1, activity.GetViewPager().getCurrentItem());
        assertShows(page(activity, 1), "Legs a and b, hypotenuse c");
        assertShows(page(activity, 2), "A rectangle with sides a and b");

        // The close button removes only the page it sits on, so Rectangle slides back to index 1.
        page(activity, 1).findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getPageAdapter().getCount());
        assertShows(page(activity, 1), "A rectangle with sides a and b");
    }

    @Test
    public void tableLayoutRecomputesTheOutputsOnEachEdit() {
        tap(list(), "Geometry");
        tap(list(), "Rectangle");
        View page = page(activity, 1);
        assertShows(page, "Area = 12 m2", "Diagonal = 5 m", "Longest side = 4 m", "Shortest side = 3 m", "Square = 0 ", "Flat = 0 ");

        // With a = 4 and b = 4 the area is 16 and the diagonal is sqrt(32), shown rounded to
        // 5.657. Square turns to 1 because the sides are equal.
        type(page, "a", "4");
        assertShows(page, "Area = 16 m2", "Diagonal = 5.657 m", "Square = 1 ", "Flat = 0 ");
        // A zero side gives area 0 and sets Flat to 1. The longest and shortest sides are
        // recomputed as 4 and 0.
        type(page, "b", "0");
        assertShows(page, "Area = 0 m2", "Longest side = 4 m", "Shortest side = 0 m", "Square = 0 ", "Flat = 1 ");
        // An entry that is not a number makes the outputs that depend on it show "?" instead of a
        // value.
        type(page, "b", "-");
        assertShows(page, "Area = ?", "Flat = ?");
    }

    @Test
    public void checkListAndRecalcInputsFeedTheEngineAndItsErrorsAreTold() {
        tap(list(), "Physics");
        tap(list(), "Average speed");
        View page = page(activity, 1);
        ComboList trip = (ComboList) page.findViewWithTag("trip").findViewById(R.id.varValue);
        assertEquals("2", trip.GetSelectedItemKey());

        type(page, "d", "10");
        type(page, "t", "2");
        assertShows(page, "Speed = 10 km/h");
        trip.setSelection(0);
        // The idle runs the selection listener, which is posted rather than called directly.
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(page, "Speed = 5 km/h");
        ((CheckBox) page.findViewWithTag("minutes").findViewById(R.id.varValue)).performClick();
        assertShows(page, "Speed = 300 km/h");

        // Typing t = 0 only shows "?" and raises no toast. The recalc button and a checkbox change
        // both run the engine and report its error as a toast, so the count reaches 2.
        type(page, "t", "0");
        assertShows(page, "Speed = ?");
        assertEquals(0, ShadowToast.shownToastCount());
        page.findViewWithTag("calc").findViewById(R.id.recalc_button).performClick();
        assertEquals("Division by zero", ShadowToast.getTextOfLatestToast());
        ((CheckBox) page.findViewWithTag("minutes").findViewById(R.id.varValue)).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void infoButtonShowsTheVariableDescription() {
        tap(list(), "Geometry");
        tap(list(), "Rectangle");
        View page = page(activity, 1);
        // b has no description, so its info button is hidden but still takes its space.
        assertEquals(View.INVISIBLE, page.findViewWithTag("b").findViewById(R.id.infoButton).getVisibility());

        page.findViewWithTag("a").findViewById(R.id.infoButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Description", shadowOf(dialog).getTitle());
        assertEquals("First side", shadowOf(dialog).getMessage());
    }

    @Test
    public void imageLayoutPlacesTheFieldsOverThePictureAndComputes() {
        openTriangles();
        tap(list(), "Right triangle");
        View page = page(activity, 1);
        ViewGroup field = (ViewGroup) page.findViewById(R.id.formulaField);
        View image = field.findViewById(R.id.imageFormula);
        int width = image.getWidth();
        assertTrue(width > 0);

        TextView c = (TextView) field.findViewWithTag("c");
        // The default legs 3 and 4 give a hypotenuse of 5.
        assertEquals("5", c.getText().toString());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) c.getLayoutParams();
        assertEquals(0.3 * width, lp.width, 1);
        assertEquals(0.1 * width * 0.75, lp.height, 1);
        assertEquals(0.6 * width, lp.leftMargin + lp.width / 2.0, 1);
        assertEquals(0.45 * width * 0.75, lp.topMargin + lp.height / 2.0, 1);
        assertEquals(Gravity.LEFT, c.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Color.rgb(200, 0, 0), c.getCurrentTextColor());
        TextView b = (TextView) field.findViewWithTag("b");
        assertEquals(Gravity.RIGHT, b.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // b is right-aligned on a translucent white background, while c has red text.
        assertEquals(Color.argb(200, 255, 255, 255), ((ColorDrawable) b.getBackground()).getColor());

        type(page, "a", "1.5");
        // With a = 1.5 and b = 4, c is sqrt(2.25 + 16) = sqrt(18.25), shown as 4.272.
        assertEquals("4.272", c.getText().toString());
        ImageCheckBox whole = (ImageCheckBox) field.findViewWithTag("whole");
        Drawable unchecked = whole.getDrawable().getCurrent();
        // Checking "whole" switches the checkbox image to another state drawable and rounds c to
        // 4.
        whole.performClick();
        assertTrue(whole.isChecked());
        assertNotSame(unchecked, whole.getDrawable().getCurrent());
        assertEquals("4", c.getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheListBesideTheFormulaPages() {
        assertTrue(activity.isLandscape());
        assertEquals(list(), activity.findViewById(R.id.categoryListFragment));
        tap(list(), "Geometry");
        tap(list(), "Rectangle");

        // In landscape the pager holds only formula pages, so Rectangle is page 0. The list stays
        // on Geometry's children, and its right edge is at or left of the pager's left edge.
        assertEquals(1, activity.getPageAdapter().getCount());
        assertShows(page(activity, 0), "Area = 12 m2");
        assertShows(list(), "Rectangle");
        assertTrue(list().getRight() <= activity.GetViewPager().getLeft());
    }

    @Test
    public void turningTheDeviceKeepsThePagesTheirValuesAndTheCategory() {
        tap(list(), "Geometry");
        tap(list(), "Rectangle");
        type(page(activity, 1), "a", "6");
        Storage.getGlobalVars().put("g", 9.81);

        // "+land" switches only the orientation and keeps the other qualifiers. The recreate
        // builds a new activity, so the field is read again from the controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isLandscape());
        // The formula page, its typed value and the category path all survive the rotation, and in
        // landscape the page becomes index 0.
        assertShows(page(activity, 0), "6", "Area = 24 m2");
        assertShows(list(), "Rectangle");
        assertEquals(Arrays.asList("QQ Formulas", "Geometry"), dropDown());

        RuntimeEnvironment.setQualifiers("+port");
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Back in portrait the list is page 0 again, so the same formula page returns to index 1.
        assertShows(page(activity, 1), "6", "Area = 24 m2");
        assertShows(list(), "Rectangle");
        assertEquals(9.81, Storage.getGlobalVars().getAsDouble("g"), 0);
    }
}
