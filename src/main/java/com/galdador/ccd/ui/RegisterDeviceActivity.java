/*
 * Shows a prompt asking a signed-in user to register this device, and runs the registration. Both
 * onCreate and onStart check sign-in first; a user who is not signed in is sent to the portal and
 * the screen closes. When the user taps Register, the screen either opens a web page (social-ID
 * case) or asks for the password. Submitting the password starts RegisterDeviceThread, which calls
 * ProductUtils.registerDevice off the main thread. The result code is posted to mHandler, which
 * asks for the password again, opens RegisterFinishActivity, or shows an unreachable-server
 * dialog.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.aop.util.ProductUtils;
import com.galdador.ccd.R;
import com.galdador.ccd.util.Utility;

public class RegisterDeviceActivity extends Activity {
	private static final String TAG = RegisterDeviceActivity.class
			.getSimpleName();
	/**
	 * Device model string inserted into the social-ID description text.
	 */
	private static final String DEVICE_MODEL_NAME = Build.MODEL;

	private static final String ACER_REGISTER_URL = "https://account.vendor.example/";

	private static final int MESSAGE_REGISTER_RESULT = 1;

	private Dialog mProgressDialog;
	private CollectPasswordDialog mCollectPasswordDialog;
	private MessageDialog mMessageDialog;

	/**
	 * Set once in onCreate. It chooses both the description text and what the Register button
	 * does.
	 */
	private boolean mIsSocialID = false;

	/**
	 * Set in onDestroy. A registration result that arrives later is dropped, as this screen's
	 * window is gone.
	 */
	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_activity);

		// checkAccountExists finishes the activity when the user is not signed in, but execution
		// still continues. The check's return value is what keeps the UI from being built in that
		// case, and mIsSocialID then stays false.
		if (checkAccountExists()) {
			mIsSocialID = ProductUtils.isDeviceRegisterRetry(this);
			L.i(TAG, "is social id : " + mIsSocialID);

			setupUIComponent();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs again each time the screen becomes visible, so a user who signed out elsewhere is
		// redirected when they return.
		checkAccountExists();
	}

	@Override
	protected void onDestroy() {
		// The flag is set before the dialog is dismissed, so any result message still queued for
		// mHandler is ignored afterwards.
		mDestroyed = true;
		dismissProgressDialog();
		super.onDestroy();
	}

	private void setupUIComponent() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; its layout params come from the addView call below.
		View page = inflater.inflate(R.layout.register_device, null);

		RelativeLayout dimmedLayout = (RelativeLayout) findViewById(R.id.register_page);
		// Clearing first makes the inflated page replace the container's contents instead of
		// stacking on them. The width is copied from the container and the height fills it.
		dimmedLayout.removeAllViews();
		dimmedLayout.addView(page, new RelativeLayout.LayoutParams(
				dimmedLayout.getLayoutParams().width, RelativeLayout.LayoutParams.MATCH_PARENT));
		dimmedLayout.bringToFront();

		TextView description = (TextView) findViewById(R.id.register_device_description);
		if (mIsSocialID) {
			description.setText(getString(R.string.registration_device_socialid_description, DEVICE_MODEL_NAME));
		} else {
			description.setText(getString(R.string.registration_device_description,
					Utility.getAcerId(getApplicationContext())));
		}

		Button buttonLeft = (Button) findViewById(R.id.button_left);
		buttonLeft.setText(R.string.button_not_now);
		buttonLeft.setOnClickListener(mButtonClickListener);

		Button buttonRight = (Button) findViewById(R.id.button_right);
		buttonRight.setText(R.string.button_register);
		buttonRight.setOnClickListener(mButtonClickListener);
	}

	/**
	 * Returns the sign-in state. On false it launches the portal and finishes, and callers must
	 * skip their own setup, because finish() does not stop the calling method.
	 */
	private boolean checkAccountExists() {
		boolean isSignedIn = Utility.isAcerCloudSignedIn(getApplicationContext());
		if(!isSignedIn) {
			L.i(TAG, "AcerId doesn't exist, direct to welcome page.");
			Utility.launchAcerCloudPortal(RegisterDeviceActivity.this);
			finish();
		}
		return isSignedIn;
	}

	private void showProgressDialog() {
		// Dismissing first and then creating only when null means a single progress dialog is
		// built once and reused across attempts.
		dismissProgressDialog();
		if (mProgressDialog == null) {
			mProgressDialog = Utility.showProgressDialog(this,
					R.string.settings_category_product_registration,
					R.string.dialog_message_please_wait, false);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void promptCollectPasswordDialog() {
		// Keeps at most one password dialog on screen: the old one is dismissed before the field
		// points to a new instance.
		if (mCollectPasswordDialog != null && mCollectPasswordDialog.isShowing()) {
			mCollectPasswordDialog.dismiss();
		}

		mCollectPasswordDialog = new CollectPasswordDialog(this);
		mCollectPasswordDialog.setOnRegisterButtonClickListener(mPasswordDialogClickListener);
		mCollectPasswordDialog.show();

	}

	private void promptServerUnreachableDialog() {
		if (mMessageDialog != null && mMessageDialog.isShowing()) {
			mMessageDialog.dismiss();
		}
		mMessageDialog = new MessageDialog(this);
		mMessageDialog.setDialogTitle(R.string.button_register);
		mMessageDialog.setDialogMessage(R.string.VPL_ERR_UNREACH);
		mMessageDialog.show();
	}

	/**
	 * Runs the blocking registration call off the main thread and reports only its integer result
	 * code back to mHandler.
	 */
	private class RegisterDeviceThread extends Thread {
		private String mAcerId;
		private String mPassword;

		public RegisterDeviceThread(String acerId, String acerIdPassword) {
			mAcerId = acerId;
			mPassword = acerIdPassword;
		}

		@Override
		public void run() {
			int returnResult = ProductUtils.registerDevice(getApplicationContext(), mAcerId, mPassword, null, null, null, null, true, false, false);
			// The result travels in arg1; arg2 is unused (0).
			Message msg = mHandler.obtainMessage(MESSAGE_REGISTER_RESULT, returnResult, 0);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * A Handler built with no Looper argument binds to the thread constructing it. That is the
	 * main thread creating the activity, so handleMessage may safely touch dialogs and start
	 * activities.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mDestroyed) {
				return;
			}
			switch(msg.what) {
			case MESSAGE_REGISTER_RESULT:
				// Dismissed before branching, so the spinner never stays on screen over the next
				// dialog or screen.
				dismissProgressDialog();
				int result = msg.arg1;
				L.i(TAG, "register result: " + result);

				/* if the password which user inputted is wrong, direct them to input the password again. */
				if(result == 3) {
					promptCollectPasswordDialog();
					L.w(TAG, "The password user inputed is wrong, will prompt dialog again to retrieve password from the user.");
				}
				/* If register result is success or device is already registered, just direct to finish page. */
				else if(result == 0 || result == 4) {
					startActivity(new Intent(RegisterDeviceActivity.this, RegisterFinishActivity.class));
					finish();
				}
				/* For any other error code, notify user to check the network connection. */
				else {
					L.e(TAG, "unknow error, do nothing.");
					promptServerUnreachableDialog();
				}
			default:
				break;
			}
		}
	};

	/* ------------------------------- [OnClickListener Section] ------------------------------- */
	private OnClickListener mButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_left:
				finish();
				break;
			case R.id.button_right:
				if(mIsSocialID) {
					// Social-ID accounts are not asked for a password here; the register page
					// opens in a browser instead.
					Uri uri = Uri.parse(ACER_REGISTER_URL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					// Submitting this dialog goes to mPasswordDialogClickListener, which starts
					// the registration.
					promptCollectPasswordDialog();
				}
			}
		}
	};

	private OnClickListener mPasswordDialogClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The password is read from whichever dialog is current. Each submit shows the
			// progress dialog and starts a new thread, so repeated taps run overlapping
			// registrations.
			String acerAccount = Utility.getAccountId(getApplicationContext());
			String password = mCollectPasswordDialog.password;
			showProgressDialog();
			new RegisterDeviceThread(acerAccount, password).start();
		}
	};
}
