package com.galdador.ccd.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the key/value maps of the events reported to the cloud: firstBoot (FUB), sysInfo and
 * firstAppStart. Every value is text.
 */
public class SystemInformationCollector {

    /**
     * The device reports only run on the maker's own devices.
     */
    public static boolean isSupportedDevice() {
        return CcdSdkDefines.isAcerDevice();
    }

    private static HashMap<String, String> collectDevice(long eventTime) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("eventTime", String.valueOf(eventTime));
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("osVersion", Build.VERSION.RELEASE);
        return map;
    }

    public static HashMap<String, String> collectForFUB(Context context, long eventTime, String reportReason) {
        HashMap<String, String> map = collectDevice(eventTime);
        map.put("reportReason", reportReason);
        return map;
    }

    public static HashMap<String, String> collectForSysInfo(Context context, long eventTime) {
        HashMap<String, String> map = collectDevice(eventTime);
        map.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        map.put("locale", Locale.getDefault().toString());
        map.put("appVersion", Utility.getVersionName(context));
        return map;
    }

    /**
     * Null when the app's own package info cannot be read.
     */
    public static HashMap<String, String> collectForFirstAppStart(Context context, long timestamp) {
        HashMap<String, String> map = collectDevice(timestamp);
        try {
            map.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        map.put("packageName", context.getPackageName());
        return map;
    }

    /**
     * True when sysInfoOld, the sysInfo last sent, holds the values collected now. Its eventTime,
     * the time it was sent, is not compared.
     */
    public static boolean compareSysInfo(Context context, JSONObject sysInfoOld, long eventTime) {
        if (sysInfoOld == null) {
            return false;
        }
        HashMap<String, String> current = collectForSysInfo(context, eventTime);
        for (Map.Entry<String, String> entry : current.entrySet()) {
            if (!entry.getKey().equals("eventTime")
                    && !String.valueOf(entry.getValue()).equals(sysInfoOld.optString(entry.getKey(), null))) {
                return false;
            }
        }
        return true;
    }
}
