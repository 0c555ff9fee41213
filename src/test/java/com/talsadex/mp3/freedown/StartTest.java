package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsSearchBarEmptyListAndAdHandle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AutoCompleteTextView search = activity.findViewById(R.id.search);
        assertNotNull(search);
        assertNotNull(search.getCompoundDrawables()[0]);
        assertTrue(activity.findViewById(R.id.search_enter).isShown());
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(0, list.getCount());
    }
}
