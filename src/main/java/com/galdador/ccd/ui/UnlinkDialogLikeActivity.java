/*
 * Shows a dialog-styled screen that reports either an unlinked account or, for any other type
 * value, a changed password, with a sign-in button and a close button. Sign-in starts the
 * add-account flow only when no account is found, then closes the screen the same way the close
 * button does.
 */
package com.galdador.ccd.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.ccd.R;
import com.galdador.ccd.util.Utility;

public class UnlinkDialogLikeActivity extends Activity {

	
	private Button mButtonOK;
	private Button mButtonCancel;
	private TextView mTitle;
	private TextView mMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_question);
		// Type 1, also the default when the extra is absent, shows the unlink text; any other
		// value shows the password-change text.
		setupUI(getIntent().getIntExtra("com.galdador.ccd.extra.UNLINK_DIALOG_TYPE", 1));
	}
	
	private void setupUI(int dialog_type){

		mButtonOK = (Button)findViewById(R.id.dialog_button_ok);
		mButtonOK.setText(R.string.signin_button_signin);
		mButtonCancel = (Button)findViewById(R.id.dialog_button_cancel);
		mButtonCancel.setText(R.string.dialog_unlink_button_close);
		mTitle = (TextView)findViewById(R.id.dialog_text_title);
		mMessage = (TextView)findViewById(R.id.dialog_text_message);
		if (dialog_type == 1){
			mTitle.setText(R.string.dialog_unlink_title);
			mMessage.setText(R.string.dialog_unlink_message);
		}
		else{
			mTitle.setText(R.string.dialog_changepw_title);
			mMessage.setText(R.string.dialog_changepw_message);
		}
		
		mButtonOK.setOnClickListener(mSigninListener);
		mButtonCancel.setOnClickListener(mCancelListener);
	}
	
	private View.OnClickListener mSigninListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The add-account flow starts only when no account exists; passing this activity lets
			// AccountManager launch its own screen. In either case the dialog then finishes
			// through the cancel listener.
			Account account = Utility.getAcerCloudAccount(UnlinkDialogLikeActivity.this);
			if (account == null){
				AccountManager am = AccountManager.get(UnlinkDialogLikeActivity.this);
				am.addAccount("com.galdador.accounts.ACERCLOUD", null, null, null
						, UnlinkDialogLikeActivity.this, null, null);
			}
			
			mCancelListener.onClick(mButtonCancel);
		}
	};

	private View.OnClickListener mCancelListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
