package com.galdador.ccd.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.debug.L;
import com.galdador.ccd.util.Compressor;
import com.galdador.ccd.util.InternalDefines;
import com.galdador.ccd.util.SystemInformationCollector;
import com.galdador.ccd.util.igware.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a feedback report: the app type, e-mail and description of the intent, with the device's
 * sysInfo. With the command uploadCcdLog it first collects the app's log (its logcat lines and an
 * info file) and zips it into <cache dir>/ccd_log.zip, whose path goes with the report.
 */
public class SubmitLogService extends IntentService {
	private static final String TAG = "SubmitLogService";
	private static final String LOG_ZIP_NAME = "ccd_log.zip";

	public SubmitLogService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		HashMap<String, String> data = SystemInformationCollector.collectForSysInfo(this, System.currentTimeMillis() / 1000);
		data.put("appType", String.valueOf(intent.getIntExtra(InternalDefines.KEYWORD_COMMAND_SETAPP_TYPE, InternalDefines.APP_TYPE_PORTAL)));
		data.put("email", textExtra(intent, InternalDefines.KEYWORD_COMMAND_EMAIL));
		data.put("description", textExtra(intent, InternalDefines.KEYWORD_COMMAND_DESCRIPTION));

		String command = intent.getStringExtra(InternalDefines.KEYWORD_COMMAND);
		if (InternalDefines.KEYWORD_COMMAND_UPLOAD_CCD_LOG.equals(command)) {
			String zipPath = collectLog(data);
			if (zipPath != null) {
				data.put("logFile", zipPath);
			}
		} else {
			command = "";
		}

		try {
			int result = new CcdiClient(this).getDataAccessService().reportEvent("feedback", command, data);
			L.i(TAG, "reportEvent() result = " + result);
		} catch (AcerCloudException e) {
			L.e(TAG, "reportEvent() failed: " + e.getMessage());
		}
	}

	/**
	 * Writes the log files into a fresh folder of the cache dir and zips them; returns the zip's
	 * path, or null when zipping failed.
	 */
	private String collectLog(HashMap<String, String> data) {
		File logDir = new File(getCacheDir(), "submit_log");
		Utils.deleteTree(logDir);
		logDir.mkdirs();

		StringBuilder info = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			info.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		try {
			write(new File(logDir, "info.txt"), info.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			L.w(TAG, "info.txt not written: " + e.getMessage());
		}

		try {
			java.lang.Process logcat = Runtime.getRuntime().exec(new String[] {
					"logcat", "-d", "-v", "time", "--pid=" + Process.myPid() });
			InputStream in = logcat.getInputStream();
			OutputStream out = new FileOutputStream(new File(logDir, "logcat.txt"));
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			L.w(TAG, "logcat not collected: " + e.getMessage());
		}

		String zipPath = new File(getCacheDir(), LOG_ZIP_NAME).getAbsolutePath();
		if (!new Compressor().zip(logDir.getAbsolutePath(), zipPath)) {
			L.e(TAG, "zipping the log failed");
			return null;
		}
		Utils.deleteTree(logDir);
		return zipPath;
	}

	/** The text extra, or "" when the sender left it out. */
	private static String textExtra(Intent intent, String key) {
		String value = intent.getStringExtra(key);
		return value == null ? "" : value;
	}

	private static void write(File file, byte[] content) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}
}
