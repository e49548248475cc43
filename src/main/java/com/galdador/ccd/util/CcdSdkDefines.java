package com.galdador.ccd.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.HashSet;

/**
 * Storage places and device facts that the sync daemon works with.
 */
public class CcdSdkDefines {
    private static final String MANUFACTURER = "galdador";

    /**
     * The mount points of the removable storages (SD cards), without a trailing '/'. The app's own
     * external files directory on each one, <mount>/Android/data/<package>/files, gives its mount
     * point. The primary storage is not in the set. Empty when there is no such storage.
     */
    public static HashSet<String> getExternalMounts(Context context) {
        HashSet<String> mounts = new HashSet<String>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int pos = path.indexOf("/Android/data/");
                mounts.add(pos > 0 ? path.substring(0, pos) : path);
            }
        }
        return mounts;
    }

    /**
     * The PicStream download folder on the storage mounted at mountPoint, ending with '/'.
     */
    public static String getExtPicStreamPath(Context context, String mountPoint) {
        return Utility.includeTrailingPathDelimitor(mountPoint) + "AcerCloud/CameraRoll/";
    }

    public static boolean isAcerDevice() {
        return MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
