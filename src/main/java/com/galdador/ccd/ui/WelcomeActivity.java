/*
 * Runs the sign-in entry flow for an account authenticator. Depending on intent extras, it either
 * shows a single-sign-on confirmation layout or starts CCMWelcomeActivity for a result, and on a
 * successful sign-in it registers the user with AccountManager. onCreate reads the extras into
 * mFromOobe, mPerformSSO and mIsManualAddAccount and starts the CcdiClient SDK; onStart then
 * checks shared account info while SSO is pending. onActivityResult handles the welcome page's
 * result by adding the account, re-initialising the SDK on the OOBE path, or opening
 * EntryDashboardActivity, and then finishes. onDestroy deinitialises the SDK.
 */
package com.galdador.ccd.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.accounts.AccountApi.BannerItem;
import com.galdador.ccd.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CcdiClient.OnSDKInitListener;
import com.galdador.aop.ui.CCMWelcomeActivity;
import com.galdador.ccd.R;
import com.galdador.ccd.service.ReportService;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AccountAuthenticatorActivity {
	private final String TAG = "WelcomeActivity";
	/**
	 * Request code for CCMWelcomeActivity; onActivityResult logs it but branches only on the
	 * result code.
	 */
	private static final int REQUEST_CCM_WELCOMEPAGE = 1;
	/**
	 * Result code that is both received from the welcome page and handed back to this activity's
	 * caller.
	 */
	private static final int RESULT_ACEROOBE_NEXT = 3;

	/**
	 * Set by onActivityResult only on the OOBE success branch, before initSDK runs; read in that
	 * method's callback to pick the result returned to the caller.
	 */
	private int mResultCode;
	boolean mFromOobe = false;
	/**
	 * Ids read from shared account info in checkSignInAcerCloudState; they stay 0 until then and
	 * are what the SSO yes button logs in with.
	 */
	private long ssoUserId = 0;
	private long ssoDeviceId = 0;
	/**
	 * When true, onCreate shows the SSO layout and onStart checks shared state; it is cleared
	 * whenever the flow falls back to the welcome page or the account is removed, so later onStart
	 * calls skip the check.
	 */
	private boolean mPerformSSO = false;
	/**
	 * Blocks adding a second account in onCreate and, together with the intent extra, keeps the
	 * dashboard from opening after sign-in.
	 */
	private boolean mIsManualAddAccount = false;

	private AccountApi mAccountApi;
	protected CcdiClient mBoundService;

	// UI reference
	private ImageView mProgeressRingView;
	private Context mContext;

	/**
	 * Bound to the main looper so the login listener can post UI changes from whatever thread
	 * delivers its result.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle stateInstance) {
		super.onCreate(stateInstance);
		mContext = this;
		mHandler = new Handler(getMainLooper());
		mBoundService = new CcdiClient(this);
		mAccountApi = new AccountApi(this);
		mIsManualAddAccount = false;
		if (getIntent().hasExtra("com.galdador.ccd.extra.EXTRA_MANUAL_ADD_ACCOUNT")) {
			mIsManualAddAccount = getIntent().getBooleanExtra("com.galdador.ccd.extra.EXTRA_MANUAL_ADD_ACCOUNT", false);
		}

		// A manual add while an account is already signed in is refused with a toast, and the
		// activity closes without starting the SDK.
		if(mIsManualAddAccount && Utility.isAcerCloudSignedIn(this)){
			Utility.ToastMessage(this, R.string.message_cannot_add_account);
			this.finish();			
		}
		else{
			if (getIntent().hasExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE")) {
				// Only the value 4 marks a launch from OOBE; any other value or a missing extra
				// leaves mFromOobe false.
				mFromOobe = getIntent().getExtras().getInt(
						"com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE") == 4;
			}

			if(getIntent().hasExtra("com.galdador.ccd.extra.EXTRA_PERFORM_SSO")){
				mPerformSSO = getIntent().getBooleanExtra("com.galdador.ccd.extra.EXTRA_PERFORM_SSO", false);
			}

			if(mFromOobe){
				L.i(TAG, "Launched by OOBE, try to report FUB data");
				// Defaults to 1 when the setting is absent, so the report service is told the
				// device is provisioned unless the setting reads 0.
				int deviceProvisioned = Settings.Secure.getInt(this.getContentResolver(), "device_provisioned", 1);

				Intent reportServiceIntent = new Intent("com.galdador.ccd.REPORT_SERVICE");
				reportServiceIntent.setClass(mContext, ReportService.class);
				reportServiceIntent.putExtra("com.galdador.ccd.extras.DEVICE_PROVISIONED", deviceProvisioned != 0);
				startService(reportServiceIntent);
			}

			// The SSO path keeps this activity's own layout and waits for the SDK callback to wire
			// its buttons; otherwise the welcome page starts right away, without waiting for the
			// SDK.
			if(mPerformSSO){
				setContentView(R.layout.acer_welcome_activity);
			}
			else{
				redirectToWelcome();
			}

			try {
				// Init failures are only printed, and then the SSO buttons get no listeners
				// because setupUI runs only from this callback.
				mBoundService.initSDK(new OnSDKInitListener() {
					@Override
					public void onResult(int result) {
						L.i(TAG, "Ccdiclient init result " + result);
						if(mPerformSSO){
							setupUI();
						}
					} }, true);
			} catch (AcerCloudIllegalArgumentException e) {
				e.printStackTrace();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Re-runs SDK init for the OOBE success path; its callback adds the account with the restarted
	 * client, sets the caller's result and finishes. With SSO outside OOBE it only wires the
	 * buttons.
	 */
	private void initSDK() {
		try {
			mBoundService.initSDK(new OnSDKInitListener() {
				@Override
				public void onResult(int result) {
					L.i(TAG, "Ccdiclient init result " + result);
					if(mPerformSSO && !mFromOobe){
						setupUI();
					} else if (mFromOobe) {
						addAccount();
						// return RESULT_OK to OOBE
						setResult(Activity.RESULT_OK);
						if(mResultCode == RESULT_ACEROOBE_NEXT) {
							setResult(RESULT_ACEROOBE_NEXT);
						}
						finish();
					}
				}
			}, true);
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Both buttons share one listener that switches on view id; the null checks let this run
	 * against a layout that lacks them.
	 */
	private void setupUI() {
		View ssoYesButton = findViewById(R.id.button_sso_yes);
		View ssoNpButton = findViewById(R.id.button_sso_no);
		if (ssoYesButton != null) {
			ssoYesButton.setOnClickListener(mButtonClickListener);
		}
		if (ssoNpButton != null) {
			ssoNpButton.setOnClickListener(mButtonClickListener);
		}

		boolean fromAcerOrbe = false ;
		if(getIntent().hasExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE")){
			int value = getIntent().getExtras().getInt("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE");
			// This flag feeds only the log line below and changes no behaviour.
			fromAcerOrbe = 3 == value;
		}
		Log.d(TAG, "call from AcerOrbe: " + fromAcerOrbe + ", from OOBE: " + mFromOobe);
	}
	
    @Override
	public void onStart() {
		super.onStart();
		// Runs on every start while SSO is still pending, so returning to the activity re-reads
		// the shared ids and the shown account name.
		if(mPerformSSO){
			checkSignInAcerCloudState();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (mBoundService != null) {
				// Pairs with the SDK init done in onCreate and initSDK; a state exception here is
				// only printed.
				mBoundService.deInitSDK();
			}
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		L.i(TAG,"onActivityResult requestCode: " + requestCode+ ", resultCode:" + resultCode);
		// Result code 194 opens the dashboard independently of the branches below; the activity
		// still finishes at the end of this method.
		if (resultCode == 194) {
			launchEntryDashboard();
		}

		if(resultCode == Activity.RESULT_OK){
			// On OOBE, adding the account is deferred to initSDK's callback, and the early return
			// means this method neither sets a result nor finishes.
			if (mFromOobe) {
				// return RESULT_OK to OOBE
				mResultCode = resultCode;
				initSDK();
				return;
			}
			addAccount();

			// Because of the early return above, mFromOobe is false here, so this opens the
			// dashboard for every non-manual add.
			if (!mIsManualAddAccount && !mFromOobe) {
				launchEntryDashboard();
			}

		}

		// Passes the welcome page's RESULT_ACEROOBE_NEXT through to this activity's caller before
		// finishing.
		if (resultCode == RESULT_ACEROOBE_NEXT) {
			setResult(RESULT_ACEROOBE_NEXT);
		}
		finish();
	}

	/**
	 * Starts a background thread that re-reads the manual-add extra, starts EntryDashboardActivity
	 * unless it is a manual add, and finishes this activity either way.
	 */
	private void launchEntryDashboard(){

		new Thread() {
			@Override
			public void run() {
				Boolean isManualAddAccount = false;
				if (getIntent().hasExtra("com.galdador.ccd.extra.EXTRA_MANUAL_ADD_ACCOUNT")) {
					isManualAddAccount = getIntent()
							.getExtras()
							.getBoolean(
									"com.galdador.ccd.extra.EXTRA_MANUAL_ADD_ACCOUNT");
				}

				if (!isManualAddAccount) {
					L.i(TAG,"login success, launch entry dashboard.");

					Intent i = new Intent(WelcomeActivity.this,
							EntryDashboardActivity.class);
					startActivity(i);
				}
				finish();
			};
		}.start();

	}

	/**
	 * Copies the signed-in identity from the SDK client into AccountManager. If a read throws, the
	 * later reads are skipped, and the remaining null or zero values make the guard below log an
	 * error instead.
	 */
	private void addAccount(){
		String email = null;
		long userId = 0;
		long deviceId = 0;
		try {
			email = mBoundService.getUserName();
			userId = mBoundService.getUserId();
			deviceId = mBoundService.getDeviceId();
		} catch (AcerCloudException e) {
			e.printStackTrace();
		}

		// All three values must be set; for example, a null email or a device id of 0 skips
		// account creation and leaves the stored preferences unchanged.
		if (!TextUtils.isEmpty(email) && userId != 0 && deviceId != 0) {
			Account account = new Account(email, "com.galdador.accounts.ACERCLOUD");

			AccountManager am = AccountManager.get(getApplicationContext());

			// Ids go into user data as JSON, for example {"USER_ID":12,"DEVICE_ID":34}, which are
			// the same keys checkSignInAcerCloudState reads back.
			JSONObject obj = new JSONObject();
			try {
				obj.putOpt("USER_ID", userId);
				obj.putOpt("DEVICE_ID", deviceId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Bundle userData = new Bundle();
			if (obj != null) {
				userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED",
						obj.toString());
			}
			boolean accountCreated = am.addAccountExplicitly(account, null,
					userData);
			Log.i(TAG, "addAccount() accountCreated = "+accountCreated);
			// Ids are saved to preferences even when addAccountExplicitly returns false, such as
			// when the account already exists.
			GlobalPreferencesManager.putLong(this, "cloud_user_id", userId);
			Utility.setMyDeviceId(this, deviceId);
			// Only a newly created account is reported to the authenticator caller through
			// setAccountAuthenticatorResult.
			if (accountCreated) {
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, email);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.galdador.accounts.ACERCLOUD");
				setAccountAuthenticatorResult(result);
			}

		} else {
			L.e(TAG, "necessory information is invalid.");
		}
	}

	/**
	 * Reads ids another app shared; with both present it shows the existing account name and waits
	 * for the yes or no button, otherwise it drops SSO and opens the welcome page.
	 */
	private void checkSignInAcerCloudState() {
		// check if there's any acer cloud account been signed in before
		JSONObject obj = Utility.getSharedAccountInfo(this);

		// if some other apps signed in acer cloud before but share no shared
		// account, show the welcome page

		if (obj != null) {
			try {
				ssoUserId = obj.getLong("USER_ID");
				ssoDeviceId = obj.getLong("DEVICE_ID");
			} catch (JSONException e) {
				L.e(TAG, "Get user id or device id error : " + e.getMessage());
				// SSO is given up for the welcome page, so onStart does not open it again.
				mPerformSSO = false;
				redirectToWelcome();
				return;
			}

			Account account = Utility.getAcerCloudAccount(this);
			updateSSOAcerID(account.name);
		} else {
			L.i(TAG,
					"Other app signed in but has no shared account, show welcome page");

			mPerformSSO = false;
			redirectToWelcome();
		}

	}

	/**
	 * The null check lets this run on a layout without the id field.
	 */
	private void updateSSOAcerID(String acerID) {

		TextView idField = (TextView) findViewById(R.id.sso_acer_id);
		if (idField != null) {
			idField.setText(acerID);
		}
	}

	/**
	 * Builds four banner entries in display order: one logo item of type 0, then three
	 * title-and-description items of type 1, and shows them on the welcome page without a later
	 * button.
	 */
	private void redirectToWelcome() {
		L.i(TAG, "redirect To CCMWelcomePage");
		final ArrayList<BannerItem> bannerItems = new ArrayList<BannerItem>();
		BannerItem bnTitleItem = new BannerItem();
		bnTitleItem.itemType = 0;
		bnTitleItem.icon_id = R.drawable.ic_portal_logo;
		bannerItems.add(bnTitleItem);
		BannerItem bannerItem = new BannerItem();
		bannerItem.itemType = 1;
		bannerItem.title_string_id = R.string.banner_title_01;
		bannerItem.description_string_id = R.string.banner_desc_01;
		bannerItems.add(bannerItem);
		BannerItem bannerItem2 = new BannerItem();
		bannerItem2.itemType = 1;
		bannerItem2.title_string_id = R.string.banner_title_02;
		bannerItem2.description_string_id = R.string.banner_desc_02;
		bannerItems.add(bannerItem2);
		BannerItem bannerItem3 = new BannerItem();
		bannerItem3.itemType = 1;
		bannerItem3.title_string_id = R.string.banner_title_03;
		bannerItem3.description_string_id = R.string.banner_desc_03;
		bannerItems.add(bannerItem3);

		oobeShowWelcome(REQUEST_CCM_WELCOMEPAGE, mFromOobe, false, bannerItems);
	}

	private void oobeShowWelcome(int requestCode, boolean fromOobe,
			boolean hasLater, ArrayList<BannerItem> bannerItems) {
		Log.i(TAG,"TimeProfiling oobeShowWelcome "+System.currentTimeMillis());
		Intent intent = new Intent(mContext, CCMWelcomeActivity.class);

		intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID",
				"YOUR_APP_TITLE_ID");
		// Forwards the OOBE marker 4 so the welcome page sees the same launch context.
		if (fromOobe) {
			intent.putExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE",
					4);
		}
		intent.putExtra("com.galdador.ccd.extra.EXTRA_KEY_HAS_LATER_BUTTON", hasLater);
		if (bannerItems != null) {
			// The list is turned into an array so it can be put into the intent as a Serializable
			// extra.
			intent.putExtra("com.galdador.ccd.extra.EXTRA_KEY_BANNER_ITEMS",
					(Serializable) bannerItems
							.toArray(new BannerItem[bannerItems.size()]));
		}

		L.i(TAG,"oobeShowWelcome startActivityForResult");
		startActivityForResult(intent, requestCode);
	}

	private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (id == R.id.button_sso_yes) {
				// Stays disabled until the login listener reports failure, which prevents repeated
				// login requests.
				findViewById(R.id.button_sso_yes).setEnabled(false);
				mProgeressRingView = (ImageView) findViewById(R.id.progressRing);
				if(mProgeressRingView != null){
					Utility.showProgressbar(mProgeressRingView,true);
				}

				try {
					mAccountApi.login(ssoUserId,ssoDeviceId,mOnSSOLogInListener);
				} catch (AcerCloudIllegalArgumentException e) {
					e.printStackTrace();
					L.e(TAG,"ssologin error with error: "+e.getMessage());
					// On an argument error the button stays disabled and the flow moves to the
					// welcome page.
					redirectToWelcome();
				}
			}
			else if (id == R.id.button_sso_no) {

				// Removal is asynchronous, so the welcome page starts without waiting for its
				// outcome.
				removeCurrentAccount();
				redirectToWelcome();
			}
		}
	};

	private AccountApi.OnLogInListener mOnSSOLogInListener = new AccountApi.OnLogInListener(){

		@Override
		public void onResult(final int result) {
			Log.i(TAG,"onLoginListener get result: "+result);
			// Only a result of 0 opens the dashboard; any other value re-enables the yes button
			// and hides the progress ring, posted to the main thread through mHandler.
			if(result == 0){
				launchEntryDashboard();
			}
			else{
				L.e(TAG,"ssoSignIn error!");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Unable to login.", Toast.LENGTH_SHORT).show();
						findViewById(R.id.button_sso_yes).setEnabled(true);
						findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);
					}
				});
			}

		}
	};

	/**
	 * Removes the signed-in account asynchronously; the callback counts a false result or any
	 * exception as an error and clears mPerformSSO only on success.
	 */
	private void removeCurrentAccount(){
		Account account = Utility.getAcerCloudAccount(this);
		if(account != null){
			AccountManager am = AccountManager.get(getApplicationContext());
			AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>(){

				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					// Starts true so that a swallowed exception counts as a failure.
					boolean hasError = true;
					try {
						hasError = !future.getResult();
					} catch (OperationCanceledException e) {
					} catch (IOException e) {
					} catch (AuthenticatorException e) {
					}
					if (hasError) {
						Log.e(TAG, "removing account encounter some errors");
					} else {
						mPerformSSO = false;
					}
				}
			};

			am.removeAccount(account, callback, null);
		}
	}
}
