/*
 * Lists the objects of one PostgreSQL schema (tables, views, procedures, functions) or the schemas
 * of a database, and opens detail screens for the chosen item. The hosting TableActivity supplies
 * the database, schema and list type. reload runs a catalog query in a QueryTask, which fills the
 * fragment's rows and the RecyclerAdapter. The tableX and xScript methods either start
 * ColumnActivity, QueryActivity or TableActivity with a prepared query, or fetch a definition
 * through ViewTask or CallTask and show it in RowActivity. Each task locks the screen orientation
 * and shows a cancelable progress dialog while it talks to the shared mysql connection object.
 */
package com.melrobex.postgresqlviewer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TableFragment extends Fragment {
    /**
     * Holds the displayed items, each a name plus an optional oid; every sort, filter and restore
     * works on this adapter's list.
     */
    RecyclerAdapter adapter;
    /**
     * Connection helper that every task uses; onCreateView makes sure it is never null by falling
     * back to getNullInstance.
     */
    MySQL mysql = null;
    TableActivity parent;
    /**
     * Inflated layout, kept so QueryTask can anchor its snackbar to it.
     */
    View view = null;
    String database;
    String schema;
    String table;
    /**
     * One of "Tables", "Views", "Procedures", "Functions" or "Schemas"; every branch in reload,
     * onCreateView and QueryTask compares against these exact strings.
     */
    String tableType;
    ArrayList<String> columns = new ArrayList<>();
    /**
     * Last listing result; each inner list starts with the item name, and after
     * onSaveInstanceState each holds exactly [name, oid].
     */
    ArrayList<ArrayList<String>> rows = new ArrayList<>();
    /**
     * Most recent error or empty-set dialog, kept so onDestroyView can dismiss it.
     */
    AlertDialog dialog = null;

    // DDL script built as an anonymous DO block; the result is reported through RAISE NOTICE
    String block1 = "DO $$\n" +
            "  DECLARE\n";

    /**
     * Only this part goes through String.format, with %1$s as the escaped schema and %2$s as the
     * escaped table, because block3 contains a literal '%' in its RAISE NOTICE that String.format
     * would reject as a bad format specifier.
     */
    String block2 = "    in_schema_name varchar := '%1$s';\n" + // schema
            "    in_table_name varchar := '%2$s';\n\n";               // table

    /**
     * Looks up the table's oid and relkind (plain or partitioned), raises an exception if not
     * found, then appends columns in ordinal order and constraints ranked primary, unique,
     * foreign, check, other. The substr call keeps length - 2 characters because PostgreSQL counts
     * position 0 as one of the taken places, so "a int,\n" of length 8 becomes "a int" plus a new
     * line. It closes with ");" or a PARTITION BY clause plus one CREATE TABLE ... PARTITION OF
     * per partition, then appends each index definition.
     */
    String block3 = "    -- the ddl we're building\n" +
            "    v_table_ddl text;\n\n" +
            "    -- data about the target table\n" +
            "    v_table_oid int;\n" +
            "    v_table_relkind char;\n" +
            "    v_table_partition_key text;\n\n" +
            "    -- records for looping\n" +
            "    v_column_record record;\n" +
            "    v_constraint_record record;\n" +
            "    v_index_record record;\n" +
            "    v_partition_record record;\n" +
            "  BEGIN\n" +
            "    -- grab the oid of the table; https://www.postgresql.org/docs/8.3/catalog-pg-class.html\n" +
            "    SELECT c.oid, c.relkind INTO v_table_oid, v_table_relkind\n" +
            "    FROM pg_catalog.pg_class c\n" +
            "    LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n" +
            "    WHERE 1=1\n" +
            "      AND (c.relkind = 'r' or c.relkind = 'p') -- r = ordinary table; https://www.postgresql.org/docs/9.3/catalog-pg-class.html\n" +
            "      AND c.relname = in_table_name -- the table name\n" +
            "      AND n.nspname = in_schema_name; -- the schema\n\n" +
            "    -- throw an error if table was not found\n" +
            "    IF (v_table_oid IS NULL) THEN\n" +
            "      RAISE EXCEPTION 'table does not exist';\n" +
            "    END IF;\n\n" +
            "    -- start the create definition\n" +
            "    v_table_ddl := 'CREATE TABLE ' || in_schema_name || '.' || in_table_name || ' (' || E'\\n';\n\n" +
            "    -- define all of the columns in the table; https://stackoverflow.com/a/8153081/3068233\n" +
            "    FOR v_column_record IN\n" +
            "      SELECT\n" +
            "        c.column_name,\n" +
            "        c.data_type,\n" +
            "        c.character_maximum_length,\n" +
            "        c.is_nullable,\n" +
            "        c.column_default\n" +
            "      FROM information_schema.columns c\n" +
            "      WHERE (table_schema, table_name) = (in_schema_name, in_table_name)\n" +
            "      ORDER BY ordinal_position\n" +
            "    LOOP\n" +
            "      v_table_ddl := v_table_ddl || '  ' -- note: two char spacer to start, to indent the column\n" +
            "        || v_column_record.column_name || ' '\n" +
            "        || v_column_record.data_type || CASE WHEN v_column_record.character_maximum_length IS NOT NULL THEN ('(' || v_column_record.character_maximum_length || ')') ELSE '' END || ' '\n" +
            "        || CASE WHEN v_column_record.is_nullable = 'NO' THEN 'NOT NULL' ELSE 'NULL' END\n" +
            "        || CASE WHEN v_column_record.column_default IS NOT null THEN (' DEFAULT ' || v_column_record.column_default) ELSE '' END\n" +
            "        || ',' || E'\\n';\n" +
            "    END LOOP;\n\n" +
            "    -- define all the constraints in the; https://www.postgresql.org/docs/9.1/catalog-pg-constraint.html && https://dba.stackexchange.com/a/214877/75296\n" +
            "    FOR v_constraint_record IN\n" +
            "      SELECT\n" +
            "        con.conname as constraint_name,\n" +
            "        con.contype as constraint_type,\n" +
            "        CASE\n" +
            "          WHEN con.contype = 'p' THEN 1 -- primary key constraint\n" +
            "          WHEN con.contype = 'u' THEN 2 -- unique constraint\n" +
            "          WHEN con.contype = 'f' THEN 3 -- foreign key constraint\n" +
            "          WHEN con.contype = 'c' THEN 4\n" +
            "          ELSE 5\n" +
            "        END as type_rank,\n" +
            "        pg_get_constraintdef(con.oid) as constraint_definition\n" +
            "      FROM pg_catalog.pg_constraint con\n" +
            "      JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid\n" +
            "      JOIN pg_catalog.pg_namespace nsp ON nsp.oid = connamespace\n" +
            "      WHERE nsp.nspname = in_schema_name\n" +
            "      AND rel.relname = in_table_name\n" +
            "      ORDER BY type_rank\n" +
            "    LOOP\n" +
            "      v_table_ddl := v_table_ddl || '  ' -- note: two char spacer to start, to indent the column\n" +
            "        || 'CONSTRAINT' || ' '\n" +
            "        || v_constraint_record.constraint_name || ' '\n" +
            "        || v_constraint_record.constraint_definition\n" +
            "        || ',' || E'\\n';\n" +
            "    END LOOP;\n\n" +
            "    -- drop the last comma before ending the create statement\n" +
            "    v_table_ddl = substr(v_table_ddl, 0, length(v_table_ddl) - 1) || E'\\n';\n\n" +
            "    -- fixed by coder42\n" +
            "    IF (v_table_relkind = 'r') THEN\n" +
            "      -- end the create definition\n" +
            "      v_table_ddl := v_table_ddl || ');' || E'\\n';\n" +
            "    ELSE\n" +
            "      v_table_partition_key := pg_get_partkeydef(v_table_oid);\n" +
            "      v_table_ddl := v_table_ddl || ')' || ' PARTITION BY ' || v_table_partition_key || ';' || E'\\n';\n    \n" +
            "      FOR v_partition_record IN\n" +
            "        SELECT\n" +
            "          (select nspname from pg_namespace where oid = pt.relnamespace) as partition_schema,\n" +
            "          pt.relname as partition_name,\n" +
            "          pg_get_expr(pt.relpartbound, pt.oid, true) as partition_expression\n" +
            "        FROM pg_class base_tb \n" +
            "        JOIN pg_inherits i ON i.inhparent = base_tb.oid \n" +
            "        JOIN pg_class pt ON pt.oid = i.inhrelid\n" +
            "        WHERE base_tb.oid = v_table_oid\n" +
            "      LOOP\n" +
            "        v_table_ddl := v_table_ddl\n" +
            "          || 'CREATE TABLE '\n" +
            "          || v_partition_record.partition_schema\n" +
            "          || '.'\n" +
            "          || v_partition_record.partition_name\n" +
            "          || ' PARTITION OF '\n" +
            "          || in_schema_name\n" +
            "          || '.'\n" +
            "          || in_table_name\n" +
            "          || ' '\n" +
            "          || v_partition_record.partition_expression\n" +
            "          || ';' || E'\\n';\n" +
            "      END LOOP;\n" +
            "    END IF;\n\n" +
            "    -- suffix create statement with all of the indexes on the table\n" +
            "    FOR v_index_record IN\n" +
            "      SELECT indexdef\n" +
            "      FROM pg_indexes\n" +
            "      WHERE (schemaname, tablename) = (in_schema_name, in_table_name)\n" +
            "    LOOP\n" +
            "      v_table_ddl := v_table_ddl\n" +
            "        || v_index_record.indexdef\n" +
            "        || ';' || E'\\n';\n" +
            "    END LOOP;\n\n" +
            "    -- return the ddl\n" +
            "    -- RETURN v_table_ddl;\n" +
            "    RAISE NOTICE '%', v_table_ddl;\n" +
            "  END;\n" +
            "$$;\n";

    /**
     * Opens ColumnActivity with a pg_indexes query limited to this table and the fragment's
     * schema; "type" tells that screen which kind of listing it shows.
     */
    void tableIndexes(String table) {
        // Both names go inside single-quoted SQL literals, so they are passed through the literal
        // escaper rather than the identifier one.
        String query_table = Common.escapeLiteral(table);
        String query_schema = Common.escapeLiteral(schema);
        String query = "select * from pg_indexes where tablename = '" + query_table + "' and schemaname = '" + query_schema + "'";

        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", query);
        intent.putExtra("title", getString(R.string.indexes) + "@" + table);
        intent.putExtra("type", "indexes");
        startActivity(intent);
    }

    /**
     * A null type reads information_schema.columns; any non-null type switches to the pg_attribute
     * query, which skips system columns (attnum > 0) and dropped columns and orders by column
     * position.
     */
    void tableColumns(String table, String type) {
        String query_table = Common.escapeLiteral(table);
        String query_schema = Common.escapeLiteral(schema);

        String query = null;
        if (type == null) {
            query = "select * from information_schema.columns where table_name = '" + query_table + "' and table_schema = '" + query_schema + "'";
        } else {
            // read columns from the system catalogs, which also cover views and materialized views
            query = String.format("select\n" +
                    "    current_catalog as view_catalog,\n" +
                    "    s.nspname as view_schema,\n" +
                    "    t.relname as view_name,\n" +
                    "    a.attname as column_name,\n" +
                    "    a.attnum as ordinal_position,\n" +
                    "    pg_catalog.format_type(a.atttypid, a.atttypmod) as column_type\n" +
                    "from\n" +
                    "    pg_attribute a\n" +
                    "    join pg_class t on a.attrelid = t.oid\n" +
                    "    join pg_namespace s on t.relnamespace = s.oid\n" +
                    "where\n" +
                    "    a.attnum > 0\n" +
                    "    and not a.attisdropped\n" +
                    "    and s.nspname = '%s'\n" +
                    "    and t.relname = '%s'\n" +
                    "order by\n" +
                    "    a.attnum", query_schema, query_table);
        }

        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", query);
        intent.putExtra("title", getString(R.string.columns) + "@" + table);
        intent.putExtra("type", "columns");
        startActivity(intent);
    }

    /**
     * Same pattern as tableIndexes, reading information_schema.triggers by the event object's
     * table and schema.
     */
    void tableTriggers(String table) {
        String query_table = Common.escapeLiteral(table);
        String query_schema = Common.escapeLiteral(schema);
        String query = "select * from information_schema.triggers where event_object_table = '" + query_table + "' and event_object_schema = '" + query_schema + "'";

        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", query);
        intent.putExtra("title", getString(R.string.triggers) + "@" + table);
        intent.putExtra("type", "triggers");
        startActivity(intent);
    }

    void tableScript(String table) {
        // Builds the full DO block from the three parts and runs it with CallTask, whose rows come
        // back as one flat list; the table name becomes the RowActivity title.
        CallTask task = new CallTask(database, block1 + String.format(block2, Common.escapeLiteral(schema), Common.escapeLiteral(table)) + block3, table);
        task.execute();
    }

    /**
     * Joins pg_constraint to pg_class and pg_namespace so the constraints are matched by table
     * name and schema name.
     */
    void tableConstraints(String table) {
        String query_table = Common.escapeLiteral(table);
        String query_schema = Common.escapeLiteral(schema);
        String query = "select a.* from pg_catalog.pg_constraint a inner join pg_catalog.pg_class b on b.oid = a.conrelid inner join pg_catalog.pg_namespace c on c.oid = connamespace where c.nspname = '" + query_schema + "' and b.relname = '" + query_table + "'";

        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", query);
        intent.putExtra("title", getString(R.string.constraints) + "@" + table);
        intent.putExtra("type", "constraints");
        startActivity(intent);
    }

    void tableRows(String table) {
        // The row cap comes from the "settings" preferences and falls back to 1000 when
        // LIMIT_COUNT was never stored.
        SharedPreferences s = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        int limit = s.getInt("LIMIT_COUNT", 1000);

        // Here the names are used as quoted identifiers, so they go through the identifier
        // escaper; for schema public and table orders the query is select * from "public"."orders"
        // limit 1000.
        String query_table = Common.escapeIdentifier(table);
        String query_schema = Common.escapeIdentifier(schema);

        String query = "select * from \"" + query_schema + "\".\"" + query_table + "\" limit " + limit;

        Intent intent = new Intent(getContext(), QueryActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", query);
        startActivity(intent);
    }

    /**
     * Fetches a view's definition with pg_get_viewdef and shows the first result row in
     * RowActivity via ViewTask.
     */
    void viewScript(String value) {
        String query_view = Common.escapeString(value);
        // The name is passed as a text literal holding a double-quoted "schema"."view", so
        // pg_get_viewdef resolves mixed-case names exactly as written.
        query_view = "select pg_get_viewdef('\"" + Common.escapeString(schema) + "\".\"" + query_view + "\"')";

        ViewTask task = new ViewTask(database, query_view, value);
        task.execute();
    }

    /**
     * Expects the oid that QueryTask split off the routine's specific_name; it is placed into the
     * SQL unquoted as a number.
     */
    void procedureScript(String value, String oid) {
        String query_procedure = "select pg_get_functiondef(" + oid + ")";

        ViewTask task = new ViewTask(database, query_procedure, value);
        task.execute();
    }

    void functionScript(String value, String oid) {
        String query_function = "select pg_get_functiondef(" + oid + ")";

        ViewTask task = new ViewTask(database, query_function, value);
        task.execute();
    }

    /**
     * Picks the listing query for the current tableType and runs it in a QueryTask; a tableType
     * outside the five known strings runs nothing.
     */
    void reload() {
        String query_schema = Common.escapeLiteral(schema);
        if (tableType.equals("Tables")) {
            String query = "select table_name from information_schema.tables where table_type = 'BASE TABLE' and table_schema = '" + query_schema + "'";
            QueryTask task = new QueryTask(database, query);
            task.execute();
        } else if (tableType.equals("Views")) {
            // The second column is null for plain views and the text 'oid' for materialized views,
            // so QueryTask stores a non-null oid only for materialized views and the two kinds can
            // be told apart later.
            String query = "select table_name, null from information_schema.tables where table_type = 'VIEW' and table_schema = '" + query_schema + "'" +
                    " union all " +
                    "select matviewname, 'oid' from pg_catalog.pg_matviews where schemaname = '" + query_schema + "'";
            QueryTask task = new QueryTask(database, query);
            task.execute();
        } else if (tableType.equals("Procedures")) {
            // specific_name is used instead of routine_name because QueryTask splits its trailing
            // "_"-separated part off as the oid.
            String query = "select specific_name from information_schema.routines where routine_type = 'PROCEDURE' and routine_schema = '" + query_schema + "'";
            QueryTask task = new QueryTask(database, query);
            task.execute();
        } else if (tableType.equals("Functions")) {
            String query = "select specific_name from information_schema.routines where routine_type = 'FUNCTION' and routine_schema = '" + query_schema + "'";
            QueryTask task = new QueryTask(database, query);
            task.execute();
        } else if (tableType.equals("Schemas")) {
            // Schema listing ignores the schema field and returns every schema of the database.
            String query = "select schema_name from information_schema.schemata";
            QueryTask task = new QueryTask(database, query);
            task.execute();
        }
    }

    /**
     * Opens a new TableActivity listing the tables of the chosen schema; views, procedures and
     * functions below do the same with their own table_type.
     */
    void tables(String name) {
        Intent intent = new Intent(getContext(), TableActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("schema", name);
        intent.putExtra("table_type", "Tables");
        startActivity(intent);
    }

    void views(String name) {
        Intent intent = new Intent(getContext(), TableActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("schema", name);
        intent.putExtra("table_type", "Views");
        startActivity(intent);
    }

    void procedures(String name) {
        Intent intent = new Intent(getContext(), TableActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("schema", name);
        intent.putExtra("table_type", "Procedures");
        startActivity(intent);
    }

    void functions(String name) {
        Intent intent = new Intent(getContext(), TableActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("schema", name);
        intent.putExtra("table_type", "Functions");
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.table_fragment, container, false);

        // textColorPrimary
        int color = Common.getThemeColor(getActivity(), android.R.attr.textColorPrimary);

        // getNullInstance stands in when no connection exists, so later calls on mysql do not need
        // null checks.
        mysql = MySQL.getInstance();
        if (mysql == null) {
            mysql = MySQL.getNullInstance();
        }

        // The hosting activity must be a TableActivity; its database, schema and tableType are the
        // defaults, which saved state below overrides.
        parent = (TableActivity) getActivity();
        // Database
        database = parent.database;
        // Schema
        schema = parent.schema;
        // TableType
        tableType = parent.tableType;

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Rotated
        if (savedInstanceState != null) {
            // On recreation, such as after rotation, the saved values replace the parent's so the
            // same list is shown again.
            database = savedInstanceState.getString("database");
            schema = savedInstanceState.getString("schema");
            tableType = savedInstanceState.getString("table_type");
            // The key matches the one written in onSaveInstanceState, so each list type restores
            // only its own rows; each row is read as [name, oid].
            rows = BigBundle.getSerializable(tableType + "_rows");

            if (tableType.equals("Tables")) {
                adapter = new RecyclerAdapter(this, FragmentType.TABLE, color);
            } else if (tableType.equals("Views")) {
                adapter = new RecyclerAdapter(this, FragmentType.VIEW, color);
            } else if (tableType.equals("Procedures")) {
                adapter = new RecyclerAdapter(this, FragmentType.PROCEDURE, color);
            } else if (tableType.equals("Functions")) {
                adapter = new RecyclerAdapter(this, FragmentType.FUNCTION, color);
            } else if (tableType.equals("Schemas")) {
                adapter = new RecyclerAdapter(this, FragmentType.SCHEMA, color);
            }
            recyclerView.setAdapter(adapter);

            // Restored rows refill the adapter directly, so no query runs after a rotation.
            adapter.clear();
            for (int i = 0; i < rows.size(); i++) {
                String name = rows.get(i).get(0);
                String oid = rows.get(i).get(1);
                adapter.addItem(name, oid);
            }

            // Re-applies the activity's current filter text so the restored list matches what was
            // shown before.
            applyFilter();
        } else {
            if (tableType.equals("Tables")) {
                adapter = new RecyclerAdapter(this, FragmentType.TABLE, color);
            } else if (tableType.equals("Views")) {
                adapter = new RecyclerAdapter(this, FragmentType.VIEW, color);
            } else if (tableType.equals("Procedures")) {
                adapter = new RecyclerAdapter(this, FragmentType.PROCEDURE, color);
            } else if (tableType.equals("Functions")) {
                adapter = new RecyclerAdapter(this, FragmentType.FUNCTION, color);
            } else if (tableType.equals("Schemas")) {
                adapter = new RecyclerAdapter(this, FragmentType.SCHEMA, color);
            }
            recyclerView.setAdapter(adapter);
        }

        // Title is the localized type name plus "@database".
        if (tableType.equals("Tables")) {
            parent.getSupportActionBar().setTitle(Common.getString(getString(R.string.tables) + "@" + database));
        } else if (tableType.equals("Views")) {
            parent.getSupportActionBar().setTitle(Common.getString(getString(R.string.views) + "@" + database));
        } else if (tableType.equals("Procedures")) {
            parent.getSupportActionBar().setTitle(Common.getString(getString(R.string.procedures) + "@" + database));
        } else if (tableType.equals("Functions")) {
            parent.getSupportActionBar().setTitle(Common.getString(getString(R.string.functions) + "@" + database));
        } else if (tableType.equals("Schemas")) {
            parent.getSupportActionBar().setTitle(Common.getString(getString(R.string.schemas) + "@" + database));
        }

        // Swipe and drag handling comes from the adapter's own TouchHelper; the adapter also keeps
        // the ItemTouchHelper it is attached to.
        RecyclerAdapter.TouchHelper touchHelper = new RecyclerAdapter.TouchHelper(adapter, getContext());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(itemTouchHelper);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes a still-open error dialog so it does not outlive the fragment's view.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss(); dialog = null;
        }
    }

    void applyFilter() {
        // A null filter counts as the empty string.
        if (parent.filterString != null) {
            filter(parent.filterString);
        } else {
            filter("");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("database", database);
        outState.putString("schema", schema);
        outState.putString("table_type", tableType);

        // Copies the adapter's current order back into rows, so a sort done after loading survives
        // recreation; rows and the adapter list are filled from the same data, so their indexes
        // line up.
        ArrayList<RecyclerAdapter.Object> list = adapter.getList();
        for (int i = 0; i < list.size(); i++) {
            rows.get(i).clear();
            rows.get(i).add(list.get(i).name);
            rows.get(i).add(list.get(i).oid);
        }
        // Large row lists are kept in BigBundle rather than in the Bundle itself, keyed by list
        // type.
        BigBundle.putSerializable(tableType + "_rows", rows);
    }

    public void filter(String text) {
        adapter.filter(text);
    }

    /**
     * Runs a listing query off the main thread and loads the result into the adapter. The rows2
     * list it fills replaces the fragment's rows only when the query succeeds.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public class QueryTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        /**
         * Error text; an empty buffer after the background step is what marks success.
         */
        StringBuffer buffer = new StringBuffer();
        String database;
        String query;
        ArrayList<ArrayList<String>> rows2 = new ArrayList<ArrayList<String>>();

        QueryTask(String database, String query) {
            this.database = database;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            // lock the orientation while the query runs
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            // Cancelling this dialog is the only cancel signal: doInBackground treats a dialog
            // that is no longer showing as a user cancel.
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Checked before the ping and again before the query, so a cancel during either step
            // skips the query.
            if (getActivity() == null || pd.isShowing() == false) {
                buffer.append("Statement cancelled due to client request");
                return null;
            }

            // Common.ping writes its own error into buffer when the connection check fails.
            if (Common.ping(getActivity(), buffer, mysql) == false) { return null; }

            if (pd.isShowing() == true) {
                mysql.mysql_query(database, query, null, rows2, buffer);

                // Rows are sorted by their first column only when the query reported no error.
                if (buffer.length() == 0) {
                    Common.sort(rows2, 0, buffer);
                }
            } else {
                buffer.append("Statement cancelled due to client request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the query ran; nothing is touched then.
            if (getActivity() == null) return;

            if (pd.isShowing()) pd.dismiss();
            // release the orientation lock
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0) {
                // Replaces the fragment's rows with this result, and the adapter is rebuilt from
                // it.
                rows = this.rows2;
                adapter.clear();

                for (int i = 0; i < rows.size(); i++) {
                    String name = rows.get(i).get(0);
                    String oid = null;
                    if (tableType.equals("Procedures") || tableType.equals("Functions")) {
                        // Procedures and Functions: specific_name such as calc_total_16420 splits
                        // into calc, total, 16420; the last part becomes the oid and removing
                        // "_16420" leaves the name calc_total.
                        String[] parts = name.split("_");
                        if (parts.length > 0) {
                            oid = parts[parts.length - 1];
                            // name -> replace(_oid)
                            name = name.replace("_" + oid, "");
                        }
                    } else if (tableType.equals("Views")) {
                        // Views: the second column from reload's union is the oid value, null for
                        // plain views.
                        oid = rows.get(i).get(1);
                    }
                    adapter.addItem(name, oid);
                }

                applyFilter();

                // snackbar
                Common.snackbar(getContext(), rows.size() + getString(R.string.rows_selected), view);
            } else {
                dialog = Common.toastl(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Runs a definition query and opens RowActivity with the first result row, or shows a dialog
     * when there is none.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public class ViewTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        String database;
        String query;
        String title;
        /**
         * These columns and rows shadow the fragment's fields of the same name, so within this
         * class they always mean the task's own result.
         */
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();

        ViewTask(String database, String query, String title) {
            this.database = database;
            this.query = query;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            // lock the orientation while the query runs
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Same cancel checks as QueryTask: a closed progress dialog or a detached fragment
            // stops the query.
            if (getActivity() == null || pd.isShowing() == false) {
                buffer.append("Statement cancelled due to client request");
                return null;
            }

            if (Common.ping(getActivity(), buffer, mysql) == false) { return null; }

            if (pd.isShowing() == true) {
                mysql.mysql_query(database, query, columns, rows, buffer);
            } else {
                buffer.append("Statement cancelled due to client request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() == null) return;

            if (pd.isShowing()) pd.dismiss();
            // release the orientation lock
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0) {
                // Only the first row is shown; for pg_get_viewdef and pg_get_functiondef that row
                // carries the whole definition.
                if (rows.size() > 0) {
                    // RowActivity
                    Intent intent = new Intent(getContext(), RowActivity.class);
                    intent.putExtra("title", title);
                    // column, row
                    BigBundle.putStringArrayListExtra("row_rows", rows.get(0));
                    BigBundle.putStringArrayListExtra("row_columns", columns);
                    startActivity(intent);
                } else {
                    dialog = Common.toastl(getActivity(), getString(R.string.empty_set));
                }
            } else {
                dialog = Common.toastl(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Runs the DDL DO block through mysql_call and shows what comes back in RowActivity.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public class CallTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        String database;
        String query;
        String title;
        ArrayList<String> columns = new ArrayList<String>();
        /**
         * A flat list, unlike ViewTask's list of rows; the whole list is handed over as a single
         * row.
         */
        ArrayList<String> rows = new ArrayList<String>();

        CallTask(String database, String query, String title) {
            this.database = database;
            this.query = query;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            // lock the orientation while the query runs
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            if (getActivity() == null || pd.isShowing() == false) {
                buffer.append("Statement cancelled due to client request");
                return null;
            }

            if (Common.ping(getActivity(), buffer, mysql) == false) { return null; }

            if (pd.isShowing() == true) {
                // mysql_call is used instead of mysql_query because the DO block returns no result
                // set and delivers its text through RAISE NOTICE.
                mysql.mysql_call(database, query, columns, rows, buffer);
            } else {
                buffer.append("Statement cancelled due to client request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() == null) return;

            if (pd.isShowing()) pd.dismiss();
            // release the orientation lock
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0) {
                if (rows.size() > 0) {
                    // RowActivity
                    Intent intent = new Intent(getContext(), RowActivity.class);
                    intent.putExtra("title", title);
                    // The whole flat list is passed as the one row to display.
                    BigBundle.putStringArrayListExtra("row_rows", rows);
                    BigBundle.putStringArrayListExtra("row_columns", columns);
                    startActivity(intent);
                } else {
                    dialog = Common.toastl(getActivity(), "Empty set");
                }
            } else {
                dialog = Common.toastl(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Sorts the adapter's list in place by name and toasts the direction, or the exception message
     * if sorting fails.
     */
    void sort(boolean ascending) {
        ArrayList<RecyclerAdapter.Object> list = adapter.getList();

        String message = null;
        if (ascending) {
            message = getString(R.string.sort_ascending);
        } else {
            message = getString(R.string.sort_descending);
        }

        // String.compareTo is case-sensitive, so ascending order of "b", "A", "a" is "A", "a",
        // "b"; descending swaps the operands.
        try {
            // sort
            Collections.sort(list, (o1, o2) -> {
                String first = o1.name;
                String second = o2.name;

                if (ascending) {
                    return (first.compareTo(second));
                } else {
                    return (second.compareTo(first));
                }
            });
        } catch (Exception ex) {
            // On failure the toast shows the exception message instead of the direction text.
            ex.printStackTrace();
            message = ex.getMessage();
        }

        // Re-filtering after the sort refreshes the shown list from the newly ordered adapter
        // list.
        applyFilter();

        // toast
        Common.toast(getActivity(), message);
    }
}
