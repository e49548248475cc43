/*
 * Handles four broadcasts: system account changes, boot completion, logout start and connectivity
 * changes. When no account of the app's type remains, it logs out through AccountApi. A logout not
 * started by the user removes the account from AccountManager. Boot and a connected network both
 * start ReportService with the device-provisioned flag. Connectivity work runs on a new thread per
 * broadcast, serialized by a shared static lock, and other actions are only logged.
 */
package com.galdador.ccd.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.Log;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.ccd.debug.L;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.ccd.service.ReportService;
import com.galdador.ccd.util.Utility;

import java.io.IOException;

public class TSReceiver extends BroadcastReceiver {

	private static final String TAG = "TSReceiver";
	
	/**
	 * Static so that threads started from any receiver instance share one lock; each thread holds
	 * it for its whole check and service start.
	 */
	private static final Object cConnectivityLocker = new Object();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
			Log.i(TAG, "receive AccountManager.LOGIN_ACCOUNCHANGED_ACTION");
			processAccountChange(context);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i(TAG, "received Intent.ACTION_BOOT_COMPLETED");
			// A missing setting reads as 1, so the device counts as provisioned; the extra is true
			// for any non-zero value.
			int isDeviceProvisioned = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
			Intent reportIntent = new Intent("com.galdador.ccd.REPORT_SERVICE");
			reportIntent.setClass(context, ReportService.class);
			reportIntent.putExtra("com.galdador.ccd.extras.DEVICE_PROVISIONED", isDeviceProvisioned != 0);
			context.startService(reportIntent);
		} else if (action.equals("com.galdador.aop.action.LOGOUT_START")) {
		    // Reason 1, which is also assumed when the extra is absent, is treated as a
		    // user-triggered logout and keeps the account; any other code removes it.
		    int reason = intent.getIntExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", 1);
            if (reason != 1) {
                Log.i(TAG, "receive com.galdador.aop.action.LOGOUT_START, logout reason: " + reason + ", account will be removed.");
                removeCurrentAccount(context);
            } else {
                Log.i(TAG, "receive com.galdador.aop.action.LOGOUT_START, logout reason: " + reason + ", logout is triggered by user, won't remove account.");
            }
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			L.i(TAG, "received " + ConnectivityManager.CONNECTIVITY_ACTION);
			
			final Context appContext = context; 
			// Moves the check off the onReceive thread. Several quick broadcasts each get their
			// own thread, and the lock runs them one after another, so ReportService can be
			// started once per broadcast while connected.
			new Thread() {
			    @Override
			    public void run() {
			        synchronized (cConnectivityLocker) {
			            NetworkUtility netUtil = new NetworkUtility(appContext);
			            if (netUtil.isNetworkConnected()) {
			                int isDeviceProvisioned = Settings.Secure.getInt(appContext.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
			                Intent reportIntent = new Intent("com.galdador.ccd.REPORT_SERVICE");
			                reportIntent.setClass(appContext, ReportService.class);
			                reportIntent.putExtra("com.galdador.ccd.extras.DEVICE_PROVISIONED", isDeviceProvisioned != 0);
			                appContext.startService(reportIntent);
			            }
			        }
			    }
			}.start();
		} else { 
			Log.e(TAG, "Ignoring unknown action: " + action);
		}
	}

    private void processAccountChange(Context context) {
        AccountManager mgr = AccountManager.get(context);
        Account[] acs = mgr.getAccountsByType("com.galdador.accounts.ACERCLOUD");
        // An empty result means the system no longer holds an account of this type, so the
        // app-level session is ended to match.
        if (acs.length == 0) {
            AccountApi accountApi = new AccountApi(context);
            accountApi.logout();
        }
    }
    
	private void removeCurrentAccount(Context context) {
		Account account = Utility.getAcerCloudAccount(context);
		if (account == null) {
			L.w(TAG, "account doesn't exist.");
			return;
		}

		AccountManager amngr = AccountManager.get(context);

		// With a null handler the callback runs on the main thread. error stays true unless
		// getResult returns true, and cancellation, IO and authenticator exceptions all end in the
		// same failure log.
		amngr.removeAccount(account, new AccountManagerCallback<Boolean>() {
					@Override
					public void run(AccountManagerFuture<Boolean> future) {
					    boolean error = true;
					    try {
                            if (future.getResult())
                                error = false;
                        } catch (OperationCanceledException e) {
                        } catch (IOException e) {
                        } catch (AuthenticatorException e) {
                        }
						if(error)
						    L.e(TAG, "removing account encounter some errors");
						else
							L.i(TAG, "account has been removed.");
					};
				}, null);

	}

}
