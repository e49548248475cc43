package com.galdador.ccd.ui.cmp;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.ccd.R;

/**
 * A dialog with a single OK button. The setters return this so calls can be chained.
 */
public class MessageDialog extends Dialog {
	private TextView mTextTitle;
	private TextView mTextMessage;
	private Button   mButtonOk;
	private View.OnClickListener mOkListener;
	private View.OnClickListener mButtonOkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the caller's listener runs. The listener is optional
			// and receives the OK button as its view.
			MessageDialog.this.dismiss();
			if (mOkListener != null)
				mOkListener.onClick(mButtonOk);
		}
	};
	
	public MessageDialog(Context context) {
		super(context, R.style.dialog_noborder);
		setContentView(R.layout.message_dialog);
		
		mTextTitle = (TextView) findViewById(R.id.dialog_text_title);
		mTextMessage = (TextView) findViewById(R.id.dialog_text_message);
		mButtonOk = (Button) findViewById(R.id.dialog_button_ok);
		mButtonOk.setOnClickListener(mButtonOkClickListener);
	}
	/**
	 * The null checks let a layout without a title or message view still work.
	 */
	public MessageDialog setDialogTitle(int stringId) {
		if (mTextTitle != null)
			mTextTitle.setText(stringId);
		return this;
	}
	public MessageDialog setDialogMessage(int stringId) {
		if (mTextMessage != null)
			mTextMessage.setText(stringId);
		return this;
	}
	public MessageDialog setDialogMessage(String message) {
		if (mTextMessage != null)
			mTextMessage.setText(message);
		return this;
	}
	public MessageDialog setOkClickListener(View.OnClickListener listener) {
		mOkListener = listener;
		return this;
	}
}
