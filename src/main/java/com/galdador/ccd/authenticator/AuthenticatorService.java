/*
 * Binds clients that ask with the account-authenticator action to an authenticator created on
 * first bind and reused afterwards; any other action gets a null binder.
 */
package com.galdador.ccd.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

	private AccountAuthenticatorImpl mAuthenticator = null;

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			ret = getAuthenticator().getIBinder();
		return ret;
	}
	
	/**
	 * Not synchronized; creates the instance once and returns the same one on every later bind.
	 */
	private AccountAuthenticatorImpl getAuthenticator() {
		if (mAuthenticator == null)
			mAuthenticator = new AccountAuthenticatorImpl(this);
		return mAuthenticator;
	}
}
