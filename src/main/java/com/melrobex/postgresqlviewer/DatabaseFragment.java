/*
 * Shows the databases of the current connection in a RecyclerView and lets the user filter, sort,
 * reload and open them in other activities. Queries run on the shared MySQL connection through
 * QueryTask and ViewTask: background work fills task-local lists, then onPostExecute either copies
 * the results into the adapter or shows the buffered error text in a dialog. `rows` mirrors the
 * adapter items and is saved through BigBundle when the fragment is recreated. Filter text always
 * comes from the parent DatabaseActivity, so every rebuild of the list ends with applyFilter.
 */
package com.melrobex.postgresqlviewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class DatabaseFragment extends Fragment {
    /**
     * Replaced in onCreateView by MySQL.getNullInstance() when no shared instance is set, so later
     * calls always have an object to use.
     */
    MySQL mysql = null;
    View view = null;
    DatabaseActivity parent;
    /**
     * One inner list per database; only element 0, the name, feeds the adapter, and
     * onSaveInstanceState reduces each row to that name.
     */
    ArrayList <ArrayList <String>> rows = new ArrayList <ArrayList <String>> ();
    RecyclerAdapter adapter;
    /**
     * Holds the last message dialog a task opened, so onDestroyView can dismiss it.
     */
    AlertDialog dialog = null;
    /**
     * Connection alias shown in the title; it is taken from the saved state on recreation rather
     * than read again from the connection.
     */
    String host;


    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        view = inflater.inflate(
                R.layout.database_fragment,
                container,
                false
        );

        int textColorPrimary = Common.getThemeColor(
                getActivity(),
                android.R.attr.textColorPrimary
        );

        if ((mysql = MySQL.getInstance()) == null)
            mysql = MySQL.getNullInstance();
        parent = (DatabaseActivity) getActivity();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(view.getContext())
        );
        adapter = new RecyclerAdapter(
                this,
                FragmentType.DATABASE,
                textColorPrimary
        );
        recyclerView.setAdapter(adapter);

        // The same ItemTouchHelper is attached to the list and also handed to the adapter.
        RecyclerAdapter.TouchHelper touchHelper =
                new RecyclerAdapter.TouchHelper(adapter, getContext());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(itemTouchHelper);

        // On recreation the rows come from BigBundle, not from the Bundle; each row's first column
        // becomes an item, and the parent's filter is reapplied so the restored list matches it.
        if (savedInstanceState != null) {
            rows = BigBundle.getSerializable("database_rows");
            adapter.clear();
            for (int i = 0; i < rows.size(); ++i)
                adapter.addItem(rows.get(i).get(0), null);
            applyFilter();
            host = savedInstanceState.getString("host");
        }
        else
            host = mysql.alias;

        // Title has the form "<databases>@<host>", built from the localised label and the alias.
        parent.getSupportActionBar().setTitle(Common.getString(
                getString(R.string.databases) + "@" + host
        ));

        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity window, so it is closed here to keep it from
        // outliving the view.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    void applyFilter() {
        // A null filter is passed on as the empty string.
        if (parent.filterString != null)
            filter(parent.filterString);
        else
            filter("");
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Copies the adapter's current order back into rows so a sort survives recreation. This
        // relies on rows having at least as many entries as the adapter list, which holds because
        // the list is always built from rows.
        ArrayList <RecyclerAdapter.Object> items = adapter.getList();
        for (int i = 0; i < items.size(); ++i) {
            rows.get(i).clear();
            rows.get(i).add(items.get(i).name);
        }
        BigBundle.putSerializable("database_rows", rows);
        savedInstanceState.putString("host", host);
    }

    public void filter(String text) {
        adapter.filter(text);
    }

    void schemas(String database) {
        Intent intent = new Intent(
                getContext(), TableActivity.class
        );
        intent.putExtra("database", database);
        // Opens TableActivity in schema-listing mode, passing the database name as both the
        // database and the schema.
        intent.putExtra("schema", database);
        intent.putExtra("table_type", "Schemas");
        startActivity(intent);
    }

    void query(String database) {
        Intent intent = new Intent(
                getContext(), QueryActivity.class
        );
        intent.putExtra("database", database);
        startActivity(intent);
    }

    void reload() {
        // The name is escaped because it is placed inside a quoted SQL literal. The query keeps
        // non-template databases whose name equals the connected one, so it returns at most one
        // row.
        String database = Common.escapeLiteral(mysql.database);
        QueryTask task = new QueryTask(
            null,
            "select datname from pg_database "
          + "where datistemplate = false "
          + "and datname = '" + database + "'"
        );
        task.execute();
    }

    void sort(boolean ascending) {
        ArrayList <RecyclerAdapter.Object> list = adapter.getList();
        String message;

        if (ascending) message = getString(R.string.sort_ascending);
        else           message = getString(R.string.sort_descending);

        try {
            // Sorts the adapter's list in place by name; for example, "sales","app" becomes
            // "app","sales" when ascending and stays "sales","app" when descending.
            Collections.sort(list, (a, b) -> {
                String a_name = a.name;
                String b_name = b.name;

                if (ascending) return a_name.compareTo(b_name);
                else           return b_name.compareTo(a_name);
            });
        } catch (Exception exception) {
            exception.printStackTrace();
            message = exception.getMessage();
        }

        applyFilter();
        Common.toast(getActivity(), message);
    }

    /**
     * Lists databases: onPreExecute locks the orientation and shows a progress dialog,
     * doInBackground runs the query, and onPostExecute swaps the results into the fragment or
     * reports the error.
     */
    public class QueryTask extends AsyncTask <String, Void, Void> {
        ProgressDialog pd = null;
        /**
         * An empty buffer means success; any text in it is the error shown to the user.
         */
        StringBuffer buffer = new StringBuffer();
        /**
         * Results stay local until success, so a failed reload leaves the visible list unchanged.
         */
        ArrayList <ArrayList <String>> rows = new ArrayList <ArrayList <String>> ();

        String database;
        String query;

        QueryTask (String database, String query) {
            this.database = database;
            this.query = query;
        }

        protected void onPreExecute() {
            // Lock the current orientation while the query runs
            getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            );
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);

            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        protected Void doInBackground(String... arg) {
            // A progress dialog that is no longer showing is treated as a cancel by the user. The
            // check is made again after the ping, because the ping may take time.
            if (getActivity() == null || !pd.isShowing()) {
                buffer.append("Statement cancelled due to client request");
                return null;
            }

            if (!Common.ping(getActivity(), buffer, mysql))
                return null;

            if (pd.isShowing()) {
                mysql.mysql_query(
                    database,
                    query,
                    null,
                    rows,
                    buffer
                );

                // Rows are sorted by column 0 only when the query left no error.
                if (buffer.length() == 0)
                    Common.sort(rows, 0, buffer);
            } else
                buffer.append("Statement cancelled due to client request");

            return null;
        }

        protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);

            // If the fragment is detached there is no activity to update, so all UI work is
            // skipped.
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            // Release the orientation lock
            getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            );

            // Example: one matching database gives the snackbar text "1" followed by the
            // rows_selected string.
            if (buffer.length() == 0) {
                DatabaseFragment.this.rows = rows;
                adapter.clear();
                for (int i = 0; i < DatabaseFragment.this.rows.size(); ++i) {
                    adapter.addItem(
                        DatabaseFragment.this.rows.get(i).get(0), null
                    );
                }
                applyFilter();

                String message;
                message = DatabaseFragment.this.rows.size()
                        + getString(R.string.rows_selected);
                Common.snackbar(getContext(), message, view);
            } else
                dialog = Common.toastl(getActivity(), buffer.toString());

        }
    }

    /**
     * Runs a query that also returns column names and opens RowActivity on the first result row;
     * an empty result shows the empty_set message instead.
     */
    public class ViewTask extends AsyncTask <String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        ArrayList <String> columns = new ArrayList <String> ();
        ArrayList <ArrayList <String>> rows =
                new ArrayList <ArrayList <String>> ();

        String database;
        String query;
        String title;

        ViewTask (String database, String query, String title) {
            this.database = database;
            this.query = query;
            this.title = title;
        }

        protected void onPreExecute() {
            // Lock the current orientation while the query runs
            getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            );
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);

            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        protected Void doInBackground(String... arg) {
            if (getActivity() == null || !pd.isShowing()) {
                buffer.append("Statement cancelled due to client request");
                return null;
            }

            if (!Common.ping(getActivity(), buffer, mysql))
                return null;

            // Unlike QueryTask, this task does not sort the rows.
            if (pd.isShowing()) {
                mysql.mysql_query(
                    database,
                    query,
                    columns,
                    rows,
                    buffer
                );
            } else
                buffer.append("Statement cancelled due to client request");

            return null;
        }

        protected void onPostExecute (Void arg) {
            super.onPostExecute(arg);

            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            // Release the orientation lock
            getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            );

            if (buffer.length() == 0) {
                if (rows.size() > 0) {
                    Intent intent = new Intent(getContext(), RowActivity.class);
                    intent.putExtra("title", title);
                    // The row and the column names travel through BigBundle, and only the title
                    // goes in the intent.
                    BigBundle.putStringArrayListExtra("row_rows", rows.get(0));
                    BigBundle.putStringArrayListExtra("row_columns", columns);
                    startActivity(intent);
                }
                else
                    dialog = Common.toastl(
                        getActivity(),
                        getString(R.string.empty_set)
                    );
            } else
                dialog = Common.toastl(getActivity(), buffer.toString());
        }
    }
}
