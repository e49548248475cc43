/*
 * Stand-in for the software-update server behind CcdiClient.swUpdate*: it answers from a
 * catalogue folder, named by the setting "update_catalogue_dir" of the shared state (default:
 * <files dir>/update_catalogue). For each guid the folder holds <guid>.properties
 * (version=<latest version>, critical=true|false, optional package=<package name>) and the
 * package file <guid>.apk beside it. A download copies that file, on its own thread.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public final class UpdateCatalogue {
    private static final String TAG = "UpdateCatalogue";

    public static final String KEY_CATALOGUE_DIR = "update_catalogue_dir";
    static final String KEY_CCD_GUID = "ccd_guid";
    static final String KEY_CCD_VERSION = "ccd_version";

    /** No catalogue entry (or package file) for the guid and version. */
    public static final int ERROR_NOT_FOUND = -14325;
    /** Unknown handle, or the package could not be read or written. */
    public static final int ERROR_DOWNLOAD = -14326;

    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_DONE = 4;
    public static final int STATE_INTERRUPTED = 5;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Download> sDownloads = new HashMap<Long, Download>();

    private UpdateCatalogue() {
    }

    static File catalogueDir(Context context) {
        String dir = CloudStore.prefs(context).getString(KEY_CATALOGUE_DIR, null);
        return dir != null ? new File(dir) : new File(context.getFilesDir(), "update_catalogue");
    }

    /** The entry of the guid, or null; a guid naming a path outside the folder has none. */
    private static Properties readEntry(Context context, String guid) {
        File dir = catalogueDir(context);
        File file = new File(dir, guid + ".properties");
        if (guid == null || !dir.equals(file.getParentFile()) || !file.isFile()) {
            return null;
        }
        Properties entry = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            entry.load(in);
        } catch (IOException e) {
            Log.w(TAG, "unreadable entry " + file + ": " + e);
            return null;
        }
        return entry.getProperty("version") == null ? null : entry;
    }

    private static File packageFile(Context context, String guid) {
        return new File(catalogueDir(context), guid + ".apk");
    }

    /** The guid whose entry names the package, or null. */
    static String findGuid(Context context, String packageName) {
        File[] files = catalogueDir(context).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".properties")) {
                String guid = name.substring(0, name.length() - ".properties".length());
                Properties entry = readEntry(context, guid);
                if (entry != null && packageName.equals(entry.getProperty("package"))) {
                    return guid;
                }
            }
        }
        return null;
    }

    /**
     * Compares dotted versions part by part as numbers (the leading digits of each part), a
     * missing part counting as 0: "1.10" > "1.9", "2.0" == "2".
     */
    static int compareVersions(String a, String b) {
        String[] partsA = a.split("[.\\-_ ]");
        String[] partsB = b.split("[.\\-_ ]");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long numberA = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            long numberB = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    static int check(Context context, String guid, String version, JSONObject out) {
        Properties entry = readEntry(context, guid);
        if (entry == null) {
            return ERROR_NOT_FOUND;
        }
        String latest = entry.getProperty("version").trim();
        long mask = 0;
        if (version == null || compareVersions(latest, version) > 0) {
            mask = Boolean.parseBoolean(entry.getProperty("critical", "false").trim()) ? 2 : 1;
        }
        try {
            out.put("UpdateMask", mask);
            out.put("LatestAppVersion", latest);
            out.put("AppSize", packageFile(context, guid).length());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    private static class Download extends Thread {
        final File mSource;
        final File mTarget;
        final long mTotal;
        volatile long mDone = 0;
        volatile int mState = STATE_DOWNLOADING;
        volatile boolean mCanceled = false;

        Download(File source, File target) {
            mSource = source;
            mTarget = target;
            mTotal = source.length();
        }

        @Override
        public void run() {
            try (InputStream in = new FileInputStream(mSource);
                    OutputStream out = new FileOutputStream(mTarget)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (mCanceled) {
                        mState = STATE_INTERRUPTED;
                        return;
                    }
                    out.write(buffer, 0, count);
                    mDone += count;
                }
                mState = STATE_DONE;
            } catch (IOException e) {
                Log.w(TAG, "download of " + mSource + " failed: " + e);
                mState = STATE_FAILED;
            }
        }
    }

    static long beginDownload(Context context, String guid, String version) {
        Properties entry = readEntry(context, guid);
        File source = packageFile(context, guid);
        if (entry == null || !source.isFile() || version == null
                || compareVersions(entry.getProperty("version").trim(), version) != 0) {
            return ERROR_NOT_FOUND;
        }
        long handle = sNextHandle.getAndIncrement();
        Download download = new Download(source,
                new File(context.getCacheDir(), "swupdate_" + handle + ".part"));
        synchronized (sDownloads) {
            sDownloads.put(handle, download);
        }
        download.start();
        return handle;
    }

    private static Download get(long handle) {
        synchronized (sDownloads) {
            return sDownloads.get(handle);
        }
    }

    static int getDownloadProgress(long handle, JSONObject out) {
        Download download = get(handle);
        if (download == null) {
            return ERROR_DOWNLOAD;
        }
        try {
            out.put("TotalTransferSize", download.mTotal);
            out.put("BytesTransferredCnt", download.mDone);
            out.put("DownloadState", download.mState);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    static int cancelDownload(long handle) {
        Download download = get(handle);
        if (download == null) {
            return ERROR_DOWNLOAD;
        }
        download.mCanceled = true;
        return 0;
    }

    static int endDownload(long handle, String destPath) {
        Download download;
        synchronized (sDownloads) {
            download = sDownloads.remove(handle);
        }
        if (download == null) {
            return ERROR_DOWNLOAD;
        }
        download.mCanceled = true;
        try {
            download.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int result = 0;
        if (destPath != null && destPath.length() > 0) {
            if (download.mState != STATE_DONE) {
                result = ERROR_DOWNLOAD;
            } else {
                File dest = new File(destPath);
                File parent = dest.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = new FileInputStream(download.mTarget);
                        OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "cannot write " + destPath + ": " + e);
                    result = ERROR_DOWNLOAD;
                }
            }
        }
        download.mTarget.delete();
        return result;
    }
}
