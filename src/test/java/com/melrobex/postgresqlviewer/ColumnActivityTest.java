package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.DatabaseActivityTest.nameAt;
import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnActivityTest {
    @Before
    public void setUp() throws Exception {
        createShop();
        connect();
        Common.touchListener = 0;
    }

    @After
    public void tearDown() {
        disconnect();
    }

    /** The metadata screen that the table's popup item opens. */
    static ColumnActivity open(int itemId) throws Exception {
        TableActivity tables = TableActivityTest.start("shop", "Tables");
        Intent intent = TableActivityTest.pick(tables, "items", itemId);
        ColumnActivity activity = Robolectric.buildActivity(ColumnActivity.class, intent).setup().get();
        idleUntil(() -> activity.adapter.getItemCount() > 0);
        return activity;
    }

    static Intent pick(ColumnActivity activity, int position, int itemId) throws Exception {
        list(activity).getChildAt(position).performClick();
        clickPopupItem(itemId);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsFiltersSortsAndShowsColumns() throws Exception {
        ColumnActivity activity = open(R.id.table_columns);
        assertEquals("Columns@items", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, activity.adapter.getItemCount());
        shadowOf(activity).clickMenuItem(R.id.column_sort_descending);
        assertEquals("price", nameAt(activity, 0));
        shadowOf(activity).clickMenuItem(R.id.column_sort_ascending);
        assertEquals("id", nameAt(activity, 0));
        activity.onQueryTextChange("nam");
        assertEquals(1, list(activity).getAdapter().getItemCount());

        Intent row = pick(activity, 0, R.id.column_status);
        assertEquals(RowActivity.class.getName(), row.getComponent().getClassName());
        int column = BigBundle.getStringArrayList("row_columns").indexOf("column_name");
        assertEquals("name", BigBundle.getStringArrayList("row_rows").get(column));

        shadowOf(activity).clickMenuItem(R.id.column_reload);
        idleUntil(() -> activity.adapter.getItemCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.column_query);
        Intent query = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryActivity.class.getName(), query.getComponent().getClassName());
        assertTrue(query.getStringExtra("query").startsWith("select * from information_schema.columns"));
    }

    @Test
    public void listsIndexesAndConstraints() throws Exception {
        ColumnActivity indexes = open(R.id.table_indexes);
        assertEquals(2, indexes.adapter.getItemCount());
        ColumnActivity constraints = open(R.id.table_constraints);
        assertEquals("items_pkey", nameAt(constraints, 0));
    }

    @Test
    public void showsATriggersScript() throws Exception {
        ColumnActivity triggers = open(R.id.table_triggers);
        assertEquals("items_touch", nameAt(triggers, 0));
        Intent script = pick(triggers, 0, R.id.trigger_script);
        assertEquals(RowActivity.class.getName(), script.getComponent().getClassName());
        assertTrue(BigBundle.getStringArrayList("row_rows").get(0).startsWith("CREATE TRIGGER items_touch"));
    }
}
