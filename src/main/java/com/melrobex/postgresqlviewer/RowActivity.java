/*
 * Shows one database row as a searchable list of column and value pairs, and exports that row to a
 * JSON, CSV or HTML file the user picks. onCreate reads two parallel lists from BigBundle, loads
 * them into the adapter's master lists, and then runs the current filter so the visible lists get
 * filled. The search view keeps filterString and the adapter's visible lists in step. Export runs
 * from a format dialog, to a system create-document picker under a per-format request code, to
 * onActivityResult, which starts the matching AsyncTask to write the chosen Uri off the main
 * thread. The tasks report the result with a snackbar or a toast.
 */
package com.melrobex.postgresqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.opencsv.CSVWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RowActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Created in onCreate with the theme's primary text color; holds the master copy of the row
     * and the filtered entries that are shown.
     */
    RecyclerAdapter adapter;
    /**
     * Last search text; it is restored from saved state and reapplied both in onCreate and when
     * the options menu rebuilds the search view.
     */
    String filterString;
    /**
     * Stays null until onCreateOptionsMenu runs, so onSaveInstanceState saves a filter only after
     * the menu exists.
     */
    SearchView searchView;
    /**
     * Parallel lists: rows holds the cell values and columns the column names, so value i belongs
     * to column i. The adapter load and all three exports index them this way.
     */
    ArrayList<String> rows, columns;
    /**
     * Keeps the format chooser so onDestroy can dismiss it if it is still showing.
     */
    AlertDialog dialog = null;
    private AdView mAdView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before it is attached, so resources resolved by this activity use
        // the adjusted context.
        super.attachBaseContext(Common.applyScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_row);

        Common.applyKeepScreen(this);

        int textColor = Common.getThemeColor(this, android.R.attr.textColorPrimary);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String table = intent.getStringExtra("title");
        getSupportActionBar().setTitle(Common.getString(table));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        adapter = new RecyclerAdapter(textColor);
        recyclerView.setAdapter(adapter);

        // On first launch the lists come from the launching extras. After recreation they come
        // from the copies onSaveInstanceState put in BigBundle, and the filter comes from the
        // saved Bundle.
        if (savedInstanceState == null) {
            rows = BigBundle.getStringArrayListExtra("row_rows");
            columns = BigBundle.getStringArrayListExtra("row_columns");
        } else {
            rows = BigBundle.getStringArrayList("row_rows");
            columns = BigBundle.getStringArrayList("row_columns");
            filterString = savedInstanceState.getString("filter");
        }

        // Loops over rows.size() and reads columns by the same index, so columns must be at least
        // as long as rows.
        for (int count = 0; count < rows.size(); count++) {
            adapter.addItem(columns.get(count), rows.get(count));
        }

        // addItem fills only the adapter's master copies, so nothing shows until filter copies
        // entries into the visible lists; a null filter shows them all.
        applyFilter();

        mAdView = findViewById(R.id.adView);
        // Premium users get no ad view at all; otherwise Common decides how the ad is shown.
        if (Billing.premiumPurchased) {
            mAdView.setVisibility(View.GONE);
        } else {
            Common.applyRewardTime(this, mAdView);
        }

        Common.applyIM(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a format dialog that is still open so it does not outlive the destroyed
        // activity window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Treats a null filter the same as an empty one: the adapter then shows every column.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lists go into BigBundle rather than outState; onCreate reads them back under the
        // same keys when savedInstanceState is non-null.
        BigBundle.putStringArrayList("row_rows", rows);
        BigBundle.putStringArrayList("row_columns", columns);
        if (searchView != null) {
            // Reads the live query text, which is what onQueryTextChange last stored in
            // filterString.
            outState.putString("filter", searchView.getQuery().toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.row_menu, menu);

        MenuItem item = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) item.getActionView();
        if (searchView != null) {
            // A non-empty restored filter expands the search view and puts the text back without
            // submitting. clearFocus keeps the field from taking focus.
            if (filterString != null && !filterString.isEmpty()) {
                searchView.setIconified(false);
                searchView.clearFocus();
                searchView.setQuery(filterString, false);
            }
            // The listener is attached only after setQuery, so restoring the text does not call
            // onQueryTextChange again; the list was already filtered in onCreate.
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterString = newText;
        adapter.filter(newText);
        // Returning false leaves the SearchView's default handling in place; the filtering is
        // already done here.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filterString = query;
        adapter.filter(query);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than export, including the toolbar's up arrow, closes the activity.
        if (item.getItemId() == R.id.row_export) {
            export();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result Intent carries no Uri, so there is nothing to write.
        if (data == null) {
            return;
        }

        // Request codes match the save methods: 999 is JSON from saveQuery, 993 is CSV from
        // saveCSV, and 990 is HTML from saveHTML.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            ExportTask exportTask = new ExportTask(uri);
            exportTask.execute();
        } else if (requestCode == 993 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            CSVExportTask exportTask = new CSVExportTask(uri);
            exportTask.execute();
        } else if (requestCode == 990 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            HTMLExportTask exportTask = new HTMLExportTask(uri);
            exportTask.execute();
        }
    }

    void export() {
        // The position of each name is the index that the switch below maps to a save method, so
        // the two orders must stay in step.
        final String[] formats = {"JSON", "CSV", "HTML"};

        int accentColor = Common.getThemeColor(this, android.R.attr.colorAccent);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(Common.getString(getString(R.string.select_format)));
        builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
        // Tapping a format starts its save flow at once and closes the dialog; item 0 is
        // pre-checked but runs only when tapped.
        builder.setSingleChoiceItems(formats, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        saveQuery();
                        break;
                    case 1:
                        saveCSV();
                        break;
                    case 2:
                        saveHTML();
                        break;
                }
                dialog.dismiss();
            }
        });

        // The negative button can be fetched only after show(), because the dialog builds its
        // buttons then.
        dialog = builder.show();
        final Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonCancel.setTextColor(accentColor);
    }

    void saveQuery() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String ext = ".json";
            // The suggested name is "row_" plus the local time in yyyyMMdd_HHmmss form plus
            // ".json"; the user may still change it in the picker.
            String outFile = "row_" + df.format(new Date()) + ext;
            intent.putExtra(Intent.EXTRA_TITLE, outFile);
            startActivityForResult(intent, 999);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(RowActivity.this, e.getMessage());
        }
    }

    void saveCSV() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/comma-separated-values");
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String ext = ".csv";
            // Builds the same time-stamped name as saveQuery, but with a ".csv" extension and a
            // CSV MIME type.
            String outFile = "row_" + df.format(new Date()) + ext;
            intent.putExtra(Intent.EXTRA_TITLE, outFile);
            startActivityForResult(intent, 993);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(RowActivity.this, e.getMessage());
        }
    }

    void saveHTML() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/html");
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String ext = ".html";
            // Builds the same time-stamped name with a ".html" extension; the result comes back
            // under request code 990.
            String outFile = "row_" + df.format(new Date()) + ext;
            intent.putExtra(Intent.EXTRA_TITLE, outFile);
            startActivityForResult(intent, 990);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(RowActivity.this, e.getMessage());
        }
    }

    /**
     * Keeps the full row in columnsCopy and valuesCopy, which only addItem fills. columns and
     * values are the visible subset, rebuilt by filter. Views and the item count read only the
     * visible lists.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {

        private final ArrayList<String> columns = new ArrayList<>();
        private final ArrayList<String> values = new ArrayList<>();
        private final ArrayList<String> columnsCopy = new ArrayList<>();
        private final ArrayList<String> valuesCopy = new ArrayList<>();
        private final int color;

        RecyclerAdapter(int color) {
            this.color = color;
        }

        @Override
        public RecyclerAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.row_item, parent, false);
            TextView column = v.findViewById(R.id.column);
            // Sets the column label color once, when the view is made; recycled holders keep it.
            column.setTextColor(color);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerAdapter.ItemViewHolder viewHolder, int position) {
            viewHolder.onBind(this.columns.get(position), this.values.get(position));
        }

        @Override
        public int getItemCount() {
            // The visible count comes from the filtered values list, not from the master copies.
            return this.values.size();
        }

        /**
         * Appends only to the master lists and does not notify the view; the caller must call
         * filter afterwards.
         */
        void addItem(String column, String value) {
            this.columnsCopy.add(column);
            this.valuesCopy.add(value);
        }

        /**
         * An empty text restores every entry. Otherwise it keeps the entries whose column name or
         * value contains the text, ignoring case. For example, "ID" keeps a column named
         * "user_id". A null value is matched as "" but stays null in the list, and
         * containsIgnoreCase never matches a null column name.
         */
        public void filter(String text) {
            if (text.isEmpty()) {
                columns.clear();
                columns.addAll(columnsCopy);
                values.clear();
                values.addAll(valuesCopy);
            } else {
                columns.clear();
                values.clear();

                for (int i = 0; i < columnsCopy.size(); i++) {
                    String column = columnsCopy.get(i);
                    String value = valuesCopy.get(i);

                    if (value == null) {
                        value = "";
                    }

                    if (StringUtils.containsIgnoreCase(column, text) || StringUtils.containsIgnoreCase(value, text)) {
                        columns.add(columnsCopy.get(i));
                        values.add(valuesCopy.get(i));
                    }
                }
            }
            // The whole visible list may change, so the adapter redraws every item.
            notifyDataSetChanged();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private View itemView;
            private TextView column = null, value = null;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.column = this.itemView.findViewById(R.id.column);
                this.value = this.itemView.findViewById(R.id.value);
            }

            void onBind(String column, String value) {
                this.column.setText(column);
                this.value.setText(value);
            }
        }

    }

    /**
     * Writes the row as a single JSON object that maps each column name to its value.
     */
    public class ExportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        Uri uri;
        OutputStream output = null;

        ExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // Locks the screen orientation so a rotation cannot recreate the activity while the
            // task runs; onPostExecute unlocks it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(RowActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Mode "wt" truncates the target, so any bytes already in the chosen document are
                // replaced.
                output = getApplicationContext().getContentResolver().openOutputStream(uri, "wt");
                JSONObject json = new JSONObject();
                for (int i = 0; i < rows.size(); i++) {
                    // With repeated column names, the later value replaces the earlier one. A null
                    // value removes the key from the JSONObject, so null cells do not appear in
                    // the file.
                    json.put(columns.get(i), rows.get(i));
                    // Checked after each column so that leaving the activity stops the export
                    // early; the message then counts as the error.
                    if (isFinishing()) {
                        throw new Exception(getString(R.string.activity_is_finishing));
                    }
                }
                IOUtils.write(json.toString().getBytes(), output);
            } catch (Exception | OutOfMemoryError ex) {
                buffer.append(ex.getMessage());
                ex.printStackTrace();
            } finally {
                // The stream is closed whether the write worked or failed; a failure to close is
                // only logged.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Once the activity is finishing, no dialog, orientation or message call is made.
            if (isFinishing()) {
                return;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // An empty buffer means success. The snackbar count is rows.size(), the number of
            // values written.
            if (buffer.length() == 0) {
                View view = findViewById(R.id.coordinator);
                Common.snackbar(getApplicationContext(), rows.size() + getString(R.string.columns_exported), view);
            } else {
                Common.toast(RowActivity.this, buffer.toString());
            }
        }
    }

    /**
     * Writes the row as CSV: one record of column names, then one record of values in the same
     * order.
     */
    public class CSVExportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        Uri uri;
        OutputStream output = null;

        CSVExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(RowActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                output = getContentResolver().openOutputStream(uri, "wt");
                CSVWriter writer = new CSVWriter(new OutputStreamWriter(output));
                // An empty array passed to toArray makes it return a String[] sized to the list.
                String[] arr1D = new String[]{};
                writer.writeNext(columns.toArray(arr1D));
                writer.writeNext(rows.toArray(arr1D));
                // Unlike the JSON loop, this check runs once, after both records are written.
                if (isFinishing()) {
                    throw new Exception(getString(R.string.activity_is_finishing));
                }
                // Closing the CSVWriter flushes the buffered text through the OutputStreamWriter
                // to the document before finally closes the stream.
                writer.close();
            } catch (Exception | OutOfMemoryError ex) {
                buffer.append(ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (buffer.length() == 0) {
                View view = findViewById(R.id.coordinator);
                Common.snackbar(getApplicationContext(), rows.size() + getString(R.string.columns_exported), view);
            } else {
                Common.toast(RowActivity.this, buffer.toString());
            }
        }
    }

    /**
     * Writes the row as a standalone HTML page: a table of column headers and one row of cells,
     * styled by the embedded CSS.
     */
    public class HTMLExportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        Uri uri;
        OutputStream output = null;
        /**
         * Inlined into the page's style element, so the exported file needs no outside stylesheet.
         */
        String css = "table {\n" +
                "width:100%;\n" +
                "table-layout:fixed;\n" +
                "overflow-wrap:break-word;\n" +
                "border-collapse:separate;\n" +
                "border:solid black 1px;\n" +
                "border-radius:6px;\n" +
                "-moz-border-radius:6px;\n" +
                "margin:5px;\n" +
                "}\n" +
                "\n" +
                "td, th {\n" +
                "border-left:solid black 1px;\n" +
                "border-top:solid black 1px;\n" +
                "font-size:small;\n" +
                "font-family:sans-serif;\n" +
                "text-overflow:ellipsis;" +
                "overflow:hidden;" +
                "white-space:pre-wrap;\n" +
                "}\n" +
                "\n" +
                "th {\n" +
                "border-top:none;\n" +
                "}\n" +
                "\n" +
                "td:first-child, th:first-child {\n" +
                "border-left:none;\n" +
                "}\n" +
                "\n" +
                "html {\n" +
                "-webkit-text-size-adjust:none;" +
                "-moz-text-size-adjust:none;" +
                "-ms-text-size-adjust:none;\n" +
                "}\n";

        HTMLExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(RowActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                output = getContentResolver().openOutputStream(uri, "wt");
                StringBuffer body = new StringBuffer();
                body.append("<!DOCTYPE html>\n");
                body.append("<html>\n");
                body.append("<head>\n");
                body.append("<meta charset=\"UTF-8\">\n");
                body.append("<style>\n");
                body.append(css);
                body.append("</style>\n");
                body.append("</head>\n");
                body.append("<body>\n");
                // With no columns, the page has an empty body and no table.
                if (columns.size() > 0) {
                    body.append("<table>\n");
                    for (int i = 0; i < columns.size(); i++) {
                        body.append("<th>");
                        // Column names are HTML-escaped so characters such as < or & show as text
                        // and do not become markup.
                        body.append(Html.escapeHtml(columns.get(i)));
                        body.append("</th>\n");
                    }
                    // The row's values form a single table row, one cell per value, in column
                    // order.
                    if (rows.size() > 0) {
                        body.append("<tr>\n");
                        for (int i = 0; i < rows.size(); i++) {
                            body.append("<td>");
                            // A null cell is written as the literal text NULL, so it stays
                            // distinct from an empty string, which gives an empty cell.
                            if (rows.get(i) == null) {
                                body.append("NULL");
                            } else {
                                body.append(Html.escapeHtml(rows.get(i)));
                            }
                            body.append("</td>\n");
                            // Checked after each cell so the export stops if the activity is
                            // closing; nothing is written because the page is still only in
                            // memory.
                            if (isFinishing()) {
                                throw new Exception(getString(R.string.activity_is_finishing));
                            }
                        }
                        body.append("</tr>\n");
                    }
                    body.append("</table>\n");
                }
                body.append("</body>\n");
                body.append("</html>");
                // The whole page is built in memory first and written in one call, so an abort
                // before this point leaves the document truncated by "wt" and empty.
                IOUtils.write(body.toString().getBytes(), output);
            } catch (Exception | OutOfMemoryError ex) {
                buffer.append(ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // The same success check as the other exports: an empty buffer shows the exported
            // count, and anything else shows the error text.
            if (buffer.length() == 0) {
                View view = findViewById(R.id.coordinator);
                Common.snackbar(getApplicationContext(), rows.size() + getString(R.string.columns_exported), view);
            } else {
                Common.toast(RowActivity.this, buffer.toString());
            }
        }
    }

}
