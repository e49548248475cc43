/*
 * Static helpers shared across the app's screens and services: they build and show dialogs, toasts
 * and progress indicators, read and write settings through GlobalPreferencesManager or the default
 * SharedPreferences, and look up the first account of one account type through AccountManager.
 * They also check installed packages and version strings, and resolve external storage and cache
 * paths, including writing a token file whose value is then saved as a preference. Other helpers
 * decide whether syncing may run, caching the power mode in a preference, and start
 * CcdBackgroundService with typed request intents. Only two static fields hold state across calls:
 * the debug flag array and a pending alarm intent. reportFirstAppStart must be called off the main
 * thread.
 */
package com.galdador.ccd.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.ccd.service.CcdBackgroundService;
import com.galdador.ccd.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.ccd.ui.NetworkErrorDialog;
import com.galdador.ccd.ui.PowerModeNoSyncDialog;
import com.galdador.ccd.ui.cmp.ReportDialog;
import com.galdador.ccd.ui.SignInEulaDialog;
import com.galdador.aop.ui.SkipOobeDialog;
import com.galdador.ccd.util.CcdSdkDefines;
import com.galdador.ccd.util.ClearfiAppInfo;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.ccd.util.igware.Constants;
import com.galdador.ccd.util.igware.Utils;
import com.galdador.ccd.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collect some utility methods
 */
public class Utility {
    /**
     * Log tag used by most log calls here; a few calls pass the literal "Utility" instead, which
     * gives the same tag.
     */
    private final static String TAG = "Utility";

    private static final String REGULAR_EXPRESSION_EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Index into mDebugModeFlag; the array has length 1, so this is the only id that
     * switchDebugMode and isDebugMode act on.
     */
    public static final int DEBUG_MODE_UPGRADE_FORCE_SERVER = 0;

    /**
     * One flag per debug id, all false when the class loads. The flags are static and in memory
     * only, so they last for the process and are lost when it ends.
     */
    private static boolean[] mDebugModeFlag = new boolean[1];

    // smallest screen width in dp from which a device counts as a tablet
    private static final double TABLET_MIN_WIDTH_DP = 600.0;

    // attempts to read the version code of a package
    private static final int RETRY_COUNT = 5;
    /**
     * Only stopCcdPeriodicSync in this class touches this field: it cancels the alarm it names,
     * then sets it to null.
     */
    private static PendingIntent mCcdPeriodicSyncIntent;

    /**
     * Request code passed to ActivityCompat.requestPermissions in showPermissionAlertDialog; the
     * activity's permission result callback receives this same code.
     */
    public static final int REQUEST_GET_PERMISSIONS = 1;
    /**
     * Type values for showPermissionAlertDialog. Any value other than NEED_STORAGE_PERMISSION,
     * including this one, takes the account-permission path.
     */
    public static final int NEED_ACCOUNT_PERMISSION = 0;
    public static final int NEED_STORAGE_PERMISSION = 1;

    /**
     * Shows a simple message dialog.
     * 
     * @param context
     * @param title title of the message dialog
     * @param message message body of the dialog
     */
    public static void showMessageDialog(Context context, String title, String message) {
        // The OK listener is empty because an AlertDialog button dismisses the dialog on its own;
        // the button only needs to exist.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Builder.show() creates and shows the dialog in one call. Nothing is returned, so the
        // caller cannot dismiss it; it stays until the user taps OK or cancels it.
        dialog.show();
    }

    public static void showMessageDialog(Context context, int titleid, int messageid) {
    	// Both resource ids are resolved with getText(...).toString(), which drops any styling
    	// spans, then passed to the String overload.
    	Utility.showMessageDialog(context, context.getText(titleid).toString(), context.getText(messageid).toString());
    }

    /**
     * Shows the No Connection to Internet Dialog.
     * @param context
     * @return dialog the No Connection dialog
     */
    public static Dialog showNoConnectionDialog(Context context) {
        //set up the no connection dialog
        NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog(context);
        // The returned dialog is already showing, so a caller keeps the reference only to dismiss
        // it later. The left button is labelled cancel and the right one settings; their actions
        // are defined inside NetworkErrorDialog.
        networkErrorDialog.setDialogTitle(R.string.connection_error_title);
        networkErrorDialog.setDialogMessage(R.string.connection_error_message);
        networkErrorDialog.setDialogLeftBtnText(R.string.button_cancel);
        networkErrorDialog.setDialogRightBtnText(R.string.button_settings);
        networkErrorDialog.show();
        return networkErrorDialog;
    }

    /**
    *  Shows the PowerModeNoSyncDialog Dialog.
    * @param context
    * @return dialog the PowerModeNoSync dialog
    */
   public static Dialog showPowerModeNoSyncDialog(Context context) {
       //set up the no sync dialog
	   PowerModeNoSyncDialog pmnsDialog = new PowerModeNoSyncDialog(context);
	   // Same setup as the no-connection dialog, with the power-mode texts. The right button takes
	   // its label from the powermode_nosync_btn_wifi string.
	   pmnsDialog.setDialogTitle(R.string.powermode_nosync_title);
	   pmnsDialog.setDialogMessage(R.string.powermode_nosync_message);
	   pmnsDialog.setDialogLeftBtnText(R.string.button_cancel);
	   pmnsDialog.setDialogRightBtnText(R.string.powermode_nosync_btn_wifi);
	   pmnsDialog.show();
       return pmnsDialog;
   }

   /**
    * Set up and show a progress dialog.
    *
    * @param context
    * @param title
    * @param msg
    * @return the shown progress dialog
    */
   public static ProgressDialog showHoloProgressDialog(Context context, String title, String msg, boolean isCancelable){
       // prepare the progress dialog
       ProgressDialog progressDialog = new ProgressDialog(context);

       // With isCancelable false the back key cannot dismiss this platform ProgressDialog, so the
       // caller must dismiss the returned dialog itself.
       progressDialog.setTitle(title);
       progressDialog.setMessage(msg);
       progressDialog.setCancelable(isCancelable);

       progressDialog.show();
       return progressDialog;
   }

   /**
    * Set up and show a progress dialog.(context, title text resource ID,message text resource ID)
    *
    * @param context
    * @param titleid
    * @param msgid
    * @return the shown progress dialog
    */
   public static ProgressDialog showHoloProgressDialog(Context context, int titleid, int msgid, boolean isCancelable){
	   // Resolves the title and message resources to plain strings and delegates to the String
	   // overload, which also shows the dialog.
	   return Utility.showHoloProgressDialog(context, context.getText(titleid).toString(),
			   context.getText(msgid).toString(), isCancelable);
   }

   public static Dialog showProgressDialog(Context context,int titleResId,int messageResId,boolean isCancelable){
	   // Resolves the two resources and delegates to the String overload below. Like that
	   // overload, it returns the dialog without showing it.
	   return Utility.showProgressDialog(context, context.getText(titleResId).toString(),
			   context.getText(messageResId).toString(), isCancelable);
   }

