/*
 * The WebView reports page starts, finishes and load errors here. A start shows the progress image
 * through Utility.showProgressbar, and a finish or an error hides it. An error also logs its code
 * and URL and posts the report message. The image and the handler may each be null.
 */
package com.galdador.ccd.faq;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.util.Utility;

/**
 * Web client of a FAQ answer page: shows the loading progress while a page loads, and asks the
 * handler for the report dialog (FaqManager.MSG_SHOW_REPORT_DIALOG) when the page fails to load.
 */
public class FaqWebViewClient extends WebViewClient {
	private static final String TAG = "FaqWebViewClient@FaqProject";
	private ImageView mLoadingProgress;
	/**
	 * With a null handler, a load error is only logged and the progress image hidden.
	 */
	private Handler mHandler;

	public FaqWebViewClient(ImageView loadingProgress, Handler handler) {
		mLoadingProgress = loadingProgress;
		mHandler = handler;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		setLoadingProgressVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		setLoadingProgressVisibility(View.GONE);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		L.w(TAG, "error " + errorCode + " (" + description + ") loading " + failingUrl);
		setLoadingProgressVisibility(View.GONE);
		if (mHandler != null) {
			// Only the what code is sent, with no data; the handler decides what to show.
			mHandler.sendEmptyMessage(FaqManager.MSG_SHOW_REPORT_DIALOG);
		}
	}

	private void setLoadingProgressVisibility(int visibility) {
		if (mLoadingProgress != null) {
			Utility.showProgressbar(mLoadingProgress, visibility);
		}
	}
}
