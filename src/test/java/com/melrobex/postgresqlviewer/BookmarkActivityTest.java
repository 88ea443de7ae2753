package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
    ActivityController<BookmarkActivity> controller;

    @Before
    public void setUp() throws Exception {
        Files.write(Paths.get(dataDir(), "bookmark0.json"), ("{\"bookmark\":["
                + "{\"database\":\"viewer_test\",\"query\":\"select 2\",\"date\":\"d\",\"alias\":\"Two\",\"url\":\"Local\"},"
                + "{\"database\":\"viewer_test\",\"query\":\"select 1\",\"date\":\"d\",\"alias\":\"One\",\"url\":\"Local\"}]}").getBytes());
        openBookmarkAndHistory();
        Bookmark.scn++;
        Common.touchListener = 0;
    }

    BookmarkActivity start(boolean standalone) {
        Intent intent = new Intent().putExtra("database", DATABASE).putExtra("url", "Local").putExtra("standalone", standalone);
        controller = Robolectric.buildActivity(BookmarkActivity.class, intent).setup();
        return controller.get();
    }

    static TextView text(Activity activity, int position, int id) {
        return list(activity).getChildAt(position).findViewById(id);
    }

    static void popup(Activity activity, int position, int item) {
        list(activity).getChildAt(position).findViewById(R.id.imageView).performClick();
        clickPopupItem(item);
    }

    static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFiltersSortsAndExpandsBookmarks() throws Exception {
        BookmarkActivity activity = start(false);
        assertEquals("Two", text(activity, 0, R.id.alias).getText().toString());
        assertEquals(View.GONE, text(activity, 0, R.id.query).getVisibility());
        activity.onQueryTextChange("one");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        activity.onQueryTextChange("");
        shadowOf(activity).clickMenuItem(R.id.bookmark_sort_ascending);
        assertEquals("One", text(activity, 0, R.id.alias).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.bookmark_expand);
        assertEquals(View.VISIBLE, text(activity, 0, R.id.query).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.bookmark_collapse);
        assertEquals(View.GONE, text(activity, 1, R.id.query).getVisibility());
        list(activity).getChildAt(0).findViewById(R.id.expand).performClick();
        assertEquals(View.VISIBLE, text(activity, 0, R.id.query).getVisibility());
    }

    @Test
    public void addsEditsClonesAndDeletesBookmarks() throws Exception {
        BookmarkActivity activity = start(false);
        activity.findViewById(R.id.fab).performClick();
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(DATABASE, ((EditText) add.findViewById(R.id.database)).getText().toString());
        ((EditText) add.findViewById(R.id.alias)).setText("Three");
        ((EditText) add.findViewById(R.id.query)).setText("select 3");
        ok();
        assertEquals("Three", text(activity, 2, R.id.alias).getText().toString());

        popup(activity, 2, R.id.bookmark_edit);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText query = edit.findViewById(R.id.query);
        query.setText("select id,name from shop.items");
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> query.getText().toString().contains("\n"));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(text(activity, 2, R.id.query).getText().toString().startsWith("select\n"));

        popup(activity, 0, R.id.bookmark_clone);
        ok();
        assertEquals("Two Clone", text(activity, 3, R.id.alias).getText().toString());
        popup(activity, 1, R.id.bookmark_delete);
        ok();
        assertEquals(3, list(activity).getAdapter().getItemCount());

        controller.pause();
        String saved = readFile("bookmark0.json");
        assertTrue(saved, saved.contains("Two Clone") && !saved.contains("\"One\""));
    }

    @Test
    public void deletesTheRowPickedAfterADragOverSeveralRows() throws Exception {
        Files.write(Paths.get(dataDir(), "bookmark0.json"), ("{\"bookmark\":["
                + "{\"database\":\"viewer_test\",\"query\":\"select 3\",\"date\":\"d\",\"alias\":\"Three\",\"url\":\"Local\"},"
                + "{\"database\":\"viewer_test\",\"query\":\"select 2\",\"date\":\"d\",\"alias\":\"Two\",\"url\":\"Local\"},"
                + "{\"database\":\"viewer_test\",\"query\":\"select 1\",\"date\":\"d\",\"alias\":\"One\",\"url\":\"Local\"}]}").getBytes());
        openBookmarkAndHistory();
        BookmarkActivity activity = start(false);
        dragThenPick(activity, activity.new BookmarkTouchHelper(activity.adapter, activity), R.id.bookmark_delete);
        ok();
        controller.pause();
        String saved = readFile("bookmark0.json");
        assertTrue(saved, !saved.contains("\"Two\"") && saved.indexOf("\"One\"") < saved.indexOf("\"Three\""));
    }

    @Test
    public void selectsABookmark() throws Exception {
        BookmarkActivity picker = start(false);
        popup(picker, 1, R.id.bookmark_select);
        assertTrue(picker.isFinishing());
        assertEquals("select 1", shadowOf(picker).getResultIntent().getStringExtra("query"));

        BookmarkActivity standalone = start(true);
        popup(standalone, 0, R.id.bookmark_select);
        Intent run = shadowOf(standalone).getNextStartedActivity();
        assertEquals(QueryActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("select 2", run.getStringExtra("query"));
    }

    @Test
    public void exportsAndImportsBookmarks() throws Exception {
        BookmarkActivity activity = start(false);
        File file = new File(dataDir(), "bookmarks.json");
        shadowOf(activity).clickMenuItem(R.id.bookmark_export);
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(() -> file.length() > 0);

        shadowOf(activity).clickMenuItem(R.id.bookmark_import);
        request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(() -> list(activity).getAdapter().getItemCount() == 4);
        assertEquals("One", text(activity, 3, R.id.alias).getText().toString());
    }
}
