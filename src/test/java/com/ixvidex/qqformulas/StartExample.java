package com.ixvidex.qqformulas;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.controller.Navigation;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start, not a test of its own: starts the formula server's stand-in, launches
 * MainActivity under Robolectric, prints what the screen shows, updates from the server and
 * opens a formula.
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        startServer();
        System.out.println("Formula server (stand-in): " + Storage.SERVER_BASE_URL);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print(activity);

        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> texts(list()).contains("Finance"));
        ImageView thumb = (ImageView) list().getChildAt(0).findViewById(R.id.imageThumb);
        waitFor(() -> thumb.getDrawable() != null);
        System.out.println("After Update from server:");
        print(activity);

        tap(list(), "Geometry");
        tap(list(), "Rectangle");
        System.out.println("Formula page: " + texts(page(activity, 1)));
    }

    private static ListView list() {
        return (ListView) Navigation.GetCategoryFragment().getView();
    }

    private static void print(MainActivity activity) {
        System.out.println("Action bar: " + activity.GetTopMenuAdapter().getItem(activity.GetTopMenu().getSelectedNavigationIndex()));
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            ImageView icon = (ImageView) row.findViewById(R.id.itemIcon);
            String iconColor = icon == null ? "picture only"
                    : String.format("icon #%06X", ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24) & 0xFFFFFF);
            ImageView thumb = (ImageView) row.findViewById(R.id.imageThumb);
            String picture = thumb.getVisibility() == View.VISIBLE && thumb.getDrawable() != null
                    ? " [picture " + thumb.getWidth() + "x" + thumb.getHeight() + "]" : "";
            System.out.println("  [" + iconColor + "] " + String.join(" | ", texts(row)) + picture);
        }
    }
}
