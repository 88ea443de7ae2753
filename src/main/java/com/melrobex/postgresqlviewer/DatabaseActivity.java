/*
 * Screen that shows one DatabaseFragment, registered under the tag "database", below a toolbar.
 * The toolbar search text filters the fragment, and menu items reload it or sort it either way.
 * The filter text is saved across recreation and put back into the SearchView when the menu is
 * rebuilt. The first onStart after a fresh create triggers a single reload, and finishing the
 * activity closes the shared MySQL instance in the background.
 */
package com.melrobex.postgresqlviewer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class DatabaseActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    DatabaseFragment fragment = null;
    String filterString;
    SearchView searchView;
    /**
     * Stays false only after a fresh create, so onStart reloads the fragment once instead of on
     * every return to the screen.
     */
    boolean savedState = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the font scale from the NSCALE preference before any
        // resources are resolved.
        super.attachBaseContext(Common.applyScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that the font style is on the theme when the layout
        // inflates.
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);
        Common.applyKeepScreen(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = new DatabaseFragment();
            fragmentTransaction.replace(R.id.main_frame, fragment, "database");
            fragmentTransaction.commit();
        } else {
            savedState = true;
            filterString = savedInstanceState.getString("filter");
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up by tag instead of being created again.
            fragment = (DatabaseFragment) getSupportFragmentManager().findFragmentByTag("database");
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
        // Restarts the app from MainActivity when the process was not themed at startup.
        Common.clearTask(this);
        super.onStart();
        if (!savedState) {
            fragment.reload();
            savedState = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.database_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // Restores a saved non-empty filter by expanding the search view and setting the query
            // without submitting it; clearFocus keeps the keyboard closed.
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
            // Disables both sort items while the list is empty; a null fragment or adapter is
            // caught and the items keep their previous state.
            if (fragment.adapter.getList().size() == 0) {
                menu.findItem(R.id.database_sort_ascending).setEnabled(false);
                menu.findItem(R.id.database_sort_descending).setEnabled(false);
            } else {
                menu.findItem(R.id.database_sort_ascending).setEnabled(true);
                menu.findItem(R.id.database_sort_descending).setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        filterString = s;
        fragment.filter(s);
        // Returning false lets SearchView keep its default behaviour; the fragment filters on each
        // keystroke.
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
            case R.id.database_reload:
                fragment.reload();
                break;
            case R.id.database_sort_ascending:
                fragment.sort(true);
                break;
            case R.id.database_sort_descending:
                fragment.sort(false);
                break;
            // The only other item is the home/up arrow, so it ends the activity.
            default:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only when the activity is truly ending, not during a configuration change. It
        // closes the connection off the main thread and clears the singleton so the next screen
        // does not reuse it.
        if (isFinishing()) {
            MySQL mysql = MySQL.getInstance();
            if (mysql != null) {
                AsyncTask.execute(() -> mysql.mysql_close());
                MySQL.setInstance(null);
            }
        }
    }
}
