/*
 * Runs QueryActivity against a shop schema that is created before each test, using a connection
 * that tearDown closes. Every query goes through start or run: both clear
 * QueryFragment.log.result, trigger the query and wait for the result to be set again, so an
 * earlier result is never read. Rows are read from the RecyclerView after a forced layout, while
 * popup items, dialogs and answered intents drive the user actions. The tests cover multiple
 * result sets, errors, paging, filtering, column and cell menus, formatting, the editor tools,
 * transactions, export and import in three formats, bookmarks and history, and the row editors.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {
    ActivityController<QueryActivity> controller;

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

    /**
     * The database and query extras make the activity run the query as soon as it is set up, and
     * the wait covers that first run.
     */
    QueryActivity start(String query) throws Exception {
        Intent intent = new Intent().putExtra("database", DATABASE).putExtra("query", query);
        QueryFragment.log.result = null;
        controller = Robolectric.buildActivity(QueryActivity.class, intent).setup();
        QueryActivity activity = controller.get();
        waitForQuery(activity);
        return activity;
    }

    /**
     * Waits on the static log result, so callers must set it to null before triggering a query or
     * the wait ends at once on the old value.
     */
    static void waitForQuery(QueryActivity activity) throws Exception {
        idleUntil(() -> QueryFragment.log.result != null);
    }

    static void run(QueryActivity activity, String query) throws Exception {
        QueryFragment.log.result = null;
        ((EditText) activity.findViewById(R.id.query)).setText(query);
        shadowOf(activity).clickMenuItem(R.id.query_done);
        waitForQuery(activity);
    }

    /**
     * RecyclerView creates row views only after measure and layout. An exact 4000 by 4000 size
     * lays out every row of these small results, so getChildAt indexes match row numbers. The main
     * looper is idled first so that pending adapter updates are applied.
     */
    static RecyclerView table(QueryActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 4000);
        return list;
    }

    static TextView cell(QueryActivity activity, int row, int column) {
        // Each row view is a LinearLayout with one TextView per column, so column is an index into
        // that layout.
        return (TextView) ((LinearLayout) table(activity).getChildAt(row)).getChildAt(column);
    }

    static List<String> column(QueryActivity activity, int column) {
        List<String> values = new ArrayList<>();
        // table() is called on every pass, so each read repeats the idle and the layout.
        for (int i = 0; i < table(activity).getChildCount(); i++) values.add(cell(activity, i, column).getText().toString());
        return values;
    }

    static TextView header(QueryActivity activity, int column) {
        // The header is a LinearLayout outside the RecyclerView, with one TextView per column.
        return (TextView) ((LinearLayout) activity.findViewById(R.id.header)).getChildAt(column);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip that the menu action just set.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void runsSqlWithSeveralResultSetsAsTabs() throws Exception {
        QueryActivity activity = start("select id, name from shop.items order by id; select 42 as answer");
        TabLayout tabs = activity.findViewById(R.id.tab);
        // Two statements give two result sets, each in its own tab, and the first tab shows ids 1,
        // 2, 3.
        assertEquals(2, tabs.getTabCount());
        assertEquals(List.of("1", "2", "3"), column(activity, 0));
        assertEquals("name", header(activity, 1).getText().toString());
        tabs.getTabAt(1).select();
        // Selecting the second tab switches the header to answer, and a toast reports the set
        // number and its row count.
        idleUntil(() -> "answer".equals(header(activity, 0).getText().toString()));
        assertEquals("42", cell(activity, 0, 0).getText().toString());
        assertEquals("Result set 2/2 (1 rows)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsAnSqlError() throws Exception {
        QueryActivity activity = start("select * from shop.missing");
        // The error dialog's message must name the missing table.
        String message = ((TextView) activity.fragment.dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("shop.missing"));
    }

    @Test
    public void pagesThroughTheRows() throws Exception {
        // ROW_COUNT 2 with three rows gives two pages. Page 1/2 shows rows 1~2, and the next page
        // shows 3~3 with only id 3.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("ROW_COUNT", 2).commit();
        QueryActivity activity = start("select id from shop.items order by id");
        Chip rows = activity.findViewById(R.id.status1);
        Chip page = activity.findViewById(R.id.status2);
        assertEquals("1~2", rows.getText().toString());
        assertEquals("1/2", page.getText().toString());
        activity.findViewById(R.id.pageRight).performClick();
        assertEquals("3~3", rows.getText().toString());
        assertEquals(List.of("3"), column(activity, 0));
        activity.findViewById(R.id.pageFirst).performClick();
        assertEquals("1~2", rows.getText().toString());
        activity.findViewById(R.id.pageLast).performClick();
        assertEquals("2/2", page.getText().toString());
        activity.findViewById(R.id.pageLeft).performClick();
        assertEquals(List.of("1", "2"), column(activity, 0));
    }

    @Test
    public void filtersTheRows() throws Exception {
        QueryActivity activity = start("select id, name from shop.items order by id");
        // Only pear contains pea, so one row is left, and clearing the filter brings back all
        // three.
        activity.onQueryTextChange("pea");
        idleUntil(() -> table(activity).getChildCount() == 1);
        assertEquals("pear", cell(activity, 0, 1).getText().toString());
        activity.onQueryTextChange("");
        idleUntil(() -> table(activity).getChildCount() == 3);
    }

    @Test
    public void sortsCopiesAndFormatsAColumn() throws Exception {
        QueryActivity activity = start("select id, name from shop.items order by id");
        header(activity, 1).performClick();
        clickPopupItem(R.id.query_sort_descending);
        // Sorting name descending gives plum, pear, apple.
        idleUntil(() -> column(activity, 1).equals(List.of("plum", "pear", "apple")));
        header(activity, 1).performClick();
        clickPopupItem(R.id.query_copy_column);
        // From a header, copy column copies the column name, and copy row copies all column names
        // joined by a comma.
        assertEquals("name", clipboard());
        header(activity, 0).performClick();
        clickPopupItem(R.id.query_copy_row);
        assertEquals("id,name", clipboard());

        format(activity, "upper(?::text)");
        idleUntil(() -> column(activity, 1).contains("APPLE"));
    }

    /** Runs Format column on the name column with the given expression. */
    static void format(QueryActivity activity, String expression) {
        // The expression goes into the dialog's text field. The tests use ? with a cast, and
        // upper(?::text) is expected to turn apple into APPLE.
        header(activity, 1).performClick();
        clickPopupItem(R.id.query_format_column);
        AlertDialog format = latestDialog();
        ((EditText) format.findViewById(R.id.text)).setText(expression);
        format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void formatsAColumnAfterACancelledFormat() throws Exception {
        QueryActivity activity = start("select id, name from shop.items order by id");
        // pg_sleep(2) keeps the format statement running long enough for it to be cancelled.
        format(activity, "?::text || pg_sleep(2)::text");
        // Waiting for a statement on the shared instance means the cancel below happens while the
        // query is running.
        idleUntil(() -> MySQL.getInstance().statement != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        // The field is cleared so that the next wait can only end when a new dialog is set after
        // the cancellation.
        activity.fragment.dialog = null;
        idleUntil(() -> activity.fragment.dialog != null);
        // A second format must still succeed after the cancelled one.
        format(activity, "upper(?::text)");
        idleUntil(() -> column(activity, 1).contains("APPLE"));
    }

    @Test
    public void copiesAndViewsARowOrAValueAndShowsTheProfile() throws Exception {
        QueryActivity activity = start("select id, name from shop.items order by id");
        cell(activity, 1, 1).performClick();
        // From a cell, copy column copies only that cell's value, pear.
        clickPopupItem(R.id.query_copy_column);
        assertEquals("pear", clipboard());
        cell(activity, 1, 1).performClick();
        clickPopupItem(R.id.query_copy_row);
        assertTrue(clipboard(), clipboard().contains("pear"));

        cell(activity, 1, 1).performClick();
        clickPopupItem(R.id.query_view_row);
        Intent row = shadowOf(activity).getNextStartedActivity();
        assertEquals(RowActivity.class.getName(), row.getComponent().getClassName());
        // The row reaches RowActivity through BigBundle under row_rows rather than through the
        // intent: id 2 and name pear.
        assertEquals(List.of("2", "pear"), BigBundle.getStringArrayList("row_rows"));

        cell(activity, 1, 1).performClick();
        clickPopupItem(R.id.query_view_column);
        assertEquals(RowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("pear"), BigBundle.getStringArrayList("row_rows"));

        // The profile list holds the database at index 1, the rows-selected message at index 3 and
        // plan text containing Scan at index 6.
        activity.findViewById(R.id.profile).performClick();
        assertEquals(RowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ArrayList<String> profile = BigBundle.getStringArrayList("row_rows");
        assertEquals(DATABASE, profile.get(1));
        assertEquals("3 rows selected", profile.get(3));
        assertTrue(profile.get(6), profile.get(6).contains("Scan"));
    }

    @Test
    public void beautifiesClearsHidesAndShowsTheEditor() throws Exception {
        QueryActivity activity = start("select id,name from shop.items where id=1");
        EditText editor = activity.findViewById(R.id.query);
        activity.findViewById(R.id.beautify).performClick();
        // Confirming the beautify dialog rewrites the query over several lines, the first being
        // select.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> editor.getText().toString().contains("\n"));
        assertTrue(editor.getText().toString(), editor.getText().toString().startsWith("select\n"));

        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.query_hide);
        assertEquals(View.GONE, editor.getVisibility());
        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.query_show);
        assertEquals(View.VISIBLE, editor.getVisibility());
        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.query_clear);
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void commitsAndRollsBackWithAutocommitOff() throws Exception {
        QueryActivity activity = start("select 1");
        // Unchecking the switch turns autocommit off on the shared instance, and the wait makes
        // sure it is off before the update runs.
        activity.switchView.setChecked(false);
        idleUntil(() -> !MySQL.getInstance().autocommit);
        run(activity, "update shop.items set name = 'quince' where id = 1");
        shadowOf(activity).clickMenuItem(R.id.query_rollback);
        idleUntil(() -> "Rollback".equals(ShadowToast.getTextOfLatestToast()) || ShadowToast.getTextOfLatestToast() != null);
        run(activity, "select name from shop.items where id = 1");
        // After the rollback the update is gone, so id 1 is still apple.
        assertEquals("apple", cell(activity, 0, 0).getText().toString());

        run(activity, "update shop.items set name = 'quince' where id = 1");
        shadowOf(activity).clickMenuItem(R.id.query_commit);
        idleUntil(() -> true);
        // Autocommit is turned back on after the commit, and the committed name quince is read
        // back.
        activity.switchView.setChecked(true);
        idleUntil(() -> MySQL.getInstance().autocommit);
        run(activity, "select name from shop.items where id = 1");
        assertEquals("quince", cell(activity, 0, 0).getText().toString());
        // The static QueryFragment.results must still hold rows after the final select.
        assertFalse(QueryFragment.results.rows.isEmpty());
    }

    /** Picks the format in the JSON / CSV / HTML chooser, then answers the picker with the file. */
    static void chooseFile(QueryActivity activity, int menuItem, int format, java.io.File file) {
        // The order follows the activity's prompts: the menu item first, then the format list,
        // then the document URI returned to the picker request.
        shadowOf(activity).clickMenuItem(menuItem);
        latestDialog().getListView().performItemClick(null, format, 0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
    }

    @Test
    public void exportsAndImportsJsonCsvAndHtml() throws Exception {
        QueryActivity activity = start("select id, name, price from shop.items order by id");
        String[] names = {"result.json", "result.csv", "result.html"};
        // Format 0 writes JSON, 1 writes CSV and 2 writes HTML, and each export is awaited until
        // its file is non-empty.
        for (int format = 0; format < 3; format++) {
            java.io.File file = new java.io.File(dataDir(), names[format]);
            chooseFile(activity, R.id.query_export, format, file);
            idleUntil(() -> file.length() > 0);
        }
        String csv = readFile("result.csv");
        // The CSV header puts each column name in double quotes.
        assertTrue(csv, csv.startsWith("\"id\",\"name\",\"price\""));
        assertTrue(readFile("result.html").contains("<td>pear</td>"));

        // Only JSON and CSV are imported into the table. select 1 runs before each import, so the
        // three rows must come from the file.
        for (int format = 0; format < 2; format++) {
            run(activity, "select 1");
            chooseFile(activity, R.id.query_import, format, new java.io.File(dataDir(), names[format]));
            idleUntil(() -> table(activity).getChildCount() == 3);
            assertEquals(List.of("apple", "pear", "plum"), column(activity, 1));
        }
        // Row 1's price comes back from the file as the text NULL.
        assertEquals("NULL", cell(activity, 1, 2).getText().toString());

        // Importing HTML does not load a table. Instead the activity starts an ACTION_VIEW intent
        // of type text/html, which is why the test waits for a started activity.
        chooseFile(activity, R.id.query_import, 2, new java.io.File(dataDir(), names[2]));
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/html", viewer.getType());
    }

    @Test
    public void exportsAndImportsColumnsOfTheSameName() throws Exception {
        // Both columns are named id, so the round trip must keep both values instead of letting
        // one name overwrite the other.
        QueryActivity activity = start("select 1 as id, 2 as id");
        java.io.File file = new java.io.File(dataDir(), "same.json");
        chooseFile(activity, R.id.query_export, 0, file);
        idleUntil(() -> file.length() > 0);
        run(activity, "select 3, 4, 5");
        chooseFile(activity, R.id.query_import, 0, file);
        // The import is done only when there is one row with two cells, where select 3, 4, 5 left
        // three cells.
        idleUntil(() -> table(activity).getChildCount() == 1
                && ((LinearLayout) table(activity).getChildAt(0)).getChildCount() == 2);
        assertEquals("1", cell(activity, 0, 0).getText().toString());
        assertEquals("2", cell(activity, 0, 1).getText().toString());
    }

    @Test
    public void bookmarksTheQueryAndRunsABookmarkOrHistoryEntry() throws Exception {
        openBookmarkAndHistory();
        QueryActivity activity = start("select name from shop.items order by id");
        // Adding a bookmark asks for a name. After the pause, bookmark0.json holds that name and
        // history0.json holds the query that start ran.
        activity.findViewById(R.id.bookmarkAdd).performClick();
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.text)).setText("Names");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        controller.pause();
        assertTrue(readFile("bookmark0.json").contains("Names"));
        assertTrue(readFile("history0.json").contains("select name from shop.items order by id"));
        controller.resume();

        activity.findViewById(R.id.bookmarks).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookmarkActivity.class.getName(), request.getComponent().getClassName());
        QueryFragment.log.result = null;
        // A RESULT_OK from BookmarkActivity with database and query extras runs that query.
        // log.result is cleared first so that the wait sees this run.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putExtra("database", DATABASE).putExtra("query", "select 'from bookmark' as source"));
        waitForQuery(activity);
        assertEquals("from bookmark", cell(activity, 0, 0).getText().toString());

        activity.findViewById(R.id.history).performClick();
        request = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), request.getComponent().getClassName());
        QueryFragment.log.result = null;
        // The history picker's result is handled the same way, and its query's value must appear
        // in the first cell.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putExtra("database", DATABASE).putExtra("query", "select 'from history' as source"));
        waitForQuery(activity);
        assertEquals("from history", cell(activity, 0, 0).getText().toString());
    }

    @Test
    public void opensTheRowEditorsOfAnEditableResult() throws Exception {
        QueryActivity activity = start("select * from shop.items order by id");
        // A select * over one table gives getTable the value shop.items, and the insert button is
        // shown.
        assertEquals("shop.items", activity.fragment.getTable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), insert.getComponent().getClassName());
        assertEquals("Insert", insert.getStringExtra("type"));
        // Insert from the button sends no row, only the key columns, here just id.
        assertEquals(null, BigBundle.getStringArrayList("rows"));
        assertEquals(List.of("id"), BigBundle.getStringArrayList("keycolumns"));

        // Insert, update, delete and clone run from row 1's popup. All but the plain insert send
        // the row 2, pear, null, and clone opens the editor with type Insert.
        int[] items = {R.id.query_insert_row, R.id.query_update_row, R.id.query_delete_row, R.id.query_clone_row};
        String[] types = {"Insert", "Update", "Delete", "Insert"};
        for (int i = 0; i < items.length; i++) {
            cell(activity, 1, 1).performClick();
            clickPopupItem(items[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(types[i], next.getStringExtra("type"));
            assertEquals(i == 0 ? null : java.util.Arrays.asList("2", "pear", null), BigBundle.getStringArrayList("rows"));
        }

        run(activity, "select 1 as one");
        // A constant select has no table, so add() only shows a toast.
        assertEquals(null, activity.fragment.getTable());
        activity.fragment.add();
        assertEquals("The query was not updatable", ShadowToast.getTextOfLatestToast());
    }
}
