package com.melrobex.postgresqlviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The launcher: hosts MainFragment with the saved connections, and opens a connection at once
 * when started from a launcher shortcut.
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    MainFragment fragment = null;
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
        setContentView(R.layout.activity_main);
        Common.applyKeepScreen(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        loadSettings();
        Common.loadAssets(this);

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = new MainFragment();
            fragmentTransaction.replace(R.id.main_frame, fragment, "main");
            fragmentTransaction.commit();
        } else {
            savedState = true;
            filterString = savedInstanceState.getString("filter");
            fragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("main");
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.add();
            }
        });
        AdView adView = findViewById(R.id.adView);
        if (Billing.premiumPurchased) adView.setVisibility(View.GONE);
        else Common.applyRewardTime(this, adView);
        Common.applyIM(this);
    }

    /**
     * Loads what SettingsActivity saves, with the defaults that its screen shows.
     */
    void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        Common.touchListener = prefs.getInt("LISTENER", 1);
        Common.autoComplete = prefs.getBoolean("AUTO_COMPLETE", true);
        Common.binaryHex = prefs.getBoolean("BINARY_HEX", true);
        Common.monospaceFont = prefs.getBoolean("MONOSPACE_FONT", false);
        Common.shareBookmarks = prefs.getBoolean("SHARE_BOOKMARKS", false);
        Common.allowEmptyPassword = prefs.getBoolean("ALLOW_EMPTY_PASSWORD", false);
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
        // A launcher shortcut connects once, when the fragment's view exists.
        Intent intent = getIntent();
        if (!savedState && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.hasExtra("shortcut")) {
            // The shortcut holds no secrets. They come from the saved entry with its id, and are
            // asked for when no entry has that id.
            String password = "", ssh_password = "", key_uri = "", key_passphrase = "";
            for (MainFragment.Url url : fragment.adapter.getList()) {
                if (url.id == intent.getIntExtra("id", 0)) {
                    password = url.password;
                    ssh_password = url.ssh_password;
                    key_uri = url.key_uri;
                    key_passphrase = url.key_passphrase;
                }
            }
            fragment.connect(intent.getStringExtra("host"), intent.getIntExtra("port", 5432), intent.getStringExtra("database"), intent.getStringExtra("user"), password, intent.getIntExtra("ssh", 0), intent.getStringExtra("ssh_host"), intent.getIntExtra("ssh_port", 22), intent.getStringExtra("ssh_user"), ssh_password, intent.getIntExtra("local_port", 5432), intent.getIntExtra("private_key", 0), key_uri, key_passphrase, intent.getStringExtra("alias"), intent.getIntExtra("connect_timeout", 10), intent.getIntExtra("query_timeout", 60), intent.getIntExtra("ssl", 0), intent.getIntExtra("compression", 0), intent.getIntExtra("driver", 0), intent.getIntExtra("id", 0));
        }
        savedState = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings and the reward screen ask for a rebuild to show their changes.
        if (Common.reloadActivity) {
            Common.reloadActivity = false;
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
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
            case R.id.main_sort_alias_ascending:
                fragment.applySort(0, getString(R.string.sort_ascending), true);
                break;
            case R.id.main_sort_host_ascending:
                fragment.applySort(1, getString(R.string.sort_ascending), true);
                break;
            case R.id.main_sort_database_ascending:
                fragment.applySort(2, getString(R.string.sort_ascending), true);
                break;
            case R.id.main_sort_alias_descending:
                fragment.applySort(0, getString(R.string.sort_descending), false);
                break;
            case R.id.main_sort_host_descending:
                fragment.applySort(1, getString(R.string.sort_descending), false);
                break;
            case R.id.main_sort_database_descending:
                fragment.applySort(2, getString(R.string.sort_descending), false);
                break;
            case R.id.main_export:
                fragment.exportUrl();
                break;
            case R.id.main_import:
                fragment.importUrl();
                break;
            case R.id.main_settings:
                fragment.settings();
                break;
            case R.id.main_reward:
                startActivity(new Intent(this, RewardActivity.class));
                break;
        }
        return true;
    }
}
