/*
 * Runs MainActivity under Robolectric on connection lists that saveUrls writes to url.json before
 * each start. The tests cover listing, filtering, drag reordering, id assignment, unreadable
 * entries, adding and editing through ConnectActivity, cloning and deleting, and sorting. They
 * also cover export and import through document pickers, and connecting directly, through an SSH
 * tunnel, after a password prompt or with a failure. The last tests check launching from a
 * shortcut and the settings, reward and banner views. Saved state is read back from url.json only
 * after controller.pause(), since the tests expect the list to be written then. tearDown closes
 * any connection a test opened.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        disconnect();
    }

    /**
     * Builds and sets up a new activity and keeps its controller for later pause calls. A second
     * call replaces the earlier controller, so later pauses act on the newest activity.
     */
    MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> true);
        return controller.get();
    }

    static MainFragment fragment(MainActivity activity) {
        return activity.fragment;
    }

    /**
     * Alias text of the laid-out row at the given child index.
     */
    static String aliasAt(MainActivity activity, int position) {
        return ((TextView) list(activity).getChildAt(position).findViewById(R.id.textView3)).getText().toString();
    }

    /**
     * Parses url.json and returns its url array. It only sees what was last written, which is why
     * callers read it after a pause.
     */
    static JSONArray savedUrls() throws Exception {
        return new JSONObject(readFile("url.json")).getJSONArray("url");
    }

    @Test
    public void listsTheSavedConnections() throws Exception {
        // One entry with id 0. Its row shows the alias, and the second text view shows database
        // and user joined by a slash.
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0));
        MainActivity activity = start();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Local", aliasAt(activity, 0));
        assertEquals("viewer_test/viewer", ((TextView) list(activity).getChildAt(0).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void filtersAndReordersTheList() throws Exception {
        saveUrls(urlEntry("Alpha", HOST, DATABASE, PASSWORD, 0), urlEntry("Beta", "db.example", "sales", PASSWORD, 1),
                urlEntry("Gamma", HOST, DATABASE, PASSWORD, 2));
        MainActivity activity = start();
        // Only Beta's database is sales, so filtering leaves one row, and the empty string brings
        // back all three.
        activity.onQueryTextChange("sales");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Beta", aliasAt(activity, 0));
        activity.onQueryTextChange("");
        assertEquals(3, list(activity).getAdapter().getItemCount());

        // Alpha is dragged past two rows, so Beta and Gamma each move up one.
        Common.touchListener = 0;
        dragThenPick(activity, new MainTouchHelper(fragment(activity).adapter, activity, fragment(activity)), R.id.main_edit);
        assertEquals("Beta", shadowOf(activity).getNextStartedActivity().getStringExtra("alias"));
        // Pausing writes the reordered list, so url.json must hold Beta, Gamma, Alpha in that
        // order.
        controller.pause();
        assertEquals("Beta", savedUrls().getJSONObject(0).getString("alias"));
        assertEquals("Gamma", savedUrls().getJSONObject(1).getString("alias"));
        assertEquals("Alpha", savedUrls().getJSONObject(2).getString("alias"));
    }

    @Test
    public void savesTheIdsGivenToEntriesWithoutOnes() throws Exception {
        // Removing the id field leaves an entry without one. After loading and pausing, it is
        // saved with id 1, and LAST_ID in the settings preferences becomes 2.
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0).replace(",\"id\":0", ""));
        start();
        controller.pause();
        assertEquals(1, savedUrls().getJSONObject(0).getInt("id"));
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getInt("LAST_ID", 0));
    }

    @Test
    public void keepsTheSavedListWhenAnEntryCannotBeRead() throws Exception {
        // Beta's port value 5432 is replaced with the string x, and the activity then lists a
        // single row.
        saveUrls(urlEntry("Alpha", HOST, DATABASE, PASSWORD, 0), urlEntry("Beta", HOST, DATABASE, PASSWORD, 1).replace("5432", "\"x\""),
                urlEntry("Gamma", HOST, DATABASE, PASSWORD, 2));
        String file = readFile("url.json");
        MainActivity activity = start();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // The sort changes the list in memory, yet after the pause url.json must equal the
        // original text. A list loaded from a file with an unreadable entry is therefore not
        // written back.
        shadowOf(activity).clickMenuItem(R.id.main_sort_alias_descending);
        controller.pause();
        assertEquals(file, readFile("url.json"));
    }

    @Test
    public void addsAConnectionThroughTheFormAndSavesItEncrypted() throws Exception {
        // Starts from an empty list, so the added entry ends up at position 0.
        saveUrls();
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("new", request.getStringExtra("mode"));

        // The intent the fab started is fed straight into ConnectActivity, as the system would
        // deliver it.
        ConnectActivity form = Robolectric.buildActivity(ConnectActivity.class, request).setup().get();
        ((EditText) form.findViewById(R.id.host)).setText(HOST);
        ((EditText) form.findViewById(R.id.database)).setText(DATABASE);
        ((EditText) form.findViewById(R.id.user)).setText(USER);
        ((EditText) form.findViewById(R.id.password)).setText(PASSWORD);
        ((EditText) form.findViewById(R.id.alias)).setText("Added");
        // The port field is never filled, yet 5432 is saved below, so the form supplies that port
        // when none is typed.
        shadowOf(form).clickMenuItem(R.id.connect_done);
        assertTrue(form.isFinishing());

        // Handing the form's result intent back to MainActivity is what adds the row.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("Added", aliasAt(activity, 0));
        controller.pause();
        JSONObject saved = savedUrls().getJSONObject(0);
        assertEquals(5432, saved.getInt("port"));
        // encrypt is 1 and the stored password differs from the plain one, but decrypting it with
        // Common.generateKey() must give the plain password back.
        assertEquals(1, saved.getInt("encrypt"));
        assertNotEquals(PASSWORD, saved.getString("password"));
        assertEquals(PASSWORD, Common.decrypt(saved.getString("password"), Common.generateKey()));
    }

    @Test
    public void editsClonesAndDeletesAConnection() throws Exception {
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0));
        // An empty bookmark file for id 0 lets the clone step check that a bookmark file is
        // created for the new id 1.
        Files.write(Paths.get(dataDir(), "bookmark0.json"), "{\"bookmark\":[]}".getBytes());
        MainActivity activity = start();
        MainFragment fragment = fragment(activity);

        fragment.edit(0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        ConnectActivity form = Robolectric.buildActivity(ConnectActivity.class, request).setup().get();
        assertEquals(DATABASE, ((EditText) form.findViewById(R.id.database)).getText().toString());
        ((EditText) form.findViewById(R.id.alias)).setText("Renamed");
        shadowOf(form).clickMenuItem(R.id.connect_done);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("Renamed", aliasAt(activity, 0));

        // Cloning row 0 and confirming adds Renamed Clone at position 1 and creates
        // bookmark1.json.
        fragment.clone(0);
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Renamed Clone", aliasAt(activity, 1));
        assertTrue(new File(dataDir(), "bookmark1.json").exists());

        // Dropping row 0 leaves only the clone, which keeps id 1 in the saved file rather than
        // being renumbered.
        fragment.drop(0);
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        controller.pause();
        assertEquals("Renamed Clone", savedUrls().getJSONObject(0).getString("alias"));
        assertEquals(1, savedUrls().getJSONObject(0).getInt("id"));
    }

    @Test
    public void sortsByAliasHostOrDatabase() throws Exception {
        // Entries are B(h2,d1), A(h1,d3) and C(h3,d2). Alias ascending puts A first, host
        // descending puts C (h3) first, and database descending puts A (d3) first.
        saveUrls(urlEntry("B", "h2", "d1", PASSWORD, 0), urlEntry("A", "h1", "d3", PASSWORD, 1), urlEntry("C", "h3", "d2", PASSWORD, 2));
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.main_sort_alias_ascending);
        assertEquals("A", aliasAt(activity, 0));
        shadowOf(activity).clickMenuItem(R.id.main_sort_host_descending);
        assertEquals("C", aliasAt(activity, 0));
        shadowOf(activity).clickMenuItem(R.id.main_sort_database_descending);
        assertEquals("A", aliasAt(activity, 0));
        assertEquals("Sort descending", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsAndImportsTheConnections() throws Exception {
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0));
        // An empty history for id 0. The export embeds its contents as the string field history of
        // the exported url entry.
        Files.write(Paths.get(dataDir(), "history0.json"), "{\"history\":[]}".getBytes());
        MainActivity activity = start();
        File file = new File(dataDir(), "export.json");

        shadowOf(activity).clickMenuItem(R.id.main_export);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // Answering the create-document request with a file URI makes the activity write the
        // export there. The test waits for the file to become non-empty before parsing it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(() -> file.length() > 0);
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals("{\"history\":[]}", exported.getJSONArray("url").getJSONObject(0).getString("history"));

        shadowOf(activity).clickMenuItem(R.id.main_import);
        request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Importing the same file appends a second entry. It gets id 1, its password is held as
        // plain text in memory, and its history is written to history1.json.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(() -> fragment(activity).adapter.getList().size() == 2);
        MainFragment.Url imported = fragment(activity).adapter.getItem(1);
        assertEquals(PASSWORD, imported.password);
        assertEquals(1, imported.id);
        assertEquals("{\"history\":[]}", readFile("history1.json"));
    }

    @Test
    public void connectsAndOpensTheDatabases() throws Exception {
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0));
        MainActivity activity = start();
        // Connecting row 0 must set the shared MySQL instance to the test database and start
        // DatabaseActivity.
        fragment(activity).connect(0);
        idleUntil(() -> MySQL.getInstance() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatabaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DATABASE, MySQL.getInstance().database);
    }

    @Test
    public void connectsThroughAnSshTunnelWithSsl() throws Exception {
        // The database is reached through an SSH login on port 2222 with local port 15432, and
        // with ssl set to 1.
        saveUrls("{\"host\":\"127.0.0.1\",\"port\":5432,\"database\":\"viewer_test\",\"user\":\"viewer\",\"password\":\"viewer\","
                + "\"ssh\":1,\"ssh_host\":\"127.0.0.1\",\"ssh_port\":2222,\"ssh_user\":\"tunnel\",\"ssh_password\":\"tunnel\","
                + "\"local_port\":15432,\"ssl\":1,\"alias\":\"Tunnel\",\"id\":0}");
        MainActivity activity = start();
        fragment(activity).connect(0);
        // The wait also ends when an error dialog appears, so a failed connection reaches the
        // assertions below.
        idleUntil(() -> MySQL.getInstance() != null || fragment(activity).dialog != null);
        MySQL mysql = MySQL.getInstance();
        assertTrue(mysql.session.isConnected());
        // pg_stat_ssl for the session's own backend shows whether SSL is in use.
        // inet_server_port() shows that the server saw the connection on 5432, not on the local
        // port 15432.
        java.sql.ResultSet rs = mysql.connection.createStatement().executeQuery("select ssl, inet_server_port() from pg_stat_ssl where pid = pg_backend_pid()");
        rs.next();
        assertTrue(rs.getBoolean(1));
        assertEquals(5432, rs.getInt(2));
    }

    @Test
    public void asksForAMissingPasswordBeforeConnecting() throws Exception {
        // An empty saved password makes connect open a prompt first, and the password typed there
        // ends up on the MySQL instance.
        saveUrls(urlEntry("Local", HOST, DATABASE, "", 0));
        MainActivity activity = start();
        fragment(activity).connect(0);
        android.app.Dialog prompt = ShadowAlertDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.password)).setText(PASSWORD);
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> MySQL.getInstance() != null);
        assertEquals(PASSWORD, MySQL.getInstance().password);
    }

    @Test
    public void reportsAFailedConnection() throws Exception {
        saveUrls(urlEntry("Wrong", HOST, DATABASE, "wrong password", 0));
        MainActivity activity = start();
        fragment(activity).connect(0);
        // A wrong password must produce an error dialog whose message mentions password, and no
        // MySQL instance is kept.
        idleUntil(() -> fragment(activity).dialog != null);
        assertEquals(null, MySQL.getInstance());
        assertTrue(((TextView) fragment(activity).dialog.findViewById(android.R.id.message)).getText().toString().contains("password"));
    }

    @Test
    public void aShortcutConnectsAtOnce() throws Exception {
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0));
        MainActivity first = start();
        // dirty is set before the pause. The test then reads the first dynamic shortcut, which
        // carries the alias as the shortcut extra and no password.
        fragment(first).dirty = true;
        controller.pause();
        ShortcutManager shortcuts = first.getSystemService(ShortcutManager.class);
        Intent shortcut = shortcuts.getDynamicShortcuts().get(0).getIntent();
        assertEquals("Local", shortcut.getStringExtra("shortcut"));
        assertFalse(shortcut.hasExtra("password"));

        // Starting a new activity with that shortcut intent connects with no further input and
        // opens DatabaseActivity.
        controller = Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        idleUntil(() -> MySQL.getInstance() != null);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DatabaseActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void opensSettingsAndTheRewardScreenAndShowsTheBanner() throws Exception {
        saveUrls();
        MainActivity activity = start();
        // With no reward time set, the banner view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.main_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.main_reward);
        assertEquals(RewardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A reward time 60 seconds ahead makes a newly started activity hide the banner.
        // premiumPurchased stays false, so the hiding comes from the reward alone.
        Common.setRewardTime(activity, java.time.Instant.now().getEpochSecond() + 60);
        MainActivity rewarded = start();
        assertEquals(View.GONE, rewarded.findViewById(R.id.adView).getVisibility());
        assertFalse(Billing.premiumPurchased);
    }
}
