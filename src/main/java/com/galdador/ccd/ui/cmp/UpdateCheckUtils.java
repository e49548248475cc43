/*
 * Runs the in-app software update check for the host activity and shows the matching dialog.
 * registerBroadcastReceiver loads a private preferences file, clears stored answers when the
 * recorded version code no longer matches the installed one, registers a receiver and, if the
 * network is up, asks UpdateService to check. The result comes back as a broadcast whose update
 * bit chooses a critical question dialog, an optional dialog with a remember checkbox, or clearing
 * the stored answers. When the store path is not usable, background threads query CcdiClient and
 * post the chosen dialog through mHandler, so mDialog and mOptDialog are touched from those posted
 * runnables as well as from the receiver. registerBroadcastReceiver must run before any broadcast
 * or preference call, because it is the only place mSharedPreferences is set.
 */
package com.galdador.ccd.ui.cmp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galdador.ccd.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.ccd.service.UpdateService;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.R;
import com.galdador.ccd.ui.CheckBoxDialog;
import com.galdador.ccd.ui.QuestionDialog;
import com.galdador.ccd.ui.SoftwareUpdateActivity;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.ccd.util.Utility;

import igware.gvm.pb.CcdiRpc;

import java.util.List;

public class UpdateCheckUtils {

    /**
     * Activity, current activity where to display the update dialog
     */
    private Activity mActivity = null;

    private static final String TAG = "UpdateCheckUtils";
    
    /**
     * Keys in the "update_preferences" file: the two flags record that the critical or optional
     * question was answered, the CCD version key holds the installed version code at the time of
     * saving, and the latest key holds the server version string tied to an optional answer.
     */
    public static final String PREFERENCE_CRITICAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_CRITICAL_UPDATE";
    public static final String PREFERENCE_OPTIONAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_OPTIONAL_UPDATE";
    public static final String PREFERENCE_UPDATE_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_UPDATE_CCD_VERSION";
    public static final String PREFERENCE_LATEST_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_LATEST_CCD_VERSION";
    /**
     * Stays null until registerBroadcastReceiver runs; checkPrefVersion, setUpdatePref and the
     * receiver all dereference it.
     */
    public SharedPreferences mSharedPreferences = null;
    
    /** If the flag is true, mean have do check update before, cannot check again */
    private boolean mIsCheckUpdate = false;
    private boolean mHandleSSLError = false;
    /**
     * mDialog tracks the critical or not-supported question, mOptDialog the optional one; the
     * optional dialog is only shown when neither is visible, while the critical one checks only
     * mDialog.
     */
    private Dialog mDialog = null;
    private CheckBoxDialog mOptDialog = null;
    private String mPackageName;
    private String mTitleId;
    private NetworkUtility mNetworkUtility;
    /**
     * Both are overwritten from every result broadcast; mCheckUpdateIsQA also keeps a critical
     * update off the store path.
     */
    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    /**
     * Non-null means the receiver is registered, so repeated registerBroadcastReceiver calls do
     * not register it twice.
     */
    private UpdateBroadcastReceiver mUpdateReceiver = null;
    
    /** The retry count when fetch local CCD version */
    private static final int RETRY_COUNT = 5;
    
    /**
     * Both must be non-null for either background thread to run; dialogs chosen on those threads
     * are posted through mHandler rather than shown directly.
     */
    CcdiClient mCcdiClient = null;
    Handler mHandler = null;

    /**
     * Preferences are not loaded here; call registerBroadcastReceiver before anything that reads
     * mSharedPreferences.
     */
    public UpdateCheckUtils(Activity activity, boolean handleSSLError, CcdiClient ccdiClient, Handler handler,String titleID) {
        mActivity = activity;
        mPackageName = mActivity.getPackageName();
        mNetworkUtility = new NetworkUtility(mActivity);
        mHandleSSLError = handleSSLError;
        mCcdiClient = ccdiClient;
        mHandler = handler;
        mTitleId = titleID;
    }

    /**
     * Shown only when no tracked dialog is visible; storing it in mDialog keeps a critical
     * question from opening on top of it while it shows.
     */
    private void showNotSupportDialog(){
        if (mDialog == null || !mDialog.isShowing()) {
            QuestionDialog dialog = new QuestionDialog(mActivity, true);
            dialog.setDialogTitle(R.string.app_name);
            dialog.setDialogMessage(R.string.update_dialog_no_support);
            dialog.show();
            mDialog = dialog;
        }
    }

