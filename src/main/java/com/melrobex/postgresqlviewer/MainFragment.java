/*
 * Keeps the list of saved connection entries. It reads url.json from the app's data directory into
 * the adapter when the view is created. It changes the list in memory through ConnectActivity
 * results, confirmation dialogs, sorting and import, marking each change with the dirty flag, and
 * onPause writes the list back and rebuilds launcher shortcuts. Each entry has an integer id that
 * names its own bookmark and history files; lastId hands out new ids and is kept in the "settings"
 * preferences. Export, import, key-file reading and connecting run as AsyncTasks that lock the
 * orientation and show a progress dialog, and onActivityResult routes picker and editor results by
 * request codes 995 to 999.
 */
package com.melrobex.postgresqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment hosted by MainActivity; the inner AsyncTasks reach adapter, dataDir, lastId, dirty and
 * selectedColumn through the outer instance, so they share this state with the UI thread.
 */
public class MainFragment extends Fragment {
    /**
     * Gson target for an imported file: each entry under "url" is read as a flat map of string
     * keys to string values, and shared_bookmark holds the raw text later written to
     * shared_bookmark.json.
     */
    class Json {
        ArrayList<Map<String, String>> url = null;
        String shared_bookmark = null;
    }

    /**
     * One connection entry as held by the adapter. The password, ssh_password, key_uri and
     * key_passphrase fields hold plain text in memory; they are encrypted only when written to
     * url.json or an export.
     */
    static class Url {
        String host;
        int port;
        String database;
        String user;
        String password;
        /**
         * Compared with 1 in connect and with 0 in request_connect to turn the tunnel fields on or
         * off.
         */
        int ssh;
        String ssh_host;
        int ssh_port;
        String ssh_user;
        String ssh_password;
        /**
         * Defaults to 5432 when a stored entry has no local_port key.
         */
        int local_port;
        /**
         * 0 means the tunnel uses ssh_password; any other value makes connect check key_uri and
         * key_passphrase instead.
         */
        int private_key;
        /**
         * In the password dialog, picking a file puts the file's text, not a uri, into this field
         * through FileTask.
         */
        String key_uri;
        String key_passphrase;
        String alias;
        /**
         * Read only while loading: 1 means the secret fields in the file are encrypted and must be
         * decrypted. save and ExportTask always write 1.
         */
        int encrypt;
        int connect_timeout;
        int query_timeout;
        int ssl;
        int compression;
        int driver;
        /**
         * Stable key for the entry's bookmark and history file names and a shortcut extra; it is
         * not the list position.
         */
        int id;
        /**
         * Written only by applySort, as the entry's position after sorting.
         */
        int index;
    }

    View view = null;
    MainActivity parent = null;
    MainAdapter adapter;
    ActionBar actionBar;
    /**
     * Last dialog shown by drop, clone, request_connect or a failed OpenTask; onDestroyView
     * dismisses it so it doesn't outlive the view.
     */
    AlertDialog dialog = null;
    /**
     * Set by every change to the list; onPause writes url.json, shortcuts and LAST_ID only while
     * it is true.
     */
    boolean dirty = false;
    // Set when url.json could not be read in full, so a partial list never overwrites it.
    boolean loadFailed = false;
    /**
     * Text field waiting for the contents of a picked file. request_connect sets it before open(),
     * onActivityResult skips FileTask when it is null, and FileTask clears it after filling it.
     */
    EditText selectedColumn = null;
    /**
     * Next id to hand out; every new, cloned or imported entry takes lastId++, so ids in one
     * session never repeat.
     */
    int lastId = 0;
    /**
     * App-private data directory, the base for url.json, bookmarkN.json, historyN.json and
     * shared_bookmark.json.
     */
    String dataDir = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than MainActivity.
        parent = (MainActivity) getActivity();
        actionBar = parent.getSupportActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Builds the list, wires drag and swipe handling, loads saved entries and ties the FAB to
        // the app bar; the view is kept in a field for the snackbars shown by the tasks.
        view = inflater.inflate(R.layout.main_fragment, container, false);
        // Must be read before load, which gives lastId++ to stored entries that have no id.
        lastId = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("LAST_ID", 0);
        dataDir = getActivity().getApplicationInfo().dataDir;
        RecyclerView list;
        String json;
        int color = Common.getThemeColor(getActivity(), android.R.attr.textColorPrimary);

        // Set Adapter
        list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The theme's primary text color is handed to the adapter at construction.
        adapter = new MainAdapter(this, color);
        list.setAdapter(adapter);
        // The touch callback gets both the adapter and this fragment, and the same ItemTouchHelper
        // is handed back to the adapter through setTouchHelper.
        MainTouchHelper callback = new MainTouchHelper(adapter, getContext(), this);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(list);
        adapter.setTouchHelper(touchHelper);

