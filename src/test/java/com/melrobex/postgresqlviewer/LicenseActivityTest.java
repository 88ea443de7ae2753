/*
 * Opens LicenseActivity and checks the first listed library. It then filters the list down to the
 * one entry matching jdbc and clicks it to read the licence text shown in the activity's dialog.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.BookmarkActivityTest.text;
import static com.melrobex.postgresqlviewer.TestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    @Test
    public void listsFiltersAndShowsTheLicences() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertEquals("AndroidX AppCompat", text(activity, 0, R.id.column).getText().toString());
        activity.onQueryTextChange("jdbc");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        list(activity).getChildAt(0).performClick();
        // The dialog's message view holds the whole licence, so both its opening line and its
        // closing words are checked.
        String licence = ((TextView) activity.dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(licence, licence.startsWith("Copyright (c) 1997, PostgreSQL Global Development Group"));
        assertTrue(licence.trim().endsWith("SUCH DAMAGE."));
    }
}
