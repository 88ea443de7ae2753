/*
 * Lists one name per result row of a query run through the shared MySQL object; the type extra
 * selects which column holds the name, with triggers, columns, indexes and constraints handled.
 * onStart runs QueryTask once for a new instance. Its background step queries and sorts the rows,
 * and onPostExecute swaps in the new columns and rows, rebuilds the adapter's items and reapplies
 * the search filter. The adapter keeps a master list and a filtered display list: search filters,
 * menu items sort, and long-press drag reorders only while unfiltered. On recreation the fetched
 * data and the displayed order come back through BigBundle instead of a new query.
 */
package com.melrobex.postgresqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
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

public class ColumnActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Set once data exists, whether restored or loaded, so onStart queries only on the first start
     * and not on every return from another activity.
     */
    boolean savedState = false;
    /**
     * Falls back to getNullInstance when getInstance returns null, so the tasks always have an
     * object to call.
     */
    MySQL mysql = null;
    /**
     * filterString holds the last search text; it is restored from the bundle, reapplied in
     * onCreate and pushed back into the search view in onCreateOptionsMenu.
     */
    String database, query, title, type, filterString;
    ArrayList<String> columns = new ArrayList<>();
    /**
     * Full result rows; each Item.index points into this list, so it must be replaced together
     * with the adapter's items.
     */
    ArrayList<ArrayList<String>> rows = new ArrayList<>();
    RecyclerAdapter adapter;
    SearchView searchView;
    /**
     * Item.index values in master-list order, rebuilt in onSaveInstanceState and read back on
     * restore.
     */
    ArrayList<Integer> orders = new ArrayList<>();
    /**
     * Last message dialog opened by a task, kept so onDestroy can dismiss it.
     */
    AlertDialog dialog = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Common.applyScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_column);
        Common.applyKeepScreen(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int color = Common.getThemeColor(this, android.R.attr.textColorPrimary);

        mysql = MySQL.getInstance();
        if (mysql == null) {
            mysql = MySQL.getNullInstance();
        }

        RecyclerView recycler = findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new RecyclerAdapter(color);
        recycler.setAdapter(adapter);

        // Restored lists are read from BigBundle under keys prefixed with the type, while plain
        // strings come from the bundle itself.
        if (savedInstanceState != null) {
            savedState = true;
            database = savedInstanceState.getString("database");
            query = savedInstanceState.getString("query");
            title = savedInstanceState.getString("title");
            type = savedInstanceState.getString("type");
            columns = BigBundle.getStringArrayList(type+"_columns");
            rows = BigBundle.getSerializable(type+"_rows");
            orders = BigBundle.getIntegerArrayList(type+"_orders");
            filterString = savedInstanceState.getString("filter");
            // Rebuilds the master list in the saved order, each Item keeping its original row
            // index. For example, orders [2, 0, 1] adds rows 2, 0 and 1 in that order with indexes
            // 2, 0 and 1. The name column is 2 for triggers and indexes, 3 for columns, and for
            // constraints 1 when the first column is "oid", else 0; an unhandled type adds
            // nothing.
            for (int i = 0; i < orders.size(); ++i) {
                switch (type) {
                    case "triggers":
                        adapter.addItem(rows.get(orders.get(i)).get(2), orders.get(i));
                        break;
                    case "columns":
                        adapter.addItem(rows.get(orders.get(i)).get(3), orders.get(i));
                        break;
                    case "indexes":
                        adapter.addItem(rows.get(orders.get(i)).get(2), orders.get(i));
                        break;
                    case "constraints":
                        if (columns.get(0).equals("oid")) {
                            adapter.addItem(rows.get(orders.get(i)).get(1), orders.get(i));
                        } else {
                            adapter.addItem(rows.get(orders.get(i)).get(0), orders.get(i));
                        }
                        break;
                }
            }
            // The display list starts empty, so the filter must run here; a null or empty filter
            // copies every item.
            applyFilter();
        } else {
            Intent intent = getIntent();

            database = intent.getStringExtra("database");
            query = intent.getStringExtra("query");
            title = intent.getStringExtra("title");
            type = intent.getStringExtra("type");
        }

        getSupportActionBar().setTitle(Common.getString(title));

        // Enables long-press vertical dragging; the adapter keeps a reference to the helper.
        ItemTouchHelper.Callback callback = new ColumnTouchHelper(adapter, getApplicationContext());
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recycler);
        adapter.setTouchHelper(touchHelper);

        Common.applyIM(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-open message dialog when the activity goes away; the field is cleared
        // only when the dialog was showing.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("database", database);
        outState.putString("query", query);
        outState.putString("title", title);
        outState.putString("type", type);
        // Only the strings go into outState; the result lists are handed to BigBundle under
        // type-prefixed keys.
        BigBundle.putStringArrayList(type+"_columns", columns);
        BigBundle.putSerializable(type+"_rows", rows);

        // Order is taken from the master list, not the filtered one, so hidden items also keep the
        // position a sort or drag gave them.
        orders.clear();
        ArrayList<Item> list = adapter.getList();
        for (int i = 0; i < list.size(); i++) {
            orders.add(list.get(i).index);
        }
        BigBundle.putIntegerArrayList(type+"_orders", orders);
        // The filter is saved only once the options menu has created the search view.
        if (searchView != null) {
            outState.putString("filter", searchView.getQuery().toString());
        }
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
        // Restored instances keep their restored data; only a fresh instance queries here.
        if (savedState == false) {
            reload();
            savedState = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.column_menu, menu);
        // Restoring expands the search view, drops focus and sets the text without submitting. The
        // listener is attached afterwards, so this does not call filter again; onCreate already
        // applied it.
        searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        if (searchView != null) {
            if (filterString != null) {
                if (filterString.isEmpty() == false) {
                    searchView.setIconified(false);
                    searchView.clearFocus();
                    searchView.setQuery(filterString, false);
                }
            }
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Both sort items are disabled while the master list is empty.
            if (adapter.getList().size() == 0) {
                menu.findItem(R.id.column_sort_ascending).setEnabled(false);
                menu.findItem(R.id.column_sort_descending).setEnabled(false);
            } else {
                menu.findItem(R.id.column_sort_ascending).setEnabled(true);
                menu.findItem(R.id.column_sort_descending).setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Change and submit both store the text and filter; returning false leaves SearchView's
        // default handling in place.
        filterString = s;
        filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        filterString = s;
        filter(s);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Any id not listed, including the home/up button, falls to the default branch and
            // finishes the activity.
            case R.id.column_query:
                Intent intent = new Intent(getApplicationContext(), QueryActivity.class);
                intent.putExtra("database", database);
                intent.putExtra("query", query);
                startActivity(intent);
                break;
            case R.id.column_reload:
                reload();
                break;
            case R.id.column_sort_ascending:
                sort(true);
                break;
            case R.id.column_sort_descending:
                sort(false);
                break;
            default:
                finish();
                break;
        }
        return true;
    }

    /**
     * A null filterString is treated as the empty query, which shows every item.
     */
    void applyFilter() {
        if (filterString != null) {
            filter(filterString);
        } else {
            filter("");
        }
    }

    public void filter(String s) {
        adapter.filter(s);
    }

    void reload(){
        // A new task is created on each call, since an AsyncTask instance can be executed only
        // once.
        QueryTask task = new QueryTask(database, query);
        task.execute();
    }

    /**
     * i is Item.index, the position in rows, so the detail screen gets the matching result row
     * together with the column headers.
     */
    void columnStatus(String name, int i) {
        Intent intent = new Intent(getApplicationContext(), RowActivity.class);
        intent.putExtra("title", name);
        BigBundle.putStringArrayListExtra("row_rows", rows.get(i));
        BigBundle.putStringArrayListExtra("row_columns", columns);
        startActivity(intent);
    }

    /**
     * Schema and table go through Common.escapeString and are placed inside double quotes in a
     * regclass cast; the trigger name goes through Common.escapeLiteral inside single quotes. The
     * query returns one value, which ViewTask shows in RowActivity under the trigger name.
     */
    void triggerScript(String schema, String name, String table) {
        String schema2 = Common.escapeString(schema);
        String table2 = Common.escapeString(table);
        String name2 = Common.escapeLiteral(name);
        String query = "select pg_get_triggerdef((select oid from pg_trigger where tgrelid = (select '\"" + schema2 + "\".\"" + table2 + "\"'::regclass::oid) and tgname = '" + name2 + "'))";
        ViewTask task = new ViewTask(database, query, name);
        task.execute();
    }

    /**
     * Sorts the master list in place by name with String.compareTo, which is case-sensitive:
     * "Zeta" sorts before "alpha". Item.index is untouched, so items still map to their rows.
     * applyFilter then rebuilds the display list; on an exception, such as a null name, the toast
     * shows its message instead.
     */
    void sort(boolean direction) {
        ArrayList<Item> list = adapter.getList();
        String msg;
        if (direction) {
            msg = getString(R.string.sort_ascending);
        } else {
            msg = getString(R.string.sort_descending);
        }
        try {
            Collections.sort(list, (Item item1, Item item2) -> {
                String name1 = item1.name;
                String name2 = item2.name;
                if (direction) {
                    return name1.compareTo(name2);
                } else {
                    return name2.compareTo(name1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            msg = e.getMessage();
        }
        applyFilter();
        Common.toast(this, msg);
    }

    /**
     * name is the displayed text; index is the position of the source row in rows and stays fixed
     * when items are reordered.
     */
    class Item {
        String name = null;
        int index = 0;
    }

    /**
     * copy is the master list in user order; rows is the displayed subset rebuilt by filter. Both
     * hold the same Item objects.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
        ArrayList<Item> rows = new ArrayList<>();
        ArrayList<Item> copy = new ArrayList<>();
        int color = 0;
        /**
         * True while a non-empty query is applied; ColumnTouchHelper reads it to turn dragging
         * off.
         */
        boolean filtered = false;
        ItemTouchHelper touchHelper = null;

        RecyclerAdapter(int color) {
            this.color = color;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            Item row = null;
            ItemViewHolder holder;
            private View itemView;
            ImageView button;
            private ImageView drag = null;

            ItemViewHolder(View view) {
                super(view);
                itemView = view;
                name = itemView.findViewById(R.id.textView);
                button = itemView.findViewById(R.id.imageView);
                drag = itemView.findViewById(R.id.drag);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // The popup appears when Common.touchListener is 0 or the image button
                        // itself was tapped; otherwise a tap on the row opens the detail screen
                        // directly.
                        if (Common.touchListener == 0 || v.getId() == R.id.imageView) {
                            PopupMenu menu = new PopupMenu(button.getContext(), button);
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        // Both status items open the row detail; trigger_script
                                        // passes result columns 1, 2 and 6 of the underlying row
                                        // as schema, name and table.
                                        case R.id.column_status:
                                        case R.id.trigger_status:
                                            columnStatus(row.name, row.index);
                                            break;
                                        case R.id.trigger_script:
                                            triggerScript(ColumnActivity.this.rows.get(row.index).get(1), ColumnActivity.this.rows.get(row.index).get(2), ColumnActivity.this.rows.get(row.index).get(6));
                                            break;
                                    }
                                    return true;
                                }
                            });
                            // The popup menu resource depends on the type; an unhandled type shows
                            // an empty menu.
                            switch (type) {
                                case "triggers":
                                    menu.inflate(R.menu.trigger_item_menu);
                                    break;
                                case "columns":
                                case "indexes":
                                case "constraints":
                                    menu.inflate(R.menu.column_item_menu);
                                    break;
                            }
                            menu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(menu.getMenu(), true);
                            menu.show();
                        } else {
                            columnStatus(row.name, row.index);
                        }
                    }
                };
                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            }

            /**
             * The listener is built once per holder, so it acts on whichever Item was bound most
             * recently.
             */
            void onBind(ItemViewHolder holder, Item item) {
                this.holder = holder;
                row = item;
                name.setText(row.name);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Text color is set once per created view, not on each bind.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
            TextView mTextView = itemView.findViewById(R.id.textView);
            mTextView.setTextColor(color);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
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
         * The index is the current master-list size, which equals the row position only when items
         * are added once per row, in order, after clear, as QueryTask does.
         */
        void addItem(String name) {
            Item item = new Item();
            item.name = name;
            item.index = copy.size();
            copy.add(item);
        }

        /**
         * Used on restore, where the saved index is kept as given.
         */
        void addItem(String name, int index) {
            Item item = new Item();
            item.name = name;
            item.index = index;
            copy.add(item);
        }

        void clear() {
            copy.clear();
        }

        /**
         * Moves the item at i to j by adjacent swaps, shifting the ones between by one. For i=1,
         * j=3: [a,b,c,d] becomes [a,c,b,d], then [a,c,d,b]. The same positions are applied to copy
         * and rows, which line up only while unfiltered; dragging is allowed only then.
         */
        void swap(int i, int j) {
            if (i < j) {
                while (i < j) {
                    Collections.swap(copy, i, i + 1);
                    Collections.swap(rows, i, i + 1);
                    i++;
                }
            } else {
                while (i > j) {
                    Collections.swap(copy, i, i - 1);
                    Collections.swap(rows, i, i - 1);
                    i--;
                }
            }
        }

        ArrayList<Item> getList() {
            return copy;
        }

        /**
         * Rebuilds the display list from copy in master order: all items for an empty query,
         * otherwise names containing the query regardless of case, so "id" matches both "user_id"
         * and "ID". notifyDataSetChanged then refreshes every row.
         */
        public void filter(String query) {
            if (query.isEmpty()) {
                rows.clear();
                rows.addAll(copy);
                this.filtered = false;
            } else {
                rows.clear();
                for (int i = 0; i < copy.size(); i++) {
                    if (StringUtils.containsIgnoreCase(copy.get(i).name, query)) {
                        rows.add(copy.get(i));
                    }
                }
                this.filtered = true;
            }
            notifyDataSetChanged();
        }
    }

    public class ColumnTouchHelper extends ItemTouchHelper.SimpleCallback {
        private final RecyclerAdapter adapter;
        Context context = null;

        public ColumnTouchHelper(RecyclerAdapter adapter, Context context) {
            // Drag directions are up and down; no swipe directions are given.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            this.adapter = adapter;
            this.context = context;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Reorders both adapter lists, then reports the move so RecyclerView animates it;
            // returning true accepts the move.
            adapter.swap(source.getAdapterPosition(), target.getAdapterPosition());
            adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // While a filter is active no movement is allowed, since display positions would not
            // match master-list positions in swap.
            if (adapter.filtered == false) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            } else {
                return makeMovementFlags(0, 0);
            }
        }
    }

    /**
     * Results are collected in columns2 and rows2, so the activity's lists change only after a
     * successful query.
     */
    public class QueryTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        ArrayList<String> columns2 = new ArrayList<>();
        ArrayList<ArrayList<String>> rows2 = new ArrayList<>();
        String database, query;

        QueryTask(String database, String query) {
            this.database = database;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            // Locking orientation keeps a rotation from recreating the activity while the query
            // runs; onPostExecute sets it back to unspecified.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(ColumnActivity.this, R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The progress dialog's visibility serves as the cancel flag: if it was dismissed
            // before the ping or after it, the query is skipped and a cancellation message is
            // recorded. When ping returns false, nothing more is added here.
            if (isFinishing() == false && pd.isShowing()) {
                if (Common.ping(ColumnActivity.this, buffer, mysql)) {
                    if (pd.isShowing()) {
                        mysql.mysql_query(database, query, columns2, rows2, buffer);
                        // Sorting happens only when the query left the buffer empty. Triggers and
                        // indexes sort on column 2, and constraints on 1 or 0 depending on an
                        // "oid" first column. Columns keep query order.
                        if (buffer.length() == 0) {
                            switch (type) {
                                case "triggers":
                                case "indexes":
                                    Common.sort(rows2, 2, buffer);
                                    break;
                                case "constraints":
                                    if (columns2.get(0).equals("oid")) {
                                        Common.sort(rows2, 1, buffer);
                                    } else {
                                        Common.sort(rows2, 0, buffer);
                                    }
                                    break;
                            }
                        }
                    } else {
                        buffer.append("Statement cancelled due to client request");
                    }
                }
            } else {
                buffer.append("Statement cancelled due to client request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A finishing activity returns here without touching any views.
            if (isFinishing()) {
                return;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // An empty buffer means success; any text in it is an error or cancellation message.
            if (buffer.length() == 0) {
                // Both lists are replaced before the items are rebuilt with addItem(name), so
                // indexes 0 to n-1 match the new rows.
                columns = columns2;
                rows = rows2;
                adapter.clear();
                for (int i = 0; i < rows.size(); ++i) {
                    switch (type) {
                        case "columns":
                            adapter.addItem(rows.get(i).get(3));
                            break;
                        case "triggers":
                            adapter.addItem(rows.get(i).get(2));
                            break;
                        case "constraints":
                            if (columns.get(0).equals("oid")) {
                                adapter.addItem(rows.get(i).get(1));
                            } else {
                                adapter.addItem(rows.get(i).get(0));
                            }
                            break;
                        case "indexes":
                            adapter.addItem(rows.get(i).get(2));
                            break;
                    }
                }
                applyFilter();
                View coordinator = findViewById(R.id.coordinator);
                // The snackbar text is the row count followed by the rows_selected string.
                Common.snackbar(getApplicationContext(), rows.size() + getString(R.string.rows_selected), coordinator);
            } else {
                // Errors go to a dialog kept in the field so onDestroy can dismiss it.
                dialog = Common.toastl(ColumnActivity.this, buffer.toString());
            }
        }
    }

    /**
     * Its own columns and rows fields shadow the activity's, so running it leaves the listed data
     * unchanged.
     */
    public class ViewTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        String database, query, title;

        ViewTask(String database, String query, String title) {
            this.database = database;
            this.query = query;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(ColumnActivity.this, R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            if (isFinishing() == false && pd.isShowing()) {
                if (Common.ping(ColumnActivity.this, buffer, mysql)) {
                    if (pd.isShowing()) {
                        // As in QueryTask, a dismissed progress dialog stands for cancellation
                        // before or after the ping.
                        mysql.mysql_query(database, query, columns, rows, buffer);
                    } else {
                        buffer.append("Statement cancelled due to client request");
                    }
                }
            } else {
                buffer.append("Statement cancelled due to client request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (buffer.length() == 0) {
                // Only the first result row is shown; an empty result gives the empty_set message
                // instead.
                if (rows.size() > 0) {
                    Intent intent = new Intent(ColumnActivity.this, RowActivity.class);
                    intent.putExtra("title", title);
                    BigBundle.putStringArrayListExtra("row_rows", rows.get(0));
                    BigBundle.putStringArrayListExtra("row_columns", columns);
                    startActivity(intent);
                } else {
                    dialog = Common.toastl(ColumnActivity.this, getString(R.string.empty_set));
                }
            } else {
                dialog = Common.toastl(ColumnActivity.this, buffer.toString());
            }
        }
    }
}
