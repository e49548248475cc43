package com.galdador.ccd.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.galdador.ccd.R;

/**
 * Last page of the software update: tells that the update is done. Finish opens the app the
 * update was started for (UPDATE_PACKAGENAME) when it can be launched, and closes this page.
 */
public class SoftwareResultActivity extends Activity {
	private static final String LOG_TAG = "SoftwareResultActivity";

	private String mFromWhichApp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.software_result_activity);
		mFromWhichApp = getIntent().getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
		findViewById(R.id.update_result_finish).setOnClickListener(mFinishClickListener);
	}

	private View.OnClickListener mFinishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			if (mFromWhichApp != null && !mFromWhichApp.equals(getPackageName())) {
				intent = getPackageManager().getLaunchIntentForPackage(mFromWhichApp);
			}
			if (intent != null) {
				Log.d(LOG_TAG, "launch " + mFromWhichApp);
				startActivity(intent);
			}
			finish();
		}
	};
}