   public static Dialog showProgressDialog(Context context, String title, String msg,
           boolean isCancelable){
	   // Builds a borderless dialog from the progress_dialog layout. requestWindowFeature must
	   // come before setContentView, because Android throws once content has been added to the
	   // window.
	   Dialog progress_dialog = new Dialog(context,R.style.dialog_noborder);
	   progress_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   progress_dialog.setContentView(R.layout.progress_dialog);
	   progress_dialog.setCancelable(isCancelable);
	   // Touches outside never cancel it, even when isCancelable is true, so only the back key can
	   // cancel it, and only in that case.
	   progress_dialog.setCanceledOnTouchOutside(false);

	   final ImageView progressBar = (ImageView)progress_dialog.findViewById(R.id.progressBar1);
	   // The frame animation is started from a posted Runnable so it runs after the view is laid
	   // out and attached. Starting an AnimationDrawable before that often shows only the first
	   // frame. The cast assumes the layout's image is an AnimationDrawable.
	   progressBar.post(new Runnable() {
		   @Override
		   public void run() {
			   AnimationDrawable frameAnimation =(AnimationDrawable)progressBar.getDrawable();
			   frameAnimation.start();
		   }
	   });

	   TextView dialog_text_title = (TextView)progress_dialog.findViewById(R.id.dialog_text_title);
	   TextView dialog_text_message = (TextView)progress_dialog.findViewById(R.id.dialog_text_message);

	   dialog_text_title.setText(title);
	   dialog_text_message.setText(msg);
	   // Unlike showHoloProgressDialog, this dialog is returned without being shown; the caller
	   // must call show() and later dismiss().
	   return progress_dialog;
  }

    /**
     * Show a message/error/date/time for a short length.
     * @param c
     * @param msg
     */
    public static void ToastMessage(Context c, String msg){
        // LENGTH_SHORT is the platform's short duration. The toast is shown right away on the
        // calling thread's looper, so call this from a thread that has one, usually the UI thread.
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show a message/error/date/time for a short length.(context,integer resource ID)
     * @param context
     * @param resID message displayed
     */
    public static void ToastMessage(Context context, int resID)
    {
        Toast.makeText(context, context.getText(resID), Toast.LENGTH_SHORT).show();
    }

    /**
     * delay some time
     *
     * @param time:how long with milliseconds to delay
     */
    public static void delayTime(long time){
        // When interrupted, this returns early, with the thread's interrupt status set again.
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Check if email is valid formatted or not.
     * @param email
     * @return boolean true if the email format is valid, false otherwise.
     */
    public static boolean isEmailFormatValid(String email)
    {
        // String.matches tests the whole string against the pattern above. A null email throws
        // NullPointerException rather than returning false.
        return email.matches(REGULAR_EXPRESSION_EMAIL);
    }

    /**
     * get current version name
     *
     * @param context
     * @return String
     */
    public static String getVersionName(Context context){
        String versionName=null;
        PackageInfo pi;
        try {
            pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is taken from the app's own package info. Looking up the app's own
            // package normally succeeds; if it does not, the fixed text xxx.xxx is returned
            // instead of null.
            versionName=pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG,"cant get version name");
            versionName="xxx.xxx";
        }
        return versionName;
    }

    public static void setCameraRollSwitch(Context context, boolean value) {
        // The camera-roll switch is kept through GlobalPreferencesManager and read with a default
        // of false. hasCameraRollSwitchKey lets callers tell a stored false from a setting that
        // was never written.
        GlobalPreferencesManager.putBoolean(context,"preference_sync_cameraroll",value);
    }

    public static boolean getCameraRollSwitch(Context context) {
        return GlobalPreferencesManager.getBoolean(context,"preference_sync_cameraroll",false);
    }

    public static boolean hasCameraRollSwitchKey(Context context) {
        return GlobalPreferencesManager.hasKey(context, "preference_sync_cameraroll");
    }

    public static boolean hasMobileNetworkSyncing(Context context) {
        // The mobile-network sync flag follows the same pattern: hasKey separates "never set" from
        // a stored value, and the getter defaults to false.
        return GlobalPreferencesManager.hasKey(context, "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING");
    }

    public static boolean getMobileNetworkSyncing(Context context) {
        return GlobalPreferencesManager.getBoolean(context,"com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING",false);
    }

    public static void setMobileNetworkSyncing(Context context, boolean value) {
        GlobalPreferencesManager.putBoolean(context,"com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING",value);
    }


    @Deprecated
    public static void setIsRememberAccount(Context context, boolean value) {
        // These deprecated remember-account values live in the default SharedPreferences, not in
        // GlobalPreferencesManager. commit() writes synchronously and blocks the calling thread
        // until the file is saved.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("preference_remember", value).commit();
    }

    @Deprecated
    public static boolean getIsRememberAccount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("preference_remember", false);
    }

    @Deprecated
    public static void setRememberedAccount(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("preference_remembered_account", value)
                .commit();
    }

