/*
 * Gathers the shared string keys and numeric codes used for intent extras, actions, broadcasts,
 * preference files and keys, account bundles, request codes, limits and timings, with no state or
 * logic. Every member is a static final primitive or String set from a constant, so the compiler
 * copies each value into every class that reads it. A changed value reaches those classes only
 * after they are recompiled.
 */
package com.galdador.ccd.util;

public class InternalDefines {
    public final static String EXTRA_MEDIA_EJECT = "com.galdador.ccd.extra.EXTRA_MEDIA_EJECT";
    public final static String EXTRA_PERFORM_SSO = "com.galdador.ccd.extra.EXTRA_PERFORM_SSO";

    /**
     * Preference keys name stored data, so renaming a string here leaves values saved under the
     * old key unread and existing installs would look empty.
     */
    public static final String PREFERENCE_REMEMBERED_ACCOUNT = "preference_remembered_account";
    public static final String PREFERENCE_IS_REMEMBER_ACCOUNT = "preference_remember";
    public static final String PREFERENCE_LOGGEDIN_ID = "preference_loggedin_id";
    
    public static final String PREFERENCE_SYNC_CAMERAROLL = "preference_sync_cameraroll";
    /**
     * The stored key string ends in LATEST_APP_VERSION although the constant says CURRENT; code
     * reads the value, so the string decides which entry is used.
     */
    public static final String PREFERENCE_CURRENT_APP_VERSION = "com.galdador.ccd.PREFERENCE_LATEST_APP_VERSION";
    
    public static final String ACTION_ACERCLOUD_WELCOME_PAGE = "com.galdador.ccd.WELCOMEPAGE";
    public static final String PREFERENCE_CHECKED_UPDATE_FROM_2_1_TO_2_2 = "com.galdador.ccd.PREFERENCE_CHECKED_UPDATE_FROM_2_1_TO_2_2";

    public static final String ACTIVITY_ORBE_MANAGER_WELCOME_PAGE = "com.galdador.orbemanager.ui.DiscoveredOrbePage";
    
    /**
     * This key and the external-storage and shutdown keys below use a different package prefix
     * from the surrounding ccd keys; the prefix is only part of the key text and does not select a
     * preferences file.
     */
    public static final String PREFERENCE_DOWNLOAD_PATH = "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH";
    public static final String PREFERENCE_PICSTREAM_CR_DOWN_PATH = "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH";
    public static final String PREFERENCE_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING";
    public static final String EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING";    
    public static final String UPDATE_SHAREDPREFERENCES_PATH = "update_preferences";
    public static final String PREFERENCE_POWER_MODE = "power_mode_state";
    public static final String PREFERENCE_EXTERNAL_STORAGE_IS_PREPARING = "com.galdador.acermvplib.pref.PREFERENCE_EXTERNAL_STORAGE_IS_PREPARING";
    public static final String PREFERENCE_EXTERNAL_STORAGE_TOKEN = "com.galdador.acermvplib.pref.PREFERENCE_EXTERNAL_STORAGE_TOKEN";
    public static final String PREFERENCE_SYSTEM_IS_SHUTTINGDOWN = "com.galdador.acermvplib.pref.PREFERENCE_SYSTEM_IS_SHUTTINGDOWN";
    
    public final static String ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD = "com.galdador.ccd.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD";
    
    // ERROR Codes defined in AppAccount
    public static class AppAccountErrorCodes {
        /**
         * The values -10002 and -10001 are negative, which keeps them apart from the zero and
         * small positive codes used elsewhere in this class.
         */
        public static final int APP_ERROR_SIGNIN_PROGRESS_CANCEL = -10002;
        public static final int APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION = -10001;
    };
    
    /**
     * Follows the "<package>_preferences" pattern that PreferenceManager uses for default
     * preferences, so both name the same file when the package is com.galdador.ccd.
     */
    public final static String GLOBAL_SHAREDPREFERENCES_PATH = "com.galdador.ccd_preferences";
    /**
     * A second file name distinct from the global one, so keys written here never share storage
     * with the global file even when they are named alike.
     */
    public final static String GLOBAL_PICSTREAM_SHAREDPREFERENCES_PATH = "com.galdador.ccd_picstream_preferences";    
    
