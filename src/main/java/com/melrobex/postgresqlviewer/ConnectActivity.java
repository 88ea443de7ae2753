/*
 * Lets the user fill in or edit a database connection entry, including an optional SSH tunnel that
 * signs in with either a password or a private key, then test it or hand it back to the caller.
 * onCreate reads the caller's extras and, unless mode is "new", copies them into the form. The two
 * switches show or hide the SSH and key sections through onCheckedChanged. The menu routes to
 * test(), which validates the form, then opens and closes a connection in the background through
 * OpenTask, or to done(), which validates the same way and returns every field as result extras.
 * Picking a key file runs through open(), onActivityResult and FileTask, and selectedColumn holds
 * the target field between those steps.
 */
package com.melrobex.postgresqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * The activity is itself the checked-change listener, so the SSH switch and the key switch share
 * one handler, which tells them apart by view id.
 */
public class ConnectActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Taken as-is from the launching intent and passed back unchanged by done(), so the caller can
     * match the result to the entry it opened.
     */
    String index;
    /**
     * Latest long-lived dialog shown here (info message, credential prompt or test error), kept so
     * onDestroy can dismiss it if it is still showing.
     */
    AlertDialog dialog = null;
    /**
     * Field that receives the next picked key file. It is set just before open() starts the
     * picker, checked when the pick returns, and cleared once FileTask writes the key text. It may
     * point into the credential prompt rather than the main form.
     */
    EditText selectedColumn = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context can only be replaced here, before onCreate, so whatever
        // Common.applyScale returns is in place for every resource and view the activity loads
        // later.
        super.attachBaseContext(Common.applyScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyFont runs before super.onCreate and setContentView, so whatever it sets on the
        // activity is in place before any view is inflated.
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Common.applyKeepScreen(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because the toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // All extras are read up front, but a "new" entry uses only mode. getIntExtra falls back
        // to 0, meaning off, for each switch value that is absent.
        String mode = intent.getStringExtra("mode");
        index = intent.getStringExtra("index");
        String host = intent.getStringExtra("host");
        String port = intent.getStringExtra("port");
        String database = intent.getStringExtra("database");
        String user = intent.getStringExtra("user");
        String password = intent.getStringExtra("password");
        int ssh = intent.getIntExtra("ssh", 0);
        String ssh_host = intent.getStringExtra("ssh_host");
        String ssh_port = intent.getStringExtra("ssh_port");
        String ssh_user = intent.getStringExtra("ssh_user");
        String ssh_password = intent.getStringExtra("ssh_password");
        String local_port = intent.getStringExtra("local_port");
        int private_key = intent.getIntExtra("private_key", 0);
        String key_uri = intent.getStringExtra("key_uri");
        String key_passphrase = intent.getStringExtra("key_passphrase");
        String alias = intent.getStringExtra("alias");
        String connect_timeout = intent.getStringExtra("connect_timeout");
        String query_timeout = intent.getStringExtra("query_timeout");
        int ssl = intent.getIntExtra("ssl", 0);
        int compression = intent.getIntExtra("compression", 0);
        int driver = intent.getIntExtra("driver", 0);

        // mode must be present in the intent. Any value other than "new" is treated as editing and
        // fills the form from the extras.
        if (mode.equals("new")) {
            getSupportActionBar().setTitle(Common.getString(getString(R.string.new_url)));
            // A new entry starts with SSH and private key switched off, so both sections are
            // hidden to match the unchecked switches.
            findViewById(R.id.layout_ssh).setVisibility(View.GONE);
            findViewById(R.id.layout_private).setVisibility(View.GONE);

            EditText portEditText = findViewById(R.id.port);
            EditText sshPortEditText = findViewById(R.id.ssh_port);
            EditText localPortEditText = findViewById(R.id.local_port);
            EditText connectTimeoutEditText = findViewById(R.id.connect_timeout);
            EditText queryTimeoutEditText = findViewById(R.id.query_timeout);

            // Each numeric field gets the same InputFilterMinMax with bounds 1 and 65535, the TCP
            // port range, and the two timeouts reuse those bounds.
            portEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            sshPortEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            localPortEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            connectTimeoutEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            queryTimeoutEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
        } else {
            getSupportActionBar().setTitle(Common.getString(getString(R.string.edit_url)));

            EditText hostEditText = findViewById(R.id.host);
            EditText portEditText = findViewById(R.id.port);
            EditText databaseEditText = findViewById(R.id.database);
            EditText userEditText = findViewById(R.id.user);
            EditText passwordEditText = findViewById(R.id.password);

            Switch sshSwitch = findViewById(R.id.ssh);
            EditText sshHostEditText = findViewById(R.id.ssh_host);
            EditText sshPortEditText = findViewById(R.id.ssh_port);
            EditText sshUserEditText = findViewById(R.id.ssh_user);
            EditText sshPasswordEditText = findViewById(R.id.ssh_password);
            EditText localPortEditText = findViewById(R.id.local_port);

            Switch privateKeySwitch = findViewById(R.id.privateKeySwitch);
            EditText keyUriEditText = findViewById(R.id.key_uri);
            EditText keyPassphraseEditText = findViewById(R.id.key_passphrase);

            EditText aliasEditText = findViewById(R.id.alias);

            EditText connectTimeoutEditText = findViewById(R.id.connect_timeout);
            EditText queryTimeoutEditText = findViewById(R.id.query_timeout);

            Switch sslSwitch = findViewById(R.id.ssl);
            Switch compressionSwitch = findViewById(R.id.compression);
            Switch driverSwitch = findViewById(R.id.driver);

            // setText runs a field's input filters, so the filters are installed before the stored
            // values are written in below.
            portEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            sshPortEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            localPortEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            connectTimeoutEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            queryTimeoutEditText.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});

            hostEditText.setText(host);
            portEditText.setText(port);
            databaseEditText.setText(database);
            userEditText.setText(user);
            passwordEditText.setText(password);
            sshHostEditText.setText(ssh_host);
            sshPortEditText.setText(ssh_port);
            sshUserEditText.setText(ssh_user);
            sshPasswordEditText.setText(ssh_password);
            localPortEditText.setText(local_port);
            // A stored flag of 1 means on and anything else means off. These setChecked calls
            // happen before onCheckedChanged is registered, so loading does not fire the listener,
            // and the visibility set here by hand takes its place.
            if (ssh == 1) {
                sshSwitch.setChecked(true);
            } else {
                sshSwitch.setChecked(false);
                findViewById(R.id.layout_ssh).setVisibility(View.GONE);
            }
            // With key sign-in on, the SSH password field is disabled rather than hidden, the same
            // state onCheckedChanged produces when the switch is toggled on.
            if (private_key == 1) {
                privateKeySwitch.setChecked(true);
                sshPasswordEditText.setEnabled(false);
            } else {
                privateKeySwitch.setChecked(false);
                findViewById(R.id.layout_private).setVisibility(View.GONE);
            }
            keyUriEditText.setText(key_uri);
            keyPassphraseEditText.setText(key_passphrase);
            aliasEditText.setText(alias);
            connectTimeoutEditText.setText(connect_timeout);
            queryTimeoutEditText.setText(query_timeout);
            sslSwitch.setChecked(ssl == 1);
            compressionSwitch.setChecked(compression == 1);
            driverSwitch.setChecked(driver == 1);
        }
        ((Switch) findViewById(R.id.ssh)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.privateKeySwitch)).setOnCheckedChangeListener(this);
        // The end icon of the key field opens the file picker. selectedColumn is set first so the
        // loaded key lands in this main-form field.
        TextInputLayout keyUriLayout = findViewById(R.id.key_uri_layout);
        keyUriLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedColumn = findViewById(R.id.key_uri);
                open();
            }
        });
        ImageButton info = findViewById(R.id.info);
        TooltipCompat.setTooltipText(info, getString(R.string.info));
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info();
            }
        });
        Common.applyIM(this);
    }

    /**
     * The returned dialog is stored so onDestroy can close it if the activity goes away while it
     * is showing.
     */
    void info() {
        dialog = Common.toastl(ConnectActivity.this, getString(R.string.only_rsa_and_dsa_private_keys_can_be_used));
    }

    /**
     * Uses the system document picker with any MIME type. If the picker cannot be started, for
     * instance because no app handles the intent, the error is shown as a toast instead of
     * crashing.
     */
    void open() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // request code for picking a private key file
            startActivityForResult(intent, 995);
        } catch (Exception e) {
            e.printStackTrace();
            Common.toast(ConnectActivity.this, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving the activity's window when the
        // activity is destroyed.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    protected void onStart() {
        // clearTask runs before super.onStart on every start, including the return from the file
        // picker.
        Common.clearTask(this);
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker result is handled. A cancelled pick or a pick with no data is ignored,
        // and selectedColumn stays set until a later pick succeeds.
        if (data != null) {
            if (requestCode == 995) {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // The key is read off the UI thread by FileTask. If selectedColumn is null,
                    // for instance in a recreated activity whose fields start empty, the pick is
                    // dropped.
                    if (selectedColumn != null) {
                        FileTask fileTask = new FileTask(uri);
                        fileTask.execute();
                    }
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One handler serves both switches. It reads buttonView.isChecked(), which holds the same
        // value as the isChecked argument here.
        int id = buttonView.getId();
        if (id == R.id.ssh) {
            View view = findViewById(R.id.layout_ssh);
            if (buttonView.isChecked()) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        } else if (id == R.id.privateKeySwitch) {
            EditText sshPasswordEditText = findViewById(R.id.ssh_password);
            View view = findViewById(R.id.layout_private);
            // Turning key sign-in on disables the SSH password field but keeps its text, so
            // turning key sign-in off again restores the earlier password.
            if (buttonView.isChecked()) {
                sshPasswordEditText.setEnabled(false);
                view.setVisibility(View.VISIBLE);
            } else {
                sshPasswordEditText.setEnabled(true);
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so no selection reaches the default handling. An unknown item
        // finishes the screen, the same as the home item.
        switch (item.getItemId()) {
            case R.id.home: {
                finish();
                break;
            }
            case R.id.connect_done: {
                // Exceptions from done() or test(), such as a NumberFormatException from parseInt,
                // are shown as a toast instead of crashing the activity.
                try {
                    done();
                } catch (Exception e) {
                    e.printStackTrace();
                    Common.toast(ConnectActivity.this, e.getMessage());
                }
                break;
            }
            case R.id.connect_test: {
                try {
                    test();
                } catch (Exception e) {
                    e.printStackTrace();
                    Common.toast(ConnectActivity.this, e.getMessage());
                }
                break;
            }
            default: {
                finish();
                break;
            }
        }
        return true;
    }

    void test() {
        // When the WIFI_ONLY setting is 1, the test is refused unless Wi-Fi is connected. done()
        // has no such check because it only returns values and opens nothing.
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        if (preferences.getInt("WIFI_ONLY", 0) == 1) {
            if (!SettingsActivity.isWiFiConnected(getApplicationContext())) {
                Common.toast(ConnectActivity.this, getString(R.string.over_wi_fi_only_option_is_enabled));
                return;
            }
        }

        EditText hostEditText = findViewById(R.id.host);
        EditText portEditText = findViewById(R.id.port);
        EditText databaseEditText = findViewById(R.id.database);
        EditText userEditText = findViewById(R.id.user);
        EditText passwordEditText = findViewById(R.id.password);

        Switch sshSwitch = findViewById(R.id.ssh);
        EditText sshHostEditText = findViewById(R.id.ssh_host);
        EditText sshPortEditText = findViewById(R.id.ssh_port);
        EditText sshUserEditText = findViewById(R.id.ssh_user);
        EditText sshPasswordEditText = findViewById(R.id.ssh_password);
        EditText localPortEditText = findViewById(R.id.local_port);

        Switch privateKeySwitch = findViewById(R.id.privateKeySwitch);
        EditText keyUriEditText = findViewById(R.id.key_uri);
        EditText keyPassphraseEditText = findViewById(R.id.key_passphrase);

        EditText aliasEditText = findViewById(R.id.alias);

        EditText connectTimeoutEditText = findViewById(R.id.connect_timeout);
        EditText queryTimeoutEditText = findViewById(R.id.query_timeout);

        Switch sslSwitch = findViewById(R.id.ssl);
        Switch compressionSwitch = findViewById(R.id.compression);
        Switch driverSwitch = findViewById(R.id.driver);

        // Validation runs in three groups and stops at the first gap: first the main connection
        // fields, then the SSH fields only when SSH is on, then the alias and both timeouts. No
        // password is required at this point; a missing one leads to a prompt further down.
        if (hostEditText.getText().toString().isEmpty() || portEditText.getText().toString().isEmpty() ||
                databaseEditText.getText().toString().isEmpty() || userEditText.getText().toString().isEmpty()) {
            Common.toast(ConnectActivity.this, getString(R.string.mandatory_field_is_missing));
            return;
        }
        if (sshSwitch.isChecked()) {
            if (sshHostEditText.getText().toString().isEmpty() || sshPortEditText.getText().toString().isEmpty() ||
                    sshUserEditText.getText().toString().isEmpty() || localPortEditText.getText().toString().isEmpty()) {
                Common.toast(ConnectActivity.this, getString(R.string.mandatory_field_is_missing));
                return;
            }
        }
        if (aliasEditText.getText().toString().isEmpty() || connectTimeoutEditText.getText().toString().isEmpty() ||
                queryTimeoutEditText.getText().toString().isEmpty()) {
            Common.toast(ConnectActivity.this, getString(R.string.mandatory_field_is_missing));
            return;
        }

        String host = hostEditText.getText().toString();
        // The checks above guarantee that port and both timeouts are non-empty. Non-digit text
        // would still throw here, and onOptionsItemSelected catches it.
        int port = Integer.parseInt(portEditText.getText().toString());
        String database = databaseEditText.getText().toString();
        String user = userEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String ssh_host = sshHostEditText.getText().toString();
        // With SSH off these fields may be empty, and then take their defaults, 22 and 5432.
        int ssh_port = sshPortEditText.getText().toString().isEmpty() ? 22 : Integer.parseInt(sshPortEditText.getText().toString());
        String ssh_user = sshUserEditText.getText().toString();
        String ssh_password = sshPasswordEditText.getText().toString();
        int local_port = localPortEditText.getText().toString().isEmpty() ? 5432 : Integer.parseInt(localPortEditText.getText().toString());
        // Switch states become 1 or 0, the same encoding onCreate reads from the extras.
        int ssh = sshSwitch.isChecked() ? 1 : 0;
        int private_key = privateKeySwitch.isChecked() ? 1 : 0;
        String key_uri = keyUriEditText.getText().toString();
        String key_passphrase = keyPassphraseEditText.getText().toString();
        String alias = aliasEditText.getText().toString();
        int connect_timeout = Integer.parseInt(connectTimeoutEditText.getText().toString());
        int query_timeout = Integer.parseInt(queryTimeoutEditText.getText().toString());
        int ssl = sslSwitch.isChecked() ? 1 : 0;
        int compression = compressionSwitch.isChecked() ? 1 : 0;
        int driver = driverSwitch.isChecked() ? 1 : 0;

        // ask for credentials when the database password or the SSH password/key is missing
        boolean missing;
        if (ssh == 1) {
            if (private_key == 1) {
                // With key sign-in, credentials count as missing when there is no key text, when
                // Common.isEncrypted reports the key needs a passphrase and none is given, or when
                // the database password is empty. Example: key text for which isEncrypted is
                // false, an empty passphrase and a password gives missing = false.
                missing = key_uri.isEmpty() || (Common.isEncrypted(key_uri) && key_passphrase.isEmpty()) || password.isEmpty();
            } else {
                missing = ssh_password.isEmpty() || password.isEmpty();
            }
        } else {
            missing = password.isEmpty();
        }
        // If Common.allowEmptyPassword is true, the prompt is skipped and the connection is tried
        // with the empty values as they are.
        if (missing && !Common.allowEmptyPassword) {
            request_connect(host, port, database, user, password, ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port, private_key, key_uri, key_passphrase,
                    alias, connect_timeout, query_timeout, ssl, compression, driver);
        } else {
            // The values are fixed into this object before the task starts, and the connection
            // itself is opened only on OpenTask's background thread.
            MySQL mysql = new MySQL(host, port, database, user, password, ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port, private_key, key_uri, key_passphrase,
                    alias, connect_timeout, query_timeout, ssl, compression);
            OpenTask openTask = new OpenTask(mysql);
            openTask.execute();
        }
    }

    /**
     * Builds a prompt showing only the credential fields that apply to the chosen sign-in mode,
     * prefilled from the form. On OK it opens a test connection with the values typed there. Edits
     * made in the prompt serve this test only and are never written back to the main form.
     */
    void request_connect(String host, int port, String database, String user, String password, int ssh, String ssh_host, int ssh_port, String ssh_user, String ssh_password,
                         int local_port, int private_key, String key_uri, String key_passphrase, String alias, int connect_timeout, int query_timeout, int ssl, int compression,
                         int driver) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
        LayoutInflater inflater = ConnectActivity.this.getLayoutInflater();
        TextView textView = (TextView) inflater.inflate(R.layout.alert_title, null);
        textView.setText(getString(R.string.please_type_a_password_or_private_key));
        builder.setCustomTitle(textView);

        View passwordView = inflater.inflate(R.layout.password, null);
        TextInputLayout password_layout = passwordView.findViewById(R.id.password_layout);
        TextInputLayout ssh_password_layout = passwordView.findViewById(R.id.ssh_password_layout);
        TextInputLayout key_uri_layout = passwordView.findViewById(R.id.key_uri_layout);
        TextInputLayout key_passphrase_layout = passwordView.findViewById(R.id.key_passphrase_layout);

        // Visibility follows the missing check in test(). Without SSH only the database password
        // shows; SSH with a password adds the SSH password; SSH with a key adds the key and
        // passphrase fields instead.
        if (ssh == 0) {
            ssh_password_layout.setVisibility(View.GONE);
            key_uri_layout.setVisibility(View.GONE);
            key_passphrase_layout.setVisibility(View.GONE);
        } else {
            if (private_key == 0) {
                key_uri_layout.setVisibility(View.GONE);
                key_passphrase_layout.setVisibility(View.GONE);
            } else {
                ssh_password_layout.setVisibility(View.GONE);
            }
        }
        // The prompt has its own picker button. selectedColumn then points into this dialog's
        // view, so the loaded key text fills the prompt rather than the form.
        key_uri_layout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedColumn = passwordView.findViewById(R.id.key_uri);
                open();
            }
        });

        // Hidden fields are filled as well, so the MySQL object built on OK always receives a
        // complete set of values.
        password_layout.getEditText().setText(password);
        ssh_password_layout.getEditText().setText(ssh_password);
        key_uri_layout.getEditText().setText(key_uri);
        key_passphrase_layout.getEditText().setText(key_passphrase);

        builder.setView(passwordView);
        builder.setPositiveButton(Common.getString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Only the four credential values are read from the prompt. Every other setting
                // comes from the form as it stood when test() ran.
                MySQL mysql = new MySQL(host, port, database, user, password_layout.getEditText().getText().toString(), ssh, ssh_host, ssh_port, ssh_user, ssh_password_layout.getEditText()
                        .getText().toString(), local_port, private_key, key_uri_layout.getEditText().getText().toString(), key_passphrase_layout.getEditText().getText().toString(),
                        alias, connect_timeout, query_timeout, ssl, compression);
                OpenTask openTask = new OpenTask(mysql);
                openTask.execute();
            }
        });
        builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The new dialog replaces any earlier reference in the field, so onDestroy can dismiss
        // only the latest one.
        dialog = builder.show();
        Common.setDialogButtonColor(dialog, ConnectActivity.this, false);
    }

    /**
     * Uses the same validation and parsing as test(), including the 22 and 5432 fallbacks. Instead
     * of connecting, it returns every value, index included, to the caller and closes the screen.
     */
    void done() {
        EditText hostEditText = findViewById(R.id.host);
        EditText portEditText = findViewById(R.id.port);
        EditText databaseEditText = findViewById(R.id.database);
        EditText userEditText = findViewById(R.id.user);
        EditText passwordEditText = findViewById(R.id.password);

        Switch sshSwitch = findViewById(R.id.ssh);
        EditText sshHostEditText = findViewById(R.id.ssh_host);
        EditText sshPortEditText = findViewById(R.id.ssh_port);
        EditText sshUserEditText = findViewById(R.id.ssh_user);
        EditText sshPasswordEditText = findViewById(R.id.ssh_password);
        EditText localPortEditText = findViewById(R.id.local_port);

        Switch privateKeySwitch = findViewById(R.id.privateKeySwitch);
        EditText keyUriEditText = findViewById(R.id.key_uri);
        EditText keyPassphraseEditText = findViewById(R.id.key_passphrase);

        EditText aliasEditText = findViewById(R.id.alias);

        EditText connectTimeoutEditText = findViewById(R.id.connect_timeout);
        EditText queryTimeoutEditText = findViewById(R.id.query_timeout);

        Switch sslSwitch = findViewById(R.id.ssl);
        Switch compressionSwitch = findViewById(R.id.compression);
        Switch driverSwitch = findViewById(R.id.driver);

        if (hostEditText.getText().toString().isEmpty() || portEditText.getText().toString().isEmpty() ||
                databaseEditText.getText().toString().isEmpty() || userEditText.getText().toString().isEmpty()) {
            Common.toast(ConnectActivity.this, getString(R.string.mandatory_field_is_missing));
            return;
        }
        if (sshSwitch.isChecked()) {
            if (sshHostEditText.getText().toString().isEmpty() || sshPortEditText.getText().toString().isEmpty() ||
                    sshUserEditText.getText().toString().isEmpty() || localPortEditText.getText().toString().isEmpty()) {
                Common.toast(ConnectActivity.this, getString(R.string.mandatory_field_is_missing));
                return;
            }
        }
        if (aliasEditText.getText().toString().isEmpty() || connectTimeoutEditText.getText().toString().isEmpty() ||
                queryTimeoutEditText.getText().toString().isEmpty()) {
            Common.toast(ConnectActivity.this, getString(R.string.mandatory_field_is_missing));
            return;
        }

        String host = hostEditText.getText().toString();
        int port = Integer.parseInt(portEditText.getText().toString());
        String database = databaseEditText.getText().toString();
        String user = userEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String ssh_host = sshHostEditText.getText().toString();
        int ssh_port = sshPortEditText.getText().toString().isEmpty() ? 22 : Integer.parseInt(sshPortEditText.getText().toString());
        String ssh_user = sshUserEditText.getText().toString();
        String ssh_password = sshPasswordEditText.getText().toString();
        int local_port = localPortEditText.getText().toString().isEmpty() ? 5432 : Integer.parseInt(localPortEditText.getText().toString());
        int ssh = sshSwitch.isChecked() ? 1 : 0;
        int private_key = privateKeySwitch.isChecked() ? 1 : 0;
        String key_uri = keyUriEditText.getText().toString();
        String key_passphrase = keyPassphraseEditText.getText().toString();
        String alias = aliasEditText.getText().toString();
        int connect_timeout = Integer.parseInt(connectTimeoutEditText.getText().toString());
        int query_timeout = Integer.parseInt(queryTimeoutEditText.getText().toString());
        int ssl = sslSwitch.isChecked() ? 1 : 0;
        int compression = compressionSwitch.isChecked() ? 1 : 0;
        int driver = driverSwitch.isChecked() ? 1 : 0;

        // Ports and timeouts go back as int extras, while onCreate reads them with getStringExtra.
        // A caller that reopens this screen has to pass them as strings.
        Intent intent = new Intent();
        intent.putExtra("index", index);
        intent.putExtra("host", host);
        intent.putExtra("port", port);
        intent.putExtra("database", database);
        intent.putExtra("user", user);
        intent.putExtra("password", password);
        intent.putExtra("ssh", ssh);
        intent.putExtra("ssh_host", ssh_host);
        intent.putExtra("ssh_port", ssh_port);
        intent.putExtra("ssh_user", ssh_user);
        intent.putExtra("ssh_password", ssh_password);
        intent.putExtra("local_port", local_port);
        intent.putExtra("private_key", private_key);
        intent.putExtra("key_uri", key_uri);
        intent.putExtra("key_passphrase", key_passphrase);
        intent.putExtra("alias", alias);
        intent.putExtra("connect_timeout", connect_timeout);
        intent.putExtra("query_timeout", query_timeout);
        intent.putExtra("ssl", ssl);
        intent.putExtra("compression", compression);
        intent.putExtra("driver", driver);
        // A RESULT_OK with data is the only way this screen reports a saved entry. Leaving through
        // home or any other item sets no result.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the picked document into memory off the UI thread and, on success, writes its bytes as
     * text into selectedColumn. Failures are collected in buffer instead of being thrown, so
     * onPostExecute can report them on the UI thread.
     */
    public class FileTask extends AsyncTask<String, Void, Void> {

        ProgressDialog pd = null;
        /**
         * Empty after doInBackground means the read succeeded; otherwise it holds the error
         * message to show.
         */
        StringBuffer buffer = new StringBuffer();
        /**
         * Holds the file's bytes once doInBackground has read them; it stays null if opening or
         * reading fails.
         */
        byte[] key_uri = null;
        InputStream is = null;
        Uri uri;

        FileTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // Orientation stays locked while the progress dialog shows, because a rotation would
            // recreate the activity while the task still refers to the old instance.
            ConnectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(ConnectActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                is = getContentResolver().openInputStream(uri);
                // At most 4097 bytes are read, so a longer file is refused without being read in
                // full. A 5000-byte key is rejected; one of exactly 4096 bytes is read.
                key_uri = IOUtils.toByteArray(new BoundedInputStream(is, 4097));
                if (key_uri.length > 4096) {
                    // The size error is thrown into the catch below, so it reaches the user
                    // through the same buffer path as an I/O failure.
                    throw new Exception(getString(R.string.private_key_size_exceeded_4096));
                }
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError is caught as well, so a failed allocation becomes a message
                // instead of ending the process.
                buffer.append(e.getMessage());
                e.printStackTrace();
            } finally {
                // is stays null if openInputStream threw, so close runs only on a stream that was
                // opened. A failure to close is only logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // If the activity is finishing, nothing is touched here: the progress dialog, the
            // orientation and the loaded key are all left alone.
            if (!isFinishing()) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                ConnectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (buffer.length() != 0) {
                    Common.toast(ConnectActivity.this, buffer.toString());
                } else {
                    if (selectedColumn != null) {
                        // new String decodes with the platform default charset, which is UTF-8 on
                        // Android. Clearing selectedColumn keeps a later result from landing here
                        // without a new pick.
                        selectedColumn.setText(new String(key_uri));
                        selectedColumn = null;
                    }
                }
            }
        }
    }

    /**
     * Opens a connection in the background only to check that it works, then closes it. Any error
     * text ends up in buffer.
     */
    public class OpenTask extends AsyncTask<String, Void, Void> {

        ProgressDialog pd = null;
        MySQL mysql = null;
        StringBuffer buffer = new StringBuffer();

        OpenTask(MySQL mysql) {
            this.mysql = mysql;
        }

        @Override
        protected void onPreExecute() {
            ConnectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(ConnectActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // mysql_open receives buffer and false. A non-empty buffer afterwards is read as a
            // failure in onPostExecute.
            mysql.mysql_open(buffer, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (!isFinishing()) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                ConnectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // A failure is shown as a long message dialog stored in the dialog field; a
                // success is shown as a short toast.
                if (buffer.length() != 0) {
                    dialog = Common.toastl(ConnectActivity.this, buffer.toString());
                } else {
                    Common.toast(ConnectActivity.this, getString(R.string.connection_has_been_successfully_opened));
                }
                // Closing runs on AsyncTask's default executor rather than the UI thread, and both
                // branches do it, so the connection is closed even when the activity is finishing.
                AsyncTask.execute(() -> mysql.mysql_close());
            } else {
                AsyncTask.execute(() -> mysql.mysql_close());
            }
        }
    }
}
