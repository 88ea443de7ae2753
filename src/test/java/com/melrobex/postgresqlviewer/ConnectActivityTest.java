package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    static ConnectActivity startNew() {
        Intent intent = new Intent().putExtra("mode", "new");
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
    }

    static void fill(ConnectActivity form, String password) {
        ((EditText) form.findViewById(R.id.host)).setText(HOST);
        ((EditText) form.findViewById(R.id.database)).setText(DATABASE);
        ((EditText) form.findViewById(R.id.user)).setText(USER);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.alias)).setText("Local");
    }

    @Test
    public void refusesAFormWithoutItsMandatoryFields() {
        ConnectActivity form = startNew();
        fill(form, PASSWORD);
        ((EditText) form.findViewById(R.id.user)).setText("");
        shadowOf(form).clickMenuItem(R.id.connect_done);
        assertEquals("A mandatory field is missing", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        fill(form, PASSWORD);
        ((Switch) form.findViewById(R.id.ssh)).setChecked(true);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_ssh).getVisibility());
        shadowOf(form).clickMenuItem(R.id.connect_done);
        assertEquals("A mandatory field is missing", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void returnsTheFilledInConnection() {
        ConnectActivity form = startNew();
        fill(form, PASSWORD);
        ((Switch) form.findViewById(R.id.ssl)).setChecked(true);
        shadowOf(form).clickMenuItem(R.id.connect_done);
        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(HOST, result.getStringExtra("host"));
        assertEquals(5432, result.getIntExtra("port", 0));
        assertEquals(22, result.getIntExtra("ssh_port", 0));
        assertEquals(60, result.getIntExtra("query_timeout", 0));
        assertEquals(1, result.getIntExtra("ssl", 0));
    }

    @Test
    public void testsAndSavesWithoutSshWhenItsPortsAreEmpty() throws Exception {
        ConnectActivity form = startNew();
        fill(form, PASSWORD);
        ((EditText) form.findViewById(R.id.ssh_port)).setText("");
        ((EditText) form.findViewById(R.id.local_port)).setText("");
        shadowOf(form).clickMenuItem(R.id.connect_test);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The connection has been successfully opened", ShadowToast.getTextOfLatestToast());
        shadowOf(form).clickMenuItem(R.id.connect_done);
        assertTrue(form.isFinishing());
        assertEquals(22, shadowOf(form).getResultIntent().getIntExtra("ssh_port", 0));
    }

    @Test
    public void picksAPrivateKeyFile() throws Exception {
        ConnectActivity form = startNew();
        ((Switch) form.findViewById(R.id.ssh)).setChecked(true);
        ((Switch) form.findViewById(R.id.privateKeySwitch)).setChecked(true);
        assertFalse(form.findViewById(R.id.ssh_password).isEnabled());
        File key = new File(dataDir(), "id_rsa");
        Files.write(key.toPath(), "-----BEGIN RSA PRIVATE KEY-----\n".getBytes());

        TextInputLayout layout = form.findViewById(R.id.key_uri_layout);
        layout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Intent request = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(key)));
        EditText keyField = form.findViewById(R.id.key_uri);
        idleUntil(() -> keyField.getText().length() > 0);
        assertEquals("-----BEGIN RSA PRIVATE KEY-----\n", keyField.getText().toString());
    }

    @Test
    public void testsTheConnection() throws Exception {
        ConnectActivity form = startNew();
        fill(form, PASSWORD);
        shadowOf(form).clickMenuItem(R.id.connect_test);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The connection has been successfully opened", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsAFailedTest() throws Exception {
        ConnectActivity form = startNew();
        fill(form, "wrong password");
        shadowOf(form).clickMenuItem(R.id.connect_test);
        idleUntil(() -> form.dialog != null);
        String message = ((TextView) form.dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("password authentication failed"));
    }

    @Test
    public void promptsForAMissingPasswordWhenTesting() throws Exception {
        ConnectActivity form = startNew();
        fill(form, "");
        shadowOf(form).clickMenuItem(R.id.connect_test);
        assertTrue(form.dialog.isShowing());
        ((EditText) form.dialog.findViewById(R.id.password)).setText(PASSWORD);
        form.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The connection has been successfully opened", ShadowToast.getTextOfLatestToast());
    }
}
