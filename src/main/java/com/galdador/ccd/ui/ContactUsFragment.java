/*
 * Shows a contact page in a WebView whose address comes from a FAQ lookup. onCreateView creates a
 * FaqManager, registers mParseCompleteListener and starts a request with department id
 * DEPT_ID_CONTACT_US. When the parse reports success with at least one item, the first item's
 * linkUrl is loaded into the WebView; otherwise the progress bar is hidden. The inner
 * WebViewClient keeps navigation inside the WebView, toggles the progress bar around each page
 * load, and asks the user whether to continue on SSL errors. canGoBack lets the host route back
 * presses into the WebView history, and onDestroy cancels the request.
 */
package com.galdador.ccd.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galdador.ccd.faq.FaqDataStructure;
import com.galdador.ccd.faq.FaqManager;
import com.galdador.ccd.R;

import java.util.ArrayList;

public class ContactUsFragment extends Fragment {
    private static final String TAG = ContactUsFragment.class.getSimpleName();

    /**
     * Department id passed to FaqManager.executeAPI to select the contact entry.
     */
    public static final String DEPT_ID_CONTACT_US = "104";
    private static final String BASE_URL = "http://faq.portal.example/faq/Content/FaqContent/401001-Android-";
    private static final String LANGUAGE_URL = "?Language=";

    private FaqManager mFaqManager = null;
    private WebView mWebView = null;
    private ProgressBar mProgressBar = null;

    public static ContactUsFragment newInstance() {
        ContactUsFragment fragment = new ContactUsFragment();
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        mWebView = (WebView) view.findViewById(R.id.content);
        mWebView.setWebViewClient(new ContactUsWebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        // Created on every onCreateView, and the result arrives through mParseCompleteListener,
        // which reads this same instance's item list.
        mFaqManager = new FaqManager(true);
        mFaqManager.setOnParseCompleteListener(mParseCompleteListener);
        mFaqManager.executeAPI(2, DEPT_ID_CONTACT_US);
        return view;
    }

    /**
     * Returns true only when it consumed a back press by moving the WebView one page back. A false
     * result means the caller must handle back itself.
     */
    public boolean canGoBack() {
        boolean handled = false;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }
        return handled;
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancels the HTTP task started in onCreateView so the request does not continue for a
        // destroyed fragment.
        mFaqManager.cancelHttpTask();
    }

    private FaqManager.OnParseCompleteListener mParseCompleteListener = new FaqManager.OnParseCompleteListener() {
        @Override
        public void onParseComplete(int method, boolean success) {
            // Skips all view updates once the host activity is finishing.
            if (getActivity().isFinishing()) {
                return;
            }

            ArrayList<FaqDataStructure.FaqItem> items = mFaqManager.getItemList();
            // Only the first item is used. On failure, a null list or an empty list, the progress
            // bar is hidden so it does not stay on screen. On success it stays visible until
            // onPageFinished hides it.
            if (success && items != null && items.size() > 0) {
                FaqDataStructure.FaqItem item = items.get(0);
                mWebView.loadUrl(item.linkUrl);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    };

    private class ContactUsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading each requested URL here and returning true keeps link navigation inside this
            // WebView rather than handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLoadingProgressVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setLoadingProgressVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // The load stays paused until the user chooses: OK calls handler.proceed() and Cancel
            // calls handler.cancel().
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ssl_certification_error);
            builder.setMessage(R.string.ssl_certification_error_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * The outer fragment's progress bar is shared by onPageStarted and onPageFinished, so it
         * shows for exactly the span of each page load.
         */
        private void setLoadingProgressVisibility(int visibility) {
            mProgressBar.setVisibility(visibility);
        }
    }
}
