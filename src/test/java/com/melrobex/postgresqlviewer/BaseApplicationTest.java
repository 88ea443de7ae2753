package com.melrobex.postgresqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    @Before
    public void setUp() {
        TestSupport.resetThemeAndLanguage();
    }

    @After
    public void tearDown() {
        TestSupport.resetThemeAndLanguage();
    }

    @Test
    public void migratesTheScaleOnceAndAppliesTheTheme() {
        BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = application.getSharedPreferences("settings", 0);
        prefs.edit().putInt("SCALE", 3).putInt("THEME", 1).commit();
        application.onCreate();
        assertEquals(4, prefs.getInt("NSCALE", 0));
        assertFalse(prefs.contains("SCALE"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        prefs.edit().putInt("NSCALE", 2).commit();
        application.onCreate();
        assertEquals(2, prefs.getInt("NSCALE", 0));
        prefs.edit().putInt("SCALE", 7).commit();
        application.onCreate();
        assertEquals(0, prefs.getInt("NSCALE", 2));
    }
}
