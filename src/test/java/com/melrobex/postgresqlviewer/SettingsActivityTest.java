/*
 * Drives SettingsActivity through its dialogs, popups and switches, and checks each choice in the
 * "settings" preferences and in the Common fields it sets. A second screen then reads the saved
 * choices back, and locale and theme changes reach AppCompat's application-wide state. Further
 * tests check that a font or scale change sets Common.reloadActivity, which the next MainActivity
 * applies and clears. WIFI_ONLY blocks a connection, and ACTIVITY makes a connection also open
 * bookmarks. AppCompat's night mode and locales are static, so both are reset before and after
 * each test; the shared connection is closed after each test.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() {
        resetThemeAndLanguage();
    }

    @After
    public void tearDown() {
        resetThemeAndLanguage();
        // Closes any connection a test opened, so the next test starts with none.
        disconnect();
    }

    static SharedPreferences prefs() {
        // Mode 0 is private mode, and "settings" is the file the app saves its choices to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    /**
     * Opens the dialog behind a settings row and picks the list entry at position item. The main
     * looper is then run so the handlers the pick posts have taken effect before the caller
     * asserts.
     */
    static void choose(SettingsActivity activity, int layout, int item) {
        activity.findViewById(layout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savesEachChoiceAndAppliesIt() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // The default labels of gravity and listener before any choice.
        assertEquals("Center", text(activity, R.id.gravity));
        assertEquals("Trigger primary action", text(activity, R.id.listener));

        // Gravity entry 2 is saved as GRAVITY 2 and shown as "Right" on the next screen.
        choose(activity, R.id.gravity_layout, 2);
        activity.findViewById(R.id.listener_layout).performClick();
        clickPopupItem(R.id.listener_primary_action);
        activity.findViewById(R.id.activity_layout).performClick();
        clickPopupItem(R.id.activity_bookmark);
        activity.findViewById(R.id.count_layout).performClick();
        // The row count is edited in a dialog with an EditText. OK saves the value as ROW_COUNT:
        // 50 here, where 100 is the default read back.
        AlertDialog count = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.count)).setText("50");
        count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Switch) activity.findViewById(R.id.wifiOnly)).setChecked(true);
        ((Switch) activity.findViewById(R.id.autoComplete)).setChecked(false);
        ((Switch) activity.findViewById(R.id.allowEmptyPassword)).setChecked(true);
        // The asserts below run only after pause(). The switches were only toggled on their views,
        // and their values are checked after the pause.
        controller.pause();

        assertEquals(2, prefs().getInt("GRAVITY", 1));
        assertEquals(1, prefs().getInt("LISTENER", 0));
        assertEquals(1, prefs().getInt("ACTIVITY", 0));
        assertEquals(50, prefs().getInt("ROW_COUNT", 100));
        // The Wi-Fi switch is stored as the int 1, not as a boolean.
        assertEquals(1, prefs().getInt("WIFI_ONLY", 0));
        // autoComplete and allowEmptyPassword are checked in Common's static fields, not in the
        // preferences.
        assertFalse(Common.autoComplete);
        assertTrue(Common.allowEmptyPassword);

        // A new screen reads the saved values back into its labels and switches.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Right", text(again, R.id.gravity));
        assertEquals("Show bookmarks", text(again, R.id.activity));
        assertEquals("50", text(again, R.id.count));
        assertTrue(((Switch) again.findViewById(R.id.wifiOnly)).isChecked());

        // Locale entry 2 is saved as LOCALE 2 and applied to AppCompat as the ko-KR locale.
        choose(again, R.id.locale_layout, 2);
        assertEquals(2, prefs().getInt("LOCALE", 0));
        assertEquals("ko-KR", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // Theme entry 1 turns night mode on for the whole app.
        choose(again, R.id.theme_layout, 1);
        assertEquals(1, prefs().getInt("THEME", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Android hands the app's chosen locale to its screens; Robolectric, the host here, only keeps it.
        RuntimeEnvironment.setQualifiers("+ko-rKR");
        // With the Korean qualifiers set, a new screen shows the locale label from the Korean
        // resources.
        assertEquals("한국어", text(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.locale));
    }

    @Test
    public void aFontOrScaleChangeRebuildsTheScreens() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // reloadActivity is cleared first, so the next assertion proves that the font choice sets
        // it.
        Common.reloadActivity = false;
        choose(activity, R.id.font_layout, 1);
        assertEquals(1, prefs().getInt("FONT", 0));
        assertTrue(Common.reloadActivity);
        choose(activity, R.id.scale_layout, 4);
        // Scale entry 4 is saved as NSCALE 4, and the assertion below shows it becomes a font
        // scale of 1.15.
        assertEquals(4, prefs().getInt("NSCALE", 0));

        // Building MainActivity applies the flagged changes: it loads a non-default font, sets the
        // font scale and clears reloadActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotEquals(Typeface.DEFAULT, Common.fontCache);
        assertEquals(1.15f, main.getResources().getConfiguration().fontScale, 0.001f);
        assertFalse(Common.reloadActivity);
    }

    @Test
    public void wifiOnlyStopsAConnection() throws Exception {
        // A single saved connection with id 0, so connect(0) picks it.
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0));
        // commit() writes the value before returning, so MainActivity sees it when it is built.
        prefs().edit().putInt("WIFI_ONLY", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.fragment.connect(0);
        // With WIFI_ONLY set, connect only shows this toast, and no shared connection is made.
        assertEquals("The over Wi-Fi only option is enabled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, MySQL.getInstance());
    }

    @Test
    public void theStartScreenSettingOpensBookmarksAfterConnecting() throws Exception {
        saveUrls(urlEntry("Local", HOST, DATABASE, PASSWORD, 0));
        // ACTIVITY 1 is the "Show bookmarks" start screen.
        prefs().edit().putInt("ACTIVITY", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.fragment.connect(0);
        // The connection opens in the background, so the test runs the looper until the shared
        // instance is set.
        idleUntil(() -> MySQL.getInstance() != null);
        // The two started screens go into a set, so the test does not depend on their order.
        java.util.Set<String> started = new java.util.HashSet<>();
        started.add(shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        started.add(shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(java.util.Set.of(DatabaseActivity.class.getName(), BookmarkActivity.class.getName()), started);
    }
}
