package com.melrobex.postgresqlviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the local PostgreSQL server and the app's background tasks. */
class TestSupport {
    static final String HOST = "127.0.0.1";
    static final String DATABASE = "viewer_test";
    static final String USER = "viewer";
    static final String PASSWORD = "viewer";

    static String dataDir() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
    }

    /** One saved connection to the local server, as url.json holds it. */
    static String urlEntry(String alias, String host, String database, String password, int id) {
        return "{\"host\":\"" + host + "\",\"port\":5432,\"database\":\"" + database + "\",\"user\":\"" + USER
                + "\",\"password\":\"" + password + "\",\"ssh\":0,\"ssh_host\":\"\",\"ssh_port\":22,\"ssh_user\":\"\","
                + "\"ssh_password\":\"\",\"alias\":\"" + alias + "\",\"id\":" + id + "}";
    }

    static void saveUrls(String... entries) throws Exception {
        Files.write(Paths.get(dataDir(), "url.json"), ("{\"url\":[" + String.join(",", entries) + "]}").getBytes());
        // The app hands out ids from LAST_ID; the entries here use 0 to n - 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("LAST_ID", entries.length).commit();
    }

    static String readFile(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(dataDir(), name)));
    }

    /** Runs the main looper, and so the AsyncTasks' onPostExecute, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens the app's shared connection to the local server, as MainFragment's OpenTask does. */
    static MySQL connect() {
        MySQL mysql = new MySQL(HOST, 5432, DATABASE, USER, PASSWORD, 0, "", 22, "", "", 5432, 0, "", "",
                "Local", 10, 60, 0, 0);
        StringBuffer error = new StringBuffer();
        mysql.mysql_open(error, true);
        assertTrue(error.toString(), error.length() == 0);
        MySQL.setInstance(mysql);
        return mysql;
    }

    /** Picks an item of the popup menu shown last, as a tap on it would. */
    static void clickPopupItem(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayList<android.view.View> roots = org.robolectric.util.ReflectionHelpers.getField(
                android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (int r = roots.size() - 1; r >= 0; r--) {
            android.widget.ListView list = findList(roots.get(r));
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
                    list.performItemClick(null, i, 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A schema "shop" with one of each kind of object the app lists. */
    static void createShop() throws Exception {
        sql("DROP SCHEMA IF EXISTS shop CASCADE",
                "CREATE SCHEMA shop",
                "CREATE TABLE shop.items (id int PRIMARY KEY, name text NOT NULL, price numeric)",
                "INSERT INTO shop.items VALUES (1, 'apple', 1.5), (2, 'pear', NULL), (3, 'plum', 3)",
                "CREATE INDEX items_name ON shop.items (name)",
                "CREATE FUNCTION shop.touch() RETURNS trigger LANGUAGE plpgsql AS $$BEGIN RETURN NEW; END$$",
                "CREATE TRIGGER items_touch BEFORE INSERT ON shop.items FOR EACH ROW EXECUTE FUNCTION shop.touch()",
                "CREATE VIEW shop.item_names AS SELECT name FROM shop.items",
                "CREATE MATERIALIZED VIEW shop.item_count AS SELECT count(*) AS total FROM shop.items",
                "CREATE INDEX item_count_total ON shop.item_count (total)",
                "CREATE PROCEDURE shop.restock() LANGUAGE sql AS $$UPDATE shop.items SET price = price$$");
    }

    /** The bookmark and history files of connection 0, as MainFragment's OpenTask opens them. */
    static void openBookmarkAndHistory() {
        Bookmark bookmark = new Bookmark(dataDir() + "/bookmark0.json");
        bookmark.load();
        Bookmark.setInstance(bookmark);
        History history = new History(dataDir() + "/history0.json");
        history.load();
        History.setInstance(history);
    }

    /**
     * Forgets the screens of earlier tests, which AppCompat would otherwise rebuild on a theme or
     * language change, then sets both back to the defaults.
     */
    static void resetThemeAndLanguage() {
        java.util.Collection<?> delegates = org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates");
        delegates.clear();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
    }

    /** The screen's list, laid out with the rows it shows. */
    static androidx.recyclerview.widget.RecyclerView list(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recyclerView);
        int size = android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1920, 1920);
        return list;
    }

    /**
     * Drags the screen's first row past the next two with its touch helper, then picks an item of
     * the popup menu of the row that was second, and so is first now.
     */
    static void dragThenPick(android.app.Activity activity, androidx.recyclerview.widget.ItemTouchHelper.Callback helper, int item) {
        androidx.recyclerview.widget.RecyclerView list = list(activity);
        androidx.recyclerview.widget.RecyclerView.ViewHolder second = list.getChildViewHolder(list.getChildAt(1));
        helper.onMove(list, list.getChildViewHolder(list.getChildAt(0)), list.getChildViewHolder(list.getChildAt(2)));
        second.itemView.findViewById(R.id.imageView).performClick();
        clickPopupItem(item);
    }

    /** Closes the app's shared connection, if a test left one open. */
    static void disconnect() {
        if (MySQL.getInstance() != null) MySQL.getInstance().mysql_close();
        MySQL.setInstance(null);
    }

    /** Runs SQL on the test database outside the app. */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":5432/" + DATABASE, USER, PASSWORD);
             Statement s = c.createStatement()) {
            for (String statement : statements) s.execute(statement);
        }
    }
}
