/*
 * A borderless question dialog built from the dialog_question layout, with two buttons or, in
 * confirm-only mode, one. Each button runs the caller's listener, if set, and then dismisses the
 * dialog; setters fill the title, message and button labels from resource ids or strings.
 */
package com.galdador.ccd.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.ccd.R;

public class QuestionDialog extends Dialog {
	
	protected Context mContext;
	protected Button mButtonLeft;
	protected Button mButtonRight;
	protected TextView mTitle;	
	protected TextView mMessage;
	protected View.OnClickListener mLeftBtnClickListener;
	protected View.OnClickListener mRightBtnClickListener;
	
	/**
	 * The caller's listener runs before dismiss, so it sees the dialog still showing; with no
	 * listener the click only dismisses.
	 */
	protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mLeftBtnClickListener != null) {
				mLeftBtnClickListener.onClick(v);
			}
			QuestionDialog.this.dismiss();
		}
	};
	
	protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mRightBtnClickListener != null) {
				mRightBtnClickListener.onClick(v);
			}
			QuestionDialog.this.dismiss();
		}
	};
	
	public QuestionDialog(Context context) {
		// Defaults to the two-button form.
		this(context, false);
	}
	
	public QuestionDialog(Context context, boolean ConfirmOnly) {
		super(context, R.style.dialog_noborder);
			
		mContext = context;
		setCanceledOnTouchOutside(false);
		initial(ConfirmOnly);
	}
	
	protected void initial(boolean ConfirmOnly) {
		
		setContentView(R.layout.dialog_question);
		mTitle = (TextView) findViewById(R.id.dialog_text_title);
		mMessage = ((TextView)findViewById(R.id.dialog_text_message));
        // The left button uses the ok id and the right button the cancel id.
        mButtonLeft = (Button)findViewById(R.id.dialog_button_ok);
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight = (Button)findViewById(R.id.dialog_button_cancel);
        mButtonRight.setOnClickListener(mThisRightBtnListener);		
        
        if(ConfirmOnly) {
        	// GONE, rather than INVISIBLE, frees the space, and the gap view is hidden too when
        	// the layout has one.
        	mButtonRight.setVisibility(View.GONE);
        	View v = findViewById(R.id.button_gap);
        	if(v != null) {
        		v.setVisibility(View.GONE);
        	}
        }
	}

	
	/**
	 * The listener is read at click time, so it may be set after the dialog is shown.
	 */
	public void setLeftBtnClickListener(android.view.View.OnClickListener l) {
		mLeftBtnClickListener = l;
	}
	
	public void setRightBtnClickListener(android.view.View.OnClickListener l) {
		mRightBtnClickListener = l;
	}
	
	public void setDialogTitle(int titleResId) {
		// getText throws Resources.NotFoundException for an unknown id; a null text becomes an
		// empty title.
		CharSequence text = mContext.getText(titleResId);
		String title = "";
		if(text != null) {
			title = text.toString();
		}
		mTitle.setText(title);
	}
	
	public void setDialogMessage(int messageResId) {
		CharSequence text = mContext.getText(messageResId);
		String message = "";
		if(text != null) {
			message = text.toString();
		}
		mMessage.setText(message);
	}
	
	/**
	 * A null message is shown as empty text.
	 */
	public void setDialogMessage(String message) {
		if(message == null) {
			message = "";
		}
		mMessage.setText(message);
	}
	
	// setting button text with ok res id 
	// if id == 0, use default ok: android.R.string.ok
	public void setDialogLeftBtnText(int buttonOkResId) {
		if(buttonOkResId == 0) {
			mButtonLeft.setText(android.R.string.ok);
		} else {
			CharSequence text = mContext.getText(buttonOkResId);
			String message = "";
			if(text != null) {
				message = text.toString();
			}
			mButtonLeft.setText(message);
		}
	}
	
	public void setDialogRightBtnText(int buttonCancelResId) {
		// Zero selects the platform cancel label, matching how the left button treats zero.
		if(buttonCancelResId == 0) {
			mButtonRight.setText(android.R.string.cancel);
		} else {
			CharSequence text = mContext.getText(buttonCancelResId);
			String message = "";
			if(text != null) {
				message = text.toString();
			}
			mButtonRight.setText(message);
		}		
	}
}
