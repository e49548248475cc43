/*
 * Exposes a calendar sync adapter to the Android sync framework. Binding the service returns the
 * binder of one adapter, created on the first bind and kept in a static field. During a sync pass
 * the adapter waits two seconds and then sets databaseError on the SyncResult.
 */
package com.galdador.ccd.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class CalendarSyncAdapterService extends Service {
	/**
	 * Static, so every instance of this service shares one adapter, built with the application
	 * context so that it keeps no destroyed instance alive.
	 */
	private static CalendarSyncAdapterImpl sSyncAdapter = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}
	 
	/**
	 * Creates the adapter only on the first call; later binds reuse the same instance.
	 */
	private CalendarSyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new CalendarSyncAdapterImpl(getApplicationContext());
		}
		return sSyncAdapter;
	}
	
	public static class CalendarSyncAdapterImpl extends AbstractThreadedSyncAdapter {
		public CalendarSyncAdapterImpl(Context context) {
			// Passing true for autoInitialize lets the base class handle initialize requests by
			// marking the account syncable.
			super(context, true);
		}
		
		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			try {
				// onPerformSync runs on the adapter's own sync thread, so this pause does not
				// block the service's main thread.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			syncResult.databaseError = true;
		}
	}
}
