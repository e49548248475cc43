/*
 * Screen shown after sign-up that asks the user to verify the account, using the email and
 * password passed in by the launching intent. Signing in and resending the email both go through
 * ProgressingActivity with startActivityForResult. onActivityResult then branches on the request
 * code to show a dialog, hand the outcome to Utility, or finish. A CcdiClient is created and
 * started in onCreate and stopped and destroyed in onDestroy, so it lives as long as the screen.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.ccd.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.ccd.util.InternalDefines;
import com.galdador.ccd.util.Utility;
import com.galdador.ccd.util.igware.Utils;

public class ActivationActivity extends Activity {

	private static final String TAG = "ActivationActivity";

	/**
	 * Read once from the launching intent in getExtraBundle, and null when that extra is absent;
	 * every sign-in and resend request reuses them.
	 */
	private String mEmail;
	private String mPassword;

	private Button mButtonFinish;
	private Button mButtonSignin;
	private TextView mTextResendEmail;
	private TextView mTextSummary;
	private CcdiClient mCcdiClient;
	
	private View.OnClickListener mFinishClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mSigninClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			doSignIn(false);
		}
	};
	
	/**
	 * agree eula
	 */
	private final View.OnClickListener mEulaAgreeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Log.d(TAG,"Eula agree!!");
			// Retries the same sign-in with the agreement flag set; this listener is bound to no
			// view here and is only handed to Utility.postProcessLoginResult below.
			doSignIn(true);
		}
	};
	
	private View.OnClickListener mResendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent progressIntent = new Intent(ActivationActivity.this, ProgressingActivity.class);
			// A resend carries only the email, and its outcome returns under
			// ACTIVITY_REQUEST_RESEND.
			progressIntent.putExtra("bundle_process_type", InternalDefines.PROCESSING_TYPE_RESEND_EMAIL);
			progressIntent.putExtra("account_bundle_email", mEmail);
			startActivityForResult(progressIntent, InternalDefines.ACTIVITY_REQUEST_RESEND);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congratulation_activity);
		
		// Create & start CcdiClient
		mCcdiClient = new CcdiClient(ActivationActivity.this);
		// onCreate then onStart, mirrored by onStop then onDestroy when this activity is
		// destroyed.
		mCcdiClient.onCreate();
		mCcdiClient.onStart();
		
		findViewsAndSetEvents();
		// Must run after findViewsAndSetEvents, because it writes into mTextSummary, which is
		// still null until that method finds it.
		getExtraBundle();
	}

	private void getExtraBundle() {
		mEmail = getIntent().getStringExtra("account_bundle_email");
		mPassword = getIntent().getStringExtra("account_bundle_password");
		// The string resource is a format pattern, and the email fills its placeholder.
		mTextSummary.setText(String.format(getString(R.string.sign_up_verify_id_message), mEmail));
	}

	private void findViewsAndSetEvents() {
		mTextSummary = (TextView) findViewById(R.id.sign_up_summary);
		mButtonFinish = (Button) findViewById(R.id.sign_up_button_finish);
		mButtonSignin = (Button) findViewById(R.id.sign_up_button_signin);
		mTextResendEmail = (TextView) findViewById(R.id.sign_up_resend_mail);
		
		mButtonFinish.setOnClickListener(mFinishClickListener);
		mButtonSignin.setOnClickListener(mSigninClickListener);
		mTextResendEmail.setOnClickListener(mResendClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == InternalDefines.ACTIVITY_REQUEST_DO_LOGIN) {
			// A not-activated result only shows a dialog, and the screen stays open.
			if (resultCode == -30918 /* EXTERNAL_ERROR_CODE_ID_NOT_ACTIVITE */) {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setDialogTitle(R.string.sign_in_id_not_activated_title)
				.setDialogMessage(R.string.sign_in_id_not_activated_message)
				.show();
			} else {
				// Reads the extras of the intent that opened this activity, not the result data,
				// so this branch depends on how the screen was launched.
				if(getIntent().hasExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE")) {
					int value = getIntent().getExtras().getInt("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE");
					// With value 3, two result codes pass the stored credentials to
					// Utility.sendUserInfoToOrbeManager, true for 67 and false for -32239, then
					// close the screen; any other code falls through.
					if( 3 == value ) {
						Log.d(TAG, "EXTRA_VALUE_END_REMOTE_SIGNIN");
						if( 67 /*EXTERNAL_ERROR_CODE_SERVER_EXCEPTION*/  == resultCode) {
							Utility.sendUserInfoToOrbeManager(ActivationActivity.this, mEmail, mPassword, true);
							finish();
							return;
						} else if( -32239 /*EXTERNAL_ERROR_CODE_ACCOUNT_NOT_EXIST*/  == resultCode) {
							Utility.sendUserInfoToOrbeManager(ActivationActivity.this, mEmail, mPassword, false);
							finish();
							return;
						}
					}
				}
				// Every remaining login result, success included, goes to the shared
				// post-processing, tagged as coming from this activity and given the EULA listener
				// for a retry.
				Utility.postProcessLoginResult(resultCode, InternalDefines.POSTPROCESS_LOGIN_FROM_ACTIVATION_ACTIVITY, this, mEulaAgreeClickListener, mEmail);
			}
		} else if (requestCode == InternalDefines.ACTIVITY_REQUEST_RESEND) {
			// Zero counts as success; any other code becomes a message through
			// Utils.errorCodeToMessage.
			if (resultCode == 0) {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setDialogTitle(R.string.app_name)
				.setDialogMessage(R.string.resend_dialog_title_success)
				.show();
			} else {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setDialogTitle(R.string.signin_dialog_title_incorrect)
				.setDialogMessage(Utils.errorCodeToMessage(resultCode, this))
				.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stop & destroy CcdiClient
		mCcdiClient.onStop();
		mCcdiClient.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The result of ProgressingActivity comes back through onActivityResult under
	 * ACTIVITY_REQUEST_DO_LOGIN.
	 */
	private void doSignIn(boolean eulaAgree) {
		Intent progressIntent = new Intent(this, ProgressingActivity.class);
		progressIntent.putExtra("bundle_process_type", InternalDefines.PROCESSING_TYPE_SIGNIN);
		progressIntent.putExtra("account_bundle_email", mEmail);
		progressIntent.putExtra("account_bundle_password", mPassword);
		progressIntent.putExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", eulaAgree);
		startActivityForResult(progressIntent, InternalDefines.ACTIVITY_REQUEST_DO_LOGIN);
	}

}