        // Load URL
        try {
            File file = new File(dataDir + "/" + "url.json");
            // With no url.json the list stays empty and load is not called; read failures here,
            // including OutOfMemoryError, are only logged.
            if(file.exists()) {
                json = new String(Files.readAllBytes(file.toPath()));
                load(json, adapter);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Hide FAB
        FloatingActionButton fab = parent.findViewById(R.id.fab);
        AppBarLayout appBarLayout = parent.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // An offset of 0 means the app bar is fully expanded, so the FAB is shown.
                if (offset == 0) {
                    fab.show();
                }
                else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
                    fab.hide();
                }
            }
        });

        return view;
    }

    /**
     * Reapplies MainActivity's current search text after the list changes, passing an empty string
     * instead of null so adapter.filter never receives null.
     */
    void applyFilter() {
        if(parent.filterString != null) {
            filter(parent.filterString);
        }
        else {
            filter("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves only after a change. LAST_ID is stored at the same time with a synchronous commit,
        // so ids handed out this session are not reused after a restart. Shortcuts are rebuilt
        // from the same list. Nothing is saved after a failed load.
        if(dirty && !loadFailed) {
            save();
            applyShortcut();
            dirty = false;
            SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("LAST_ID", lastId);
            editor.commit();
        }
    }

    /**
     * Replaces the adapter's contents with the entries in the given JSON, decrypting the secret
     * fields. It then either gives out ids to entries that lack one and copies the shared bookmark
     * and history files to them, or removes files whose ids are gone. Any exception is shown as a
     * toast and sets loadFailed.
     */
    void load(String json, MainAdapter adapter) {
        try {
            // Load URL
            boolean newly = false;
            int newId = 0;
            // A missing "url" array throws here, before the adapter is cleared, so the list keeps
            // its earlier contents.
            JSONObject jsonRoot = new JSONObject(json);
            JSONArray jsonItems = jsonRoot.getJSONArray("url");
            // The adapter is cleared before any entry is parsed. If one entry throws, the entries
            // before it stay in the list and the rest are not shown; loadFailed then keeps the
            // file from being saved over.
            adapter.clear();
            Set<Integer> ids = new HashSet<Integer>();

            for(int i=0; i<jsonItems.length(); i++) {
                JSONObject object = jsonItems.getJSONObject(i);
                Url item = new Url();
                item.host = object.getString("host");
                // JSONObject.getString turns a stored number into text, so both 5432 and "5432"
                // parse; a non-numeric value throws NumberFormatException and stops the load at
                // this entry.
                item.port = Integer.parseInt(object.getString("port"));
                item.database = object.getString("database");
                item.user = object.getString("user");
                item.password = object.getString("password");
                item.ssh = Integer.parseInt(object.getString("ssh"));
                item.ssh_host = object.getString("ssh_host");
                item.ssh_port = Integer.parseInt(object.getString("ssh_port"));
                item.ssh_user = object.getString("ssh_user");
                item.ssh_password = object.getString("ssh_password");
                // The keys from here on are optional, so older files still load: an entry with no
                // local_port gets 5432, no key_uri gets "", no alias gets "Alias".
                if(object.has("local_port")) {
                    item.local_port = Integer.parseInt(object.getString("local_port"));
                }
                else {
                    item.local_port = 5432;
                }
                if(object.has("private_key")) {
                    item.private_key = Integer.parseInt(object.getString("private_key"));
                }
                else {
                    item.private_key = 0;
                }
                if(object.has("key_uri")) {
                    item.key_uri = object.getString("key_uri");
                }
                else {
                    item.key_uri = "";
                }
                if(object.has("key_passphrase")) {
                    item.key_passphrase = object.getString("key_passphrase");
                }
                else {
                    item.key_passphrase = "";
                }
                if(object.has("alias")) {
                    item.alias = object.getString("alias");
                }
                else {
                    item.alias = "Alias";
                }
                if(object.has("encrypt")) {
                    item.encrypt = Integer.parseInt(object.getString("encrypt"));
                }
                else {
                    // Default "0" is for Plain Text.
                    item.encrypt = 0;
                }
                if(object.has("connect_timeout")) {
                    item.connect_timeout = Integer.parseInt(object.getString("connect_timeout"));
                }
                else {
                    // Default 10
                    item.connect_timeout = 10;
                }
                if(object.has("query_timeout")) {
                    item.query_timeout = Integer.parseInt(object.getString("query_timeout"));
                }
                else {
                    // Default 60
                    item.query_timeout = 60;
                }
                if(object.has("ssl")) {
                    item.ssl = Integer.parseInt(object.getString("ssl"));
                }
                else {
                    // Default 0
                    item.ssl = 0;
                }
                if(object.has("compression")) {
                    item.compression = Integer.parseInt(object.getString("compression"));
                }
                else {
                    // Default 0
                    item.compression = 0;
                }
                if(object.has("driver")) {
                    item.driver = Integer.parseInt(object.getString("driver"));
                }
                else {
                    // Default 0
                    item.driver = 0;
                }
                if(object.has("id")) {
                    item.id = object.getInt("id");
                }
                else {
                    // Example: with lastId 7 and three entries lacking an id, they get 7, 8 and 9,
                    // newId is 7 and lastId ends at 10.
                    item.id = lastId++;
                    if(!newly) {
                        newly = true;
                        newId = item.id;
                    }
                }
                // Gathers every id in the file so cleanFiles can tell which per-entry files still
                // belong to an entry.
                ids.add(item.id);

                // Load
                if(item.encrypt == 1) {
                    // Decrypt
                    SecretKey key = Common.generateKey();
                    // Empty strings are skipped because save writes empty fields without
                    // encrypting them, and the key comes from Common.generateKey, the same call
                    // save uses.
                    if(!item.password.isEmpty()) {
                        item.password = Common.decrypt(item.password, key);
                    }
                    if(!item.ssh_password.isEmpty()) {
                        item.ssh_password = Common.decrypt(item.ssh_password, key);
                    }
                    if(!item.key_uri.isEmpty()) {
                        item.key_uri = Common.decrypt(item.key_uri, key);
                    }
                    if(!item.key_passphrase.isEmpty()) {
                        item.key_passphrase = Common.decrypt(item.key_passphrase, key);
                    }
                }
                adapter.addItem(item);
            }

            // Compare id files. New ids are saved, with LAST_ID, when the fragment pauses.
            if(newly) {
                // Continuing the example, cloneFiles(7, 10) copies bookmark.json and history.json
                // to ids 7, 8 and 9. cleanFiles is not run in this load, so the two shared files
                // stay until a later load where every entry already has an id.
                cloneFiles(newId, lastId);
                dirty = true;
            }
            else {
                // Runs only when every entry already carried an id, for example on the load after
                // the new ids have been saved.
                cleanFiles(ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(getActivity(), e.getMessage());
            loadFailed = true;
        }
        // Runs after a failure too, so the list shows whichever entries were added before the
        // exception.
        applyFilter();
    }

    void copyFile(String source, String dest) throws IOException {
        // REPLACE_EXISTING overwrites any file already at dest.
        Files.copy(Paths.get(source), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the shared bookmark.json and history.json to bookmarkN.json and historyN.json for
     * each id N with start <= N < last. A missing source file is skipped, and an IOException from
     * a copy goes to load's catch.
     */
    void cloneFiles(int start, int last) throws IOException {
        // Bookmark
        File file = new File(String.format("%s/%s", dataDir, "bookmark" + ".json"));
        if(file.exists()) {
            for(int i=start; i< last; i++) {
                copyFile(file.getPath(), String.format("%s/%s%d%s", dataDir, "bookmark", i, ".json"));
            }
        }
        // History
        file = new File(String.format("%s/%s", dataDir, "history" + ".json"));
        if(file.exists()) {
            for(int i=start; i< last; i++) {
                copyFile(file.getPath(), String.format("%s/%s%d%s", dataDir, "history", i, ".json"));
            }
        }
    }

    /**
     * Copies one entry's bookmark and history files from id now to id last, so a clone starts with
     * the same bookmarks and history; each missing source is skipped.
     */
    void cloneFile(int now, int last) throws IOException {
        // Bookmark
        File file = new File(String.format("%s/%s%d%s", dataDir, "bookmark", now, ".json"));
        if(file.exists()) {
            copyFile(file.getPath(), String.format("%s/%s%d%s", dataDir, "bookmark", last, ".json"));
        }
        // History
        file = new File(String.format("%s/%s%d%s", dataDir, "history", now, ".json"));
        if(file.exists()) {
            copyFile(file.getPath(), String.format("%s/%s%d%s", dataDir, "history", last, ".json"));
        }
    }

    /**
     * Deletes the shared bookmark.json and history.json, then every bookmark or history file whose
     * number is not in ids. This removes the files of dropped entries once the list has been saved
     * and loaded again.
     */
    void cleanFiles(Set<Integer> ids) {
        // Bookmark
        File file = new File(String.format("%s/%s", dataDir, "bookmark" + ".json"));
        if(file.exists()) {
            file.delete();
        }
        // History
        file = new File(String.format("%s/%s", dataDir, "history" + ".json"));
        if(file.exists()) {
            file.delete();
        }

        File historyDir = new File(dataDir);
        File [] fileArray = historyDir.listFiles((dir, name) -> {
            // shared_bookmark.json does not start with either prefix, so it is never matched.
            if(name.startsWith("bookmark") || name.startsWith("history")) {
                // The id is taken from the digits left in the name, for example "history12.json"
                // gives "12" and then 12.
                int id = Integer.parseInt(name.replaceAll("[^0-9]", ""));
                return !ids.contains(id);
            }
            else {
                return false;
            }
        });
        // Each file that is not matched is left in place.
        for(int i=0; i<fileArray.length; i++) {
            fileArray[i].delete();
        }
    }

    /**
     * Writes the adapter's list to url.json, encrypting each non-empty secret field with the key
     * from Common.generateKey and leaving empty ones as "". Any exception or OutOfMemoryError is
     * shown as a toast.
     */
    void save() {
        ArrayList<Url> urls = adapter.getList();

        try {
            // Json
            SecretKey key = Common.generateKey();
            JSONObject jsonRoot = new JSONObject();
            JSONArray jsonItems = new JSONArray();

            for(int i=0; i<urls.size(); i++) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("host", urls.get(i).host);
                // Numbers are stored as JSON numbers; load reads them back through getString and
                // parseInt.
                jsonItem.put("port", urls.get(i).port);
                jsonItem.put("database", urls.get(i).database);
                jsonItem.put("user", urls.get(i).user);
                if(urls.get(i).password.isEmpty()) {
                    jsonItem.put("password", urls.get(i).password);
                }
                else {
                    jsonItem.put("password", Common.encrypt(urls.get(i).password, key));
                }
                jsonItem.put("ssh", urls.get(i).ssh);
                jsonItem.put("ssh_host", urls.get(i).ssh_host);
                jsonItem.put("ssh_port", urls.get(i).ssh_port);
                jsonItem.put("ssh_user", urls.get(i).ssh_user);
                if(urls.get(i).ssh_password.isEmpty()) {
                    jsonItem.put("ssh_password", urls.get(i).ssh_password);
                }
                else {
                    jsonItem.put("ssh_password", Common.encrypt(urls.get(i).ssh_password, key));
                }
                jsonItem.put("local_port", urls.get(i).local_port);
                jsonItem.put("private_key", urls.get(i).private_key);
                if(urls.get(i).key_uri.isEmpty()) {
                    jsonItem.put("key_uri", urls.get(i).key_uri);
                }
                else {
                    jsonItem.put("key_uri", Common.encrypt(urls.get(i).key_uri, key));
                }
                if(urls.get(i).key_passphrase.isEmpty()) {
                    jsonItem.put("key_passphrase", urls.get(i).key_passphrase);
                }
                else {
                    jsonItem.put("key_passphrase", Common.encrypt(urls.get(i).key_passphrase, key));
                }
                jsonItem.put("alias", urls.get(i).alias);
                jsonItem.put("encrypt", 1); // Encrypt
                jsonItem.put("connect_timeout", urls.get(i).connect_timeout);
                jsonItem.put("query_timeout", urls.get(i).query_timeout);
                jsonItem.put("ssl", urls.get(i).ssl);
                jsonItem.put("compression", urls.get(i).compression);
                jsonItem.put("driver", urls.get(i).driver);
                // Storing the id means the next load keeps it and does not clone the shared files
                // again.
                jsonItem.put("id", urls.get(i).id);
                jsonItems.put(jsonItem);
            }
            // The whole file is rewritten, so the entries on disk match the adapter's list in its
            // current order.
            jsonRoot.put("url", jsonItems);

            // Save
            writeFile(dataDir + "/" + "url.json", jsonRoot.toString());
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            Common.toast(getActivity(), e.getMessage());
        }
    }

    /**
     * Opens ConnectActivity in "new" mode with empty strings and 0 flags; the result comes back
     * with request code 999.
     */
    void add() {
        // Transition to Connect Activity
        Intent intent = new Intent(getContext(), ConnectActivity.class);
        // Ports and timeouts go out as strings here, but onActivityResult reads them back with
        // getIntExtra, which falls back to the defaults given there when an extra is missing or
        // not an int.
        intent.putExtra("mode", "new");
        intent.putExtra("index", "");
        intent.putExtra("host", "");
        intent.putExtra("port", "");
        intent.putExtra("database", "");
        intent.putExtra("user", "");
        intent.putExtra("password", "");
        intent.putExtra("ssh", 0);
        intent.putExtra("ssh_host", "");
        intent.putExtra("ssh_port", "");
        intent.putExtra("ssh_user", "");
        intent.putExtra("ssh_password", "");
        intent.putExtra("local_port", "");
        intent.putExtra("private_key", 0);
        intent.putExtra("key_uri", "");
        intent.putExtra("key_passphrase", "");
        intent.putExtra("alias", "");
        intent.putExtra("connect_timeout", "");
        intent.putExtra("query_timeout", "");
        intent.putExtra("ssl", 0);
        intent.putExtra("compression", 0);
        intent.putExtra("driver", 0);
        intent.putExtra("id", 0);
        startActivityForResult(intent, 999);
    }

    /**
     * Opens ConnectActivity in "edit" mode with the entry's current values; the result comes back
     * with request code 998.
     */
    void edit(int index) {
        Url item = adapter.getItem(index);

        // Transition to Connect Activity
        Intent intent = new Intent(getContext(), ConnectActivity.class);
        intent.putExtra("mode", "edit");
        // Sent as a string and parsed back in onActivityResult to find the entry to update.
        intent.putExtra("index", Integer.toString(index));
        intent.putExtra("host", item.host);
        intent.putExtra("port", Integer.toString(item.port));
        intent.putExtra("database", item.database);
        intent.putExtra("user", item.user);
        intent.putExtra("password", item.password);
        intent.putExtra("ssh", item.ssh);
        intent.putExtra("ssh_host", item.ssh_host);
        intent.putExtra("ssh_port", Integer.toString(item.ssh_port));
        intent.putExtra("ssh_user", item.ssh_user);
        intent.putExtra("ssh_password", item.ssh_password);
        intent.putExtra("local_port", Integer.toString(item.local_port));
        intent.putExtra("private_key", item.private_key);
        intent.putExtra("key_uri", item.key_uri);
        intent.putExtra("key_passphrase", item.key_passphrase);
        intent.putExtra("alias", item.alias);
        intent.putExtra("connect_timeout", Integer.toString(item.connect_timeout));
        intent.putExtra("query_timeout", Integer.toString(item.query_timeout));
        intent.putExtra("ssl", item.ssl);
        intent.putExtra("compression", item.compression);
        intent.putExtra("driver", item.driver);
        // The 998 branch does not read id back, so editing never changes an entry's id or its file
        // names.
        intent.putExtra("id", item.id);
        startActivityForResult(intent, 998);
    }

    /**
     * Replaces all dynamic shortcuts with at most four, built from the first four entries. add(0,
     * ...) reverses them, so the first entry is last in the submitted list. The shortcut id is the
     * alias, so entries with the same alias share an id. Any exception from addDynamicShortcuts is
     * only logged. The system keeps shortcut intents, so they carry no password, key or
     * passphrase; MainActivity takes those from the entry with the shortcut's id.
     */
    void applyShortcut() {
        ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
        // Removing everything first means entries that have left the first four lose their
        // shortcuts.
        shortcutManager.removeAllDynamicShortcuts();
        List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
        ArrayList<Url> urls = adapter.getList();

        for (int i=0; i<urls.size(); i++) {
            // Stops once four shortcuts are built, so at most four are submitted.
            if(shortcutInfoList.size() == 4) {
                break;
            }

            Url url = urls.get(i);
            Intent intent = new Intent(getContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task when a
            // shortcut is tapped.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("shortcut", url.alias);
            intent.putExtra("host", url.host);
            intent.putExtra("port", url.port);
            intent.putExtra("database", url.database);
            intent.putExtra("user", url.user);
            intent.putExtra("ssh", url.ssh);
            intent.putExtra("ssh_host", url.ssh_host);
            intent.putExtra("ssh_port", url.ssh_port);
            intent.putExtra("ssh_user", url.ssh_user);
            intent.putExtra("local_port", url.local_port);
            intent.putExtra("private_key", url.private_key);
            intent.putExtra("alias", url.alias);
            intent.putExtra("connect_timeout", url.connect_timeout);
            intent.putExtra("query_timeout", url.query_timeout);
            intent.putExtra("ssl", url.ssl);
            intent.putExtra("compression", url.compression);
            intent.putExtra("driver", url.driver);
            intent.putExtra("id", url.id);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getContext(), url.alias)
                    .setShortLabel(url.alias)
                    .setLongLabel(url.alias)
                    .setIcon(Icon.createWithResource(getContext(), R.drawable.ic_sync_24px))
                    .setIntent(intent)
                    .build();
            shortcutInfoList.add(0, shortcutInfo);
        }

        try {
            shortcutManager.addDynamicShortcuts(shortcutInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the settings screen; no result is expected.
     */
    void settings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the file's text, or null when it does not exist, so callers can tell a missing file
     * from an empty one; bytes are decoded with the platform default charset.
     */
    String readFile(String path) throws Exception {
        String result = null;
        File file = new File(path);
        if(file.exists()) {
            result = new String(Files.readAllBytes(file.toPath()));
        }
        return result;
    }

    void writeFile(String path, String content) throws Exception{
        // Creates or truncates the file and writes the text in the platform default charset.
        Files.write(Paths.get(path), content.getBytes());
    }

    /**
     * Dispatches results by request code: 999 add, 998 edit, 997 export, 996 import, 995 key file.
     * A result with a null intent returns before any branch runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(intent == null) {
            return;
        }

        if(requestCode == 999 && resultCode == Activity.RESULT_OK) {
            // ConnectActivity(ADD)
            Url item = new Url();
            // When an extra is absent the defaults apply: port and local_port 5432, ssh_port 22,
            // connect_timeout 10, query_timeout 60.
            item.host = intent.getStringExtra("host");
            item.port = intent.getIntExtra("port", 5432);
            item.database = intent.getStringExtra("database");
            item.user = intent.getStringExtra("user");
            item.password = intent.getStringExtra("password");
            item.ssh = intent.getIntExtra("ssh", 0);
            item.ssh_host = intent.getStringExtra("ssh_host");
            item.ssh_port = intent.getIntExtra("ssh_port", 22);
            item.ssh_user = intent.getStringExtra("ssh_user");
            item.ssh_password = intent.getStringExtra("ssh_password");
            item.local_port = intent.getIntExtra("local_port", 5432);
            item.private_key = intent.getIntExtra("private_key", 0);
            item.key_uri = intent.getStringExtra("key_uri");
            item.key_passphrase = intent.getStringExtra("key_passphrase");
            item.alias = intent.getStringExtra("alias");
            item.connect_timeout = intent.getIntExtra("connect_timeout", 10);
            item.query_timeout = intent.getIntExtra("query_timeout", 60);
            item.ssl = intent.getIntExtra("ssl", 0);
            item.compression = intent.getIntExtra("compression", 0);
            item.driver = intent.getIntExtra("driver", 0);
            // The new id is written to LAST_ID only in onPause, together with url.json.
            item.id = lastId++;
            adapter.addItem(item);

            applyFilter();
            dirty = true;
        }
        else if(requestCode == 998 && resultCode == Activity.RESULT_OK) {
            // ConnectActivity(EDIT)
            String index = intent.getStringExtra("index");

            // The index is the list position sent by edit, and the entry is changed in place in
            // the adapter's list.
            Url item = adapter.getItem(Integer.parseInt(index));
            item.host = intent.getStringExtra("host");
            item.port = intent.getIntExtra("port", 5432);
            item.database = intent.getStringExtra("database");
            item.user = intent.getStringExtra("user");
            item.password = intent.getStringExtra("password");
            item.ssh = intent.getIntExtra("ssh", 0);
            item.ssh_host = intent.getStringExtra("ssh_host");
            item.ssh_port = intent.getIntExtra("ssh_port", 22);
            item.ssh_user = intent.getStringExtra("ssh_user");
            item.ssh_password = intent.getStringExtra("ssh_password");
            item.local_port = intent.getIntExtra("local_port", 5432);
            item.private_key = intent.getIntExtra("private_key", 0);
            item.key_uri = intent.getStringExtra("key_uri");
            item.key_passphrase = intent.getStringExtra("key_passphrase");
            item.alias = intent.getStringExtra("alias");
            item.connect_timeout = intent.getIntExtra("connect_timeout", 10);
            item.query_timeout = intent.getIntExtra("query_timeout", 60);
            item.ssl = intent.getIntExtra("ssl", 0);
            item.compression = intent.getIntExtra("compression", 0);
            item.driver = intent.getIntExtra("driver", 0);

            applyFilter();
            dirty = true;
        }
        else if(requestCode == 997 && resultCode == Activity.RESULT_OK) {
            // Export
            Uri uri = intent.getData();
            // The uri comes from the ACTION_CREATE_DOCUMENT picker opened by exportUrl.
            new ExportTask(uri).execute();
        }
        else if(requestCode == 996 && resultCode == Activity.RESULT_OK) {
            // Import
            Uri uri = intent.getData();
            // The uri comes from the ACTION_OPEN_DOCUMENT picker opened by importUrl.
            new ImportTask(uri).execute();
        }
        else if(requestCode == 995 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            // Only runs when request_connect has chosen a field to fill; otherwise the picked file
            // is ignored.
            if(selectedColumn != null) {
                new FileTask(uri).execute();
            }
        }
    }

    /**
     * Removes the entry at once; its bookmark and history files stay until cleanFiles runs on a
     * later load.
     */
    void dropReal(int index) {
        adapter.removeItem(index);

        applyFilter();
        dirty = true;
    }

    /**
     * Asks for confirmation before dropReal; the dialog is kept in the field so onDestroyView can
     * dismiss it.
     */
    void drop(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.do_you_want_to_delete));
        builder.setPositiveButton(Common.getString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dropReal(index);
            }
        });
        builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    }

    /**
     * Refuses to connect when the WIFI_ONLY setting is 1 and Wi-Fi is not connected. It then
     * checks that the needed secrets are present: either it opens the connection at once or it
     * asks for them through request_connect.
     */
    void connect(String host, int port, String database, String user, String password, int ssh, String ssh_host, int ssh_port, String ssh_user, String ssh_password, int local_port, int private_key, String key_uri, String key_passphrase, String alias, int connect_timeout, int query_timeout, int ssl, int compression, int driver, int id) {
        // WiFi Only
        SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        int wifiOnly = pref.getInt("WIFI_ONLY", 0);
        if(wifiOnly == 1 && !SettingsActivity.isWiFiConnected(getContext())) {
            Common.toast(getActivity(), getString(R.string.over_wi_fi_only_option_is_enabled));
            return;
        }

        // Invalid cases: an empty database password; an SSH password tunnel with no ssh_password;
        // or an SSH key tunnel with no key text, or with a key Common.isEncrypted reports as
        // encrypted and no passphrase. Example: ssh 1, private_key 1, key text set but encrypted,
        // passphrase "" gives false.
        boolean valid = true;
        if(password.isEmpty()) {
            valid = false;
        }
        else if(ssh == 1 && private_key == 0 && ssh_password.isEmpty()) {
            valid = false;
        }
        else if(ssh == 1 && private_key != 0 && (key_uri.isEmpty() || (Common.isEncrypted(key_uri) && key_passphrase.isEmpty()))) {
            valid = false;
        }

        // Common.allowEmptyPassword skips the dialog even when a secret is missing.
        if(valid || Common.allowEmptyPassword) {
            // driver is not among the constructor arguments.
            MySQL mysql = new MySQL(host, port, database, user, password, ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port, private_key, key_uri, key_passphrase, alias, connect_timeout, query_timeout, ssl, compression);
            new OpenTask(mysql, id).execute();
        }
        else {
            request_connect(host, port, database, user, password, ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port, private_key, key_uri, key_passphrase, alias, connect_timeout, query_timeout, ssl, compression, driver, id);
        }
    }

    /**
     * Opens the document picker for any file type; the result arrives with request code 995 and
     * goes to FileTask. If starting the picker throws, the message is shown as a toast.
     */
    void open() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 995);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(getActivity(), e.getMessage());
        }
    }

    /**
     * Shows a dialog prefilled with the entry's secrets and hides the fields that don't apply to
     * its tunnel mode. OK builds the connection from the typed values without writing them back
     * into the entry.
     */
    void request_connect(final String host, final int port, final String database, final String user, final String password, final int ssh, final String ssh_host, final int ssh_port, final String ssh_user, final String ssh_password, final int local_port, final int private_key, final String key_uri, final String key_passphrase, final String alias, final int connect_timeout, final int query_timeout, final int ssl, final int compression, final int driver, final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        TextView title = (TextView) inflater.inflate(R.layout.alert_title , null);
        title.setText(getString(R.string.please_type_a_password_or_private_key));
        builder.setCustomTitle(title);

        final View passwordView = inflater.inflate(R.layout.password, null);
        final TextInputLayout password_layout = passwordView.findViewById(R.id.password_layout);
        final TextInputLayout ssh_password_layout = passwordView.findViewById(R.id.ssh_password_layout);
        final TextInputLayout key_uri_layout = passwordView.findViewById(R.id.key_uri_layout);
        final TextInputLayout key_passphrase_layout = passwordView.findViewById(R.id.key_passphrase_layout);
        if(ssh == 0) {
            // Disable SSH
            ssh_password_layout.setVisibility(View.GONE);
            // No tunnel: only the database password stays visible.
            key_uri_layout.setVisibility(View.GONE);
            key_passphrase_layout.setVisibility(View.GONE);
        }
        else if(private_key == 0) {
            // SSH Password
            key_uri_layout.setVisibility(View.GONE);
            // Password tunnel: the key fields are hidden, leaving the database and SSH passwords.
            key_passphrase_layout.setVisibility(View.GONE);
        }
        else {
            // SSH Private Key
            ssh_password_layout.setVisibility(View.GONE);
        }
        // The icon at the end of the key field marks that field as the one FileTask will fill,
        // then opens the picker.
        key_uri_layout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedColumn = passwordView.findViewById(R.id.key_uri);
                open();
            }
        });

        password_layout.getEditText().setText(password);
        ssh_password_layout.getEditText().setText(ssh_password);
        key_uri_layout.getEditText().setText(key_uri);
        key_passphrase_layout.getEditText().setText(key_passphrase);
        builder.setView(passwordView);
        builder.setPositiveButton(Common.getString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                MySQL mysql = new MySQL(host, port, database, user, password_layout.getEditText().getText().toString(), ssh, ssh_host, ssh_port, ssh_user, ssh_password_layout.getEditText().getText().toString(), local_port, private_key, key_uri_layout.getEditText().getText().toString(), key_passphrase_layout.getEditText().getText().toString(), alias, connect_timeout, query_timeout, ssl, compression);
                new OpenTask(mysql, id).execute();
            }
        });
        builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    }

    /**
     * Expands the entry at the given position into the full connect call.
     */
    void connect(int index) {
        Url item = adapter.getItem(index);

        connect(item.host, item.port, item.database, item.user, item.password, item.ssh, item.ssh_host, item.ssh_port, item.ssh_user, item.ssh_password, item.local_port, item.private_key, item.key_uri, item.key_passphrase, item.alias, item.connect_timeout, item.query_timeout, item.ssl, item.compression, item.driver, item.id);
    }

    /**
     * Appends a copy of the entry with a new id and " Clone" added to the alias, then copies its
     * bookmark and history files to the new id. An exception is shown as a toast, but a copy that
     * was already added stays in the list.
     */
    void cloneReal(int index)
    {
        try {
            Url item = adapter.getItem(index);

            Url copy = new Url();
            copy.host = item.host;
            copy.port = item.port;
            copy.database = item.database;
            copy.user = item.user;
            copy.password = item.password;
            copy.ssh = item.ssh;
            copy.ssh_host = item.ssh_host;
            copy.ssh_port = item.ssh_port;
            copy.ssh_user = item.ssh_user;
            copy.ssh_password = item.ssh_password;
            copy.local_port = item.local_port;
            copy.private_key = item.private_key;
            copy.key_uri = item.key_uri;
            copy.key_passphrase = item.key_passphrase;
            copy.alias = item.alias + " Clone";
            copy.connect_timeout = item.connect_timeout;
            copy.query_timeout = item.query_timeout;
            copy.ssl = item.ssl;
            copy.compression = item.compression;
            copy.driver = item.driver;
            // A fresh id keeps the clone's files separate from the original's.
            copy.id = lastId++;
            adapter.addItem(copy);

            applyFilter();
            dirty = true;

            // Bookmark & History
            cloneFile(item.id, copy.id);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(getActivity(), e.getMessage());
        }
    }

    /**
     * Asks for confirmation before cloneReal.
     */
    void clone(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.do_you_want_to_clone));
        builder.setPositiveButton(Common.getString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cloneReal(index);
            }
        });
        builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    }

    /**
     * Sorts the adapter's list in place by host (mode 1), database (mode 2) or alias (0 or any
     * other value); descending order swaps the arguments. The message shown afterward is the one
     * passed in, or the exception text if sorting fails.
     */
    void applySort(int mode, String message, boolean isAsc) {
        ArrayList<Url> urls = adapter.getList();
        try {
            // Collections.sort is stable, so entries with equal keys keep their relative order.
            Collections.sort(urls, (o1, o2) -> {
                String s1, s2;
                switch (mode) {
                    case 1:
                        s1 = o1.host;
                        s2 = o2.host;
                        break;
                    case 2:
                        s1 = o1.database;
                        s2 = o2.database;
                        break;
                    case 0:
                    default:
                        s1 = o1.alias;
                        s2 = o2.alias;
                        break;
                }

                if (isAsc) {
                    // A null field makes compareTo throw a NullPointerException, which the catch
                    // below turns into the toast text.
                    return s1.compareTo(s2);
                } else {
                    return s2.compareTo(s1);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        // Renumbers index to 0, 1, 2 and so on in the new order; this runs even when sorting
        // failed.
        for(int i=0; i<urls.size(); i++) {
            urls.get(i).index = i;
        }

        applyFilter();
        // The new order counts as a change, so url.json and the shortcuts follow it on the next
        // pause.
        dirty = true;

        Common.toast(getActivity(), message);
    }

    public void filter(String query) {
        // The adapter decides which entries match the query.
        adapter.filter(query);
    }

    /**
     * Opens a save-document picker with a suggested name of the form url_yyyyMMdd_HHmmss.json,
     * using the current local time; the result arrives with request code 997.
     */
    public void exportUrl() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, "url_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".json");
            startActivityForResult(intent, 997);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(getActivity(), e.getMessage());
        }
    }

    /**
     * Opens the document picker limited to JSON or octet-stream files, the latter being the type
     * exportUrl writes; the result arrives with request code 996.
     */
    public void importUrl() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "application/octet-stream"});
            startActivityForResult(intent, 996);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(getActivity(), e.getMessage());
        }
    }

    /**
     * Writes the same JSON as save to a user-chosen document, adding each entry's bookmark and
     * history file text as string fields and the shared bookmark text at the root. Errors are
     * collected in buffer and shown once the task finishes.
     */
    public class ExportTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        Uri uri;
        StringBuffer buffer = new StringBuffer();
        OutputStream os = null;

        ExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute(){
            // Locking the orientation keeps a rotation from recreating the activity while the
            // progress dialog is up.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Mode "wt" truncates any existing content before writing.
                os = getContext().getContentResolver().openOutputStream(uri, "wt");

                ArrayList<Url> urls = adapter.getList();

                // Json
                SecretKey key = Common.generateKey();
                JSONObject jsonRoot = new JSONObject();
                JSONArray jsonItems = new JSONArray();

                for(int i=0; i<urls.size(); i++) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("host", urls.get(i).host);
                    jsonItem.put("port", urls.get(i).port);
                    jsonItem.put("database", urls.get(i).database);
                    jsonItem.put("user", urls.get(i).user);
                    if(urls.get(i).password.isEmpty()) {
                        jsonItem.put("password", urls.get(i).password);
                    }
                    else {
                        jsonItem.put("password", Common.encrypt(urls.get(i).password, key));
                    }
                    jsonItem.put("ssh", urls.get(i).ssh);
                    jsonItem.put("ssh_host", urls.get(i).ssh_host);
                    jsonItem.put("ssh_port", urls.get(i).ssh_port);
                    jsonItem.put("ssh_user", urls.get(i).ssh_user);
                    if(urls.get(i).ssh_password.isEmpty()) {
                        jsonItem.put("ssh_password", urls.get(i).ssh_password);
                    }
                    else {
                        jsonItem.put("ssh_password", Common.encrypt(urls.get(i).ssh_password, key));
                    }
                    jsonItem.put("local_port", urls.get(i).local_port);
                    jsonItem.put("private_key", urls.get(i).private_key);
                    if(urls.get(i).key_uri.isEmpty()) {
                        jsonItem.put("key_uri", urls.get(i).key_uri);
                    }
                    else {
                        jsonItem.put("key_uri", Common.encrypt(urls.get(i).key_uri, key));
                    }
                    if(urls.get(i).key_passphrase.isEmpty()) {
                        jsonItem.put("key_passphrase", urls.get(i).key_passphrase);
                    }
                    else {
                        jsonItem.put("key_passphrase", Common.encrypt(urls.get(i).key_passphrase, key));
                    }
                    jsonItem.put("alias", urls.get(i).alias);
                    jsonItem.put("encrypt", 1); // Encrypt
                    jsonItem.put("connect_timeout", urls.get(i).connect_timeout);
                    jsonItem.put("query_timeout", urls.get(i).query_timeout);
                    jsonItem.put("ssl", urls.get(i).ssl);
                    jsonItem.put("compression", urls.get(i).compression);
                    jsonItem.put("driver", urls.get(i).driver);
                    jsonItem.put("id", urls.get(i).id);

                    // Bookmark
                    String bookmark = readFile(String.format("%s/%s%d%s", dataDir, "bookmark", urls.get(i).id, ".json"));
                    // Fields are added only when the file exists; an entry without files is
                    // exported without these keys.
                    if(bookmark != null) {
                        jsonItem.put("bookmark", bookmark);
                    }
                    // History
                    String history = readFile(String.format("%s/%s%d%s", dataDir, "history", urls.get(i).id, ".json"));
                    if(history != null) {
                        jsonItem.put("history", history);
                    }

                    jsonItems.put(jsonItem);

                    // Stops the export if the fragment has lost its activity partway through.
                    if(getActivity() == null) {
                        throw new Exception(getString(R.string.activity_is_null));
                    }
                }
                jsonRoot.put("url", jsonItems);

                // Shared Bookmark
                String shared_bookmark = readFile(String.format("%s/%s%s", dataDir, "shared_bookmark", ".json"));
                if(shared_bookmark != null) {
                    jsonRoot.put("shared_bookmark", shared_bookmark);
                }

                // Everything is written at once, after the whole document has been built in
                // memory.
                IOUtils.write(jsonRoot.toString().getBytes(), os);
            }
            catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally {
                // The stream is closed in every case, even when the export failed.
                if(os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the activity is gone, the task returns without touching the dialog or the
            // orientation.
            if(getActivity() == null) {
                return;
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if(buffer.length() == 0) {
                View view = MainFragment.this.view.findViewById(R.id.main_layout);
                // The count shown is the size of the whole list, since every entry is exported.
                Common.snackbar(getContext(), adapter.getList().size() + getString(R.string.rows_exported), view);
            }
            else {
                Common.toast(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Reads an exported file, turns each entry back into a Url with a fresh id, writes its
     * bookmark and history under that id and appends it to the adapter. On any failure the list is
     * restored to the snapshot taken when the task was created.
     */
    public class ImportTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        Uri uri;
        StringBuffer buffer = new StringBuffer();
        InputStreamReader ir = null;
        int count = 0;
        /**
         * The snapshot is taken in the field initializer, when the task is built on the UI thread
         * and before the import starts. Restoring it removes every entry this import added.
         */
        ArrayList<Url> copy = new ArrayList<Url>(adapter.getList());

        ImportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute(){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                ir = new InputStreamReader(getActivity().getContentResolver().openInputStream(uri));

                // Format
                Gson gson = new GsonBuilder().setLenient().create();
                // A lenient Gson reader accepts some input that strict JSON parsing would refuse.
                Json json = gson.fromJson(ir, Json.class);
                if(json.url == null) {
                    throw new Exception(getString(R.string.no_value_for_url));
                }

                // JSON Array
                JSONArray jsonItems = new JSONArray();
                // Each value is stored as a string, so the getString and parseInt calls below read
                // the values as they were written.
                for (int i=0; i<json.url.size(); i++) {
                    Map<String, String> map = json.url.get(i);
                    JSONObject jsonItem = new JSONObject();
                    for(String key : map.keySet()) {
                        jsonItem.put(key, map.get(key));
                    }
                    jsonItems.put(jsonItem);
                }

                // Size before the import, used afterward to report how many rows were added.
                count = adapter.getList().size();
                for (int i=0; i<jsonItems.length(); i++) {
                    // Load URL
                    JSONObject object = jsonItems.getJSONObject(i);
                    Url item = new Url();
                    item.host = object.getString("host");
                    item.port = Integer.parseInt(object.getString("port"));
                    item.database = object.getString("database");
                    item.user = object.getString("user");
                    item.password = object.getString("password");
                    item.ssh = Integer.parseInt(object.getString("ssh"));
                    item.ssh_host = object.getString("ssh_host");
                    item.ssh_port = Integer.parseInt(object.getString("ssh_port"));
                    item.ssh_user = object.getString("ssh_user");
                    item.ssh_password = object.getString("ssh_password");
                    if(object.has("local_port")) {
                        item.local_port = Integer.parseInt(object.getString("local_port"));
                    }
                    else {
                        item.local_port = 5432;
                    }
                    if(object.has("private_key")) {
                        item.private_key = Integer.parseInt(object.getString("private_key"));
                    }
                    else {
                        item.private_key = 0;
                    }
                    if(object.has("key_uri")) {
                        item.key_uri = object.getString("key_uri");
                    }
                    else {
                        item.key_uri = "";
                    }
                    if(object.has("key_passphrase")) {
                        item.key_passphrase = object.getString("key_passphrase");
                    }
                    else {
                        item.key_passphrase = "";
                    }
                    if(object.has("alias")) {
                        item.alias = object.getString("alias");
                    }
                    else {
                        item.alias = "Alias";
                    }
                    if(object.has("encrypt")) {
                        item.encrypt = Integer.parseInt(object.getString("encrypt"));
                    }
                    else {
                        // Default "0" is for Plain Text.
                        item.encrypt = 0;
                    }
                    if(object.has("connect_timeout")) {
                        item.connect_timeout = Integer.parseInt(object.getString("connect_timeout"));
                    }
                    else {
                        // Default 10
                        item.connect_timeout = 10;
                    }
                    if(object.has("query_timeout")) {
                        item.query_timeout = Integer.parseInt(object.getString("query_timeout"));
                    }
                    else {
                        // Default 60
                        item.query_timeout = 60;
                    }
                    if(object.has("ssl")) {
                        item.ssl = Integer.parseInt(object.getString("ssl"));
                    }
                    else {
                        // Default 0
                        item.ssl = 0;
                    }
                    if(object.has("compression")) {
                        item.compression = Integer.parseInt(object.getString("compression"));
                    }
                    else {
                        // Default 0
                        item.compression = 0;
                    }
                    if(object.has("driver")) {
                        item.driver = Integer.parseInt(object.getString("driver"));
                    }
                    else {
                        // Default 0
                        item.driver = 0;
                    }
                    // Ids in the file are ignored; each imported entry takes lastId++, so it
                    // cannot collide with an existing entry. Example: lastId 10 and two entries
                    // give ids 10 and 11, leaving lastId at 12.
                    item.id = lastId++;

                    // Load
                    if(item.encrypt == 1) {
                        // Decrypt
                        SecretKey key = Common.generateKey();
                        // Same decryption as load, using the key from Common.generateKey.
                        if(!item.password.isEmpty()) {
                            item.password = Common.decrypt(item.password, key);
                        }
                        if(!item.ssh_password.isEmpty()) {
                            item.ssh_password = Common.decrypt(item.ssh_password, key);
                        }
                        if(!item.key_uri.isEmpty()) {
                            item.key_uri = Common.decrypt(item.key_uri, key);
                        }
                        if(!item.key_passphrase.isEmpty()) {
                            item.key_passphrase = Common.decrypt(item.key_passphrase, key);
                        }
                    }
                    // Bookmark
                    if (object.has("bookmark")) {
                        // Files are written before the entry is added. If a later entry fails, the
                        // list is restored but files already written stay on disk, and lastId is
                        // not moved back.
                        writeFile(String.format("%s/%s%d%s", dataDir, "bookmark", item.id, ".json"), object.getString("bookmark"));
                    }
                    // History
                    if (object.has("history")) {
                        writeFile(String.format("%s/%s%d%s", dataDir, "history", item.id, ".json"), object.getString("history"));
                    }
                    adapter.addItem(item);

                    if(getActivity() == null) {
                        throw new Exception(getString(R.string.activity_is_null));
                    }
                }

                // Shared Bookmark
                if (json.shared_bookmark != null) {
                    // Overwrites any existing shared_bookmark.json.
                    writeFile(String.format("%s/%s%s", dataDir, "shared_bookmark", ".json"), json.shared_bookmark);
                }
            }
            catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
                // Puts back the list from before the import.
                adapter.setList(copy);
            }
            finally {
                if(ir != null) {
                    try {
                        ir.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(getActivity() == null) {
                return;
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if(buffer.length() == 0) {
                // applyFilter and dirty run only on success, so a failed import leaves nothing
                // marked for saving.
                applyFilter();
                View view = MainFragment.this.view.findViewById(R.id.main_layout);
                Common.snackbar(getContext(), (adapter.getList().size() - count) + getString(R.string.rows_imported), view);
                dirty = true;
            }
            else {
                Common.toast(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Reads the picked file, up to 4096 bytes, and on success puts its text into selectedColumn.
     */
    public class FileTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        Uri uri;
        StringBuffer buffer = new StringBuffer();
        byte[] key_uri = null;
        InputStream is = null;

        FileTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute(){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                is = getActivity().getContentResolver().openInputStream(uri);
                // At most 4097 bytes are read, so a longer file is refused without being read
                // in full.
                key_uri = IOUtils.toByteArray(new BoundedInputStream(is, 4097));
                // Example: a 4096-byte file passes; a 5000-byte file yields 4097 bytes read and is
                // refused.
                if(key_uri.length > 4096) {
                    throw new Exception(getString(R.string.private_key_size_exceeded_4096));
                }
            }
            catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally {
                // The stream is closed whether or not the read succeeded.
                if(is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(getActivity() == null) {
                return;
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if(buffer.length() == 0) {
                if(selectedColumn != null) {
                    // The bytes are decoded with the platform default charset, and the field is
                    // cleared so a later pick needs another tap on the icon.
                    selectedColumn.setText(new String(key_uri));
                    selectedColumn = null;
                }
            }
            else {
                Common.toast(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Opens a new connection in the background. On success it installs that connection and the
     * matching Bookmark and History objects as the shared instances, then starts the database
     * screen.
     */
    public class OpenTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        MySQL mysql = null;
        int id = 0;
        StringBuffer buffer = new StringBuffer();

        OpenTask(MySQL mysql, int id) {
            this.mysql = mysql;
            this.id = id;
        }

        @Override
        protected void onPreExecute(){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Any connection already installed is closed and cleared before the new one opens, so
            // only one stays installed.
            MySQL prev = MySQL.getInstance();
            if(prev != null) {
                prev.mysql_close();
                MySQL.setInstance(null);
            }
            // mysql_open reports errors by appending to buffer; onPostExecute treats an empty
            // buffer as success.
            mysql.mysql_open(buffer, Common.autoComplete);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(getActivity() == null) {
                // With no activity left, the new connection is closed on a background thread and
                // never installed.
                AsyncTask.execute(() -> mysql.mysql_close());
                return;
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if(buffer.length() == 0) {
                MySQL.setInstance(mysql);
                Bookmark bookmark;
                // With shareBookmarks set, every entry uses the one shared_bookmark.json;
                // otherwise the entry's own bookmarkN.json is used. History is always per entry.
                if (Common.shareBookmarks) {
                    bookmark = new Bookmark(String.format("%s/%s%s", dataDir, "shared_bookmark", ".json"));
                }
                else {
                    bookmark = new Bookmark(String.format("%s/%s%d%s", dataDir, "bookmark", id, ".json"));
                }
                bookmark.load();
                Bookmark.setInstance(bookmark);

                History history = new History(String.format("%s/%s%d%s", dataDir, "history", id, ".json"));
                history.load();
                History.setInstance(history);

                // Activity
                SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // ACTIVITY 0 opens only DatabaseActivity; any other value opens it without
                // animation and then opens BookmarkActivity on top in standalone mode.
                int activity = pref.getInt("ACTIVITY", 0);
                if(activity == 0) {
                    Intent intent = new Intent(getContext(), DatabaseActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent databaseIntent = new Intent(getContext(), DatabaseActivity.class);
                    databaseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(databaseIntent);

                    Intent bookmarkIntent = new Intent(getContext(), BookmarkActivity.class);
                    bookmarkIntent.putExtra("standalone", true);
                    bookmarkIntent.putExtra("database", mysql.database);
                    bookmarkIntent.putExtra("url", mysql.alias);
                    startActivity(bookmarkIntent);
                }
            }
            else {
                // The error dialog is kept in the field so onDestroyView can dismiss it, and the
                // failed connection is closed off the UI thread.
                dialog = Common.toastl(getActivity(), buffer.toString());

                AsyncTask.execute(() -> mysql.mysql_close());
            }
        }
    }
}