    /**
     * Same value as Context.MODE_MULTI_PROCESS in the Android SDK, written out as the literal 4.
     */
    public static final int SHAREPREFERENCES_MODE_MULTI_PROCESS        = 0x0004;
    
    public static final String ACCOUNT_USERDATA_FIRSTNAME = "account_userdata_firstname";
    public static final String ACCOUNT_USERDATA_LASTNAME = "account_userdata_lastname";
    public static final String ACCOUNT_USERDATA_COUNTRY = "account_userdata_country";

    public static final String ACCOUNT_BUNDLE_IS_RELOGIN = "com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN";
    public static final String ACCOUNT_BUNDLE_CONTACT_AGREEMENT = "com.galdador.ccd.extra.CONTACT_AGREEMENT";
    public static final String ACCOUNT_BUNDLE_IS_EULA_AGREE = "com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE";
    public static final String ACCOUNT_BUNDLE_NEED_SETTINS = "com.galdador.ccd.extra.ACCOUNT_BUNDLE_NEED_SETTINS";
    public static final String ACCOUNT_BUNDLE_EMAIL = "account_bundle_email";
    public static final String ACCOUNT_BUNDLE_PASSWORD = "account_bundle_password";
    public static final String ACCOUNT_BUNDLE_LANGUAGE = "account_bundle_language";
    public static final String ACCOUNT_BUNDLE_REGION = "account_bundle_region";
    public static final String ACCOUNT_BUNDLE_FIRSTNAME = "account_bundle_firstname";
    public static final String ACCOUNT_BUNDLE_LASTNAME = "account_bundle_lastname";
    public static final String ACCOUNT_BUNDLE_REGISTER_PRODUCT = "com.galdador.ccd.extra.REGISTER_PRODUCT";
    
    public static final int THREAD_RETRY_COUNT = 5;
    public static final int STOP_SERVICE_DELAY = 50;

    /**
     * On the 0 to 255 alpha scale, 255 is fully opaque and 51 is 51/255, which is 20% opacity.
     */
    public static final int IMAGE_ALPHA_SOLID = 255;
    public static final int IMAGE_ALPHA_HALF_TRANSPARENT = 51;    
    
    /**
     * Each suffix begins with a slash, so it is appended directly after a host or base address
     * that has no trailing slash.
     */
    public static final String INFRA_DNS_FORGOT_PW_POST_FIX = "/ops/forgotpassword";
    public static final String INFRA_DNS_SIGNUP_GUIDE_POST_FIX = "/ops/what";

    /**
     * In decimal these are 0, 152, 153 and 160; because the literals are hexadecimal, 0x99 to 0xA0
     * is a step of 7, not 1.
     */
    public final static int PROCESSING_TYPE_INVALID        = 0x00;
    public final static int PROCESSING_TYPE_RESEND_EMAIL   = 0x98;
    public final static int PROCESSING_TYPE_SIGNIN         = 0x99;
    public final static int PROCESSING_TYPE_SIGNUP         = 0xA0;

    public static final int ACTIVITY_REQUEST_DO_LOGIN      = 0;
    public static final int ACTIVITY_REQUEST_SIGNUP        = 1;
    public static final int ACTIVITY_REQUEST_RESEND        = 2;

    /**
     * Numbered 1 to 4 with no 0, so an int left at its default of 0 matches none of them.
     */
    public static final int POSTPROCESS_LOGIN_FROM_SIGNIN_ACTIVITY     = 1;
    public static final int POSTPROCESS_LOGIN_FROM_ACTIVATION_ACTIVITY = 2;
    public static final int POSTPROCESS_LOGIN_FROM_RELOGIN_ACTIVITY    = 3;
    public static final int POSTPROCESS_LOGIN_FROM_SIGNUP_ACTIVITY     = 4;

