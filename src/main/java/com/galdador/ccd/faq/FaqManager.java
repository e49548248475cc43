package com.galdador.ccd.faq;

import android.os.Handler;
import android.os.Looper;

import com.galdador.ccd.debug.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Reads the FAQ service over HTTP, or a bundled offline FAQ file, into a FaqDataStructure.FaqList
 * and reports each result to the OnParseCompleteListener on the main thread.
 *
 * The service address is one setting: the system property "com.galdador.ccd.faq.url", which
 * defaults to a service on this machine.
 */
public class FaqManager {
	private static final String TAG = "FaqManager@FaqProject";

	/**
	 * Message a FaqWebViewClient sends to its handler when a FAQ page fails to load.
	 */
	public static final int MSG_SHOW_REPORT_DIALOG = 1;

	private static final String PROPERTY_SERVICE_URL = "com.galdador.ccd.faq.url";
	private static final String DEFAULT_SERVICE_URL = "http://localhost:8080/faq/";

	/**
	 * The one API the screens call: the FAQ list of a department.
	 */
	private static final int API_GET_FAQ_LIST = 2;
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Listener for the result of executeAPI and createOfflineFaq.
	 */
	public interface OnParseCompleteListener {
		void onParseComplete(int method, boolean parseSuccess);
	}

	/**
	 * The service's language codes, by language, or by language and country for the countries
	 * that tell some languages apart (see getCurrentLanguage).
	 */
	private static final HashMap<String, String> mLanguageMap = new HashMap<String, String>();
	private static final HashSet<String> mCountryCode = new HashSet<String>();

