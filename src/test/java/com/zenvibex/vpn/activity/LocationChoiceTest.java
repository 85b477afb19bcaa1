/*
 * Fills LocationActivity with three locations, marks jp as current and checks every row. Each row
 * needs the right name, with the checked background and check icon only on the current one.
 * Tapping the third row must save de and its name as the current location and finish with
 * RESULT_OK.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.AppPrefs;
import app.config.Location;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class LocationChoiceTest {

    @Test
    public void listsLocationsHighlightsCurrentAndTapSavesChoice() throws Exception {
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:1");
        List<Location> list = new ArrayList<>();
        // Order us, jp, de, so jp at index 1 is the current row in the loop below.
        for (String id : new String[] {"us", "jp", "de"}) {
            list.add(new Location(new JSONObject().put("location", id).put("name", "Name " + id)));
        }
        prefs.setLocationList(list);
        prefs.saveCurrentLocation("jp", "Name jp");
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.listLocation);
        // Rows are created asynchronously; all three must exist before getChildAt is used.
        Screens.waitFor(() -> listView.getChildCount() == 3);

        for (int i = 0; i < 3; i++) {
            View row = listView.getChildAt(i);
            boolean current = i == 1;
            assertEquals("Name " + list.get(i).getLocation(), ((TextView) row.findViewById(R.id.textName)).getText());
            assertEquals(current ? R.drawable.location_item_checked : R.drawable.location_item_unchecked,
                    shadowOf(row.getBackground()).getCreatedFromResId());
            assertEquals(current ? R.drawable.location_item_check_checked : R.drawable.location_item_check_normal,
                    shadowOf(((ImageView) row.findViewById(R.id.imgCheck)).getDrawable()).getCreatedFromResId());
        }

        // The click goes to the row's itemWrap view, not to a list item click.
        listView.getChildAt(2).findViewById(R.id.itemWrap).performClick();
        assertEquals("de", prefs.getCurrentLocation());
        assertEquals("Name de", prefs.getCurrentLocationName());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
