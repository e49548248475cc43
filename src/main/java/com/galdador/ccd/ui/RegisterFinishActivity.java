/*
 * Confirms that the device was registered, and is opened by RegisterDeviceActivity on success. It
 * checks sign-in in onCreate and onStart the same way, redirecting to the portal and closing when
 * the user is not signed in. The finish page is inflated into the shared registration container,
 * and only a Finish button is left.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.R;
import com.galdador.ccd.util.Utility;

public class RegisterFinishActivity extends Activity {
	private static final String TAG = RegisterFinishActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_activity);
		// setupUIComponent runs only when signed in, because checkAccountExists has already called
		// finish() otherwise.
		if (checkAccountExists()) {
			setupUIComponent();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkAccountExists();
	}

	private void setupUIComponent() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View page = inflater.inflate(R.layout.register_finished, null);

		RelativeLayout dimmedLayout = (RelativeLayout) findViewById(R.id.register_page);
		dimmedLayout.removeAllViews();
		dimmedLayout.addView(page, new RelativeLayout.LayoutParams(
				dimmedLayout.getLayoutParams().width, RelativeLayout.LayoutParams.MATCH_PARENT));
		dimmedLayout.bringToFront();

		TextView description = (TextView) findViewById(R.id.register_finish_description);
		description.setText(getString(R.string.registration_finish_description,
				Utility.getAcerId(getApplicationContext())));

		Button buttonLeft = (Button) findViewById(R.id.button_left);
		buttonLeft.setText(R.string.button_finish);
		buttonLeft.setOnClickListener(mButtonClickListener);

		Button buttonRight = (Button) findViewById(R.id.button_right);
		View gap = findViewById(R.id.gap);
		// GONE, unlike INVISIBLE, takes the right button and its gap out of the layout. This
		// leaves the Finish button alone in the bar.
		buttonRight.setVisibility(View.GONE);
		gap.setVisibility(View.GONE);
	}

	/**
	 * Same check as in RegisterDeviceActivity: on false it opens the portal and finishes, and the
	 * caller must skip its setup.
	 */
	private boolean checkAccountExists() {
		boolean isSignedIn = Utility.isAcerCloudSignedIn(getApplicationContext());
		if(!isSignedIn) {
			L.i(TAG, "AcerId doesn't exist, direct to welcome page.");
			Utility.launchAcerCloudPortal(RegisterFinishActivity.this);
			finish();
		}
		return isSignedIn;
	}

	/* ------------------------------- [OnClickListener Section] ------------------------------- */
	private OnClickListener mButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Closing this screen ends the flow, because RegisterDeviceActivity finished itself
			// before starting this one.
			case R.id.button_left:
				finish();
				break;
			}
		}
	};

}
