package com.ixvidex.qqformulas;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartListsRootCategories() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.categoryList);
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.Arrays.asList("Geometry", "Physics")));
    }
}
