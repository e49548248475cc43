/*
 * Tests the preferences content provider behind GlobalPreferencesManager.CONTENT_URI through the
 * app's ContentResolver under Robolectric. One test does an insert, update and delete round trip,
 * reading each result back through GlobalPreferencesManager.getString and a row count. The upgrade
 * tests first write preferences.db by hand at an older version, so that the provider's first open
 * finds that version. They then check the portal mode setting, the removed cloud_pc_device_id row
 * and the services started in response.
 */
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
import com.galdador.ccd.service.PicStreamControlService;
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

    /**
     * Returns how many rows have the given key by querying only the value column, so 0 means the
     * row is gone. The cursor is closed in finally so that a throwing getCount does not leave it
     * open.
     */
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
        // A non-null Uri shows the row was inserted. Reading it back through
        // GlobalPreferencesManager shows that the resolver and the manager reach the same table.
        assertNotNull(resolver.insert(GlobalPreferencesManager.CONTENT_URI, values));
        assertEquals("v1", GlobalPreferencesManager.getString(app, "k", null));

        ContentValues update = new ContentValues();
        update.put("value", "v2");
        // Exactly one row matches the key selection, because only one "k" row was inserted above.
        assertEquals(1, resolver.update(GlobalPreferencesManager.CONTENT_URI, update, "key=?", new String[] {"k"}));
        assertEquals("v2", GlobalPreferencesManager.getString(app, "k", null));

        assertEquals(1, resolver.delete(GlobalPreferencesManager.CONTENT_URI, "key=?", new String[] {"k"}));
        // Checks the delete through a fresh query rather than trusting the count returned by
        // delete.
        assertEquals(0, count("k"));
    }

    /** A table as an earlier release left it, before the provider first opens it. */
    private void createDatabase(int version) {
        // A fresh Robolectric app may not have its databases folder yet, so it is created before
        // openOrCreateDatabase, which needs the parent folder to exist.
        app.getDatabasePath("preferences.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("preferences.db"), null);
        db.execSQL("CREATE TABLE dataset(id INTEGER PRIMARY KEY, key TEXT, value TEXT)");
        // Seeds a cloud_pc_device_id row so the upgrade test can check whether that row survives.
        db.execSQL("INSERT INTO dataset(key, value) VALUES ('cloud_pc_device_id', '5')");
        // The version stored here is the one the provider finds when it first opens the file, so
        // each test picks which upgrade it starts from.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion1WithAnAccountDropsThePsnTurnsPortalModeOnAndStartsBothServices() {
        createDatabase(1);
        // The ACERCLOUD account has to exist before anything opens the provider, because the
        // version 1 upgrade reads it; the version 2 test adds none.
        shadowOf(AccountManager.get(app)).addAccount(new Account("a@b.c", "com.galdador.accounts.ACERCLOUD"));

        assertTrue(Utils.isUsePortal(app));
        // Portal mode is checked twice: through Utils and as the raw "1" string that the upgrade
        // stored.
        assertEquals("1", GlobalPreferencesManager.getString(app, "com.galdador.aop.prefs.USE_PORTAL", null));
        assertEquals(0, count("cloud_pc_device_id"));
        // Started services come back in start order, so PicStreamControlService, with action extra
        // 22, has to be started before CcdBackgroundService, with process type 176.
        Intent picStream = shadowOf(app).getNextStartedService();
        assertEquals(PicStreamControlService.class.getName(), picStream.getComponent().getClassName());
        assertEquals(22, picStream.getIntExtra("com.galdador.ccd.extra.WHAT_ACTION", 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CcdBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(176, started.getIntExtra("bundle_process_type", 0));
    }

    @Test
    public void upgradeFromVersion2WithoutAnAccountLeavesPortalModeOff() {
        createDatabase(2);

        assertFalse(Utils.isUsePortal(app));
        // Without an account the key is still written, as "0", rather than left absent.
        assertEquals("0", GlobalPreferencesManager.getString(app, "com.galdador.aop.prefs.USE_PORTAL", null));
    }
}
