package com.galdador.ccd.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdador.ccd.service.CcdBackgroundService;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.igware.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalPreferencesProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private int count(String key) {
        Cursor c = resolver.query(GlobalPreferencesManager.CONTENT_URI, new String[] {"value"},
                "key=?", new String[] {key}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void tableIsQueriedInsertedUpdatedAndDeletedThroughTheResolver() {
        ContentValues values = new ContentValues();
        values.put("key", "k");
        values.put("value", "v1");
        assertNotNull(resolver.insert(GlobalPreferencesManager.CONTENT_URI, values));
        assertEquals("v1", GlobalPreferencesManager.getString(app, "k", null));

        ContentValues update = new ContentValues();
        update.put("value", "v2");
        assertEquals(1, resolver.update(GlobalPreferencesManager.CONTENT_URI, update, "key=?", new String[] {"k"}));
        assertEquals("v2", GlobalPreferencesManager.getString(app, "k", null));

        assertEquals(1, resolver.delete(GlobalPreferencesManager.CONTENT_URI, "key=?", new String[] {"k"}));
        assertEquals(0, count("k"));
    }

    @Test
    public void managerKeepsOneRowPerKeyAndForgetsAllOnRemove() {
        GlobalPreferencesManager.putBoolean(app, "b", true);
        GlobalPreferencesManager.putInt(app, "i", 7);
        GlobalPreferencesManager.putLong(app, "l", 1L << 40);
        GlobalPreferencesManager.putString(app, "s", "one");
        GlobalPreferencesManager.putString(app, "s", "two");

        assertTrue(GlobalPreferencesManager.getBoolean(app, "b", false));
        assertEquals(7, GlobalPreferencesManager.getInt(app, "i", 0));
        assertEquals(1L << 40, GlobalPreferencesManager.getLong(app, "l", 0));
        assertEquals("two", GlobalPreferencesManager.getString(app, "s", null));
        assertEquals(1, count("s"));
        assertEquals(-1, GlobalPreferencesManager.getInt(app, "missing", -1));

        GlobalPreferencesManager.removeAllPreferences(app);
        assertFalse(GlobalPreferencesManager.hasKey(app, "b"));
        assertEquals("d", GlobalPreferencesManager.getString(app, "s", "d"));
    }

    /** A version-2 table, as the previous release left it, before the provider first opens it. */
    private void createVersion2Database() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("preferences.db"), null);
        db.execSQL("CREATE TABLE dataset(id INTEGER PRIMARY KEY, key TEXT, value TEXT)");
        db.execSQL("INSERT INTO dataset(key, value) VALUES ('cloud_pc_device_id', '5')");
        db.setVersion(2);
        db.close();
    }

    @Test
    public void upgradeWithAnAccountTurnsPortalModeOnAndStartsTheBackgroundService() {
        app.getDatabasePath("preferences.db").getParentFile().mkdirs();
        createVersion2Database();
        shadowOf(AccountManager.get(app)).addAccount(new Account("a@b.c", "com.galdador.accounts.ACERCLOUD"));

        assertTrue(Utils.isUsePortal(app));
        assertEquals("1", GlobalPreferencesManager.getString(app, "com.galdador.aop.prefs.USE_PORTAL", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CcdBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(176, started.getIntExtra("bundle_process_type", 0));
    }

    @Test
    public void upgradeWithoutAnAccountLeavesPortalModeOff() {
        app.getDatabasePath("preferences.db").getParentFile().mkdirs();
        createVersion2Database();

        assertFalse(Utils.isUsePortal(app));
        assertEquals("0", GlobalPreferencesManager.getString(app, "com.galdador.aop.prefs.USE_PORTAL", null));
    }
}
