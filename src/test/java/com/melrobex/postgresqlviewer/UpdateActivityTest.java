/*
 * Tests the row editor under Robolectric against a live PostgreSQL database. Each test opens the
 * query screen on a select and reaches the editor through the FAB or a row popup item. It then
 * fills the column rows and presses done, and checks the outcome over a separate JDBC connection.
 * The helper done and the tests share the static UpdateActivity.log: done clears its query, then
 * waits for it to be set again.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.QueryActivityTest.cell;
import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Before
    public void setUp() throws Exception {
        createShop();
        connect();
        openBookmarkAndHistory();
        // A static field outlives each test, so resetting it here keeps a value left by an earlier
        // test from carrying over.
        Common.touchListener = 0;
    }

    @After
    public void tearDown() {
        disconnect();
    }

    /** The row editor as the query screen opens it: with the FAB, or a row popup item on pear. */
    static UpdateActivity open(int popupItem) throws Exception {
        return open("select * from shop.items order by id", popupItem);
    }

    static UpdateActivity open(String sql, int popupItem) throws Exception {
        QueryActivity query = new QueryActivityTest().start(sql);
        // Zero stands for the FAB, which opens an empty insert form; any other id is a popup item
        // on the cell at (1, 1).
        if (popupItem == 0) {
            query.findViewById(R.id.fab).performClick();
        } else {
            cell(query, 1, 1).performClick();
            clickPopupItem(popupItem);
        }
        // The editor is not launched on its own here, so the intent the query screen tried to
        // start is taken and used to build it.
        Intent intent = shadowOf(query).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    static View field(UpdateActivity activity, int layout, int index) {
        return ((LinearLayout) activity.findViewById(layout)).getChildAt(index);
    }

    /**
     * The index picks a column row and bind picks the radio button that says how the value is
     * sent; a null value leaves the text untouched, as a null bind needs none.
     */
    static void set(UpdateActivity activity, int index, int bind, String value) {
        View row = field(activity, R.id.recyclerView, index);
        ((RadioButton) row.findViewById(bind)).setChecked(true);
        if (value != null) ((EditText) row.findViewById(R.id.value)).setText(value);
    }

    static void done(UpdateActivity activity) throws Exception {
        // Clearing the query first makes the wait below end on this statement's log entry rather
        // than on one left by a previous call.
        UpdateActivity.log.query = null;
        shadowOf(activity).clickMenuItem(R.id.update_done);
        idleUntil(() -> UpdateActivity.log.query != null);
        // Every caller here expects exactly one row to change.
        assertEquals("1 rows affected", UpdateActivity.log.result);
    }

    static String select(String sql) throws Exception {
        // A fresh connection sees only committed data, which is what lets the autocommit test tell
        // a rolled-back insert from a committed one.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":5432/" + DATABASE, USER, PASSWORD);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Gives the first column of the first row, or null when the query returns no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void insertsWithStringNullAndFunctionBinds() throws Exception {
        UpdateActivity activity = open(0);
        assertEquals("shop.items", ((EditText) activity.findViewById(R.id.tableName)).getText().toString());
        // The leading * marks a key column, followed by the type and its size.
        assertEquals("*id int4(10)", ((TextView) field(activity, R.id.recyclerView, 0).findViewById(R.id.column)).getText().toString());
        set(activity, 0, R.id.string, "4");
        set(activity, 1, R.id.function, "upper('fig')");
        set(activity, 2, R.id.null2, null);
        done(activity);
        // The id goes as the string 4, the name through upper('fig') as FIG, and the price as SQL
        // null, so only a row matching all three passes.
        assertEquals("FIG", select("select name from shop.items where id = 4 and price is null"));
    }

    @Test
    public void insertsValuesWithATimeZoneOffset() throws Exception {
        sql("CREATE TABLE shop.events (id int PRIMARY KEY, at timestamptz, tt timetz)");
        UpdateActivity activity = open("select * from shop.events", 0);
        set(activity, 0, R.id.string, "1");
        set(activity, 1, R.id.string, "2024-03-01 10:20:30+02");
        set(activity, 2, R.id.string, "12:00:00+02");
        done(activity);
        // The offset is kept: 10:20:30 at +02 is 08:20:30 in UTC, while timetz keeps 12:00:00+02
        // as it was entered.
        assertEquals("2024-03-01 08:20:30 12:00:00+02",
                select("select (at at time zone 'UTC') || ' ' || tt from shop.events where id = 1"));
    }

    @Test
    public void updatesARowByItsKeyOrByTheWhereValues() throws Exception {
        UpdateActivity activity = open(R.id.query_update_row);
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView2).getVisibility());
        // Pressing done before anything changed must refuse with a toast and run no statement.
        shadowOf(activity).clickMenuItem(R.id.update_done);
        assertEquals("The new and old values seem to be the same", ShadowToast.getTextOfLatestToast());
        set(activity, 1, R.id.string, "pearl");
        set(activity, 2, R.id.string, "2.5");
        done(activity);
        assertEquals("2.5", select("select price from shop.items where name = 'pearl'"));

        UpdateActivity byWhere = open(R.id.query_update_row);
        ((Switch) byWhere.findViewById(R.id.where)).setChecked(true);
        assertEquals(View.VISIBLE, byWhere.findViewById(R.id.recyclerView2).getVisibility());
        ((EditText) field(byWhere, R.id.recyclerView2, 0).findViewById(R.id.value)).setText("3");
        set(byWhere, 1, R.id.string, "damson");
        done(byWhere);
        assertEquals("damson", select("select name from shop.items where id = 3"));
    }

    @Test
    public void deletesAndClonesARow() throws Exception {
        UpdateActivity delete = open(R.id.query_delete_row);
        // A delete needs only the key, so the other column rows are hidden.
        assertEquals(View.GONE, field(delete, R.id.recyclerView, 1).getVisibility());
        done(delete);
        assertEquals("2", select("select count(*) from shop.items"));

        UpdateActivity clone = open(R.id.query_clone_row);
        // A clone starts from the clicked row's values; the id is changed to 5 so the copy does
        // not clash on the key.
        assertEquals("plum", ((EditText) field(clone, R.id.recyclerView, 1).findViewById(R.id.value)).getText().toString());
        set(clone, 0, R.id.string, "5");
        done(clone);
        assertEquals("plum", select("select name from shop.items where id = 5"));
    }

    @Test
    public void rollsBackAndCommitsWithAutocommitOff() throws Exception {
        UpdateActivity activity = open(0);
        activity.switchView.setChecked(false);
        // The editor's switch changes autocommit on the shared connection, so the test waits until
        // the singleton reports it off.
        idleUntil(() -> !MySQL.getInstance().autocommit);
        set(activity, 0, R.id.string, "6");
        set(activity, 1, R.id.string, "kiwi");
        set(activity, 2, R.id.null2, null);
        done(activity);
        shadowOf(activity).clickMenuItem(R.id.update_rollback);
        idleUntil(() -> true);
        // After the rollback the insert is gone, so running the same insert again below does not
        // clash on id 6.
        assertEquals(null, select("select name from shop.items where id = 6"));
        done(activity);
        shadowOf(activity).clickMenuItem(R.id.update_commit);
        idleUntil(() -> true);
        activity.switchView.setChecked(true);
        // Autocommit is restored and awaited before the check, so later tests start with it on.
        idleUntil(() -> MySQL.getInstance().autocommit);
        assertEquals("kiwi", select("select name from shop.items where id = 6"));
    }

    @Test
    public void showsProfileHistoryAndInfoAndClearsTheValues() throws Exception {
        UpdateActivity activity = open(R.id.query_clone_row);
        activity.findViewById(R.id.profile).performClick();
        // Nothing has run yet, so the profile has no rows to show.
        assertEquals("Profile was empty", ShadowToast.getTextOfLatestToast());
        set(activity, 0, R.id.string, "7");
        done(activity);
        activity.findViewById(R.id.profile).performClick();
        assertEquals(RowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The third entry of the profile rows holds the insert that done just ran.
        assertTrue(BigBundle.getStringArrayList("row_rows").get(2).startsWith("insert into"));
        activity.findViewById(R.id.history).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.info).performClick();
        assertEquals("A column marked * is part of the primary key",
                ((TextView) activity.dialog.findViewById(android.R.id.message)).getText().toString());

        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.column_clear);
        assertEquals("", ((EditText) field(activity, R.id.recyclerView, 1).findViewById(R.id.value)).getText().toString());
        // Clearing empties each value and puts the bind back to string, as seen on the second and
        // third rows.
        assertTrue(((RadioButton) field(activity, R.id.recyclerView, 2).findViewById(R.id.string)).isChecked());
    }
}
