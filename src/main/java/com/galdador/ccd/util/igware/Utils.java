package com.galdador.ccd.util.igware;

import android.content.Context;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.R;
import com.galdador.ccd.util.GlobalPreferencesManager;

import java.io.File;

public class Utils {
    private static final int ERROR_ACCOUNT_NOT_EXIST = -32239;
    private static final int ERROR_ID_NOT_ACTIVATED = -30918;
    private static final int ERROR_SSL = -9610;
    private static final int ERROR_SSL_CERTIFICATE = -9611;

    /**
     * Portal mode is on when provider.GlobalPreferencesProvider has written "1" for it.
     */
    public static boolean isUsePortal(Context context) {
        return GlobalPreferencesManager.getBoolean(context, "com.galdador.aop.prefs.USE_PORTAL", false);
    }

    /**
     * The message for an error code. A code with no text of its own gets defaulatErrorMsg.
     */
    public static String errorCodeToMessage(int errorCode, Context context) {
        switch (errorCode) {
        case ERROR_ACCOUNT_NOT_EXIST:
            return context.getString(R.string.sign_in_error_account_not_exist);
        case CcdiClient.ERROR_WRONG_PASSWORD:
            return context.getString(R.string.sign_in_error_wrong_password);
        case ERROR_ID_NOT_ACTIVATED:
            return context.getString(R.string.sign_in_id_not_activated_message);
        case ERROR_SSL:
        case ERROR_SSL_CERTIFICATE:
            return context.getString(R.string.CCD_ERROR_SSL);
        default:
            return defaulatErrorMsg(errorCode, context);
        }
    }

    public static String defaulatErrorMsg(int errorCode, Context context) {
        return context.getString(R.string.error_default_message, errorCode);
    }

    public static int errorCodeToTitleStringId(int errorCode) {
        switch (errorCode) {
        case ERROR_ACCOUNT_NOT_EXIST:
        case CcdiClient.ERROR_WRONG_PASSWORD:
            return R.string.signin_dialog_title_incorrect;
        case ERROR_ID_NOT_ACTIVATED:
            return R.string.sign_in_id_not_activated_title;
        case ERROR_SSL:
        case ERROR_SSL_CERTIFICATE:
            return R.string.CCD_ERROR_SSL_TITLE;
        default:
            return R.string.app_name;
        }
    }

    /**
     * Deletes the file, or the folder with everything under it. True when nothing is left.
     */
    public static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Renames the CameraRoll and cache folders under DEFAULT_FOLDER_PATH to CameraRollTemp_<time>
     * and cacheTemp_<time>, which the service's clean-up then deletes, so the names are free at
     * once for new data. True when at least one folder was renamed.
     */
    public static boolean renameCloudDataRootFolderForCleanUp() {
        boolean renamed = false;
        String suffix = "Temp_" + System.currentTimeMillis();
        for (String name : new String[] { "CameraRoll", "cache" }) {
            File folder = new File(Constants.DEFAULT_FOLDER_PATH + name);
            if (folder.isDirectory() && folder.renameTo(new File(Constants.DEFAULT_FOLDER_PATH + name + suffix))) {
                renamed = true;
            }
        }
        return renamed;
    }
}
