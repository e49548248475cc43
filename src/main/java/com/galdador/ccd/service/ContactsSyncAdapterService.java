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

public class ContactsSyncAdapterService extends Service {

	/**
	 * Static, so every instance of this service hands out one adapter, built with the application
	 * context so that it keeps no destroyed instance alive.
	 */
	private static ContactsSyncAdapterImpl sSyncAdapter = null;

	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}

	private ContactsSyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new ContactsSyncAdapterImpl(getApplicationContext());
		}
		return sSyncAdapter;
	}

	public static class ContactsSyncAdapterImpl extends AbstractThreadedSyncAdapter {
		public ContactsSyncAdapterImpl(Context context) {
			// true sets autoInitialize, so initialize-only sync requests are handled by the base
			// class.
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
		}
	}
}
