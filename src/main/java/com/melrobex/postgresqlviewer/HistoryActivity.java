/*
 * Shows the saved query history as a list that the user can search, sort by date, expand or
 * collapse, reorder by dragging, clear, delete from, or pick an entry from to return to the
 * caller. On creation the History JSON array is read into the adapter's full list, and filter
 * copies the matching entries into the list the RecyclerView shows. Clearing, sorting, dragging
 * and deleting set dirty, and onPause then rebuilds the JSON array with sync and saves it.
 * Dragging is only allowed while no filter is active, because swap applies the shown list's
 * positions to the full list as well.
 */
package com.melrobex.postgresqlviewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the search listener so each change to the search box text refilters the adapter.
 */
public class HistoryActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Holds the last confirmation dialog shown, so onDestroy can dismiss it if it is still open.
     */
    AlertDialog dialog = null;
    /**
     * Read from the launching intent. When true, tapping a row returns nothing, and the popup's
     * first menu item is disabled.
     */
    boolean standalone = false;
    /**
     * Set by each edit to the full list. onPause writes the history back only when it is true.
     */
    boolean dirty = false;
    /**
     * Current search text. It is restored from saved state and may be null until the user types,
     * in which case applyFilter treats it as empty.
     */
    String filterString;
    History history;
    RecyclerAdapter adapter;
    SearchView searchView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Swaps in the scaled context before the base class attaches it, so the activity's
        // resources use it.
        newBase = Common.applyScale(newBase);

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Common.applyKeepScreen(this);

        // Read once and passed to the adapter, which applies it to each row's date text.
        int color = Common.getThemeColor(this, android.R.attr.textColorPrimary);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Common.getString(getString(R.string.history)));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter = new RecyclerAdapter(color));

        // Gives the list long-press drag reordering, with movement decided by HistoryTouchHelper.
        HistoryTouchHelper callback = new HistoryTouchHelper(adapter, getApplicationContext());
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(touchHelper);

        // Falls back to a null instance so that history is never null for the later getArray,
        // putArray and save calls.
        history = History.getInstance();
        if (history == null)
            history = History.getNullInstance();

        // Restored before loading so the applyFilter call below shows only the matching rows. The
        // search box itself is refilled later in onCreateOptionsMenu.
        if (savedInstanceState != null) {
            filterString = savedInstanceState.getString("filter");
        }
        try {
            JSONArray json = history.getArray();
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);
                    // alias and url are optional and get placeholder text. database, query and
                    // date are required: a missing one throws, which stops loading and shows the
                    // message as a toast.
                    String alias = obj.has("alias") ? obj.getString("alias") : "Alias";
                    String url = obj.has("url") ? obj.getString("url") : "?";
                    adapter.addItem(obj.getString("database"), obj.getString("query"), obj.getString("date"), alias, url);
                }
            }
            // Needed because addItem only fills the full list. Without this call the shown list
            // would stay empty.
            applyFilter();
        } catch (Exception ex) {
            ex.printStackTrace();
            Common.toast(this, ex.getMessage());
        }

        standalone = getIntent().getBooleanExtra("standalone", false);

        Common.applyIM(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Makes sure no confirmation dialog outlives the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // searchView is null until the options menu is created, and in that case no filter is
        // saved.
        if (searchView != null) {
            outState.putString("filter", searchView.getQuery().toString());
        }
    }

    void applyFilter() {
        if (filterString != null)
            adapter.filter(filterString);
        else
            adapter.filter("");
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // sync runs first, so the array that save writes matches the list's current order and
        // content.
        if (dirty) {
            sync();
            history.save();
            dirty = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        // Kept in a field so onSaveInstanceState can read the current query.
        searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // When a non-empty filter was restored, this opens the search box and puts the text
            // back without submitting it. The listener is attached afterwards, so restoring the
            // text does not trigger onQueryTextChange; the adapter was already filtered in
            // onCreate.
            if (filterString != null && !filterString.isEmpty()) {
                searchView.setIconified(false);
                searchView.clearFocus();
                searchView.setQuery(filterString, false);
            }
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Checks the full list, not the shown rows, so these items stay enabled even when a
            // filter hides every row.
            if (adapter.getList().size() == 0) {
                menu.findItem(R.id.history_sort_ascending).setEnabled(false);
                menu.findItem(R.id.history_sort_descending).setEnabled(false);
                menu.findItem(R.id.history_expand).setEnabled(false);
                menu.findItem(R.id.history_collapse).setEnabled(false);
                menu.findItem(R.id.history_clear).setEnabled(false);
            } else {
                menu.findItem(R.id.history_sort_ascending).setEnabled(true);
                menu.findItem(R.id.history_sort_descending).setEnabled(true);
                menu.findItem(R.id.history_expand).setEnabled(true);
                menu.findItem(R.id.history_collapse).setEnabled(true);
                menu.findItem(R.id.history_clear).setEnabled(true);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Empties the full list, then refreshes the shown rows from it. The change is saved on the
     * next pause.
     */
    void clearHistoryReal() {
        adapter.clear();
        applyFilter();
        dirty = true;
    }

    /**
     * Asks for confirmation. Only the positive button calls clearHistoryReal.
     */
    void clearHistory() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.do_you_want_to_clear_all));
        alert.setPositiveButton(Common.getString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearHistoryReal();
            }
        });
        alert.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = alert.show();
        Common.setDialogButtonColor(dialog, this,false);
    }

    /**
     * Sorts the full list in place. column 1 sorts by query, column 2 by database, and any other
     * value by date; sort true gives ascending order. The menu only passes 0. Values are compared
     * as strings, so the order is lexical: "10" sorts before "9". If the comparison throws, for
     * example on a null field, the toast shows the exception text instead of message.
     */
    void applySort(int column, String message, boolean sort) {
        ArrayList<Item> list = adapter.getList();
        try {
            Collections.sort(list, (lhs, rhs) -> {
                String left = lhs.date;
                String right = rhs.date;

                switch (column) {
                    case 1:
                        left = lhs.query;
                        right = rhs.query;
                        break;
                    case 2:
                        left = lhs.database;
                        right = rhs.database;
                        break;
                    default:
                        left = lhs.date;
                        right = rhs.date;
                        break;
                }
                if (sort)
                    return left.compareTo(right);
                else
                    return right.compareTo(left);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            message = ex.getMessage();
        }
        // Renumbers index after the reorder, because delete uses index as the position in the full
        // list.
        for (int i = 0; i < list.size(); i++)
            list.get(i).index = i;

        // Rebuilds the shown rows from the newly ordered full list, keeping the current filter.
        applyFilter();
        dirty = true;
        Common.toast(this, message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.history_sort_ascending:
                applySort(0, getString(R.string.sort_ascending), true);
                break;
            case R.id.history_sort_descending:
                applySort(0, getString(R.string.sort_descending), false);
                break;
            case R.id.history_expand:
                expand();
                break;
            case R.id.history_collapse:
                collapse();
                break;
            case R.id.history_clear:
                clearHistory();
                break;
            // Any other item, including the up arrow enabled in onCreate, closes the activity.
            default:
                finish();
                break;
        }
        return true;
    }

    /**
     * Marks every entry as open and rebinds through applyFilter. dirty is not set, since sync does
     * not store the expand flag.
     */
    void expand() {
        ArrayList<Item> list = adapter.getList();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).expand = true;
        }
        applyFilter();
    }

    void collapse() {
        ArrayList<Item> list = adapter.getList();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).expand = false;
        }
        applyFilter();
    }

    /**
     * Builds a fresh JSON array from the full list in its current order, storing only the five
     * text fields; expand and index are not kept. If one entry fails to convert, that entry is
     * left out and the rest are still written.
     */
    void sync() {
        ArrayList<Item> list = adapter.getList();
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = new JSONObject();
            try {
                o.put("database", list.get(i).database);
                o.put("query", list.get(i).query);
                o.put("date", list.get(i).date);
                o.put("alias", list.get(i).alias);
                o.put("url", list.get(i).url);
                array.put(o);
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.toast(this, ex.getMessage());
            }
        }
        history.putArray(array);
    }

    /**
     * Refilters on each keystroke. It returns false so the SearchView's default handling still
     * runs.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        filterString = query;
        adapter.filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filterString = query;
        adapter.filter(query);
        return false;
    }

    /**
     * index is the entry's position in the adapter's full list and is kept current by the
     * renumbering loops. expand records whether the query and database lines are shown.
     */
    class Item {
        String database;
        String query;
        String date;
        String alias;
        String url;
        boolean expand;
        int index;
    }

    /**
     * Provides drag-only movement. The swipe directions are 0, so entries can never be swiped
     * away.
     */
    public class HistoryTouchHelper extends ItemTouchHelper.SimpleCallback {
        private final RecyclerAdapter adapter;

        Context context;

        public HistoryTouchHelper(RecyclerAdapter adapter, Context context) {
            // Default flags. getMovementFlags overrides them for each row.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            this.adapter = adapter;
            this.context = context;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        /**
         * The adapter positions are positions in the shown rows. swap moves the entry in both
         * lists, notifyItemMoved animates the move, and setting dirty on the activity makes
         * onPause save the new order.
         */
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            adapter.swap(source.getAdapterPosition(), target.getAdapterPosition());
            adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            dirty = true;
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Reordering is only allowed while the list is not filtered
            if (!adapter.filtered)
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            else
                return makeMovementFlags(0, 0);
        }
    }

    /**
     * copy is the full history and rows is the subset currently shown. Both lists hold the same
     * Item objects, so an expand toggled on a shown row is also seen in copy.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
        ArrayList<Item> rows = new ArrayList<>();
        ArrayList<Item> copy = new ArrayList<>();
        ItemTouchHelper touchHelper;
        boolean filtered = false;
        int color;
        RecyclerAdapter(int color) {
            this.color = color;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Applies the theme's primary text color to the date line of each new row view.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);

            TextView date = view.findViewById(R.id.date);
            date.setTextColor(color);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {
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
         * Appends to the full list only and gives the entry the next index. The caller must call
         * filter before the entry appears.
         */
        void addItem(String database, String query, String date, String alias, String url) {
            Item item = new Item();
            item.database = database;
            item.query = query;
            item.date = date;
            item.alias = alias;
            item.url = url;
            item.index = copy.size();
            item.expand = false;
            copy.add(item);
        }

        /**
         * position is an index into the full list, not into the shown rows. The remaining entries
         * are renumbered so each index still matches its position.
         */
        void removeItem(int position) {
            copy.remove(position);
            for (int i = 0; i < copy.size(); i++)
                copy.get(i).index = i;
        }

        /**
         * Empties only the full list. The shown rows keep their old entries until filter runs
         * again.
         */
        void clear() {
            copy.clear();
        }

        /**
         * Moves the entry at pos1 to pos2 by swapping neighbours, which shifts everything in
         * between by one. For example, pos1=1 and pos2=3 on [A,B,C,D] give [A,C,B,D] and then
         * [A,C,D,B]. The same moves are made on both lists, which only keeps them matched while
         * they share one order, as they do when unfiltered.
         */
        void swap(int pos1, int pos2) {
            if (pos1 < pos2) {
                for (int i = pos1; i < pos2; i++) {
                    Collections.swap(copy, i, i + 1);
                    Collections.swap(rows, i, i + 1);
                }
            }
            else {
                for (int i = pos1; i > pos2; i--) {
                    Collections.swap(copy, i, i-1);
                    Collections.swap(rows, i, i-1);
                }
            }
            // Every entry between the two positions moved, so all indexes are renumbered.
            for (int i = 0; i < copy.size(); i++)
                copy.get(i).index = i;
        }

        /**
         * Returns the live full list. Callers such as sort, expand and sync read or change it in
         * place.
         */
        ArrayList<Item> getList() {
            return copy;
        }

        /**
         * An empty text shows every entry and clears filtered. Any other text keeps entries whose
         * query, date or database contain it, ignoring case; alias and url are not searched. For
         * example, "sel" matches a query of "SELECT 1".
         */
        public void filter(String text) {
            if (text.isEmpty()) {
                rows.clear();
                rows.addAll(copy);
                filtered = false;
            } else {
                rows.clear();

                for (int i = 0; i < copy.size(); i++) {
                    if (StringUtils.containsIgnoreCase(copy.get(i).query, text) || StringUtils.containsIgnoreCase(copy.get(i).date, text) || StringUtils.containsIgnoreCase(copy.get(i).database, text))
                        rows.add(copy.get(i));
                }
                filtered = true;
            }
            // Rebinds all visible rows, which also picks up expand and order changes made
            // elsewhere.
            notifyDataSetChanged();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            Item row = null;
            /**
             * Set to the holder itself by onBind.
             */
            ItemViewHolder holder;
            private View itemView;
            private ImageView drag = null;
            TextView query;
            TextView database;
            TextView date;
            ImageView button;
            ImageView expand;
            ItemViewHolder(View view) {
                super(view);
                itemView = view;
                query = itemView.findViewById(R.id.query);
                database = itemView.findViewById(R.id.database);
                date = itemView.findViewById(R.id.date);
                button = itemView.findViewById(R.id.imageView);
                drag = itemView.findViewById(R.id.drag);
                expand = itemView.findViewById(R.id.expand);

                // Toggles the views and the entry's flag directly without rebinding. The flag
                // stays in the Item, so later binds show the same state.
                expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (row.expand) {
                            query.setVisibility(View.GONE);
                            database.setVisibility(View.GONE);
                            expand.setImageResource(R.drawable.ic_expand_more_24px);
                            row.expand = false;
                        }
                        else {
                            query.setVisibility(View.VISIBLE);
                            database.setVisibility(View.VISIBLE);
                            expand.setImageResource(R.drawable.ic_expand_less_24px);
                            row.expand = true;
                        }
                    }
                });

                View.OnClickListener listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // When Common.touchListener is 0, or when the icon itself is tapped, a
                        // popup menu opens. Otherwise a tap on the row returns the entry at once,
                        // unless the activity is standalone.
                        if (Common.touchListener == 0 || v.getId() == R.id.imageView) {
                            PopupMenu popup = new PopupMenu(button.getContext(), button);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                AlertDialog.Builder alert;

                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.history_delete:
                                            alert = new AlertDialog.Builder(HistoryActivity.this)
                                                    .setMessage(getString(R.string.do_you_want_to_delete));
                                            // The index is captured when the menu item is chosen,
                                            // so confirming deletes the entry that was tapped at
                                            // that moment.
                                            int index = row.index;
                                            alert.setPositiveButton(Common.getString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    dropReal(index);
                                                }
                                            });
                                            alert.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog = alert.show();
                                            Common.setDialogButtonColor(dialog, HistoryActivity.this,false);
                                            break;
                                        case R.id.history_select:
                                            Intent intent = new Intent();
                                            intent.putExtra("database", row.database);
                                            intent.putExtra("query", row.query);
                                            // Returns the chosen database and query to the caller
                                            // and closes the history.
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                            break;
                                    }
                                    return true;
                                }
                            });
                            popup.inflate(R.menu.history_item_menu);
                            popup.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
                            // In standalone mode there is no caller to return to, and the first
                            // menu item is disabled.
                            if (standalone)
                                popup.getMenu().getItem(0).setEnabled(false);
                            popup.show();
                        }
                        else if (!standalone){
                            Intent intent = new Intent();
                            intent.putExtra("database", row.database);
                            intent.putExtra("query", row.query);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            }

            /**
             * Removes the entry from the full list by its index, rebuilds the shown rows, and
             * marks the history for saving on pause.
             */
            void dropReal(int index) {
                adapter.removeItem(index);
                applyFilter();
                dirty = true;
            }

            /**
             * Sets the texts and visibility from the Item each time, so a recycled view does not
             * keep the state of the row it showed before.
             */
            void onBind(ItemViewHolder holder, final Item row) {
                this.holder = holder;
                this.row = row;

                query.setText(this.row.query);
                database.setText(this.row.database);
                date.setText(this.row.date);
                if (this.row.expand) {
                    query.setVisibility(View.VISIBLE);
                    database.setVisibility(View.VISIBLE);
                    expand.setImageResource(R.drawable.ic_expand_less_24px);
                }
                else {
                    query.setVisibility(View.GONE);
                    database.setVisibility(View.GONE);
                    expand.setImageResource(R.drawable.ic_expand_more_24px);
                }
            }
        }
    }
}
