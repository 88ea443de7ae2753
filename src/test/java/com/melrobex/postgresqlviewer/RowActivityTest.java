/*
 * Feeds RowActivity one row of column names and values through BigBundle, then checks its title,
 * its shown values and its search filter. It then exports the row to JSON, CSV and HTML. Each
 * export goes from the menu item to a format dialog to a started activity whose result names the
 * target file. The file is written later, so each one is waited on before the next.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.BookmarkActivityTest.text;
import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RowActivityTest {
    @Test
    public void showsFiltersAndExportsARow() throws Exception {
        BigBundle.putStringArrayListExtra("row_columns", new ArrayList<>(Arrays.asList("id", "name", "price")));
        // The values pair with the columns by position: id is "2", name is "pear", price is null.
        BigBundle.putStringArrayListExtra("row_rows", new ArrayList<>(Arrays.asList("2", "pear", null)));
        RowActivity activity = Robolectric.buildActivity(RowActivity.class, new Intent().putExtra("title", "items")).setup().get();
        // The "title" extra becomes the action bar title.
        assertEquals("items", activity.getSupportActionBar().getTitle().toString());
        // Entry 1 is the name column, so its value view shows "pear".
        assertEquals("pear", text(activity, 1, R.id.value).getText().toString());
        // Of id, name and price, only "price" contains "pri", so one row is left.
        activity.onQueryTextChange("pri");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // An empty query brings back all three rows before the export.
        activity.onQueryTextChange("");

        String[] names = {"row.json", "row.csv", "row.html"};
        // format is both the position picked in the dialog and the index into names: 0 is JSON, 1
        // is CSV, 2 is HTML.
        for (int format = 0; format < 3; format++) {
            File file = new File(dataDir(), names[format]);
            shadowOf(activity).clickMenuItem(R.id.row_export);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, format, 0);
            // The picked format starts an activity to choose a file; answering it with RESULT_OK
            // and a file Uri in the data directory makes the app write there.
            Intent request = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // The write finishes after the result is handled, so the loop waits for a non-empty
            // file before it starts the next export.
            idleUntil(() -> file.length() > 0);
        }
        // The file text is the failure message. The checks show that JSON keys values by column
        // name and that CSV quotes each value.
        assertTrue(readFile("row.json"), readFile("row.json").contains("\"name\":\"pear\""));
        assertTrue(readFile("row.csv"), readFile("row.csv").contains("\"2\",\"pear\""));
        assertTrue(readFile("row.html"), readFile("row.html").contains("pear"));
    }
}
