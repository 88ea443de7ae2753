package com.melrobex.postgresqlviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Lists a database's schemas, or a schema's tables, views, procedures or functions, as the extra
 * "table_type" says. The shared connection stays open when it closes.
 */
public class TableActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    TableFragment fragment = null;
    String database, schema, tableType;
    String filterString;
    SearchView searchView;
    boolean savedState = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Common.applyScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        Common.applyKeepScreen(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        database = intent.getStringExtra("database");
        schema = intent.getStringExtra("schema");
        tableType = intent.getStringExtra("table_type");

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = new TableFragment();
            fragmentTransaction.replace(R.id.main_frame, fragment, "table");
            fragmentTransaction.commit();
        } else {
            savedState = true;
            filterString = savedInstanceState.getString("filter");
            fragment = (TableFragment) getSupportFragmentManager().findFragmentByTag("table");
        }
        Common.applyIM(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (searchView != null)
            outState.putString("filter", searchView.getQuery().toString());
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
        if (!savedState) {
            fragment.reload();
            savedState = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.table_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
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
            boolean enabled = fragment.adapter.getList().size() != 0;
            menu.findItem(R.id.table_sort_ascending).setEnabled(enabled);
            menu.findItem(R.id.table_sort_descending).setEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        filterString = s;
        fragment.filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        filterString = s;
        fragment.filter(s);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.table_reload:
                fragment.reload();
                break;
            case R.id.table_sort_ascending:
                fragment.sort(true);
                break;
            case R.id.table_sort_descending:
                fragment.sort(false);
                break;
            default:
                finish();
                break;
        }
        return true;
    }
}
