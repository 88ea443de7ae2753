/*
 * Drives DatabaseActivity under Robolectric against a live connection that setUp opens and
 * tearDown closes. The single test waits for the database list to hold one row and checks text
 * filtering. It then opens the row popup twice to check the intents that lead to the query screen
 * and to the schema list. Finally it reloads and re-sorts the list, and destroys the activity to
 * check that the shared MySQL instance is cleared.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DatabaseActivityTest {
    @Before
    public void setUp() {
        connect();
        // Set before each activity is built so that every test starts with the same value in this
        // shared static.
        Common.touchListener = 0;
    }

    @After
    public void tearDown() {
        disconnect();
    }

    /**
     * Reads the name in a laid-out child view at the given child index, which is not an adapter
     * position, so only rows on screen can be read.
     */
    static String nameAt(android.app.Activity activity, int position) {
        return ((TextView) list(activity).getChildAt(position).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void listsTheDatabaseAndOpensItsQueryScreenAndSchemas() throws Exception {
        ActivityController<DatabaseActivity> controller = Robolectric.buildActivity(DatabaseActivity.class).setup();
        DatabaseActivity activity = controller.get();
        // Waits for the adapter to hold exactly one item, the test database, before any row view
        // is read.
        idleUntil(() -> activity.fragment.adapter.getItemCount() == 1);
        assertEquals(DATABASE, nameAt(activity, 0));

        // A filter that matches nothing must empty the adapter, and the empty string then brings
        // back the full list for the clicks below.
        activity.onQueryTextChange("nothing like it");
        assertEquals(0, list(activity).getAdapter().getItemCount());
        activity.onQueryTextChange("");

        list(activity).getChildAt(0).performClick();
        clickPopupItem(R.id.database_query);
        Intent query = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryActivity.class.getName(), query.getComponent().getClassName());
        assertEquals(DATABASE, query.getStringExtra("database"));

        list(activity).getChildAt(0).performClick();
        clickPopupItem(R.id.database_schemas);
        Intent schemas = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), schemas.getComponent().getClassName());
        assertEquals("Schemas", schemas.getStringExtra("table_type"));

        // After a reload the test waits again for the single row, then checks that descending
        // order still puts the only database first.
        shadowOf(activity).clickMenuItem(R.id.database_reload);
        idleUntil(() -> activity.fragment.adapter.getItemCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.database_sort_descending);
        assertEquals(DATABASE, nameAt(activity, 0));

        activity.finish();
        // Destroying the controller must leave MySQL.getInstance() null, so closing this screen
        // drops the shared instance.
        controller.destroy();
        assertEquals(null, MySQL.getInstance());
    }
}