    @Deprecated
    public static String getRememberedAccount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when no account has been remembered.
        return pref.getString("preference_remembered_account", "");
    }

    /**
     * Get AcerCloud account.
     *
     * @param context
     * @return Account[] The array of accounts.
     */
    public static Account[] getAcerCloudAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Returns every account of this one type; an empty array means none. All the account
        // lookups here use this type string and then take element 0.
        Account[] accounts = accountManager.getAccountsByType("com.galdador.accounts.ACERCLOUD");

        return accounts;
    }

    /**
     * Get AcerCloud account.
     *
     * @param context
     * @return Account The account can be signed in at AcerCloud. or null(if no
     *         account signed in).
     */
    public static Account getAcerCloudAccount(Context context) {
        Account account = null;
        Account[] accounts = getAcerCloudAccounts(context);

        // Only the first account is used. With two accounts of the type the second is ignored, and
        // with none the result is null.
        if ((accounts != null) && (accounts.length > 0)) {
            account = accounts[0];
        }

        return account;
    }

    /**
     * Get user ID signed in to AcerCloud
     */
    public static String getAcerId(Context context) {
        String result = null;
        Account[] accounts = getAcerCloudAccounts(context);
        // Gives the first account's name, or null when there is none; getAccountId below returns
        // an empty string in that case, so callers must test for the right value.
        if ((accounts != null) && (accounts.length > 0)) {
            result = accounts[0].name;
        }
        return result;
    }

    /**
     * Is there any Account signed in AcerCloud.
     *
     * @param context
     * @return boolean Returns true if there is account signed-in AcerCloud,
     *         false if not.
     */
    public static boolean isAcerCloudSignedIn(Context context) {
        // Being signed in here means only that an account of the type exists on the device.
        // Whether the server still sees a login is checked separately by checkLoginState through
        // CcdiClient.
        return (getAcerCloudAccount(context) != null);
    }

    public static void launchAcerCloudSyncSettings(Context context, Account account) {
        // Opens the system sync settings screen for one account, passed in the "account" extra.
        // Starting it from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which is not set
        // here.
        Intent i = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
        i.putExtra("account", account);
        context.startActivity(i);
    }

    public static void launchAcerCloudPortal(Context context) {
        // The launch intent of the main package is null when that package is not installed; then
        // only a warning is logged and nothing starts.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage("com.galdador.ccd");
        if (intent != null) {
            intent.setPackage(null);
            context.startActivity(intent);
        } else {
            Log.w(TAG, "launchAcerCloudPortal() com.galdador.ccd can't be found.");
        }
    }

    public static boolean isHoneyCombAbove() {
        // HONEYCOMB is API level 11 and ICE_CREAM_SANDWICH is API level 14; both checks compare
        // the running SDK level against these constants.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isICSAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static String getAccountPassword(Context context) {
        AccountManager myManager = AccountManager.get(context);
        String accountPwd = null;
        Account item = null;
        // Reads the stored password of the first account of the type, or returns null when there
        // is none. AccountManager.getPassword works only for callers that share the
        // authenticator's user id.
        Account[] accounts = myManager.getAccountsByType("com.galdador.accounts.ACERCLOUD");
        if ((accounts != null) && (accounts.length > 0)) {
            item = accounts[0];
            if (item != null) {
                accountPwd = myManager.getPassword(item);
            }
        }
        return accountPwd;
    }

    public static boolean isExternalStorageExists() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) or
        // shared over USB returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getAccountId(Context context) {
        // Starts with an empty string so a missing account yields "" rather than null.
        String result = "";
        Account account = getAcerCloudAccount(context);
        if (account != null) {
            result = account.name;
        }

        return result;
    }

    public static boolean checkNeedRegisterNewVersionReminderReceiver(Context c, SharedPreferences preferences) {
    	// Get Version Code
    	int appVersionCode = preferences.getInt("com.galdador.ccd.PREFERENCE_LATEST_APP_VERSION", 0);

    	if (appVersionCode == 0) {
    		return true;
    	} else {
    		return false;
    	}

    }

    public static int getVersionCode(Context c, String packageName) {
        // Tries the lookup up to RETRY_COUNT (5) times and stops at the first success. If the
        // package is missing, all five attempts fail, five log lines are written, and 0 is
        // returned.
        int appVersionCode = 0, i;
        for (i = 0; i < RETRY_COUNT; i++) {
            try {
                appVersionCode = c.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                Log.i(TAG, "The current version code of " + packageName + " is " + appVersionCode);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "can not get version code, retry count = " + i);
            }
        }
        return appVersionCode;
    }

    public static String includeTrailingPathDelimitor(String path) {
        // Adds one "/" when the path lacks it: "/sdcard" becomes "/sdcard/", "/sdcard/" is
        // unchanged, and null stays null.
        if (path == null) {
            return null;
        } else if (!path.endsWith("/")) {
            return path.concat("/");
        }
        return path;
    }

    @Deprecated
    public static void stopCcdPeriodicSync(Context context) {
        // Cancels the alarm held in mCcdPeriodicSyncIntent and clears the field, but only when the
        // alarm service is available.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.cancel(mCcdPeriodicSyncIntent);
            mCcdPeriodicSyncIntent = null;
        }
    }

    /**
     * Is current device a tablet?
     */
    public static boolean isTablet(Context context) {
        // Compute screen size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Before Honeycomb the method always answers false. From HONEYCOMB_MR2 on it uses the
            // configuration's smallestScreenWidthDp. On the two levels in between it measures the
            // display in pixels and converts to dp itself.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Parameter types for the reflective lookup of Display.getSize(Point); the Point
            // created below receives the size.
            Class[] sizeArgTypes = new Class[1];
            sizeArgTypes[0] = Point.class;
            Point size = new Point();

            double smallestWidth = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // smallestScreenWidthDp is the shorter screen side in dp and does not change with
                // rotation, so no pixel conversion is needed on this path.
                smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            } else {
                int width;
                int height;
                try {
                    // getSize is looked up by reflection so this code still loads where the method
                    // is absent. Any failure falls back to the deprecated getWidth and getHeight.
                    Method mt = Display.class.getMethod("getSize", sizeArgTypes);
                    display.getMetrics(outMetrics);
                    Object[] realSizeArgs = new Object[1];
                    realSizeArgs[0] = size;
                    mt.invoke(display, realSizeArgs);
                    width = size.x;
                    height = size.y;
                } catch (Exception e) {
                    L.w(TAG, "local method getSize() not found");
                    e.printStackTrace();
                    width = display.getWidth();
                    height = display.getHeight();
                }
                // Pixels are divided by density and rounded to the nearest dp. For example,
                // 800x1280 px at density 1.5 gives 533.3 and 853.3 dp, rounded to 533 and 853; the
                // smaller is 533, so the device is not a tablet.
                double widthDp = (int) (0.5 + width / outMetrics.density);
                double heightDp = (int) (0.5 + height / outMetrics.density);
                smallestWidth = Math.min(widthDp, heightDp);
            }

            // The comparison is inclusive, so a smallest width of exactly 600 dp counts as a
            // tablet.
            return (smallestWidth >= TABLET_MIN_WIDTH_DP);
        }

        return false;
    }

    /**
     * Is current device a handheld?
     */
    public static boolean isPhone(Context context) {
        // Defined as the exact opposite of isTablet, so every device below Honeycomb counts as a
        // phone.
        return !isTablet(context);
    }

    public static void createNomediaFileForCameraRoll(boolean isFileExisted)
            throws IOException {

        try {
            // The folder is Constants.DEFAULT_FOLDER_PATH plus "CameraRoll/". An empty ".nomedia"
            // file in it tells the Android media scanner to skip the folder.
            String folder = Constants.DEFAULT_FOLDER_PATH
                    + "CameraRoll" + "/";
            File fDir = new File(folder);
            if (!fDir.exists()) {
                // When isFileExisted is true and the folder is missing, nothing is created. When
                // it is false, the folder is created first so the .nomedia file has somewhere to
                // go.
                if (isFileExisted) {
                    return;
                } else {
                    fDir.mkdirs();
                }
            }

            String fileFullName = folder + ".nomedia";

            File file = new File(fileFullName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            // An IOException from createNewFile is caught and logged here, so callers do not see
            // it.
            Log.e("Utility", "createNomediaFileForCameraRoll() IOException. e = " + e);
        }

    }

    public static boolean calcVersion(String localVersion, String serverVersion) {
        // Compares the dot-separated parts from left to right. For example, local 2.3.0.1206130339
        // against server 2.3.1.1206130000 gives true at the third part (0 < 1), and local 2.4.0
        // against server 2.3.9 gives false at the second part (4 > 3). A null argument throws
        // NullPointerException.
        boolean needUpgrade = false;
        // sample : 2.3.0.1206130339
        String[] localVersionNumber = localVersion.split("\\.");
        String[] serverVersionNumber = serverVersion.split("\\.");

        // String.split never returns null, so this check passes for any non-null input and the
        // else branch is not reached in practice.
        if (localVersionNumber != null && localVersionNumber.length > 0) {
            // Only as many parts as both versions have are compared, so local "2.3" against server
            // "2.3.1" gives false, and so does local "2.3.1" against server "2.3". A part that does
            // not parse as an int means no update; the sample part 1206130339 still fits under
            // 2147483647.
            try {
                for (int i = 0, count = Math.min(localVersionNumber.length, serverVersionNumber.length); i < count; i++) {
                    int localPart = Integer.valueOf(localVersionNumber[i]);
                    int serverPart = Integer.valueOf(serverVersionNumber[i]);

                    // Equal parts go on to the next part, a smaller local part means an upgrade,
                    // and a larger local part ends the loop with no upgrade. So the first
                    // differing part decides the result.
                    if (localPart <= serverPart) {
                        if (localPart < serverPart) {
                            needUpgrade = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("Utility", "calcVersion() incorrect version, treat as no update");
                return false;
            }
        } else {
            Log.e("Utility", "calcVersion() incorrect local app version, treat as no update");
            return false;
        }
        Log.i("Utility","calcVersion() hasNewVersion = " + needUpgrade);
        return needUpgrade;
    }

    public static void removeAcerCloudAccount(Context context) {
        // Removes the first account of the type. The call is asynchronous: this method returns
        // before the account is gone, and the callback runs later on the main thread because no
        // Handler is passed.
        Account account = getAcerCloudAccount(context);

        AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                boolean needPrintLog = true;
                try {
                    // getResult() is true when the account was removed. A false result or any
                    // exception leaves needPrintLog true, so only failures are logged.
                    needPrintLog = !future.getResult();
                } catch (OperationCanceledException | IOException |
                        AuthenticatorException e) {
                    needPrintLog = true;
                }

                if (needPrintLog) {
                    Log.e("Utility", "removing account encounter some errors");
                }
            }

        };

        AccountManager.get(context).removeAccount(account, callback, null);
    }

    /**
     * for share the preference in whole application of all components include
     * content provider, service, activity, broadcast receiver.
     *
     * @param context
     * @return
     */
    public static SharedPreferences createGlobalSharedPreferences(Context context) {
        // Outside of Android's default naming, this file name equals the default preferences file
        // when the package is com.galdador.ccd. MODE_MULTI_PROCESS makes other processes such as the
        // service and provider reload it instead of keeping a stale copy.
        return context.getSharedPreferences("com.galdador.ccd_preferences",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static SharedPreferences createGlobalPicStreamSharedPreferences(Context context) {
        // A separate preferences file for picture-stream settings, opened with the same private,
        // multi-process mode as the global one.
        return context.getSharedPreferences("com.galdador.ccd_picstream_preferences",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static boolean hasMyDeviceId(Context context) {
        // The device id is stored as a long. getMyDeviceId returns 0 when the id is absent, so
        // hasMyDeviceId is the way to tell an absent id from a stored 0.
        return GlobalPreferencesManager.hasKey(context,
                "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID");
    }

    public static long getMyDeviceId(Context context) {
        return GlobalPreferencesManager.getLong(
                context, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", 0);
    }

    public static void setMyDeviceId(Context context, long deviceId) {
        GlobalPreferencesManager.putLong(context,"com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID",deviceId);
    }

    public static void doSetupMobileNetworkSyncValueViaService(Context context, boolean value) {
    	// The explicit class makes sure CcdBackgroundService receives the intent. The process type
    	// 167 and the boolean extra tell the service which request this is; the service itself
    	// decides what happens.
    	Intent service = new Intent("com.galdador.ccd.backgroundservice");
    	service.setClass(context, CcdBackgroundService.class);
    	service.putExtra("bundle_process_type", 167);
    	service.putExtra("com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING", value);
    	context.startService(service);
    }

    public static void updateNetworkAndSyncSettings(Context context, int updateType) {
    	// Same service route as above, with process type 168 and the integer update type passed
    	// through unchanged.
    	Intent service = new Intent("com.galdador.ccd.backgroundservice");
    	service.setClass(context, CcdBackgroundService.class);
    	service.putExtra("bundle_process_type", 168);
        service.putExtra("com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE", updateType);
        context.startService(service);
    }

    /**
     * Get App info which is not installed on the device. It only fits with the
     * current units.
     *
     * @param context not null
     * @return all not installed application info. not null
     */
    public static ArrayList<ClearfiAppInfo> getNotIntalledPackageList(Context context) {
        // Whatever the name says, the list gets one entry for each of the six known packages,
        // installed or not, in a fixed order. Installed apps carry their real label and
        // versionName; missing ones carry the resource name and a zero version.
        ArrayList<ClearfiAppInfo> clearfiAppInfos = new ArrayList<ClearfiAppInfo>();

        checkInstalledAndAddToList(context, clearfiAppInfos,
                context.getString(R.string.photo_app_name),
                "765C60BE-95A4-46C7-AB56-38104B4D438A",
                "com.galdador.c5photo");
        checkInstalledAndAddToList(context, clearfiAppInfos,
                context.getString(R.string.video_app_name),
                "D81B5307-CCFE-404F-BEA5-2D9C7B3894AA",
                "com.galdador.c5video");
        checkInstalledAndAddToList(context, clearfiAppInfos,
                context.getString(R.string.music_app_name),
                "0CA4401A-BAC6-4280-932D-EBDCC89C5BB0",
                "com.galdador.c5music");
        checkInstalledAndAddToList(context, clearfiAppInfos,
                context.getString(R.string.files_app_name),
                "88F0D387-5C21-4172-94EC-17A8B8034AE0",
                "com.galdador.remotefiles");
        checkInstalledAndAddToList(context, clearfiAppInfos,
                context.getString(R.string.docs_app_name),
                "74E844FA-2038-48B7-A9A4-61936AF0149D",
                "com.docSaveNGo");
        checkInstalledAndAddToList(context, clearfiAppInfos,
                context.getString(R.string.app_name),
                "951D885F-BD9F-4F74-A013-E296B194F46B",
                "com.galdador.ccd");
        return clearfiAppInfos;
    }

    /**
     * Get App info of one specific package, added to the given list.
     *
     * @param context not null
     * @param FullPackageList list to add to; a new list is used when null
     * @param packageName the package name to check; all known packages when null
     * @return the list with the package info added. not null
     */
    public static ArrayList<ClearfiAppInfo> getNotIntalledPackageList(
            Context context, ArrayList<ClearfiAppInfo> FullPackageList, String packageName) {
        Log.d(TAG, "Add specific package " + packageName);
        ArrayList<ClearfiAppInfo> localClearfiAppInfos;

        // A null packageName returns the full six-entry list in a new list, and FullPackageList is
        // ignored.
        if (packageName == null) {
            return getNotIntalledPackageList(context);
        }

        // A non-null list is the caller's own and is changed in place. Matching is
        // case-insensitive. An unknown package name leaves the list as it was, and the same list
        // is returned.
        if (FullPackageList == null) {
            localClearfiAppInfos = new ArrayList<ClearfiAppInfo>();
        } else {
            localClearfiAppInfos = FullPackageList;
        }

        if (packageName.equalsIgnoreCase("com.galdador.c5photo")) {
            checkInstalledAndAddToList(context, localClearfiAppInfos,
                    context.getString(R.string.photo_app_name),
                    "765C60BE-95A4-46C7-AB56-38104B4D438A",
                    "com.galdador.c5photo");
        } else if (packageName.equalsIgnoreCase("com.galdador.c5video")) {
            checkInstalledAndAddToList(context, localClearfiAppInfos,
                    context.getString(R.string.video_app_name),
                    "D81B5307-CCFE-404F-BEA5-2D9C7B3894AA",
                    "com.galdador.c5video");
        } else if (packageName.equalsIgnoreCase("com.galdador.c5music")) {
            checkInstalledAndAddToList(context, localClearfiAppInfos,
                    context.getString(R.string.music_app_name),
                    "0CA4401A-BAC6-4280-932D-EBDCC89C5BB0",
                    "com.galdador.c5music");
        } else if (packageName.equalsIgnoreCase("com.docSaveNGo")) {
            checkInstalledAndAddToList(context, localClearfiAppInfos,
                    context.getString(R.string.docs_app_name),
                    "74E844FA-2038-48B7-A9A4-61936AF0149D",
                    "com.docSaveNGo");
        } else if (packageName.equalsIgnoreCase("com.galdador.remotefiles")) {
            checkInstalledAndAddToList(context, localClearfiAppInfos,
                    context.getString(R.string.files_app_name),
                    "88F0D387-5C21-4172-94EC-17A8B8034AE0",
                    "com.galdador.remotefiles");
        } else if (packageName.equalsIgnoreCase("com.galdador.ccd")) {
            checkInstalledAndAddToList(context, localClearfiAppInfos,
                    context.getString(R.string.app_name),
                    "951D885F-BD9F-4F74-A013-E296B194F46B",
                    "com.galdador.ccd");
        }

        return localClearfiAppInfos;
    }

    private static void checkInstalledAndAddToList(
            Context context,
            ArrayList<ClearfiAppInfo> appInfos,
            String appName, String appGuid, String appPackage) {
        boolean packageFound = true;
        // GET_ACTIVITIES asks the package manager for the activity list as well. A
        // NameNotFoundException is the only sign that the package is not installed.
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;

        if (context == null || appPackage == null) {
            Log.e(TAG, "checkInstalledAndAddToList() error, invalid parameter");
            return;
        }

        try {
            pi = context.getPackageManager().getPackageInfo(appPackage,
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            packageFound = false;
            Log.d(TAG, "checkInstalledAndAddToList() package is not installed. appPackage = " + appPackage);
        }

        Log.i(TAG, "checkInstalledAndAddToList() appPackage = " + appPackage + ", appName = " + appName
                + ", appGuid = " + appGuid + ", packageFound = " + packageFound);

        ClearfiAppInfo appInfo = new ClearfiAppInfo();
        appInfo.appGuid = appGuid;
        appInfo.appPackage = appPackage;

        if (packageFound) {
            // For an installed package the label comes from its own manifest through loadLabel, so
            // it can differ from the appName string passed in.
            appInfo.appName = pi.applicationInfo.loadLabel(pm).toString();
            appInfo.versionName = pi.versionName;
        } else {
            appInfo.appName = appName;
            appInfo.versionName = appInfo.appGuid.equals("74E844FA-2038-48B7-A9A4-61936AF0149D") ? "0.0.0" : "0.0.0.0";
        }

        // The entry is added whether or not the package was found; found or missing shows only in
        // the name and version fields.
        appInfos.add(appInfo);
    }

    /**
     * Check the target package name is installed on phone or not.
     * @param context
     * @param packageName
     * @return
     */
    public static boolean checkPackageExisted(
            Context context, String packageName) {
        boolean result = true;

        // A null context or package name returns false without asking the package manager.
        // Otherwise the result is true exactly when getPackageInfo does not throw
        // NameNotFoundException.
        if (context == null || packageName == null) {
            Log.e(TAG, "checkPackageExisted() error, invalid parameter");
            return false;
        }

        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, packageName + " is not installed");
            Log.i(TAG, "checkPackageExisted() package is installed, packageName = " + packageName);
            result = false;
        }

        return result;
    }

    /**
     * Process signin result.
     *
     * @param resultCode
     * @param from
     * @param activity
     * @param eulaOkClickListener listener for the OK button of the EULA dialog
     * @param email
     */
    public static void postProcessLoginResult(int resultCode, int from,
            Activity activity, View.OnClickListener eulaOkClickListener, String email) {
        // Result 0 returns RESULT_OK and finishes the activity. Result -30918 does nothing. Result
        // -30440 shows the EULA dialog with the given OK listener. Any other code shows either a
        // report dialog or an error dialog.
        if (activity == null) {
            Log.e(TAG, "postProcessLogin() error, activity is null");
            return;
        }

        Log.i(TAG, "postProcessLogin() resultCode = " + resultCode + ", from = " + from);

        if (resultCode == 0) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();

        } else if (resultCode == -30918) {
            // nothing to do for this result

        } else if (resultCode == -30440) {
            SignInEulaDialog eulaDlg = new SignInEulaDialog(activity);
            eulaDlg.setOkClickListener(eulaOkClickListener);
            eulaDlg.show();
        } else {
            String msg = Utils.errorCodeToMessage(resultCode, activity);
            // When errorCodeToMessage gives the same text as the default message for that code, no
            // specific message exists, so a report dialog is shown with the email and code.
            // Otherwise the specific message is shown under the title chosen for the code.
            if (msg.equals(Utils.defaulatErrorMsg(resultCode, activity))) {
                /**
                 * for support 'other login error', provide a Report Dialog to
                 * let user report the details.
                 */
                ReportDialog dlg = new ReportDialog(activity);
                dlg.setEmail(email);
                dlg.setErrorDescription(resultCode);
                dlg.show();
            } else {
                MessageDialog errDlg = new MessageDialog(activity);
                errDlg.setDialogTitle(Utils.errorCodeToTitleStringId(resultCode));
                errDlg.setDialogMessage(msg);
                errDlg.show();
            }
        }
    }

    /**
     * switch debug mode on/off.
     *
     * @param id which debug type you want to switch
     * @param value true means entry the debug mode, false means not.
     */
    public static void switchDebugMode(int id, boolean value) {
        // An id outside 0 to length-1 is ignored, but the attempted switch is still logged.
        if (id >= 0 && mDebugModeFlag.length > id) {
            mDebugModeFlag[id] = value;
        }

        Log.d(TAG, "switch " + id + " as " + value);
    }

    /**
     * check if specific debug type is on or off.
     *
     * @param id which debug type you want to check
     * @return value return true if it is on, and false if off.
     */
    public static boolean isDebugMode(int id) {
        Log.d(TAG, "check debug " + id);
        boolean value = false;
        // An id outside the array returns false rather than throwing, so unknown ids read as off.
        if (id >= 0 && mDebugModeFlag.length > id) {
            value = mDebugModeFlag[id];
        }
        return value;
    }

    /**
     * If the string end with specific string , it will trim it.
     *
     * @param original Original string you want to trim.
     * @param excludeString The string what you want to trim(timmed string).
     * @return
     */
    public static String excludeTrailingString(String original, String excludeString) {
        String value = original;
        // The comparison ignores case, using Locale.US lowercasing, and removes one trailing
        // occurrence while the original case of the rest is kept. For example, ("Photo.JPG",
        // ".jpg") gives "Photo". A null argument returns original unchanged.
        if (value != null
                && excludeString != null
                && value.toLowerCase(Locale.US).endsWith(excludeString.toLowerCase(Locale.US))) {
            int pos = value.toLowerCase(Locale.US).lastIndexOf(
                    excludeString.toLowerCase(Locale.US));
            if (pos != -1) {
                value = value.substring(0, pos);
            }
        }

        return value;
    }

    /**
     * If the string not end with specific string , it will append it.
     *
     * @param original Original string you want to append.
     * @param includeString The string what you want to append(appended string).
     * @return
     */
    public static String includeTrailingString(String original, String includeString) {
        String value = original;
        // The case-insensitive check means ("notes.txt", ".TXT") is left alone, while ("notes",
        // ".TXT") becomes "notes.TXT"; the appended text keeps includeString's own case.
        if (value != null
                && includeString != null
                && !value.toLowerCase(Locale.US).endsWith(
                includeString.toLowerCase(Locale.US))) {
            value = value + includeString;
        }
        return value;
    }

    public static void copy(String src, String dst) throws IOException {
        // Wraps both paths in File objects and uses the File overload, so the rules there apply.
        copy(new File(src), new File(dst));
    }

    public static void copy(File src, File dst) throws IOException {
        // A missing source returns quietly without an exception. The destination's parent folders
        // are created if needed, and an existing destination is overwritten.
        if (!src.exists()) {
            return;
        }

        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }

        // Try-with-resources closes both streams even when a read or write throws. read returns -1
        // at end of file, which ends the loop.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static String getExternalStorageDirectory(Context context) {
        String exStoragePath = null;
        // Returns the first element that the HashSet's iterator yields, or null when there are no
        // mounts. A HashSet has no defined order, so with several mounts this code does not decide
        // which one comes back.
        HashSet<String> externalMounts = CcdSdkDefines.getExternalMounts(context);
        if (externalMounts != null && externalMounts.size() > 0) {
            Iterator<String> iterator = externalMounts.iterator();
            while (iterator.hasNext()) {
                exStoragePath = iterator.next();
                break;
            }
        }
        return exStoragePath;
    }

    /*
     * should be check the return value is not null.
     * return value can be a SD card path or internal path.
     **/
    public static String getExternalCacheDirs(Context context) {
        String externalCachePath = null;

        // From KitKat on, getExternalCacheDirs lists the primary storage first and any secondary
        // storage after it. Index 1 is therefore the first secondary volume, and a device with
        // primary storage only gets null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] cachePaths = context.getExternalCacheDirs();
            if ((cachePaths != null) && cachePaths.length > 1) {
                // Entries in that array can be null while their storage is unavailable, so the
                // path is taken only from a non-null entry.
                if (cachePaths[1] == null) {
                    L.e(TAG, "external cache dir list is not empty, but cachePaths[1] is null.");
                } else {
                    externalCachePath = cachePaths[1].getAbsolutePath();
                }
            }
        } else {
            // Before KitKat the path is built as <mount>/Android/data/<package>/cache and created
            // if missing. It becomes null when there is no mount or when mkdirs fails.
            String exStorageDir = getExternalStorageDirectory(context);
            if (exStorageDir != null) {
                exStorageDir = Utility.includeTrailingPathDelimitor(exStorageDir);
                externalCachePath = String.format("%sAndroid/data/%s/cache",
                        exStorageDir, context.getApplicationInfo().packageName);
                File outPath = new File(externalCachePath);
                if (!outPath.exists()) {
                    if (!outPath.mkdirs()) {
                        externalCachePath = null;
                    }
                }
            }
        }

        return externalCachePath;
    }

    /**
     * Get thumbnail root directory of Photo App.
     * @param context
     * @return absolute path of thumbnail root directory.
     * */
    public static String getPhotoExternalCacheDirs(Context context) {
        // Same path shape as the older branch above, but always under the photo app's package name
        // rather than this app's. Returns null when there is no mount or the folder cannot be
        // created.
        String exStorageDir = getExternalStorageDirectory(context);
        if (exStorageDir == null) {
            return null;
        }
        exStorageDir = Utility.includeTrailingPathDelimitor(exStorageDir);
        String externalCachePath = String.format("%sAndroid/data/%s/cache",
                exStorageDir, "com.galdador.c5photo");
        File outPath = new File(externalCachePath);
        if (!outPath.exists()) {
            if (!outPath.mkdirs()) {
                externalCachePath = null;
            }
        }

        return externalCachePath;
    }

    public static boolean writeTokenToExternalStorage(Context context, String externalMount,
            String token) {
        // The directory must already exist or be creatable; otherwise false is returned before any
        // file is touched.
        String exStorageDir = String.format("%sAndroid/data/%s/cache",
                Utility.includeTrailingPathDelimitor(externalMount), context.getApplicationInfo().packageName);
        if (!new File(exStorageDir).isDirectory() && !new File(exStorageDir).mkdirs()) {
            L.w(TAG, "can't get external cache dir.");
            return false;
        }

        // The token file is <externalMount>/Android/data/<package name>/cache/.Acercloud_<package
        // name>. An existing file is deleted first, so the file holds only the latest token.
        String outFileForCloud = exStorageDir + "/.Acercloud" + "_"
                + context.getApplicationInfo().packageName;
        File file = new File(outFileForCloud);
        if (file.exists()) {
            file.delete();
        }

        try {
            // A false result means a file is still in the way even after the delete above, so the
            // token is not written.
            if (file.createNewFile() == false) {
                L.w(TAG, "Create \".acercloud file \" failed.");
                return false;
            } else {
                // FileWriter uses the platform's default charset. The finally block closes the
                // writer, and with it the file, even when write or flush throws.
                FileWriter fw = new FileWriter(file);
                BufferedWriter bw = new BufferedWriter(fw);
                try {
                    bw.write(token);
                    bw.flush();
                } finally {
                    bw.close();
                }
                return true;
            }
        } catch (IOException ex) {
            // Any IOException from creating or writing the file ends here, and the method returns
            // false.
            L.i(TAG, "IOException, message: " + ex.getMessage());
        }
        return false;
    }

    public static boolean checkStorageAvailable(String path) {
        // A null path returns false without touching StatFs.
        if (path == null) {
            L.w(TAG, "path is null");
            return false;
        }

        boolean result = false;
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat; that case returns
            // false. A readable path counts as available only when it reports more than zero
            // blocks.
            StatFs stat = new StatFs(path);
            L.i(TAG, "stat = " + (stat != null ? stat : "null")
                    + ", blockcount = " + (stat != null ? stat.getBlockCount() : "unknown"));
            result = (stat != null) && (stat.getBlockCount() > 0);
        } catch (IllegalArgumentException ex) {
            L.w(TAG, "Stat path occurs error, message: " + ex.getMessage());
        }
        return result;
    }

    public static void updateTokenToTargetStorage(Context context, String targetPath) {
        if (checkStorageAvailable(targetPath)) {
            // write it to target path
            String tokenHex = String.format("%016x", System.currentTimeMillis());
            if (!Utility.writeTokenToExternalStorage(context, targetPath, tokenHex)) {
                L.w(TAG, "Save \".acercloud\" file failed.");
            } else {
                // set token to preference
                setCurrentExternalStorageToken(context, tokenHex);
            }
        } else {
            L.w(TAG, "target path is not available. path: " + targetPath);
        }
    }

    public static String getCurrentExternalStorageToken(Context context) {
        // Returns null when no token has been stored yet.
        return GlobalPreferencesManager.getString(
                context, "com.galdador.acermvplib.pref.PREFERENCE_EXTERNAL_STORAGE_TOKEN", null);
    }

    public static void setCurrentExternalStorageToken(Context context, String token) {
        GlobalPreferencesManager.putString(context, "com.galdador.acermvplib.pref.PREFERENCE_EXTERNAL_STORAGE_TOKEN",
                token);
    }

    public static void writePicStreamDownloadPath(Context context, String path) {
        // The picture-stream download path is stored as a plain string; the reader below returns
        // null when none is stored.
        GlobalPreferencesManager.putString(context, "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH",
                path);
    }

    public static String readPicStreamDownloadPath(Context context) {
        return GlobalPreferencesManager.getString(context,
                "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH", null);
    }

    public static boolean mkdirs(String path) {
        File targetDir = new File(path);
        // Returns exists() after the attempt, so a path that already existed gives true and a
        // failed creation gives false.
        if (targetDir != null && !targetDir.exists()) {
            targetDir.mkdirs();
        }

        return targetDir.exists();
    }

    public static String generatePinRootPath(Context context) {
        // Needs the photo cache directory first; with no external mount there is no root and null
        // is returned.
        String thumbnailRootDir = Utility.getPhotoExternalCacheDirs(context);

        if (thumbnailRootDir == null) {
            return null;
        }

        long retrievedUserId = GlobalPreferencesManager.getLong(
                context, "cloud_user_id", -32238L);
        // -32238 is passed as the default and treated as "no user id stored", which returns null.
        if (retrievedUserId == -32238L) {
            L.w(TAG, "User id is invalid.");
            return null;
        }
        // The user id is formatted as 16 zero-padded hex digits. For example, id 255 gives
        // <cache>/users/00000000000000ff/apps/ph/pin/. The folder is created if missing, but the
        // path is returned even if that creation fails.
        String userIdHex = String.format("%016x", retrievedUserId);
        thumbnailRootDir = thumbnailRootDir
                .concat(String.format("/users/%s/apps/ph/pin/", userIdHex));
        File rootFile = new File(thumbnailRootDir);

        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        return thumbnailRootDir;
    }

    public static void showProgressbar(final ImageView progressBar, final boolean show) {
        // A null view is ignored. The animation start or stop is posted, while the visibility
        // change below happens at once, so the posted start runs after the view is already
        // visible.
        if (progressBar != null) {
            progressBar.post(new Runnable() {

                @Override
                public void run() {
                    AnimationDrawable frameAnimation =
                            (AnimationDrawable) progressBar.getDrawable();
                    if (show) {
                        frameAnimation.start();
                    } else {
                        frameAnimation.stop();
                    }
                }

            });

            // Visibility is set only when it differs from the target state, so a hidden bar uses
            // GONE and gives up its layout space.
            if (show) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    public static void showProgressbar(final ImageView progressBar, int visibility) {
        // Unlike the boolean overload, any visibility value is applied as given. The animation is
        // restarted only for VISIBLE on API level 13 or lower, and the isRunning check keeps a
        // running animation from restarting.
        progressBar.setVisibility(visibility);
        if ((visibility == View.VISIBLE) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)) {
            progressBar.post(new Runnable() {

                @Override
                public void run() {
                    AnimationDrawable frameAnimation =
                            (AnimationDrawable) progressBar.getDrawable();
                    if (!frameAnimation.isRunning()) {
                        frameAnimation.start();
                    }
                }

            });
        }
    }

    public static boolean isNoSyncMode(Context context, CcdiClient ccdiClient) {
        int syncMode;
        // The client is asked only when no power mode is stored and a client was given. Values 1,
        // 2 and 3 are saved, so later calls never ask again. Any other value is logged and not
        // saved, and a failed call prints its stack trace; either way the next call tries again.
        if (!GlobalPreferencesManager.hasKey(context, "power_mode_state")
                && ccdiClient != null) {
            try {
                syncMode = ccdiClient.getPowerMode();
                if (syncMode == 3
                        || syncMode == 2
                        || syncMode == 1) {
                    GlobalPreferencesManager.putInt(context,
                            "power_mode_state", syncMode);
                } else {
                    L.e(TAG, "Failed to get power_mode: " + syncMode);
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }

        // power mode 1 is the no-sync mode; 2 is used when nothing is stored
        syncMode = GlobalPreferencesManager.getInt(context,
                "power_mode_state", 2);

        return syncMode == 1;
    }

    public static boolean isSyncMode(Context context, CcdiClient client) {
        // The network is checked first, then the power mode; each failure shows its own dialog, so
        // context must be able to host a dialog. The result is true only when a network is
        // connected and the power mode is not the no-sync mode.
        boolean syncMode = true;

        NetworkUtility networkUtility = new NetworkUtility(context);
        if (!networkUtility.isNetworkConnected()) {
            showNoConnectionDialog(context);

            Log.e(TAG, "network connection error");
            syncMode = false;
        } else {
            if (isNoSyncMode(context, client)) {
                showPowerModeNoSyncDialog(context);

                Log.e(TAG, "current power mode is no-sync");
                syncMode = false;
            }
        }
        return syncMode;
    }

    public static boolean isSyncMode(Context context) {
        // With a null client, isNoSyncMode never asks the service, so only a stored power mode or
        // the default of 2 decides the result.
        return isSyncMode(context, null);
    }

    public static boolean isMusicBeyond2_3(
            Context context) {
        // Starts as true, so a missing package counts as "beyond". Only an installed package with
        // versionCode below 2320000 returns false; for example, 2310000 returns false.
        boolean isBeyond2_3 = true;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(
                    "com.galdador.c5music",
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "com.galdador.c5photo is not installed");
        }

        if (pi != null) {
            if (pi.versionCode < 2320000) {
                isBeyond2_3 = false;
            }
        } else {
            L.d(TAG, "AcerMusic isn't installed.");
        }

        return isBeyond2_3;
    }

    public static void launchHome(Context context) {
        // This intent shows the home screen. FLAG_ACTIVITY_NEW_TASK lets it start from any
        // context, not only an Activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    public static void showSkipOobeDialog(Activity activity, DataAccessService das) {
        // Creates and shows the dialog, handing it the data access service; what its buttons do is
        // defined in that dialog class.
        SkipOobeDialog dialog = new SkipOobeDialog(activity, das);
        dialog.show();
    }

    @SuppressWarnings("unused")
    public static void checkLoginState(final Context context,
            final CcdiClient ccdiClient, final String appTitleidAcerPortal) {
        // With no account of the type on the device there is nothing to check, so the method
        // returns at once.
        if (!Utility.isAcerCloudSignedIn(context)) {
            return;
        }

        // isLoggedIn is a service call, so it runs on a new thread. If it throws, the error is
        // logged and the thread ends with no change.
        new Thread() {

            @Override
            public void run() {
                boolean isLogin = false;
                try {
                    isLogin = ccdiClient.isLoggedIn();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                    L.e(TAG, "check isLogin exception: " + e.getMessage());
                    return;
                }

                // When the account exists but the service reports no login, both branches relaunch
                // the main package in a fresh task and finish the current activity. Only the
                // branch where Utils.isUsePortal is true removes the account first.
                if (!isLogin) {
                    if (Utils.isUsePortal(context)) {
                        L.i(TAG, "Acer Account exits but isLoggedIn()=false and "
                                + "isUsaPortal=true, will popup relogin dialog");

                        Utility.removeAcerCloudAccount(context);

                        Intent intent = context.getPackageManager()
                                .getLaunchIntentForPackage("com.galdador.ccd");
                        // FLAG_ACTIVITY_CLEAR_TASK works only together with
                        // FLAG_ACTIVITY_NEW_TASK; together they drop the existing task so the
                        // relaunched app starts from its first screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    } else {
                        L.i(TAG, "Acer Account exits but isLoggedIn()=false and "
                                + "isUsaPortal=false, relaunch app to perform SSO");

                        Intent intent = context.getPackageManager()
                                .getLaunchIntentForPackage("com.galdador.ccd");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                }
            }

        }.start();
    }

    public static JSONObject getSharedAccountInfo(Context context) {
        JSONObject jo = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.galdador.accounts.ACERCLOUD");
        Account account = null;
        if ((accounts != null) && (accounts.length > 0)) {
            account = accounts[0];
            // The JSON is stored in the first account's user data. The result is null when there
            // is no account, or when the value is missing, empty or not valid JSON.
            String jsonStr = accountManager.getUserData(account,
                    "com.galdador.ccd.extra.ACCOUNT_SHARED");
            if (jsonStr != null) {
                if (jsonStr.length() > 0) {
                    try {
                        jo = new JSONObject(jsonStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jo;
    }

    public static boolean reportFirstAppStart(Context context, CcdiClient ccdiClient) {
        // Throws NetworkOnMainThreadException itself when called on the main thread, because the
        // report below goes to the service and may block.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new NetworkOnMainThreadException();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String previousVersionName = prefs.getString("firstAppStart", null);
        String currentVersionName;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            currentVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.w(TAG, e.getMessage());
            return false;
        }

        // The report is sent once per version name. When the stored name matches the current one,
        // the method returns true without reporting.
        if (currentVersionName.equals(previousVersionName)) {
            L.i(TAG, "current version has been reported.");
            return true;
        } else {
            L.i(TAG, "application version name is changed. will report firstAppStart");
        }

        // needs to report
        long timestamp = System.currentTimeMillis() / 1000;
        HashMap<String, String> map = SystemInformationCollector
                .collectForFirstAppStart(context, timestamp);
        if (map == null) {
            return false;
        } else {
            try {
                DataAccessService das = ccdiClient.getDataAccessService();
                // A return of 0 means the report was accepted. Only then is the version name
                // stored, so a failed report returns false and is tried again on the next call.
                if (das.reportEvent("firstAppStart", "", map) == 0) {
                    prefs.edit().putString("firstAppStart", currentVersionName).commit();
                    return true;
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }

            L.e(TAG, "Failed to report firstAppStart");
            return false;
        }
    }

    public static void showPermissionAlertDialog(final Activity activity, final int type) {
        // Nothing is shown for a null activity or one that is already finishing, since a dialog
        // cannot be attached to it.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String msg;
        if (type == NEED_STORAGE_PERMISSION) {
            msg = activity.getString(R.string.need_permission_storage, activity.getString(R.string.app_name));
        } else {
            msg = activity.getString(R.string.need_permission_account, activity.getString(R.string.app_name));
        }

        // The wrapper gives the dialog the device default dialog theme, whatever the activity's
        // own theme is.
        Context context = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog);
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String requestPermission;
                        if (type == NEED_STORAGE_PERMISSION) {
                            requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        } else {
                            requestPermission = Manifest.permission.GET_ACCOUNTS;
                        }
                        // When the platform says a rationale should be shown, the permission is
                        // requested again with REQUEST_GET_PERMISSIONS. Otherwise, for example
                        // after the user chose not to be asked again, the app's system settings
                        // page opens and the activity finishes.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                            ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, Utility.REQUEST_GET_PERMISSIONS);
                        } else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + activity.getPackageName());
                            intent.setData(uri);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }
                });
        // The negative button and cancelling both finish the activity, so every way out of this
        // dialog except a new permission request closes it.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.update_dialog_button_2),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        alertDialog.show();
    }

    public static boolean isCameraRollStreamSync(Context context) {
        // Just another name for the camera-roll switch; it reads the same preference with a
        // default of false.
        return getCameraRollSwitch(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean getBackgroundDataSettings(Context context) {
        // getBackgroundDataSetting is deprecated, and from Ice Cream Sandwich on it always returns
        // true. A missing connectivity service gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getBackgroundDataSetting();
    }

    /**
     * Adds every file under path, at any depth, to filePaths and returns their total size in
     * bytes. Folders are walked but not added.
     */
    public static long calcDirSizeAndGetFilePaths(String path, ArrayList<File> filePaths) {
        long size = 0;
        // listFiles returns null for a path that is not a readable directory; then the size is 0
        // and nothing is added. For example, a folder holding a 10-byte file and a subfolder with
        // a 5-byte file gives 15, and both files are added.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += calcDirSizeAndGetFilePaths(file.getAbsolutePath(), filePaths);
                } else {
                    filePaths.add(file);
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Hands the e-mail and password the user entered on to the device manager app that started
     * the sign-in, through its welcome page. isServerException tells it whether the sign-in
     * failed on the server rather than for a missing account.
     */
    public static void sendUserInfoToOrbeManager(Activity activity, String email, String password,
            boolean isServerException) {
        // An explicit package and class name aim the intent at exactly one activity, with the
        // credentials and flag as extras. If that app is absent, the exception is caught and only
        // a warning is logged, so the caller is not told.
        Intent intent = new Intent();
        intent.setClassName("com.galdador.orbemanager", InternalDefines.ACTIVITY_ORBE_MANAGER_WELCOME_PAGE);
        intent.putExtra(InternalDefines.ACCOUNT_BUNDLE_EMAIL, email);
        intent.putExtra(InternalDefines.ACCOUNT_BUNDLE_PASSWORD, password);
        intent.putExtra("com.galdador.ccd.extra.EXTRA_IS_SERVER_EXCEPTION", isServerException);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.w(TAG, "sendUserInfoToOrbeManager() the device manager app is not installed.");
        }
    }
}
