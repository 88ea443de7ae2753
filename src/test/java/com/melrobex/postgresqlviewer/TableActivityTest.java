/*
 * Tests TableActivity on a "shop" schema that is rebuilt before each test. It lists schemas and
 * then each kind of object, filters and sorts the lists, and follows each popup item of a row to
 * the screen it starts. start() builds the screen and waits for the background load. pick() taps a
 * row, picks a popup item and takes the started Intent off the queue, so each call sees only its
 * own Intent. Scripts and definitions come back in BigBundle's "row_rows" rather than in the
 * Intent.
 */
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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
    @Before
    public void setUp() throws Exception {
        createShop();
        // Opens the app's shared connection before any screen asks for data.
        connect();
        // touchListener is set to 0 before each test. pick relies on a tap on a row opening the
        // row's popup menu under this setting.
        Common.touchListener = 0;
    }

    @After
    public void tearDown() {
        disconnect();
    }

    /**
     * schema and type go into the Intent as the "schema" and "table_type" extras.
     */
    static TableActivity start(String schema, String type) throws Exception {
        Intent intent = new Intent().putExtra("database", DATABASE).putExtra("schema", schema).putExtra("table_type", type);
        TableActivity activity = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        // Rows load in the background. The test waits until rows is set and the adapter has items,
        // so an empty result would end in a timeout.
        idleUntil(() -> activity.fragment.rows != null && activity.fragment.adapter.getItemCount() > 0);
        return activity;
    }

    /**
     * Finds the adapter position of the object with the given name by a linear search. A missing
     * name throws an AssertionError that carries the name.
     */
    static int positionOf(TableActivity activity, String name) {
        for (int i = 0; i < activity.fragment.adapter.getItemCount(); i++)
            if (nameAt(activity, i).equals(name)) return i;
        throw new AssertionError(name);
    }

    /** Taps the row and picks the popup item; returns the screen that it starts. */
    static Intent pick(TableActivity activity, String name, int itemId) throws Exception {
        // list() lays the list out at 1920 by 1920, so the rows exist as children. Child index
        // equals adapter position here only because the list is unscrolled and every row fits.
        list(activity).getChildAt(positionOf(activity, name)).performClick();
        clickPopupItem(itemId);
        // The new screen may start only after the looper runs. getNextStartedActivity then removes
        // it from the queue, so a later pick does not return it again.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsSchemasAndOpensTheObjectsOfOne() throws Exception {
        // At the schema level, the database name is passed as the schema; the title reads
        // "Schemas@" plus that name.
        TableActivity activity = start(DATABASE, "Schemas");
        assertEquals("Schemas@" + DATABASE, activity.getSupportActionBar().getTitle().toString());
        // Only "shop" contains "sho", so one row is left.
        activity.onQueryTextChange("sho");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        int[] items = {R.id.schema_tables, R.id.schema_views, R.id.schema_procedures, R.id.schema_functions};
        String[] types = {"Tables", "Views", "Procedures", "Functions"};
        // items and types pair by index. Each popup item reopens TableActivity for shop with the
        // matching table_type.
        for (int i = 0; i < items.length; i++) {
            Intent next = pick(activity, "shop", items[i]);
            assertEquals(TableActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("shop", next.getStringExtra("schema"));
            assertEquals(types[i], next.getStringExtra("table_type"));
        }
    }

    @Test
    public void listsEachKindOfObjectOfASchema() throws Exception {
        // Each kind holds exactly what createShop made, so the first name identifies it.
        assertEquals("items", nameAt(start("shop", "Tables"), 0));
        TableActivity views = start("shop", "Views");
        // The plain view and the materialized view both count, which makes 2.
        assertEquals(2, views.fragment.adapter.getItemCount());
        assertEquals("restock", nameAt(start("shop", "Procedures"), 0));
        assertEquals("touch", nameAt(start("shop", "Functions"), 0));

        shadowOf(views).clickMenuItem(R.id.table_sort_descending);
        // Descending puts item_names first and ascending puts item_count first, since "c" sorts
        // before "n".
        assertEquals("item_names", nameAt(views, 0));
        shadowOf(views).clickMenuItem(R.id.table_sort_ascending);
        assertEquals("item_count", nameAt(views, 0));
        shadowOf(views).clickMenuItem(R.id.table_reload);
        // Reload queries again in the background, and the list is waited on until both views are
        // back.
        idleUntil(() -> views.fragment.adapter.getItemCount() == 2);
    }

    @Test
    public void opensATablesRowsAndMetadata() throws Exception {
        TableActivity activity = start("shop", "Tables");
        Intent rows = pick(activity, "items", R.id.table_rows);
        assertEquals(QueryActivity.class.getName(), rows.getComponent().getClassName());
        // Rows open QueryActivity with the schema and table quoted and at most 1000 rows.
        assertEquals("select * from \"shop\".\"items\" limit 1000", rows.getStringExtra("query"));

        int[] items = {R.id.table_columns, R.id.table_constraints, R.id.table_indexes, R.id.table_triggers};
        String[] types = {"columns", "constraints", "indexes", "triggers"};
        // Each metadata item opens ColumnActivity, and the "type" extra names the kind.
        for (int i = 0; i < items.length; i++) {
            Intent next = pick(activity, "items", items[i]);
            assertEquals(ColumnActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getStringExtra("type"));
        }

        Intent script = pick(activity, "items", R.id.table_script);
        assertEquals(RowActivity.class.getName(), script.getComponent().getClassName());
        // The script is passed in BigBundle and shown by RowActivity; the joined text is also the
        // failure message.
        ArrayList<String> ddl = BigBundle.getStringArrayList("row_rows");
        assertTrue(String.join("\n", ddl), String.join("\n", ddl).contains("CREATE TABLE"));
    }

    @Test
    public void opensViewsAndRoutinesDefinitions() throws Exception {
        TableActivity views = start("shop", "Views");
        Intent definition = pick(views, "item_names", R.id.view_script);
        assertEquals(RowActivity.class.getName(), definition.getComponent().getClassName());
        // The definition is checked for "FROM shop.items".
        assertTrue(BigBundle.getStringArrayList("row_rows").get(0).contains("FROM shop.items"));
        Intent indexes = pick(views, "item_count", R.id.view_indexes);
        // item_count is the materialized view that has an index, so its index query names it.
        assertTrue(indexes.getStringExtra("query").contains("item_count"));
        Intent rows = pick(views, "item_count", R.id.view_rows);
        assertEquals(QueryActivity.class.getName(), rows.getComponent().getClassName());
        Intent columns = pick(views, "item_names", R.id.view_columns);
        assertEquals("columns", columns.getStringExtra("type"));

        TableActivity procedures = start("shop", "Procedures");
        // Procedures and functions share the procedure_script item; their scripts say PROCEDURE or
        // FUNCTION.
        pick(procedures, "restock", R.id.procedure_script);
        assertTrue(BigBundle.getStringArrayList("row_rows").get(0).contains("PROCEDURE shop.restock()"));
        TableActivity functions = start("shop", "Functions");
        pick(functions, "touch", R.id.procedure_script);
        assertTrue(BigBundle.getStringArrayList("row_rows").get(0).contains("FUNCTION shop.touch()"));
    }
}
