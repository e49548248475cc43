/*
 * Exposes a favorites sync adapter to the Android sync framework. Binding the service returns the
 * binder of one adapter, created on the first bind and kept in a static field. During a sync pass
 * the adapter only waits one second and records nothing in the SyncResult.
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

public class FavoriteSyncAdapterService extends Service {
	/**
	 * Static, so all instances of this service share one adapter, created with the application
	 * context so that it keeps no destroyed instance alive.
	 */
	private static FavoriteSyncAdapterImpl sSyncAdapter = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}
	
	/**
	 * Creates the adapter only on the first call; later binds reuse the same instance.
	 */
	private FavoriteSyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new FavoriteSyncAdapterImpl(getApplicationContext());
		}
		return sSyncAdapter;
	}
	
	public static class FavoriteSyncAdapterImpl extends AbstractThreadedSyncAdapter {
		public FavoriteSyncAdapterImpl(Context context) {
			// True for autoInitialize lets the base class handle initialize requests by marking
			// the account syncable.
			super(context, true);
		}
		
		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			try {
				// Runs on the adapter's own sync thread, so this one second pause does not block
				// the service's main thread.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