	static {
		initializeSupportedLanguage();
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private FaqDataStructure.FaqList mFaqList = new FaqDataStructure.FaqList();
	private OnParseCompleteListener mListener = null;
	private boolean mIsOnline;
	private HttpTask mHttpTask = null;

	public FaqManager(boolean isOnline) {
		mIsOnline = isOnline;
	}

	public void setOnParseCompleteListener(OnParseCompleteListener listener) {
		mListener = listener;
	}

	public void updateOnlineStatus(boolean isOnline) {
		mIsOnline = isOnline;
	}

	/**
	 * Requests the API for the department on a worker thread. The result replaces the current
	 * list and is reported on the main thread; offline, or for an unknown API, it fails at once.
	 */
	public void executeAPI(int method, String deptId) {
		cancelHttpTask();
		if (!mIsOnline || method != API_GET_FAQ_LIST) {
			L.w(TAG, "not requested. online: " + mIsOnline + ", method: " + method);
			notifyParseComplete(method, false);
			return;
		}
		String url;
		try {
			url = getServiceUrl() + "FaqList?DeptID=" + URLEncoder.encode(deptId, "UTF-8")
					+ "&OS=Android&LangCode=" + getCurrentLanguage();
		} catch (IOException e) {
			notifyParseComplete(method, false);
			return;
		}
		mHttpTask = new HttpTask(method, url);
		mHttpTask.start();
	}

	/**
	 * Replaces the list with the items of the offline JSON array (all of them when faqIds is
	 * null) and reports the result synchronously as the FAQ list API.
	 */
	public void createOfflineFaq(String json, ArrayList<String> faqIds) {
		cancelHttpTask();
		mFaqList.clear();
		mFaqList.generateOfflineFaqList(json, faqIds);
		if (mListener != null) {
			mListener.onParseComplete(API_GET_FAQ_LIST, mFaqList.getSize() > 0);
		}
	}

	public ArrayList<FaqDataStructure.FaqTitleItem> getTitleList() {
		ArrayList<FaqDataStructure.FaqTitleItem> titles = mFaqList.getTitleList();
		return titles != null ? titles : new ArrayList<FaqDataStructure.FaqTitleItem>();
	}

	/**
	 * The full items in the order of the title list.
	 */
	public ArrayList<FaqDataStructure.FaqItem> getItemList() {
		ArrayList<FaqDataStructure.FaqItem> items = new ArrayList<FaqDataStructure.FaqItem>();
		HashMap<String, FaqDataStructure.FaqItem> contents = mFaqList.getContentList();
		for (FaqDataStructure.FaqTitleItem title : getTitleList()) {
			FaqDataStructure.FaqItem item = contents.get(title.faqId);
			if (item != null && !items.contains(item)) {
				items.add(item);
			}
		}
		return items;
	}

	public String getUrlByFaqId(String faqId) {
		HashMap<String, FaqDataStructure.FaqItem> contents = mFaqList.getContentList();
		FaqDataStructure.FaqItem item = contents != null ? contents.get(faqId) : null;
		return item != null ? item.linkUrl : null;
	}

	/**
	 * Stops the running request; its result is not reported.
	 */
	public void cancelHttpTask() {
		if (mHttpTask != null) {
			mHttpTask.cancel();
			mHttpTask = null;
		}
	}

	/**
	 * Examples: zh_TW becomes "zh-TW" and maps to "CHT". pt_BR maps to "PTB". fr_CA becomes "fr"
	 * and maps to "FRE". en_US becomes "en", which is not in the map, so the result is "ENG".
	 */
	private static String getCurrentLanguage() {
		String result = "ENG";
		String code = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// Some languages are distinguished by their country
		if (mCountryCode.contains(country)) {
			// The country is appended whatever the language. For example, en_TW becomes "en-TW",
			// which is not mapped and falls back to "ENG" rather than to any "en" entry. zh_HK
			// stays "zh", which is unmapped, so it also gives "ENG".
			code = code + "-" + country;
		}
		if (mLanguageMap.containsKey(code)) {
			result = mLanguageMap.get(code);
		}
		return result;
	}

	private static void initializeSupportedLanguage() {
		mCountryCode.add("CN");
		mCountryCode.add("TW");
		mCountryCode.add("BR");
		mCountryCode.add("PT");

		mLanguageMap.put("ar", "ARA");
		mLanguageMap.put("cs", "CZE");
		mLanguageMap.put("da", "DAN");
		mLanguageMap.put("de", "GER");
		mLanguageMap.put("el", "GRE");
		mLanguageMap.put("es", "SPA");
		mLanguageMap.put("fi", "FIN");
		mLanguageMap.put("fr", "FRE");
		mLanguageMap.put("hr", "HRV");
		mLanguageMap.put("hu", "HUN");
		mLanguageMap.put("it", "ITA");
		mLanguageMap.put("ja", "JPN");
		mLanguageMap.put("ko", "KOR");
		mLanguageMap.put("nb", "NOR");
		mLanguageMap.put("nl", "NLA");
		mLanguageMap.put("no", "NOR");
		mLanguageMap.put("pl", "POL");
		mLanguageMap.put("pt-BR", "PTB");
		mLanguageMap.put("pt-PT", "POR");
		mLanguageMap.put("ro", "ROM");
		mLanguageMap.put("ru", "RUS");
		mLanguageMap.put("sv", "SWE");
		mLanguageMap.put("th", "THA");
		mLanguageMap.put("tr", "TUR");
		mLanguageMap.put("zh-CN", "CHS");
		mLanguageMap.put("zh-TW", "CHT");
	}

	private static String getServiceUrl() {
		String url = System.getProperty(PROPERTY_SERVICE_URL, DEFAULT_SERVICE_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	private void notifyParseComplete(final int method, final boolean success) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onParseComplete(method, success);
				}
			}
		});
	}

	private class HttpTask extends Thread {
		private final int mMethod;
		private final String mUrl;
		private volatile boolean mCancelled = false;
		private volatile HttpURLConnection mConnection = null;

		HttpTask(int method, String url) {
			mMethod = method;
			mUrl = url;
		}

		void cancel() {
			mCancelled = true;
			HttpURLConnection connection = mConnection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		@Override
		public void run() {
			L.i(TAG, "GET " + mUrl);
			final FaqDataStructure.FaqList list = new FaqDataStructure.FaqList();
			boolean success = false;
			try {
				mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
				mConnection.setConnectTimeout(TIMEOUT_MS);
				mConnection.setReadTimeout(TIMEOUT_MS);
				int code = mConnection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					success = list.parseFromJSONString(readBody(mConnection.getInputStream()));
				} else {
					L.w(TAG, "HTTP " + code);
				}
			} catch (IOException e) {
				L.w(TAG, "request failed: " + e);
			} finally {
				if (mConnection != null) {
					mConnection.disconnect();
				}
			}
			final boolean result = success;
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCancelled) {
						return;
					}
					mHttpTask = null;
					if (result) {
						mFaqList = list;
					}
					if (mListener != null) {
						mListener.onParseComplete(mMethod, result);
					}
				}
			});
		}

		private String readBody(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		}
	}
}
