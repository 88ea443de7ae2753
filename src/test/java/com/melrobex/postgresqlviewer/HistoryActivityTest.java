/*
 * Exercises HistoryActivity on a history file written into the data directory before each test.
 * The tests cover listing, text filtering, sorting, expanding rows, deleting single entries or all
 * of them, deleting after a drag reorder, and returning a picked query to the caller. Each change
 * is checked twice: first in the adapter, then in the contents of history0.json read after the
 * controller is paused, so the tests rely on the pause to write the list back. The file must be
 * written before openBookmarkAndHistory runs, and the activity is started only afterwards.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.BookmarkActivityTest.ok;
import static com.melrobex.postgresqlviewer.BookmarkActivityTest.popup;
import static com.melrobex.postgresqlviewer.BookmarkActivityTest.text;
import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    ActivityController<HistoryActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Two entries, 'b' dated 2 and 'a' dated 1, in that order. The tests expect 'b' first by
        // default and 'a' first after an ascending sort.
        Files.write(Paths.get(dataDir(), "history0.json"), ("{\"history\":["
                + "{\"database\":\"viewer_test\",\"query\":\"select 'b'\",\"date\":\"2\",\"alias\":\"?\",\"url\":\"Local\"},"
                + "{\"database\":\"viewer_test\",\"query\":\"select 'a'\",\"date\":\"1\",\"alias\":\"?\",\"url\":\"Local\"}]}").getBytes());
        openBookmarkAndHistory();
        Common.touchListener = 0;
    }

    /**
     * With standalone false the activity finishes with the chosen query, while with true it stays
     * open, as the last test shows. The controller is kept in the field so that tests can pause
     * and resume it.
     */
    HistoryActivity start(boolean standalone) {
        controller = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("standalone", standalone)).setup();
        return controller.get();
    }

    @Test
    public void listsFiltersSortsAndExpandsTheHistory() throws Exception {
        HistoryActivity activity = start(false);
        assertEquals("select 'b'", text(activity, 0, R.id.query).getText().toString());
        // Only select 'a' contains the filter text, which leaves one item.
        activity.onQueryTextChange("'a'");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        activity.onQueryTextChange("");
        shadowOf(activity).clickMenuItem(R.id.history_sort_ascending);
        assertEquals("select 'a'", text(activity, 0, R.id.query).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.history_expand);
        assertEquals(View.VISIBLE, text(activity, 0, R.id.database).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.history_collapse);
        assertEquals(View.GONE, text(activity, 0, R.id.database).getVisibility());
    }

    @Test
    public void deletesAndClearsEntries() throws Exception {
        HistoryActivity activity = start(false);
        // Deletes row 0 ('b') through its popup and confirms it. A later pause must then write the
        // file without 'b', and after clearing, without 'a'.
        popup(activity, 0, R.id.history_delete);
        ok();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        controller.pause();
        assertFalse(readFile("history0.json").contains("'b'"));
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.history_clear);
        ok();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        controller.pause();
        assertFalse(readFile("history0.json").contains("'a'"));
    }

    @Test
    public void deletesTheRowPickedAfterADragOverSeveralRows() throws Exception {
        Files.write(Paths.get(dataDir(), "history0.json"), ("{\"history\":["
                + "{\"database\":\"viewer_test\",\"query\":\"select 'c'\",\"date\":\"3\",\"alias\":\"?\",\"url\":\"Local\"},"
                + "{\"database\":\"viewer_test\",\"query\":\"select 'b'\",\"date\":\"2\",\"alias\":\"?\",\"url\":\"Local\"},"
                + "{\"database\":\"viewer_test\",\"query\":\"select 'a'\",\"date\":\"1\",\"alias\":\"?\",\"url\":\"Local\"}]}").getBytes());
        // Reloads after overwriting the file, so the activity shows the three-entry list and not
        // the one from setUp.
        openBookmarkAndHistory();
        HistoryActivity activity = start(false);
        // By the assertions, the drag turns c, b, a into b, a, c and the pick lands on row 0. So b
        // is deleted, and the saved file holds a before c.
        dragThenPick(activity, activity.new HistoryTouchHelper(activity.adapter, activity), R.id.history_delete);
        ok();
        controller.pause();
        String saved = readFile("history0.json");
        assertTrue(saved, !saved.contains("'b'") && saved.indexOf("'a'") < saved.indexOf("'c'"));
    }

    @Test
    public void selectsAnEntryUnlessStandalone() throws Exception {
        HistoryActivity picker = start(false);
        // Row 1 is select 'a' in the default order, so selecting it must finish the picker with
        // that query as the result extra.
        popup(picker, 1, R.id.history_select);
        assertTrue(picker.isFinishing());
        assertEquals("select 'a'", shadowOf(picker).getResultIntent().getStringExtra("query"));

        HistoryActivity standalone = start(true);
        // In standalone mode, clicking the row icon and then deleting an entry must not finish the
        // activity.
        list(standalone).getChildAt(0).findViewById(R.id.imageView).performClick();
        popup(standalone, 0, R.id.history_delete);
        ok();
        assertFalse(standalone.isFinishing());
    }
}
