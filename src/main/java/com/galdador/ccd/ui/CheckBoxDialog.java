/*
 * Adds a toggle to QuestionDialog: the constructor reveals the check image and its label in the
 * inherited layout. A click on the image or its surrounding area flips mCheckBoxChecked and swaps
 * the image, and callers read the state through isCheckBoxChecked.
 */
package com.galdador.ccd.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.ccd.R;

public class CheckBoxDialog extends QuestionDialog {
	private ImageView mCheckBox;
	private View mCheckArea;
	
	private boolean mCheckBoxChecked = false;
	private TextView mCheckBoxText;
	
	protected View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCheckBoxChecked = !mCheckBoxChecked;
			if( mCheckBox != null ) {
				mCheckBox.setImageResource(mCheckBoxChecked ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			}
		}
	};
	
	public CheckBoxDialog(Context context) {
		super(context);
		// Relies on the QuestionDialog constructor having set a layout with these ids; a missing
		// one would throw here.
		mCheckBoxText = (TextView) findViewById(R.id.dialog_text_check_box);
		mCheckBoxText.setVisibility(View.VISIBLE);
		mCheckBox = (ImageView) findViewById(R.id.dialog_check_box);
		mCheckBox.setVisibility(View.VISIBLE);
		mCheckBox.setOnClickListener(mCheckBoxClickListener);
		mCheckArea = findViewById(R.id.dialog_check_box_area);
		mCheckArea.setOnClickListener(mCheckBoxClickListener);
	}
	
	public boolean isCheckBoxChecked() {
		return mCheckBoxChecked;
	}
	
	public void setCheckBoxTextRes(int strId) {
		if( mCheckBoxText != null ) {
			mCheckBoxText.setText(strId);
		}
	}
}
