package com.galdador.ccd.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.service.CcdBackgroundService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with an address and password off the UI thread. On success it keeps the sign-in as the
 * welcome page does: the account in AccountManager with the shared user and device ids, the user
 * and device ids in the global preferences, and the post-login step of CcdBackgroundService.
 */
public class IdManager {
	private static final String TAG = "IdManager";

	/**
	 * Returns the sign-in result code: 0 when signed in, otherwise the error of the sign-in
	 * service (for example -32239 unknown account, -30918 not activated, -30440 EULA not agreed).
	 */
	public int doBackgroundLogin(String email, String password, CcdiClient client, Activity activity,
			boolean eulaAgree, boolean relogin, String deviceClass) {
		Log.i(TAG, "doBackgroundLogin() deviceClass = " + deviceClass + ", relogin = " + relogin);
		int result = client.login(email, password, eulaAgree);
		Log.i(TAG, "doBackgroundLogin() result = " + result);
		if (result != 0) {
			return result;
		}

		long userId = client.getUserId();
		long deviceId = client.getDeviceId();
		String userName = client.getUserName();
		if (userName == null || userName.length() == 0) {
			userName = email;
		}

		JSONObject shared = new JSONObject();
		try {
			shared.put("USER_ID", userId);
			shared.put("DEVICE_ID", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AccountManager am = AccountManager.get(activity.getApplicationContext());
		Account account = Utility.getAcerCloudAccount(activity);
		if (account == null) {
			account = new Account(userName, "com.galdador.accounts.ACERCLOUD");
			Bundle userData = new Bundle();
			userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", shared.toString());
			boolean accountCreated = am.addAccountExplicitly(account, null, userData);
			Log.i(TAG, "doBackgroundLogin() accountCreated = " + accountCreated);
		} else {
			am.setUserData(account, "com.galdador.ccd.extra.ACCOUNT_SHARED", shared.toString());
		}
		GlobalPreferencesManager.putLong(activity, "cloud_user_id", userId);
		Utility.setMyDeviceId(activity, deviceId);

		Intent service = new Intent("com.galdador.ccd.backgroundservice");
		service.setClass(activity, CcdBackgroundService.class);
		service.putExtra("bundle_process_type", 177);
		service.putExtra("com.galdador.ccd.extra.EXTRA_USER_ID", userName);
		service.putExtra("com.galdador.ccd.extra.EXTRA_IS_RELOGIN", relogin);
		activity.startService(service);
		return result;
	}
}