    public static final String KEYWORD_COMMAND = "command";
    public static final String KEYWORD_COMMAND_SETAPP_TYPE = "setAppType";
    public static final String KEYWORD_COMMAND_UPLOAD_CCD_LOG = "uploadCcdLog";
    public static final String KEYWORD_COMMAND_EMAIL = "email";
    public static final String KEYWORD_COMMAND_DESCRIPTION = "description";

    //sso
    public static final String PREFERENCE_CLOUD_PC_USER_ID = "cloud_user_id";
    public static final String PREFERENCE_CLOUD_PC_DEVICE_ID = "cloud_pc_device_id";

    /**
     * Together with MINIMUM_PASSWORD_LENGTH below, this bounds passwords to 8 through 40
     * characters wherever the bounds are applied.
     */
    public static final int MAXIMUM_PASSWORD_LENGTH = 40;
    public static final int MAXIMUM_NAME_LENGTH = 50;
    public static final int MAXIMUM_EMAIL_LENGTH = 320;
    public static final int MINIMUM_PASSWORD_LENGTH = 8;

    // App Types
    public final static int APP_TYPE_UNKNOWN = 0xFFFFFFFF;
    /**
     * APP_TYPE_UNKNOWN above is 0xFFFFFFFF, which as a Java int is -1 and lies outside the 0 to 5
     * run of known types.
     */
    public final static int APP_TYPE_MUSIC = 0;
    public final static int APP_TYPE_VIDEO = 1;
    public final static int APP_TYPE_PHOTO = 2;
    public final static int APP_TYPE_REMOTE_FILES = 3;
    public final static int APP_TYPE_DOCS = 4;
    public final static int APP_TYPE_PORTAL = 5;
    public final static String EXTRA_BUNDLE_APP_TYPE = "com.galdador.ccd.extra.EXTRA_BUNDLE_APP_TYPE";
    public final static String APP_TITLEID_ACER_PORTAL = "0000000602000001";
    /**
     * BACKGROUND_KEEPALIVE_PERIOD_TIME's 900 is a quarter of this 3600. READY_WAIT_TIME is written
     * as 3 * 1000 and evaluates to 3000, a different scale from these two.
     */
    public final static long SYNC_PERIOD_TIME = 3600;
    public final static long BACKGROUND_KEEPALIVE_PERIOD_TIME = 900;
    public final static long READY_WAIT_TIME = 3 * 1000;

    public final static int TIAN_SHAN_MEDIA_FLAG_PAGE_ALL = 0;
    public final static int TIAN_SHAN_MEDIA_FLAG_PAGE_MUSIC = 1;
    public final static int TIAN_SHAN_MEDIA_FLAG_PAGE_VIDEO = 2;
    public final static int TIAN_SHAN_MEDIA_FLAG_PAGE_PHOTO = 3;
    
    public final static String EXTRA_MANUAL_ADD_ACCOUNT = "com.galdador.ccd.extra.EXTRA_MANUAL_ADD_ACCOUNT";
    public final static String EXTRA_APP_TITLE_ID = "com.galdador.aop.extra.EXTRA_APP_TITLE_ID";
    public final static String EXTRA_STRING_APP_ID = "com.galdador.ccd.extra.EXTRA_STRING_APP_ID";
    public final static String EXTRA_FAQ_URL = "com.galdador.ccd.extra.EXTRA_FAQ_URL";

    public final static int CAMERASYNC_DOWNLOAD_MAXFILES = 1000; 
    public final static int CAMERASYNC_DOWNLOAD_MAXSIZE  = 0;
    /**
     * Android's media scanner skips any directory that contains a file with this name, so media
     * files inside it stay out of media listings.
     */
    public final static String NO_MEDIA_FILE_NAME = ".nomedia";
    
    /**
     * Both paths are relative and end in a slash, so a file name can be appended straight after
     * them; the caller must prefix a base directory.
     */
    public final static String DEFAULT_CAMERAROLL_PATH = "CameraRoll/";
    public final static String DEFAULT_PIN_DIR = "pin_temp/";
    
    public final static String BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED = "com.galdador.ccd.BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED";
    public final static String EXTRA_INT_UPDATE_TYPE = "com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE";

}
