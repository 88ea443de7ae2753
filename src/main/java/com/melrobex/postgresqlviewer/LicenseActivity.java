/*
 * Shows a searchable list of third-party license entries read from two raw resources: a metadata
 * file of "offset:length name" lines and a byte blob those offsets index into. load() parses the
 * lines, sorts them by name and hands each name and its text to the adapter. The adapter keeps a
 * full list and a visible list, and search text from the SearchView (or restored under "filter")
 * narrows the visible list. Tapping a row shows its text in a dialog, which is kept in a field so
 * onDestroy can dismiss it.
 */
package com.melrobex.postgresqlviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class LicenseActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    RecyclerAdapter adapter;
    /**
     * Current search text; null until restored or typed, and applyFilter treats null as empty so
     * every entry shows.
     */
    String filterString;
    SearchView searchView;
    /**
     * Holds only the dialog from the most recent row tap, because each tap overwrites it, so
     * onDestroy dismisses just that one.
     */
    AlertDialog dialog = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Common.applyScale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        Common.applyKeepScreen(this);

        int color = Common.getThemeColor(this, android.R.attr.textColorPrimary);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Common.getString(getString(R.string.open_source_licenses)));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter = new RecyclerAdapter(color));

        // The restored text is applied by load() through applyFilter, so it must be read before
        // load() runs and after the adapter exists.
        if (savedInstanceState != null) {
            filterString = savedInstanceState.getString("filter");
        }
        load();

        Common.applyIM(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * adapter.filter takes a non-null string, so null is mapped to "" here.
     */
    void applyFilter() {
        if (filterString != null) {
            adapter.filter(filterString);
        } else {
            adapter.filter("");
        }
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // searchView is null until the options menu is created; in that case no filter is saved.
        if (searchView != null) {
            savedInstanceState.putString("filter", searchView.getQuery().toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.license_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        // setQuery runs before the listener is attached, so restoring the text does not call
        // onQueryTextChange; load() has already applied the filter.
        if ((searchView = (SearchView) searchItem.getActionView()) != null) {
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
    public boolean onQueryTextChange(String filterString) {
        this.filterString = filterString;
        adapter.filter(filterString);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String filterString) {
        this.filterString = filterString;
        adapter.filter(filterString);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the activity.
        finish();
        return true;
    }

    void load() {
        try {
            InputStream is = getResources().openRawResource(R.raw.third_party_licenses);
            byte[] licenses = IOUtils.toByteArray(is);
            is.close();
            is = getResources().openRawResource(R.raw.third_party_license_metadata);
            byte[] metadata = IOUtils.toByteArray(is);
            is.close();
            // Each metadata line is "offset:length name", pointing into the licenses blob
            String[] lines = Arrays.stream(new String(metadata)
                    .split(System.lineSeparator())).distinct()
                    .toArray(String[]::new);
            // Sorts by the text after the first space, so "100:50 abc" comes before "0:100 zlib";
            // exact duplicate lines were already dropped by distinct().
            Arrays.sort(lines, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.substring(lhs.indexOf(' ') + 1).compareTo(
                            rhs.substring(rhs.indexOf(' ') + 1));
                }
            });
            // Example: "120:35 okhttp" gives index 6, name "okhttp", offset 120, length 35, and
            // copies bytes 120 to 154 of the blob. A line without a space or colon throws, and the
            // exception is handled below.
            for (int i = 0; i < lines.length; i++) {
                int index = lines[i].indexOf(' ');
                String packageName = lines[i].substring(index + 1);
                String pos = lines[i].substring(0, index);
                String[] tokens = pos.split(":");
                int offset = Integer.parseInt(tokens[0]);
                int length = Integer.parseInt(tokens[1]);
                adapter.addItem(packageName,
                        new String(Arrays.copyOfRange(licenses, offset, offset + length)));
            }
            // addItem only fills the full lists, so nothing is visible until this filter pass
            // copies entries into the visible lists.
            applyFilter();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
        /**
         * columns and values are the visible lists; the Copy lists hold every entry. Each pair of
         * lists stays index-aligned, so position i names and holds the same entry.
         */
        private final ArrayList<String> columns = new ArrayList<>();
        private final ArrayList<String> values = new ArrayList<>();
        private final ArrayList<String> columnsCopy = new ArrayList<>();
        private final ArrayList<String> valuesCopy = new ArrayList<>();
        private final int color;

        RecyclerAdapter(int color) {
            this.color = color;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View listItem = layoutInflater.inflate(R.layout.license_item, parent, false);
            TextView column = listItem.findViewById(R.id.column);
            // color is the theme's textColorPrimary, resolved once in onCreate.
            column.setTextColor(color);
            return new ItemViewHolder(listItem);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerAdapter.ItemViewHolder holder, int position) {
            holder.onBind(columns.get(position), values.get(position));
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Adds to the full lists without notifying; a later filter call makes the entry visible.
         */
        void addItem(String column, String value) {
            columnsCopy.add(column);
            valuesCopy.add(value);
        }

        /**
         * Rebuilds the visible lists from the full lists, matching only names and ignoring case:
         * "OK" keeps "okhttp". Empty text restores every entry in sorted order.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void filter(@NonNull String text) {
            if (text.isEmpty()) {
                columns.clear();
                columns.addAll(columnsCopy);
                values.clear();
                values.addAll(valuesCopy);
            } else {
                columns.clear();
                values.clear();
                for (int i = 0; i < columnsCopy.size(); i++) {
                    if (StringUtils.containsIgnoreCase(columnsCopy.get(i), text)) {
                        columns.add(columnsCopy.get(i));
                        values.add(valuesCopy.get(i));
                    }
                }
            }
            // The whole list may change, so a full refresh is used rather than per-item
            // notifications.
            notifyDataSetChanged();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private View itemView;
            private TextView column = null;
            /**
             * Set on every bind, so a recycled holder's click shows the text of the entry it
             * currently displays.
             */
            private String value = null;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                column = itemView.findViewById(R.id.column);

                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog returned by Common.toastl is stored in the activity so
                        // onDestroy can dismiss it if it is still showing.
                        dialog = Common.toastl(LicenseActivity.this, value);
                        if (value.startsWith("http://") || value.startsWith("https://")) {
                            TextView messageView = dialog.findViewById(android.R.id.message);
                            if (messageView != null) {
                                Linkify.addLinks(messageView, Linkify.WEB_URLS);
                            }
                        }
                    }
                });
            }

            void onBind(String column, String value) {
                this.column.setText(column);
                // The text is stored rather than displayed, because the row shows only the name
                // until it is tapped.
                this.value = value;
            }
        }
    }
}
