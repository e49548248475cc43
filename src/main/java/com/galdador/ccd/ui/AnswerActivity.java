/*
 * Shows an FAQ answer page by loading the URL from the launching intent into a WebView whose
 * FaqWebViewClient is given the loading image and mHandler. When the client posts
 * MSG_SHOW_REPORT_DIALOG, the handler opens a report dialog. Its report button starts
 * SubmitLogService, and dismissing the dialog leaves the screen just as the back action does.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galdador.ccd.R;
import com.galdador.ccd.debug.L;
import com.galdador.ccd.faq.FaqManager;
import com.galdador.ccd.faq.FaqWebViewClient;
import com.galdador.ccd.service.SubmitLogService;
import com.galdador.ccd.util.InternalDefines;

public class AnswerActivity extends Activity{
	private static final String TAG = "AnswerActivity@FaqProject";
	private WebView mWebView = null;
	private ImageView mLoadingProgress = null;
	private QuestionDialog mReportDialog = null;
	private View.OnClickListener mReportClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AnswerActivity.this,SubmitLogService.class);
			// The log request sends an empty email and a fixed description; this listener does not
			// close the dialog itself.
			intent.putExtra("setAppType", InternalDefines.APP_TYPE_PORTAL);
			intent.putExtra("email", "");
			intent.putExtra("description", "The Help system is busy now.");
			startService(intent);
		}
	};

	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Whenever the report dialog is dismissed, the screen closes as if back were pressed.
			onBackPressed();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_activity);
		findViewById(R.id.back_action).setOnClickListener(mOnBackActionClick);
		// Looked up before setupWebView, because the web client is built with this view; swapping
		// the two steps would pass it null.
		mLoadingProgress = (ImageView) findViewById(R.id.loading_progress);
		setupWebView();
		String url = getIntent().getExtras().getString("com.galdador.ccd.extra.EXTRA_FAQ_URL");
		mWebView.loadUrl(url);
	}

	private View.OnClickListener mOnBackActionClick = new View.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	private void setupWebView() {
		mWebView = (WebView) findViewById(R.id.answer_content);
		FaqWebViewClient client = new FaqWebViewClient(mLoadingProgress, mHandler);
		mWebView.setWebViewClient(client);
	}
	
	/**
	 * Created along with the activity on the main thread, so its messages run there and may touch
	 * the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case FaqManager.MSG_SHOW_REPORT_DIALOG:
				L.i(TAG, "FaqManager.MSG_SHOW_REPORT_DIALOG");
				showReportDialog();
				break;
			default:
				break;
			}
		}
	};

	private void showReportDialog() {
		// Built on the first request and reused after that, so repeated report messages reshow the
		// same dialog and listeners.
		if(null == mReportDialog) {
			mReportDialog = new QuestionDialog(this, false);
			mReportDialog.setDialogTitle(R.string.report_dialog_title);
			mReportDialog.setDialogLeftBtnText(R.string.report_dialog_report_button);
			mReportDialog.setLeftBtnClickListener(mReportClickListener);
			mReportDialog.setDialogRightBtnText(R.string.button_cancel);
			String message = this.getResources().getString(R.string.report_help_dialog_msg1) +"\n\n"+this.getResources().getString(R.string.report_dialog_msg2);
			mReportDialog.setDialogMessage(message);
			mReportDialog.setOnDismissListener(mDismissListener);
		}
		mReportDialog.show();
	}
}