    /**
     * Reached from the receiver on the store path and from runnables posted by
     * checkPersonalCloudStateThread.
     */
    private void showUpdateQuestionDialog() {
        // The critical answer is recorded even when a dialog is already showing.
        setUpdatePref(mActivity, mSharedPreferences, true, null);
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = showQuestionDialog(mActivity, R.string.update_dialog_title, R.string.update_dialog_subtitle_1,
                    R.string.update_dialog_button_1, R.string.update_dialog_button_2, mInstallListener,
                    mExitListener, mKeyListener);
        }
    }

    /**
     * The left button gets the confirm listener and the right button the cancel listener; the
     * created dialog is returned so the caller can track it.
     */
    private Dialog showQuestionDialog(Context context, int titleId, int contentId, int okButtonResId,
            int cancelButtonResId, View.OnClickListener confirmListener, View.OnClickListener cancelListener,
            DialogInterface.OnKeyListener keyInterface) {
        QuestionDialog dialog = new QuestionDialog(context);
        dialog.setDialogTitle(titleId);
        dialog.setDialogMessage(contentId);
        dialog.setDialogLeftBtnText(okButtonResId);
        dialog.setDialogRightBtnText(cancelButtonResId);
        dialog.setLeftBtnClickListener(confirmListener);
        dialog.setRightBtnClickListener(cancelListener);
        dialog.setOnKeyListener(keyInterface);
        // Not cancelable: only the buttons and the key listener close it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Launches SoftwareUpdateActivity with the package name and title id; mDialog is cleared
     * without dismissing, so later checks treat no critical dialog as showing.
     */
    private View.OnClickListener mInstallListener = new View.OnClickListener() {
        public void onClick(View v) {
            mDialog = null;

            Intent intent = new Intent(mActivity, SoftwareUpdateActivity.class);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mPackageName);
            intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
            mActivity.startActivity(intent);
        }
    };

    /**
     * Declining a critical update dismisses the dialog and ends the activity.
     */
    private View.OnClickListener mExitListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = null;

            mActivity.finish();
        }
    };

    /**
     * Back in the critical dialog also dismisses it and finishes the activity, matching the exit
     * button.
     */
    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.dismiss();
                mActivity.finish();
            }

            return false;
        }
    };

    /**
     * The returned dialog is stored in mOptDialog by the receiver so the button listeners can read
     * its checkbox and dismiss it.
     */
    public static CheckBoxDialog showOptUpdateDialog(Context context, View.OnClickListener installListener,
            View.OnClickListener skipListener) {
        return com.galdador.ccd.util.UpdateCheckUtils.showOptUpdateDialog(context, installListener, skipListener);
    }

    private View.OnClickListener mSSLErrorDialogClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mActivity.finish();
        }
    };

    public void showUpdateDialogIfNeeded() {
        if (null == mDialog || !mDialog.isShowing()) {
            if (true == mSharedPreferences.getBoolean(PREFERENCE_CRITICAL_UPDATE, false)) {
                return;
            }
        }
    }

    /**
     * Binds the server version from one broadcast to both buttons, so a checked box saves the
     * exact version that was offered.
     */
    private class OptDialigListener {
        private String mCcdVersion;

        public OptDialigListener(String ccdVersion) {
            mCcdVersion = ccdVersion;
        }

        public View.OnClickListener skipListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mOptDialog != null) {
                    // A checked box saves the optional flag with this version; the next case 2
                    // result skips the dialog while the installed code and server version both
                    // still match.
                    if (mOptDialog.isCheckBoxChecked()) {
                        setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion);
                    }
                    mOptDialog.dismiss();
                }
                mOptDialog = null;

            }
        };

        /**
         * Same bookkeeping as skip, then launches SoftwareUpdateActivity with the package name and
         * title id.
         */
        public View.OnClickListener installListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mOptDialog != null) {
                    if (mOptDialog.isCheckBoxChecked()) {
                        setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion);
                    }
                    mOptDialog.dismiss();
                }
                mOptDialog = null;

                Intent intent = new Intent(mActivity, SoftwareUpdateActivity.class);
                intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mPackageName);
                intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
                mActivity.startActivity(intent);
            }
        };
    }

    /**
     * Tries up to RETRY_COUNT (5) times back to back and returns 0 when every lookup fails;
     * callers treat 0 as unknown, as setUpdatePref writes nothing in that case.
     */
    private int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        int retryCount = 0;
        while (retryCount < RETRY_COUNT) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = info.versionCode;
                Log.i(TAG, "The current version code of " + packageName + " is " + versionCode);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "can not get version code, retry count = " + retryCount);
                retryCount++;
            }
        }
        return versionCode;
    }

    /**
     * True only when a nonzero stored code equals the installed code; for example, stored 42 with
     * installed 43 after an upgrade gives false, and a failed lookup returning 0 also gives false.
     */
    public boolean checkPrefVersion(Context context, SharedPreferences sharedPreferences) {

        boolean checkResult = false;
        int updateCcdVersion = sharedPreferences.getInt(PREFERENCE_UPDATE_CCD_VERSION, 0);
        if (updateCcdVersion != 0) {
            int currentCcdVersion = getVersionCode(context, mPackageName);
            if (updateCcdVersion == currentCcdVersion) {
                checkResult = true;
            }
        }
        return checkResult;
    }

    public boolean getCheckUpdateIsQA() {
        return mCheckUpdateIsQA;
    }

    public boolean getIsInfraDownload() {
        return mIsInfraDownload;
    }

    /**
     * False when either the server version or the stored one is null; otherwise an exact string
     * comparison, so "2.1" and "2.10" differ.
     */
    private boolean checkPrefServerVersion(SharedPreferences sharedPreferences, String serverCcdVersion) {
        boolean checkResult = false;
        if (serverCcdVersion != null) {
            String prefCcdVersion = sharedPreferences.getString(PREFERENCE_LATEST_CCD_VERSION, null);
            if (prefCcdVersion != null) {
                Log.i(TAG, "checkPrefServerVersion prefCcd = " + prefCcdVersion + " serverCcd = " + serverCcdVersion);
                checkResult = prefCcdVersion.equals(serverCcdVersion);
            }
        }
        return checkResult;
    }

    /**
     * Removes every update key in one synchronous commit, after which no earlier answer suppresses
     * a dialog.
     */
    private void cleanUpdatePref(Context context, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREFERENCE_CRITICAL_UPDATE);
        editor.remove(PREFERENCE_OPTIONAL_UPDATE);
        editor.remove(PREFERENCE_UPDATE_CCD_VERSION);
        editor.remove(PREFERENCE_LATEST_CCD_VERSION);
        editor.commit();
    }

    /**
     * Writes the flag for the chosen kind plus the installed version code and returns the commit
     * result; with an unknown version code nothing is written and false is returned.
     */
    public boolean setUpdatePref(Context context, SharedPreferences sharedPreferences, boolean criticalUpdate,
            String serverCcdVersion) {
        boolean setPrefResult = false;

        int currentCcdVersion = getVersionCode(context, mPackageName);
        if (currentCcdVersion == 0) {
            return setPrefResult;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (criticalUpdate) {
            // critical update
            editor.putBoolean(PREFERENCE_CRITICAL_UPDATE, true);
        } else {
            // Opitonal update
            editor.putBoolean(PREFERENCE_OPTIONAL_UPDATE, true);
            // A null server version leaves any earlier stored version in place.
            if (serverCcdVersion != null) {
                editor.putString(PREFERENCE_LATEST_CCD_VERSION, serverCcdVersion);
            }
        }
        // Tying both kinds of answer to the installed code lets registerBroadcastReceiver drop
        // them once the app version changes.
        editor.putInt(PREFERENCE_UPDATE_CCD_VERSION, currentCcdVersion);
        setPrefResult = editor.commit();
        return setPrefResult;
    }

    /**
     * Order matters: preferences are loaded and stale answers cleared before the receiver is
     * registered, and the receiver is registered before the service is started, so the result
     * broadcast has a listener.
     */
    public void registerBroadcastReceiver() {
        if (null == mSharedPreferences) {
            mSharedPreferences = mActivity.getSharedPreferences("update_preferences", Context.MODE_PRIVATE);
        }
        // A false result means the saved answers belong to another installed version or none were
        // saved, so all keys are removed.
        if (!checkPrefVersion(mActivity, mSharedPreferences)) {
            cleanUpdatePref(mActivity, mSharedPreferences);
        }
        if (null == mUpdateReceiver) {
            mUpdateReceiver = new UpdateBroadcastReceiver();
            IntentFilter updateFilter = new IntentFilter();
            updateFilter.addAction("com.galdador.ccd.ACTION.SW_UPDATE");
            updateFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            mActivity.registerReceiver(mUpdateReceiver, updateFilter);
        }

        // With no network the check waits for a CONNECTIVITY_CHANGE broadcast handled by the
        // receiver.
        if ((null != mNetworkUtility) && (mNetworkUtility.isNetworkConnected())) {
            Intent updateIntent = new Intent(mActivity, UpdateService.class);
            updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 301);
            updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mPackageName);
            updateIntent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
            mActivity.startService(updateIntent);
        }
    }

    /**
     * Starts the protocol check only when both the client and the handler exist.
     */
    public void checkPsnProtocolVersion() {
        if (mCcdiClient != null && mHandler != null) {
            new getProtocolVersionThread().start();
        }
    }
    
    /**
     * Handles two broadcasts: update results from UpdateService and connectivity changes that
     * restart a pending check.
     */
    public class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("com.galdador.ccd.ACTION.SW_UPDATE")) {
                    int updateAction = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", -1);
                    Log.e(TAG,"updateAction = "+updateAction);
                    String updatePackageName = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
                    // A broadcast whose package extra is missing or differs from this app's
                    // package is ignored before any state changes.
                    if (!(mActivity.getApplicationContext().getPackageName().equals(updatePackageName))) {
                        L.w(TAG, "the request is not sent by portal.");
                        return;
                    }
                    switch (updateAction) {
                        // update check result from the update service
                        case 401: {
                            int updateBit = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_BIT", 0);
                            mCheckUpdateIsQA = intent.getBooleanExtra("com.galdador.ccd.extra.UPDATE_IS_QA", false);
                            mIsInfraDownload = intent.getBooleanExtra("com.galdador.ccd.extra.UPDATE_IS_INFRA_DOWNLOAD", false);
                            // mIsCheckUpdate becomes true only if the network is up when a result
                            // arrives, so a result received offline still lets a later
                            // connectivity change start a new check.
                            boolean isNetworkConnected = mNetworkUtility.isNetworkConnected();
                            if (isNetworkConnected) {
                                mIsCheckUpdate = true;
                            }
                            switch (updateBit) {
                                // Not QA and com.android.vending installed leads straight to the
                                // critical question; otherwise the cloud-state thread decides, and
                                // without a client and handler no dialog is shown.
                                case 1:
                                    boolean isValidStore = (!mCheckUpdateIsQA && Utility.checkPackageExisted(mActivity,
                                            "com.android.vending"));
                                    if (isValidStore) {
                                    	showUpdateQuestionDialog();
                                    } else if (mCcdiClient != null && mHandler != null) {
                                        new checkPersonalCloudStateThread().start();                  
                                    }
                                    break;

                                // Example: stored code 42 with "2.1" and the optional flag set,
                                // installed code still 42 and server sending "2.1", gives a break
                                // with no dialog; a server sending "2.2" shows the dialog again.
                                case 2:
                                    String serverCcdVersion = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION");
                                    boolean checkPrefVersion = checkPrefVersion(mActivity, mSharedPreferences)
                                            && checkPrefServerVersion(mSharedPreferences, serverCcdVersion);

                                    boolean optUpdatePopUped = mSharedPreferences.getBoolean(PREFERENCE_OPTIONAL_UPDATE, false);
                                    
                                    if(checkPrefVersion&&optUpdatePopUped ){
                                        break;
                                    }                                        
                                    // The optional dialog opens only when neither tracked dialog
                                    // is visible; a null reference counts as not visible.
                                    boolean isShowDialog = (mDialog == null) ? true : !mDialog.isShowing();
                                    isShowDialog = isShowDialog && (mOptDialog == null || !mOptDialog.isShowing());
                                    
                                    if(isShowDialog){
                                        OptDialigListener dialogListener = new OptDialigListener(serverCcdVersion);
                                        mOptDialog = showOptUpdateDialog(mActivity,dialogListener.installListener,dialogListener.skipListener);                                       
                                    }
                                    break;

                                case -9611:
                                    if (!mHandleSSLError) {
                        			}
                                    break;
                                case -9610:
                                    if (!mHandleSSLError) {
                                    }
                                    break;
                                // Update bit 0 clears all stored answers, so a later offer is
                                // asked again.
                                case 0:
                                    cleanUpdatePref(mActivity, mSharedPreferences);
                                    break;
                            }
                            break;
                        }
                    }
                }else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                        // The service is restarted only until a result has arrived while
                        // connected; after that, connectivity changes are ignored.
                        if(!mIsCheckUpdate && mNetworkUtility.isNetworkConnected()){
                            Intent updateIntent = new Intent(mActivity, UpdateService.class);
                            updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 301);
                            updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mPackageName);
                            updateIntent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
                            mActivity.startService(updateIntent);
                        }
                    }                            
            }
        }
    }

    /**
     * Setting the field to null lets a later registerBroadcastReceiver call register a fresh
     * receiver.
     */
    public void unregisterBroadcastReceiver(){
        if (mUpdateReceiver != null) {
            mActivity.unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }
    }

    /**
     * Sends message 1000 to mHandler only when checkProtocolVersion finds a linked media server
     * with an old protocol; otherwise nothing is sent.
     */
    private class getProtocolVersionThread extends Thread {
        @Override
        public void run() {
            super.run();
            Log.i(TAG, "start getProtocolVersionThread");
            if (mCcdiClient != null && mHandler != null) {
                if (checkProtocolVersion()) {
                    mHandler.sendEmptyMessage(1000);
                }
                Log.i(TAG, "end getProtocolVersionThread");
            } else {
                Log.i(TAG, "end getProtocolVersionThread for ccdiClient or mHandleris null");
            }
        }

        /**
         * Returns true at the first device whose protocol version string parses to 1 or less;
         * unparseable versions are logged and skipped, and a missing user, a failed query or an
         * empty list return false.
         */
        private boolean checkProtocolVersion() {
            boolean hasOldProtocol = false;
            
            // The default passed to getLong doubles as the marker for no stored user, so a missing
            // value ends the check early.
            long cloudUserId = GlobalPreferencesManager.getLong(mActivity, "cloud_user_id", -32238L);
            if (cloudUserId == -32238L) {
                Log.i(TAG, "getProtocolVersion, return for invalid userId");
                return hasOldProtocol;
            }
            
            List<CcdiRpc.LinkedDeviceInfo> deviceList = null;
            try {
                deviceList = mCcdiClient.getMediaServers(cloudUserId, true);
            } catch (AcerCloudException e1) {
                e1.printStackTrace();
            }
            
            if (deviceList != null && deviceList.size() > 0 ) {
                String protocolVer = null;
                for(CcdiRpc.LinkedDeviceInfo deviceInfo : deviceList){
                    if (deviceInfo != null) {
                        try {
                            protocolVer = deviceInfo.getProtocolVersion();
                            Log.i(TAG, "deviceName = " + deviceInfo.getDeviceName() + ", protocolVersion = " + protocolVer);
                            // Example: "1" or "0" returns true at once, "2" moves on to the next
                            // device, and "abc" throws NumberFormatException, which is logged
                            // before the loop continues.
                            if (protocolVer != null && Integer.parseInt(protocolVer) <= 1) {
                                hasOldProtocol = true;
                                return hasOldProtocol;
                            }
                        } catch (NumberFormatException e) {
                            Log.i(TAG, "getProtocolVersion, parse failed " + deviceInfo.getDeviceId());
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.i(TAG, "getProtocolVersion, return for get MediaServers failed ");
            }            
            return hasOldProtocol;
        }        
    }
    
    /**
     * Picks the critical dialog for the non-store path: not logged in or personal cloud state 2 or
     * 3 leads to the update question, any other state to the not-supported dialog, and a device id
     * error or a client exception ends with no dialog.
     */
    private class checkPersonalCloudStateThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "start checkPersonalCloudStateThread");
            if (mCcdiClient != null && mHandler != null) {
                try {
                    // Each dialog is posted to mHandler instead of shown on this background
                    // thread.
                    if (!mCcdiClient.isLoggedIn()) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                showUpdateQuestionDialog();
                            }
                        });                        
                        Log.i(TAG, "end checkPersonalCloudStateThread for not log in");                        
                        return;
                    }
                    long deviceId = -1;
                    // A device id already saved for the app is reused; otherwise it is fetched
                    // from the client and saved only when positive.
                    if(!Utility.hasMyDeviceId(mActivity)){
                        L.w(TAG, "The devices id is not exist in SharedPreferences, do getDeviceId()");
                        deviceId = mCcdiClient.getDeviceId();
                        if(deviceId > 0){
                            Utility.setMyDeviceId(mActivity,deviceId);
                        }
                    }else{
                        deviceId = Utility.getMyDeviceId(mActivity);
                    }
                    // A device id of zero or below, including the initial -1 when the fetch fails,
                    // ends the thread without a dialog.
                    if (deviceId <= 0) {                            
                        Log.i(TAG, "end checkPersonalCloudStateThread for get device error.");
                        return;
                    }
                    
                    int curState = mCcdiClient.getPersonalCloudState(deviceId);
                    
                    // only personal cloud states 2 and 3 lead to the update question
                    if ( (curState != 2) && ( curState != 3) ) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                showNotSupportDialog();
                            }
                        });                            
                    } else {
                        mHandler.post(new Runnable() {
                            public void run() {
                                showUpdateQuestionDialog();
                            }
                        });                                                    
                    }
                    Log.i(TAG, "end checkPersonalCloudStateThread");
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "end getPersonalCloudStateThread for ccdiClient or mHandleris null");
            }
        }
    }
}
