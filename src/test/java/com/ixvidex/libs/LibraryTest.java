/*
 * Checks the library helpers under Robolectric: JSON read from assets, colour parsing, number
 * formatting and validation, screen size, the typed stack and ComboList. Each test uses asserted
 * values to show which inputs a helper accepts and what it gives for bad ones.
 */
package com.ixvidex.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.widget.TextView;

import com.ixvidex.qqformulas.ui.view.ComboList;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The Robolectric application supplies the assets and resources that the helpers read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void libraryCallsDoWhatTheirCommentsSay() throws Exception {
        JSONObject common = BTUtils.ReadJsonFromAssetsFile(context, "common.json");
        // The bundled common.json is expected to hold six categories.
        assertEquals(6, common.getJSONArray("categories").length());
        assertEquals(Color.rgb(1, 2, 3), BTUtils.StringToColor("rgb(1,2,3)"));
        assertEquals("2.5", BTUtils.FormatOutput(2.5, 3));
        assertTrue(BTValidate.isNumber("-1.25"));

        Point size = BTUtils.GetScreenSize(Robolectric.setupActivity(Activity.class));
        assertTrue(size.x > 0 && size.y > 0);

        StackArray<Object> stack = new StackArray<>();
        stack.push(1.0);
        stack.push("top");
        // isNextString and isNextDouble look at the top without removing it, as the pop that
        // follows each one shows.
        assertTrue(stack.isNextString());
        assertEquals("top", stack.pop());
        assertTrue(stack.isNextDouble());
        assertEquals(1.0, stack.pop());
        // An empty stack pops null, and after that nothing counts as a double.
        assertNull(stack.pop());
        assertFalse(stack.isNextDouble());
    }

    @Test
    public void readJsonFromAssetsGivesNullForAMissingFile() {
        // A missing asset gives null, not an exception.
        assertNull(BTUtils.ReadJsonFromAssetsFile(context, "missing.json"));
    }

    @Test
    public void stringToColorReadsHashRgbAndRgbaAndNothingElse() {
        assertEquals(Color.RED, BTUtils.StringToColor("#FF0000"));
        // Eight hex digits are read alpha first, so 0x80 is the alpha and 0000FF the blue.
        assertEquals(Color.argb(0x80, 0, 0, 0xFF), BTUtils.StringToColor("#800000FF"));
        assertEquals(Color.rgb(200, 0, 10), BTUtils.StringToColor("rgb(200,0,10)"));
        assertEquals(Color.argb(128, 255, 0, 0), BTUtils.StringToColor("rgba(255,0,0,128)"));
        // Colour names and anything else outside the three forms give TRANSPARENT.
        assertEquals(Color.TRANSPARENT, BTUtils.StringToColor("red color"));
        assertEquals(Color.TRANSPARENT, BTUtils.StringToColor("red"));
        assertEquals(Color.TRANSPARENT, BTUtils.StringToColor(""));
    }

    @Test
    public void formatOutputRoundsStripsZerosAndPassesStrings() {
        // Set so that the decimal separator is a dot for the string compares.
        Locale.setDefault(Locale.US);
        // Pi rounds to three places, 3.14159 giving 3.142.
        assertEquals("3.142", BTUtils.FormatOutput(Math.PI, 3));
        // Trailing zeros and a bare point are dropped, while 100.0 keeps the zeros before the
        // point.
        assertEquals("3", BTUtils.FormatOutput(3.0, 3));
        assertEquals("100", BTUtils.FormatOutput(100.0, 2));
        // Zero places rounds to a whole number, 2.6 giving 3.
        assertEquals("3", BTUtils.FormatOutput(2.6, 0));
        // Strings pass through unchanged; null and an Integer both give an empty string.
        assertEquals("text", BTUtils.FormatOutput("text", 3));
        assertEquals("", BTUtils.FormatOutput(null, 3));
        assertEquals("", BTUtils.FormatOutput(7, 3));
    }

    @Test
    public void isNumberTakesSignsAndFractionsButNoExponent() {
        assertTrue(BTValidate.isNumber("42"));
        // A sign and a leading point are allowed; an exponent, a trailing point, an empty string
        // and a lone sign are not.
        assertTrue(BTValidate.isNumber("+.5"));
        assertFalse(BTValidate.isNumber("1e5"));
        assertFalse(BTValidate.isNumber("1."));
        assertFalse(BTValidate.isNumber(""));
        assertFalse(BTValidate.isNumber("-"));
    }

    @Test
    public void comboListKeepsKeysBehindItsValues() {
        ComboList combo = new ComboList(context);
        // The third object has no value and is expected to be left out, so the count is 2.
        combo.SetListFromJSONString("[{\"key\":\"1\",\"value\":\"One\"},{\"key\":\"2\",\"value\":\"Two\"},{\"key\":\"3\"}]");
        assertEquals(2, combo.getCount());
        assertEquals("Two", combo.getAdapter().getItem(1));
        // The first item is selected after loading.
        assertEquals("1", combo.GetSelectedItemKey());
        combo.SetSelectionByKey("2");
        assertEquals("2", combo.GetSelectedItemKey());
        // An unknown key leaves the selection where it was.
        combo.SetSelectionByKey("9");
        assertEquals("2", combo.GetSelectedItemKey());
        // Loading a new list replaces the old one and selects its first item.
        combo.SetListFromJSONString("[{\"key\":\"5\",\"value\":\"Five\"}]");
        assertEquals(1, combo.getCount());
        assertEquals("5", combo.GetSelectedItemKey());
        // A null colour string is expected to leave the text fully opaque.
        combo.setTextColor((String) null);
        TextView shown = (TextView) combo.getAdapter().getView(0, null, combo);
        assertEquals(255, Color.alpha(shown.getCurrentTextColor()));

        ComboList bad = new ComboList(context);
        // A JSON object instead of an array, and truncated JSON, both leave the combo with no
        // adapter and no selected key.
        bad.SetListFromJSONString("{\"key\":\"1\"}");
        bad.SetListFromJSONString("[{\"key\":");
        assertNull(bad.getAdapter());
        assertNull(bad.GetSelectedItemKey());
    }
}
