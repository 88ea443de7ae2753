/*
 * Shows the saved SQL query bookmarks as a searchable list that can be reordered, and lets the
 * user add, edit, clone, delete, sort, expand, import and export them. In reload the stored JSON
 * array is read into the adapter's full list, and filter copies the matching entries into the rows
 * that are displayed. Every change sets dirty, and onPause then writes the full list back through
 * sync and saves it. onStart rebuilds the list when the static Bookmark.scn differs from the value
 * last seen here. Picking a bookmark either starts QueryActivity or hands the database and query
 * back to the caller, depending on the standalone extra.
 */
package com.melrobex.postgresqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the search listener so that text typed in the toolbar's SearchView goes straight into
 * the adapter's filter.
 */
public class BookmarkActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * The one adapter whose full list is the working copy of all bookmarks; the inner classes and
     * tasks read and change it through getList.
     */
    RecyclerAdapter adapter;
    /**
     * The bookmark store that reload reads from and onPause writes to.
     */
    Bookmark bookmark;
    /**
     * The current search text, restored from saved state; applyFilter treats null as an empty
     * filter.
     */
    String filterString;
    /**
     * Stays null until onCreateOptionsMenu runs, so onSaveInstanceState checks it before reading
     * the query.
     */
    SearchView searchView;
    /**
     * Holds the most recently shown dialog so onDestroy can dismiss it.
     */
    AlertDialog dialog = null;
    /**
     * Read from the intent; decides whether selecting a bookmark opens QueryActivity or returns a
     * result to the caller.
     */
    boolean standalone = false;
    /**
     * Both come from the intent. database2 prefills the database field of a new bookmark and url2
     * is stored as the new bookmark's url.
     */
    String database2 = null, url2 = null;
    /**
     * Set by every change to the list; onPause syncs and saves only while it is true.
     */
    boolean dirty = false;
    /**
     * The Bookmark.scn value this activity last loaded or saved; onStart compares it to decide
     * whether to reload.
     */
    int scn = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is passed through Common.applyScale before it reaches
        // super.attachBaseContext, so the activity is built on the returned context.
        Context context = Common.applyScale(newBase);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView.
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        Common.applyKeepScreen(this);
        // The theme's primary text color, which the adapter applies to the alias text of every row
        // it creates.
        int color = Common.getThemeColor(this, android.R.attr.textColorPrimary);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Common.getString(getString(R.string.bookmarks)));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyclerAdapter(color);
        recyclerView.setAdapter(adapter);

        // The callback gets the adapter so it can check the filtered flag and swap entries while
        // an item is dragged.
        BookmarkTouchHelper touchHelper = new BookmarkTouchHelper(adapter, this.getApplicationContext());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The adapter keeps a reference to the same ItemTouchHelper that drives the drags.
        adapter.setTouchHelper(itemTouchHelper);

        bookmark = Bookmark.getInstance();
        // Falls back to the null instance so later calls on bookmark are not made on null.
        if (bookmark == null) {
            bookmark = Bookmark.getNullInstance();
        }
        if (savedInstanceState != null) {
            // Only the text is restored here. applyFilter uses it after reload, and
            // onCreateOptionsMenu puts it back into the search view.
            filterString = savedInstanceState.getString("filter");
        }

        this.standalone = getIntent().getBooleanExtra("standalone", false);
        this.database2 = getIntent().getStringExtra("database");
        this.url2 = getIntent().getStringExtra("url");

        FloatingActionButton fab = findViewById(R.id.fab);

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // At offset 0 the app bar is fully expanded and the button is shown. Once the
                // offset reaches the whole scroll range it is hidden, and in between its state is
                // left as it was.
                if (verticalOffset == 0) {
                    fab.show();
                } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    fab.hide();
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add();
            }
        });
        Common.applyIM(this);

    }

    /**
     * Appends to the full list with the current date from Common.getDate, refilters so the new
     * entry appears if it matches the search, and marks the list for saving.
     */
    void addReal(String alias, String query, String database, String url) {
        adapter.addItem(database, query, Common.getDate(this), alias, url);
        applyFilter();
        dirty = true;
    }

    /**
     * Opens the new-bookmark dialog. On OK, alias, query and database are checked in that order;
     * the first empty one produces a toast and nothing is added.
     */
    void add() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        TextView tv = (TextView) inflater.inflate(R.layout.alert_title, null);
        tv.setText(this.getString(R.string.please_type_a_name_query_and_database));
        builder.setCustomTitle(tv);
        View v = inflater.inflate(R.layout.bookmark_edit, null);
        EditText alias = v.findViewById(R.id.alias);
        EditText query = v.findViewById(R.id.query);
        EditText database = v.findViewById(R.id.database);
        Common.applySyntax(this, query);
        // Prefilled from the intent's database extra, which may be null and leave the field empty.
        database.setText(this.database2);
        builder.setView(v);
        builder.setPositiveButton(Common.getString(this.getString(R.string.ok)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before validation, so when input is rejected the typed text is
                // lost.
                dialog.dismiss();
                if (alias.getText().toString().isEmpty()) {
                    Common.toast(BookmarkActivity.this, BookmarkActivity.this.getString(R.string.name_was_empty));
                } else if (query.getText().toString().isEmpty()) {
                    Common.toast(BookmarkActivity.this, BookmarkActivity.this.getString(R.string.query_was_empty));
                } else if (database.getText().toString().isEmpty()) {
                    Common.toast(BookmarkActivity.this, BookmarkActivity.this.getString(R.string.database_was_empty));
                } else {
                    // The url is not entered in the dialog; it comes from the intent's url extra.
                    addReal(alias.getText().toString(), query.getText().toString(), database.getText().toString(),
                            url2);
                }
            }
        });
        builder.setNegativeButton(Common.getString(this.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The neutral button is given no listener here. Its click handler is set on the button
        // after show, so pressing Beautify formats the query without closing the dialog, as
        // builder buttons otherwise do.
        builder.setNeutralButton(Common.getString(this.getString(R.string.beautify)), null);
        dialog = builder.show();
        Common.setDialogButtonColor(dialog, this, true);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BeautifyTask(query).execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still open when the activity is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the menu was never created, no filter is saved and the list comes back unfiltered.
        if (searchView != null) {
            outState.putString("filter", searchView.getQuery().toString());
        }
    }

    /**
     * Rebuilds the displayed rows from the full list; a null filter shows every entry.
     */
    void applyFilter() {
        if (this.filterString != null) {
            adapter.filter(this.filterString);
        } else {
            adapter.filter("");
        }
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
        // Reloads only when the store's counter has moved since this activity last saw it. The
        // list is cleared first because reload appends and would otherwise duplicate entries.
        if (scn != Bookmark.scn) {
            adapter.clear();
            reload();
            scn = Bookmark.scn;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // sync copies the adapter's list into the store before save. Recording Bookmark.scn
        // afterwards keeps the next onStart from reloading what was just written.
        if (dirty) {
            sync();
            bookmark.save();
            scn = Bookmark.scn;
            dirty = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmark_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuItem menuItem = menu.findItem(R.id.app_bar_search);
        this.searchView = (SearchView) menuItem.getActionView();
        if (this.searchView != null) {
            // Reopens the search view with the restored text. The query is set without submitting,
            // and clearFocus is called after expanding it.
            if (this.filterString != null && !this.filterString.isEmpty()) {
                this.searchView.setIconified(false);
                this.searchView.clearFocus();
                this.searchView.setQuery(this.filterString, false);
            }
            // The listener is attached after setQuery, so putting the restored text back does not
            // trigger onQueryTextChange.
            this.searchView.setOnQueryTextListener(this);
        }
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Decided by the full list, not the filtered rows. With no bookmarks, sorting,
            // expanding, collapsing and export are disabled, while import stays enabled.
            if (adapter.getList().size() == 0) {
                menu.findItem(R.id.bookmark_sort_ascending).setEnabled(false);
                menu.findItem(R.id.bookmark_sort_descending).setEnabled(false);
                menu.findItem(R.id.bookmark_expand).setEnabled(false);
                menu.findItem(R.id.bookmark_collapse).setEnabled(false);
                menu.findItem(R.id.bookmark_export).setEnabled(false);
            } else {
                menu.findItem(R.id.bookmark_sort_ascending).setEnabled(true);
                menu.findItem(R.id.bookmark_sort_descending).setEnabled(true);
                menu.findItem(R.id.bookmark_expand).setEnabled(true);
                menu.findItem(R.id.bookmark_collapse).setEnabled(true);
                menu.findItem(R.id.bookmark_export).setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Appends every stored entry to the adapter. A missing alias becomes "Alias" and a missing url
     * becomes "?", but database, query and date are required. A missing one throws, stops the loop
     * with a toast and skips the refilter, while entries appended before it stay in the full list.
     */
    void reload() {
        try {
            JSONArray array = this.bookmark.getArray();
            String alias, url;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    alias = object.has("alias") ? object.getString("alias") : "Alias";
                    url = object.has("url") ? object.getString("url") : "?";
                    adapter.addItem(object.getString("database"),
                            object.getString("query"),
                            object.getString("date"),
                            alias,
                            url
                    );
                }
            }
            applyFilter();
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A null result, such as from a cancelled picker, does nothing. The request codes match
        // the ones used in exportBookmark and importBookmark.
        if (resultData != null) {
            if (requestCode == 999 && resultCode == RESULT_OK) {
                Uri uri;
                uri = resultData.getData();
                new BookmarkActivity.ExportTask(uri).execute();
            } else if (requestCode == 996 && resultCode == RESULT_OK) {
                Uri uri;
                uri = resultData.getData();
                new BookmarkActivity.ImportTask(uri).execute();
            }
        }
    }

    void exportBookmark() {
        try {
            // Asks the system document picker for a new file. The suggested name is "bookmark_"
            // followed by the local date and time as yyyyMMdd_HHmmss and ".json"; the actual write
            // happens in ExportTask.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, "bookmark_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".json");
            startActivityForResult(intent, 999);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    void importBookmark() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "application/octet-stream"});
            startActivityForResult(intent, 996);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    /**
     * Sorts the full list in place. sort 0 compares aliases, 1 queries and 2 databases; any other
     * value falls back to aliases. String.compareTo is case-sensitive, so in ascending order
     * "Zeta" comes before "alpha", because uppercase letters have lower code points.
     */
    void applySort(int sort, String reason, boolean ascending) {
        ArrayList<Item> array = adapter.getList();
        try {
            Collections.sort(array, (left, right) -> {
                String left_string = left.alias, right_string = right.alias;
                switch (sort) {
                    case 0:
                        left_string = left.alias;
                        right_string = right.alias;
                        break;
                    case 1:
                        left_string = left.query;
                        right_string = right.query;
                        break;
                    case 2:
                        left_string = left.database;
                        right_string = right.database;
                        break;
                }
                if (ascending) {
                    return left_string.compareTo(right_string);
                } else {
                    return right_string.compareTo(left_string);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A failed comparison, such as on a null field, replaces the success message with the
            // error text, and that text is what the toast shows.
            reason = e.getMessage();
        }
        // Positions are renumbered after sorting because edit, delete and clone use index to find
        // an entry in the full list. For example, an entry that moved from position 4 to position
        // 0 gets index 0.
        for (int i = 0; i < array.size(); i++) {
            array.get(i).index = i;
        }
        applyFilter();
        // The new order is kept only through dirty, so onPause writes the sorted list to the
        // store.
        dirty = true;
        Common.toast(this, reason);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bookmark_sort_ascending:
                applySort(0, getString(R.string.sort_ascending), true);
                break;
            case R.id.bookmark_sort_descending:
                applySort(0, getString(R.string.sort_descending), false);
                break;
            case R.id.bookmark_export:
                exportBookmark();
                break;
            case R.id.bookmark_import:
                importBookmark();
                break;
            case R.id.bookmark_expand:
                expand();
                break;
            case R.id.bookmark_collapse:
                collapse();
                break;
            // Any other item id, including the toolbar's up arrow, closes the activity.
            default:
                this.finish();
        }
        return true;
    }

    /**
     * Sets the expand flag on every entry in the full list, and the refilter rebinds the rows so
     * onBind shows the details. expand is not written by sync, so the list is not marked dirty.
     */
    void expand() {
        ArrayList<Item> array = adapter.getList();
        for(int i=0; i< array.size(); i++) {
            array.get(i).expand = true;
        }
        applyFilter();
    }

    /**
     * Clears the expand flag on every entry in the full list; the rebind then hides the query and
     * database lines.
     */
    void collapse() {
        ArrayList<Item> array = adapter.getList();
        for(int i=0; i< array.size(); i++) {
            array.get(i).expand = false;
        }
        applyFilter();
    }

    /**
     * Builds a new array in the current order of the full list, with database, query, date, alias
     * and url for each entry; index and expand are not stored. An entry whose put throws is
     * skipped after a toast, and the rest are still written before the array replaces the store's
     * contents.
     */
    void sync() {
        ArrayList<Item> array = adapter.getList();
        JSONArray object = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("database", array.get(i).database);
                item.put("query", array.get(i).query);
                item.put("date", array.get(i).date);
                item.put("alias", array.get(i).alias);
                item.put("url", array.get(i).url);
                object.put(item);
            } catch (Exception e) {
                e.printStackTrace();
                Common.toast(this, e.getMessage());
            }
        }
        bookmark.putArray(object);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke. Returning false leaves the SearchView to do its default
        // handling.
        this.filterString = newText;
        adapter.filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.filterString = query;
        adapter.filter(query);
        return false;
    }

    /**
     * Keeps two lists. copy is the full ordered list returned by getList, and rows is the subset
     * that is displayed. Both hold the same Item objects, so a field change made through either
     * list shows in both.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
        ArrayList<Item> rows = new ArrayList<>(), copy = new ArrayList<>();
        ItemTouchHelper touchHelper;
        /**
         * True while a non-empty filter is applied; BookmarkTouchHelper turns dragging off while
         * it is set.
         */
        boolean filtered = false;
        int color;

        RecyclerAdapter(int color) {
            this.color = color;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_item, parent, false);
            TextView alias = row.findViewById(R.id.alias);
            alias.setTextColor(color);
            return new ItemViewHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.onBind(holder, rows.get(position));
        }

        public void setTouchHelper(ItemTouchHelper touchHelper) {
            this.touchHelper = touchHelper;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Appends only to the full list, with index set to the size before the add; with three
         * entries, the new one gets index 3. Nothing appears on screen until filter runs.
         */
        void addItem(String database, String query, String date, String alias, String host) {
            Item item = new Item();
            item.database = database;
            item.query = query;
            item.date = date;
            item.alias = alias;
            item.url = host;
            item.index = copy.size();
            item.expand = false;
            copy.add(item);
        }

        /**
         * Removes by full-list position and renumbers, so removing index 1 from indexes 0, 1, 2, 3
         * leaves 0, 1, 2. The caller refreshes the display with applyFilter.
         */
        void removeItem(int position) {
            copy.remove(position);
            for (int i = 0; i < copy.size(); i++) {
                copy.get(i).index = i;
            }
        }

        /**
         * Empties only the full list; the displayed rows change at the next filter.
         */
        void clear() {
            copy.clear();
        }

        /**
         * Moves one entry step by step through adjacent swaps, so from 0 to 2 turns A, B, C into
         * B, C, A. Both lists are swapped at the same positions, which is only correct while they
         * have the same order, that is, while unfiltered.
         */
        void swap(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(copy, i, i + 1);
                    Collections.swap(rows, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(copy, i, i - 1);
                    Collections.swap(rows, i, i - 1);
                }
            }
            // Every entry between the two positions moved, so all indexes are renumbered.
            for (int i = 0; i < copy.size(); i++) {
                copy.get(i).index = i;
            }
        }

        /**
         * Returns the live full list, not a copy; callers sort, edit and renumber it in place.
         */
        ArrayList<Item> getList() {
            return copy;
        }

        /**
         * Replaces the full list; ImportTask uses it to restore its snapshot, and rows change only
         * at the next filter.
         */
        void setList(ArrayList<Item> array) {
            this.copy = array;
        }

        /**
         * An empty text shows every entry. Otherwise an entry is kept if its alias, query or
         * database contains the text regardless of case, so "sel" matches the query "SELECT 1";
         * date and url are not searched. The kept rows stay in full-list order.
         */
        public void filter(String text) {
            if (text.isEmpty()) {
                rows.clear();
                rows.addAll(copy);
                filtered = false;
            } else {
                rows.clear();
                for (int i = 0; i < copy.size(); i++) {
                    if (StringUtils.containsIgnoreCase(copy.get(i).alias, text)
                            || StringUtils.containsIgnoreCase(copy.get(i).query, text)
                            || StringUtils.containsIgnoreCase(copy.get(i).database, text)
                    ) {
                        rows.add(copy.get(i));
                    }
                }
                filtered = true;
            }
            notifyDataSetChanged();
        }

        /**
         * row is the Item last bound to this holder. The click listeners read it at click time, so
         * a recycled holder always acts on the entry it currently shows.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView alias, query, database;
            ImageView button, expand;
            private View itemView;
            Item row = null;
            ItemViewHolder holder;
            private ImageView drag = null;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                alias = this.itemView.findViewById(R.id.alias);
                query = this.itemView.findViewById(R.id.query);
                database = this.itemView.findViewById(R.id.database);
                button = this.itemView.findViewById(R.id.imageView);
                drag = this.itemView.findViewById(R.id.drag);
                expand = this.itemView.findViewById(R.id.expand);
                expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is stored on the item itself, so the expanded state survives
                        // scrolling and rebinding.
                        if(row.expand) {
                            query.setVisibility(View.GONE);
                            database.setVisibility(View.GONE);
                            expand.setImageResource(R.drawable.ic_expand_more_24px);
                            row.expand = false;
                        } else {
                            query.setVisibility(View.VISIBLE);
                            database.setVisibility(View.VISIBLE);
                            expand.setImageResource(R.drawable.ic_expand_less_24px);
                            row.expand = true;
                        }
                    }
                });
                // One listener serves both the row and its menu button. When Common.touchListener
                // is nonzero, a tap on the row selects the bookmark directly. Taps on the button,
                // and all taps when it is zero, open the popup menu anchored at the button.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( Common.touchListener!=0 && v.getId() != R.id.imageView) {
                            // In standalone mode QueryActivity is started and this screen stays
                            // open. Otherwise database and query go back as the result and the
                            // activity finishes.
                            if (standalone) {
                                Intent intent = new Intent(BookmarkActivity.this, QueryActivity.class);
                                intent.putExtra("database", row.database);
                                intent.putExtra("query", row.query);
                                BookmarkActivity.this.startActivity(intent);
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("database", row.database);
                                intent.putExtra("query", row.query);
                                BookmarkActivity.this.setResult(RESULT_OK, intent);
                                BookmarkActivity.this.finish();
                            }
                        } else {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                AlertDialog.Builder alert;

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    AlertDialog.Builder builder, builder2;

                                    switch (item.getItemId()) {
                                        case R.id.bookmark_select:
                                            if (standalone) {
                                                Intent intent = new Intent(BookmarkActivity.this, QueryActivity.class);
                                                intent.putExtra("database", row.database);
                                                intent.putExtra("query", row.query);
                                                BookmarkActivity.this.startActivity(intent);
                                            } else {
                                                Intent intent = new Intent();
                                                intent.putExtra("database", row.database);
                                                intent.putExtra("query", row.query);
                                                BookmarkActivity.this.setResult(RESULT_OK, intent);
                                                BookmarkActivity.this.finish();
                                            }
                                            break;
                                        case R.id.bookmark_edit:
                                            builder = new AlertDialog.Builder(BookmarkActivity.this);
                                            // The full-list position is captured when the menu
                                            // item is chosen and is used by editReal once OK is
                                            // pressed.
                                            int index = row.index;
                                            LayoutInflater inflater = BookmarkActivity.this.getLayoutInflater();
                                            TextView tv = (TextView) inflater.inflate(R.layout.alert_title, null);
                                            tv.setText(BookmarkActivity.this.getString(R.string.please_type_a_name_query_and_database));
                                            builder.setCustomTitle(tv);
                                            View v = inflater.inflate(R.layout.bookmark_edit, null);
                                            EditText alias = v.findViewById(R.id.alias);
                                            EditText query = v.findViewById(R.id.query);
                                            EditText database = v.findViewById(R.id.database);
                                            Common.applySyntax(BookmarkActivity.this, query);
                                            alias.setText(row.alias);
                                            query.setText(row.query);
                                            database.setText(row.database);
                                            builder.setView(v);
                                            builder.setPositiveButton(Common.getString(BookmarkActivity.this.getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Uses the same checks in the same order as add; an
                                                    // empty field only produces a toast.
                                                    if (alias.getText().toString().isEmpty()) {
                                                        Common.toast(BookmarkActivity.this, BookmarkActivity.this.getString(R.string.name_was_empty));
                                                    } else if (query.getText().toString().isEmpty()) {
                                                        Common.toast(BookmarkActivity.this, BookmarkActivity.this.getString(R.string.query_was_empty));
                                                    } else if (database.getText().toString().isEmpty()) {
                                                        Common.toast(BookmarkActivity.this, BookmarkActivity.this.getString(R.string.database_was_empty));
                                                    } else {
                                                        // The bookmark keeps its url, because the dialog has
                                                        // no url field.
                                                        editReal(index, alias.getText().toString(), query.getText().toString(), database.getText().toString(), row.url);
                                                    }
                                                }
                                            });
                                            builder.setNegativeButton(Common.getString(BookmarkActivity.this.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            // As in add, the neutral button gets its handler after
                                            // show so formatting does not close the dialog.
                                            builder.setNeutralButton(Common.getString(BookmarkActivity.this.getString(R.string.beautify)), null);
                                            dialog = builder.show();
                                            Common.setDialogButtonColor(dialog, BookmarkActivity.this, true);
                                            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    new BeautifyTask(query).execute();
                                                }
                                            });
                                            break;
                                        case R.id.bookmark_delete:
                                            builder2 = new AlertDialog.Builder(BookmarkActivity.this);
                                            builder2.setMessage(BookmarkActivity.this.getString(R.string.do_you_want_to_delete));
                                            // Captured here so the confirmation deletes the entry
                                            // that was tapped, using its full-list position.
                                            int index2 = row.index;
                                            builder2.setPositiveButton(Common.getString(BookmarkActivity.this.getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    dropReal(index2);
                                                }
                                            });
                                            builder2.setNegativeButton(Common.getString(BookmarkActivity.this.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog = builder2.show();
                                            Common.setDialogButtonColor(dialog, BookmarkActivity.this, false);
                                            break;
                                        case R.id.bookmark_clone:
                                            alert = new AlertDialog.Builder(BookmarkActivity.this).setMessage(BookmarkActivity.this.getString(R.string.do_you_want_to_clone));
                                            // Captured for the confirmation; cloneReal reads the
                                            // entry at this full-list position.
                                            int index3 = row.index;
                                            alert.setPositiveButton(Common.getString(BookmarkActivity.this.getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    cloneReal(index3);
                                                }
                                            });
                                            alert.setNegativeButton(Common.getString(BookmarkActivity.this.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog = alert.show();
                                            Common.setDialogButtonColor(dialog, BookmarkActivity.this, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    return true;
                                }
                            });
                            popupMenu.inflate(R.menu.bookmark_item_menu);
                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        }
                    }
                };
                this.itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);

            }

            /**
             * Removes the entry from the full list, which renumbers the rest, then refilters and
             * marks the list dirty so the deletion is saved.
             */
            void dropReal(int index) {
                BookmarkActivity.this.adapter.removeItem(index);
                applyFilter();
                BookmarkActivity.this.dirty = true;
            }

            /**
             * Overwrites the entry's fields in place and sets its date to now. The entry keeps its
             * position, so a sort or drag done earlier is not disturbed.
             */
            void editReal(int index, String alias, String query, String database, String host) {
                ArrayList<Item> array = adapter.getList();
                array.get(index).alias = alias;
                array.get(index).query = query;
                array.get(index).database = database;
                array.get(index).url = host;
                array.get(index).date = Common.getDate(BookmarkActivity.this);
                applyFilter();
                BookmarkActivity.this.dirty = true;
            }

            /**
             * Appends a copy at the end with the current date and " Clone" added to the alias, so
             * "Sales" becomes "Sales Clone". The original entry is left unchanged.
             */
            void cloneReal(int index) {
                Item item = adapter.getList().get(index);
                adapter.addItem(item.database, item.query, Common.getDate(BookmarkActivity.this), item.alias + " Clone", item.url);
                applyFilter();
                BookmarkActivity.this.dirty = true;
            }

            /**
             * Both branches set visibility and icon, because a recycled view may still show the
             * previous item's expanded state.
             */
            void onBind(ItemViewHolder holder, Item item) {
                this.holder = holder;
                this.row = item;
                this.alias.setText(this.row.alias);
                this.query.setText(this.row.query);
                this.database.setText(this.row.database);
                if ( this.row.expand) {
                    this.query.setVisibility(View.VISIBLE);
                    this.database.setVisibility(View.VISIBLE);
                    this.expand.setImageResource(R.drawable.ic_expand_less_24px);
                } else {
                    this.query.setVisibility(View.GONE);
                    this.database.setVisibility(View.GONE);
                    this.expand.setImageResource(R.drawable.ic_expand_more_24px);
                }
            }
        }
    }

    /**
     * One bookmark. index is its position in the full list and is kept in step after every add,
     * remove, swap and sort. expand is display state only.
     */
    class Item {
        String alias;
        String query;
        String database;
        String date;
        int index;
        String url;
        boolean expand;
    }

    /**
     * The shape Gson reads an import file into: a top-level "bookmark" array of string-to-string
     * maps. It stays null when the key is absent.
     */
    class Json {
        ArrayList<Map<String, String>> bookmark = null;
    }

    /**
     * Allows vertical dragging only; the swipe directions are 0, so nothing can be swiped away.
     */
    public class BookmarkTouchHelper extends ItemTouchHelper.SimpleCallback {

        private final RecyclerAdapter adapter;
        Context context;

        public BookmarkTouchHelper(RecyclerAdapter adapter, Context context) {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            this.adapter = adapter;
            this.context = context;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Dragging is only allowed on the unfiltered list, because swap moves both lists at
            // the same positions.
            if(!adapter.filtered) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            } else {
                return makeMovementFlags(0, 0);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // swap renumbers the items' indexes to their new positions. dirty then makes the new
            // order persist.
            adapter.swap(source.getAdapterPosition(), target.getAdapterPosition());
            // Tells the RecyclerView the row has moved so it animates the change instead of
            // redrawing everything.
            adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            dirty = true;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
    }

    /**
     * Reads a chosen JSON file and appends its bookmarks after the existing ones. If anything
     * fails, the full list goes back to the snapshot taken when the task was created.
     */
    public class ImportTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        InputStreamReader ist = null;
        Uri uri;
        int count = 0;
        /**
         * Snapshot of the full list taken when the task is constructed, before any entries are
         * appended; it is the rollback target.
         */
        ArrayList<Item> copy = new ArrayList<>(BookmarkActivity.this.adapter.getList());

        ImportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // Locking the orientation keeps a rotation from recreating the activity while the task
            // holds references to it; onPostExecute unlocks it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(BookmarkActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                ist = new InputStreamReader(BookmarkActivity.this.getApplication().getContentResolver().openInputStream(uri));
                // Lenient parsing accepts JSON that is not strictly well formed.
                Gson gson = new GsonBuilder().setLenient().create();
                Json json = gson.fromJson(ist, Json.class);
                if (json.bookmark != null) {
                    JSONArray array = new JSONArray();
                    // Each map's keys and values are copied into a JSONObject, so every field is
                    // imported as a string.
                    for (int i = 0; i < json.bookmark.size(); i++) {
                        Map<String, String> o = json.bookmark.get(i);
                        JSONObject object = new JSONObject();
                        Set<String> s = o.keySet();
                        for (String key : s) {
                            object.put(key, o.get(key));
                        }
                        array.put(object);
                    }
                    // The size before appending; onPostExecute subtracts it to report the count.
                    // With 5 existing entries and 3 imported, the message shows 3.
                    count = adapter.getList().size();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String alias = object.has("alias") ? object.getString("alias") : "Alias",
                                host = object.has("url") ? object.getString("url") : "?";
                        // A missing database, query or date throws here; the catch restores the
                        // snapshot, so a partial import is undone.
                        adapter.addItem(object.getString("database"), object.getString("query"), object.getString("date"), alias, host);
                        // Leaving the activity aborts the import through the catch, which also
                        // rolls the list back.
                        if (isFinishing()) {
                            throw new Exception(getString(R.string.activity_is_finishing));
                        }
                    }
                    bookmark.putArray(array);
                } else {
                    throw new Exception(getString(R.string.no_value_for_bookmark));
                }
            } catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
                adapter.setList(copy);
            } finally {
                if (ist != null) {
                    try {
                        ist.close();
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
            // If the activity is finishing, the dialog, orientation and results are left alone.
            if (isFinishing()) return;
            if (pd.isShowing()) pd.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // An empty buffer means success. The rows are refreshed, and dirty makes onPause sync
            // the combined list into the store.
            if (buffer.length() == 0) {
                applyFilter();
                View v = findViewById(R.id.coordinator);
                Common.snackbar(BookmarkActivity.this.getApplicationContext(), (adapter.getList().size() - count) + BookmarkActivity.this.getString(R.string.rows_imported), v);
                dirty = true;
            } else {
                Common.toast(BookmarkActivity.this, buffer.toString());
            }
        }
    }

    /**
     * Writes the bookmark store's JSON object to the chosen document, not the adapter list; buffer
     * collects any error message for onPostExecute.
     */
    public class ExportTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        Uri uri;
        OutputStream outputStream = null;

        ExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(BookmarkActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Mode "wt" opens the document for writing and truncates anything already in it.
                outputStream = BookmarkActivity.this.getApplicationContext().getContentResolver().openOutputStream(uri, "wt");
                if (isFinishing()) {
                    throw new Exception(getString(R.string.activity_is_finishing));
                }
                // getBytes uses the platform default charset.
                IOUtils.write(bookmark.getObject().toString().getBytes(), outputStream);
            } catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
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
            if (isFinishing()) return;
            if (pd.isShowing()) pd.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (buffer.length() == 0) {
                View v = findViewById(R.id.coordinator);
                // The count shown comes from the store's size, not the adapter list.
                Common.snackbar(BookmarkActivity.this.getApplicationContext(),
                        bookmark.size() + BookmarkActivity.this.getString(R.string.rows_exported), v);
            } else {
                Common.toast(BookmarkActivity.this, buffer.toString());
            }
        }
    }

    /**
     * Formats the query field's SQL with a four-space indent in the background and writes the
     * result back into the field on the UI thread.
     */
    public class BeautifyTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        EditText query;
        String formatted_sql_code = null;

        BeautifyTask(EditText editText) {
            this.query = editText;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(BookmarkActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                formatted_sql_code = SqlFormatter.format(query.getText().toString(), "    ");
            } catch (Exception | NoClassDefFoundError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isFinishing()) return;
            if (pd.isShowing()) pd.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (buffer.length() == 0) {
                // Replaces the whole field text with the formatted query; on failure the field
                // keeps its text and the error is shown.
                query.setText(formatted_sql_code);
            } else {
                Common.toast(BookmarkActivity.this, buffer.toString());
            }
        }
    }


}
