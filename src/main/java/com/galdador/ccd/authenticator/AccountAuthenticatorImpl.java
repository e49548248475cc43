/*
 * Answers the account manager's requests for this app's account type. Only addAccount starts any
 * work, and it builds no account itself. It returns, under KEY_INTENT, an intent for the sign-in
 * screen that carries the manual-add flag and the caller's response, and leaves that screen to
 * finish the request. Editing and token requests throw; the other calls return null or a fixed
 * false.
 */
package com.galdador.ccd.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galdador.ccd.ui.WelcomeActivity;

/**
 * Authenticator of the account type com.galdador.accounts.ACERCLOUD. Adding an account from the
 * system's account settings opens the sign-in (WelcomeActivity) as a manual add; the account
 * itself is stored by the sign-in. Tokens and credentials are not handed out here.
 */
public class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
	/**
	 * Kept to build the explicit intent for the sign-in screen in addAccount.
	 */
	private final Context mContext;

	public AccountAuthenticatorImpl(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(mContext, WelcomeActivity.class);
		intent.putExtra("com.galdador.ccd.extra.EXTRA_MANUAL_ADD_ACCOUNT", true);
		// The response travels with the intent so the launched screen can hand its result back to
		// the account manager request that started it.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		Bundle result = new Bundle();
		// Every account lacks every feature, so a feature check answers false whatever features
		// are asked.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
