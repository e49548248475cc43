/*
 * Binds three sync adapter services the way the system does and runs one sync on each through its
 * binder. sync() registers a do-nothing provider under the authority and takes the binder from
 * onBind. It then marks the caller as the system uid and calls startSync, passing a sync context
 * whose onFinished hands the SyncResult to a one-slot queue. It waits up to ten seconds for that
 * result, and the test reads each result's error flags.
 */
package com.galdador.ccd.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The system binds each sync adapter service and asks it to sync through the binder. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterServicesTest {
    /** A content provider for the synced authority, as the system has one. */
    public static class Authority extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private SyncResult sync(Class<? extends Service> service, String authority) throws Exception {
        // create(authority) registers the provider under that authority, so the sync finds a
        // provider as it would on a device.
        Robolectric.buildContentProvider(Authority.class).create(authority);
        IBinder binder = Robolectric.buildService(service).create().get()
                .onBind(new android.content.Intent("android.content.SyncAdapter"));
        // Set before startSync so the binder call appears to come from the system process.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Capacity one: a single onFinished is expected, and add throws IllegalStateException if a
        // second result arrives while the first is still queued.
        final BlockingQueue<SyncResult> done = new ArrayBlockingQueue<SyncResult>(1);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}
            @Override public void onFinished(SyncResult result) { done.add(result); }
        }, authority, new Account("me@example.com", "com.galdador.accounts.ACERCLOUD"), new Bundle());
        // poll returns null after ten seconds, so a sync that never finishes fails the test with a
        // NullPointerException on the field read instead of hanging.
        return done.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void eachAdapterRunsItsSyncWhenTheSystemAsks() throws Exception {
        // The calendar sync is expected to end with databaseError set; the contacts and favorite
        // syncs are expected to end with no error.
        assertTrue(sync(CalendarSyncAdapterService.class, "com.android.calendar").databaseError);
        assertFalse(sync(ContactsSyncAdapterService.class, "com.android.contacts").hasError());
        assertFalse(sync(FavoriteSyncAdapterService.class, "com.galdador.android.favorite").hasError());
    }
}
