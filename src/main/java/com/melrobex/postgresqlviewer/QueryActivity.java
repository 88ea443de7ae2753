/*
 * Shows query results in a QueryFragment under a toolbar that offers a search filter, an
 * autocommit switch, commit, rollback, export, import and running the query again. On first launch
 * the fragment is created with the database and query from the Intent. After recreation it is
 * found again by tag, and the filter text comes back from saved state. Commit, rollback and
 * autocommit changes go through the shared MySQL instance on AsyncTasks, which lock the
 * orientation and show a progress dialog; an empty error buffer afterwards counts as success.
 */
package com.melrobex.postgresqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class QueryActivity  extends AppCompatActivity implements SearchView.OnQueryTextListener {
    FloatingActionButton fab;
    SearchView searchView;
    QueryFragment fragment = null;
    String database = null, table = null, query = null;
    /**
     * Set after recreation or after the first onStart, so the Intent's query runs only once.
     */
    boolean savedState = false;
    MySQL mysql = null;
    /**
     * Survives recreation through onSaveInstanceState and is put back into the search view when
     * the menu is created.
     */
    String filterString;
    /**
     * Error dialog from TransactionTask, kept so onDestroy can dismiss it.
     */
    AlertDialog dialog = null;
    SwitchCompat switchView = null;
    private AdView mAdView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(com.melrobex.postgresqlviewer.Common.applyScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        Common.applyKeepScreen(this);
        mysql = MySQL.getInstance();
        // Falls back to a null instance so later reads such as mysql.autocommit have an object to
        // work on.
        if(mysql==null)mysql = MySQL.getNullInstance();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment itself, so it is looked up by
        // the "query" tag instead of a second one being added.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            database = intent.getStringExtra("database");
            query = intent.getStringExtra("query");
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            fragment = new QueryFragment();
            transaction.replace(R.id.main_frame, fragment, "query");
            transaction.commit();
        }else {
            savedState = true;
            filterString = savedInstanceState.getString("filter");
            fragment = (QueryFragment) getSupportFragmentManager().findFragmentByTag("query");
        }
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button hands its action to the fragment.
                QueryActivity.this.fragment.add();
            }
        });
        mAdView = findViewById(R.id.adView);
        // Ads are hidden once premium has been bought; otherwise Common.applyRewardTime handles
        // the ad view.
        if(Billing.premiumPurchased)mAdView.setVisibility(View.GONE);
        else Common.applyRewardTime(this, mAdView);
        Common.applyIM(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog keeps it from staying attached to a destroyed activity.
        if(dialog!=null && dialog.isShowing()){ dialog.dismiss(); dialog = null; }
        if(isFinishing()){
            // Results are static, so they are cleared only when the activity is really closing and
            // survive a rotation.
            QueryFragment.results.clear();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // searchView is null until the options menu has been created.
        if(searchView!=null)outState.putString("filter", searchView.getQuery().toString());
    }

    @Override
    protected void onStart() {
        com.melrobex.postgresqlviewer.Common.clearTask(this);
        super.onStart();
        if(!savedState) {
            // Runs the query passed in the Intent the first time the activity starts.
            if(query!=null)fragment.selectQuery();
            savedState = true;
        }
        // Resyncs the switch with the current autocommit state on every start.
        applyCommit();
    }

    void applyCommit(){
        if(switchView!=null) {
            // The listener is removed before setChecked so this programmatic change does not start
            // an AutocommitTask, then it is attached again.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(mysql.autocommit);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    autocommit(b);
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.query_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuItem item = menu.findItem(R.id.app_bar_switch);
        // The switch is the menu item's action view and may be null.
        switchView = (SwitchCompat) item.getActionView();
        if(switchView!=null) {
            TooltipCompat.setTooltipText(switchView, getString(R.string.autocommit));
            applyCommit();
        }
        MenuItem searchViewMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView)searchViewMenuItem.getActionView();
        if(searchView!=null){
            if(filterString!=null && !filterString.isEmpty()) {
                // Expands the search view, removes focus so no keyboard appears, and puts the
                // saved text back without submitting it.
                searchView.setIconified(false);
                searchView.clearFocus();
                searchView.setQuery(filterString, false);
            }
            // The listener is attached after the text is restored, so that text does not call back
            // into onQueryTextChange here.
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Commit and rollback are enabled only while autocommit is off.
            if (mysql.autocommit) {
                menu.findItem(R.id.query_commit).setEnabled(false);
                menu.findItem(R.id.query_rollback).setEnabled(false);
            } else {
                menu.findItem(R.id.query_commit).setEnabled(true);
                menu.findItem(R.id.query_rollback).setEnabled(true);
            }
            MenuItem mi = menu.findItem(R.id.query_export);
            // Export is enabled only when there are result rows.
            mi.setEnabled(QueryFragment.results.rows.size()!=0);
        }catch(Exception e){e.printStackTrace();}
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        filterString = s;
        fragment.filter(s);
        // Both typing and submitting filter the fragment; returning false leaves the SearchView's
        // default handling in place.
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
            case R.id.query_commit:
                commit();
                break;
            case R.id.query_rollback:
                rollback();
                break;
            case R.id.query_export:
                fragment.export();
                break;
            case R.id.query_import:
                fragment.import2();
                break;
            case R.id.query_done:
                fragment.selectQuery();
                break;
            default:
                // Any other item, including the toolbar's up arrow, closes the activity.
                finish();
        }
        return true;
    }

    void commit(){
        new TransactionTask(true).execute();
    }

    void rollback(){
        new TransactionTask(false).execute();
    }

    /**
     * Runs a commit when the flag is true and a rollback otherwise. The MySQL call appends any
     * error text to buffer, and an empty buffer is taken as success.
     */
    public class TransactionTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        boolean commit = false;

        TransactionTask(boolean b){
            commit = b;
        }

        @Override
        protected void onPreExecute() {
            // The orientation is locked so a rotation cannot recreate the activity while the task
            // runs, and the progress dialog cannot be cancelled; onPostExecute undoes both.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(QueryActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... voids) {
            // Runs on a background thread, off the UI thread.
            if(commit)mysql.mysql_commit(buffer);
            else mysql.mysql_rollback(buffer);
            return null;
        }

        @Override
        protected void onPostExecute(Void p) {
            super.onPostExecute(p);
            // If the activity is closing, returns before touching any views.
            if(isFinishing())return;
            if (pd.isShowing()) pd.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            View coordinatorLayoutView = findViewById(R.id.coordinator);
            if(buffer.length()==0){
                if(commit) Common.snackbar(getApplicationContext(), getString(R.string.commit), coordinatorLayoutView);
                else Common.snackbar(getApplicationContext(), getString(R.string.rollback), coordinatorLayoutView);
            }else{
                // The error text is shown in a dialog that is kept in a field so onDestroy can
                // dismiss it.
                dialog = Common.toastl(com.melrobex.postgresqlviewer.QueryActivity.this, buffer.toString());
            }
        }
    }

    /**
     * Sets autocommit on or off through the same pattern as TransactionTask: locked orientation, a
     * progress dialog and an error buffer.
     */
    public class AutocommitTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        boolean mode = false;

        AutocommitTask(boolean b){
            mode = b;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(QueryActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... voids) {
            mysql.mysql_autocommit(mode, buffer);
            return null;
        }

        @Override
        protected void onPostExecute(Void p) {
            super.onPostExecute(p);
            if(isFinishing())return;
            if (pd.isShowing()) pd.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if(buffer.length()==0){
                // The toast names the mode that was requested, which on success is the mode now in
                // force.
                if(mode) Common.toast(com.melrobex.postgresqlviewer.QueryActivity.this, getString(R.string.autocommit_mode_is_on));
                else Common.toast(com.melrobex.postgresqlviewer.QueryActivity.this, getString(R.string.autocommit_mode_is_off));
            }else{
                Common.toast(QueryActivity.this, buffer.toString());
                // Restore the switch to the actual autocommit state after a failure
                applyCommit();
            }
        }
    }

    void autocommit(boolean mode){
        // Started from the switch listener with the switch's new checked state.
        new AutocommitTask(mode).execute();
    }
}
