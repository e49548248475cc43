/*
 * Watches for software-update broadcasts on behalf of one activity and turns them into dialogs.
 * registerBroadcastReceiver opens the private "update_preferences" store, drops flags recorded for
 * a different installed build, and registers a receiver for update and connectivity broadcasts. It
 * also asks the update service for a check (action 301) when online. The receiver handles action
 * 401 by its update bit: 1 shows a critical prompt, either directly or after a background thread
 * queries the CcdiClient; 2 shows an optional prompt whose checkbox can record the offered server
 * version; 0 clears the stored flags. Background threads never touch views and post UI work
 * through the Handler; registerBroadcastReceiver must run first, because it creates
 * mSharedPreferences, which the receiver and listeners read without null checks.
 */
package com.galdador.ccd.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galdador.ccd.R;
import com.galdador.ccd.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.ui.CheckBoxDialog;
import com.galdador.ccd.ui.QuestionDialog;
import com.galdador.ccd.ui.SoftwareUpdateActivity;
import com.galdador.ccd.ui.cmp.MessageDialog;

import igware.gvm.pb.CcdiRpc;

import java.util.List;

public class UpdateCheckUtils {

    private static final String TAG = "UpdateCheckUtils";

    /**
     * Hosting activity: used as the context for dialogs and preferences, to start the update
     * service and SoftwareUpdateActivity, and finished when the user declines a critical update or
     * acknowledges the SSL error dialog.
     */
    private Activity mActivity = null;

    /**
     * Package name of the hosting app, used both to look up the installed version code and as the
     * UPDATE_PACKAGENAME extra sent to the service and the update activity.
     */
    private String mPackageName;

    /**
     * Stays null until registerBroadcastReceiver assigns it, and the preference helpers
     * dereference it directly, so that method has to run before any broadcast or dialog listener
     * uses it.
     */
    public SharedPreferences mSharedPreferences = null;
    /**
     * Set to true whenever the critical update prompt is about to be shown.
     */
    public static final String PREFERENCE_CRITICAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_CRITICAL_UPDATE";
    /**
     * Set to true only when the user ticks the checkbox on the optional dialog; together with the
     * two keys below it suppresses later optional prompts for the same build and server version.
     */
    public static final String PREFERENCE_OPTIONAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_OPTIONAL_UPDATE";
    /**
     * Installed version code at the time the flags were written; if it no longer matches the
     * installed version code, registerBroadcastReceiver discards all flags.
     */
    public static final String PREFERENCE_UPDATE_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_UPDATE_CCD_VERSION";
    /**
     * Server version string the user ticked away on the optional dialog, compared against the
     * version carried by later broadcasts.
     */
    public static final String PREFERENCE_LATEST_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_LATEST_CCD_VERSION";

    private NetworkUtility mNetworkUtility;
    /**
     * Becomes true once an action 401 broadcast arrives while the network is up; after that,
     * connectivity changes stop re-requesting a check.
     */
    private boolean mIsCheckUpdate = false;

    /**
     * When true, update bit -9611 shows an error dialog whose OK button finishes the activity.
     */
    private boolean mHandleSSLError = false;

    /**
     * Critical-update or not-supported dialog currently tracked; both show methods check isShowing
     * so only one of them is opened at a time.
     */
    private Dialog mDialog = null;
    /**
     * Optional-update dialog; its listeners dismiss it and reset this field to null.
     */
    private CheckBoxDialog mOptDialog = null;

    /**
     * Non-null exactly while the receiver is registered, which keeps registerBroadcastReceiver
     * from registering twice and unregisterBroadcastReceiver from unregistering twice.
     */
    private UpdateBroadcastReceiver mUpdateReceiver = null;

    /**
     * Client queried by the background threads; either thread does nothing when this or mHandler
     * is null.
     */
    CcdiClient mCcdiClient = null;
    /**
     * Handler that receives message 1000 and the Runnables that show dialogs from background
     * threads.
     */
    Handler mHandler = null;

    /**
     * Maximum number of attempts getVersionCode makes before giving up and returning 0.
     */
    private static final int RETRY_COUNT = 5;

    public UpdateCheckUtils(Activity activity, boolean handleSSLError,
            CcdiClient ccdiClient, Handler handler) {
        // Only references are stored here; preferences and the receiver are set up later in
        // registerBroadcastReceiver.
        mActivity = activity;
        mPackageName = mActivity.getPackageName();
        mNetworkUtility = new NetworkUtility(mActivity);

        mHandleSSLError = handleSSLError;
        mCcdiClient = ccdiClient;
        mHandler = handler;
    }

    private void showUpdateQuestionDialog() {
        // The critical flag is recorded before the showing check, so it is written even when
        // another dialog is already on screen.
        setUpdatePref(mActivity, mSharedPreferences, true, null);
        
        boolean isShow = !(mDialog != null && mDialog.isShowing());
        if (isShow) {
            // Install opens SoftwareUpdateActivity, while exit or the back key finishes the
            // activity; the dialog cannot be cancelled any other way.
            mDialog = showQuestionDialog(mActivity,
                    R.string.update_dialog_title,
                    R.string.update_dialog_subtitle_1,
                    R.string.update_dialog_button_1,
                    R.string.update_dialog_button_2, mInstallListener,
                    mExitListener, mKeyListener);
        }
    }

    private void showNotSupportDialog() {
        // Only title and message are set, and nothing else is wired to it; it is stored in mDialog
        // so a later critical prompt is not stacked on top of it.
        boolean isShow = (mDialog == null) ? true : !mDialog.isShowing();
        if (isShow) {
            QuestionDialog dialog = new QuestionDialog(mActivity, true);
            dialog.setDialogTitle(R.string.app_name);
            dialog.setDialogMessage(R.string.update_dialog_no_support);
            dialog.show();
            mDialog = dialog;
        }
    }

    public boolean checkPrefVersion(Context context,
            SharedPreferences pSharedPref) {
        // Returns true only when a version code was stored and equals the installed one: stored 12
        // and installed 12 gives true, installed 13 gives false, and a missing key reads as 0 and
        // gives false.
        int prefCcdVersion = 0;
        int ccdVersion = 0;
        boolean ret = false;

        prefCcdVersion = pSharedPref.getInt(PREFERENCE_UPDATE_CCD_VERSION, 0);
        if (prefCcdVersion != 0) {
            ccdVersion = getVersionCode(context, mPackageName);
            if (prefCcdVersion == ccdVersion) {
                ret = true;
            }
        }

        return ret;
    }

    public boolean setUpdatePref(Context context, SharedPreferences pSharedPref,
            boolean isCritical, String ccdVersion) {
        // If the version code cannot be read it stays 0 and nothing is written, so the method
        // returns false; otherwise one flag and the version code go out in a single commit whose
        // result is returned.
        int ccdVersionCode = getVersionCode(context, mPackageName);
        boolean ret = false;

        if (ccdVersionCode != 0) {
            SharedPreferences.Editor e = pSharedPref.edit();
            if (isCritical) {
                e.putBoolean(PREFERENCE_CRITICAL_UPDATE, true);
            } else {
                e.putBoolean(PREFERENCE_OPTIONAL_UPDATE, true);
                // The server version is kept only for optional updates and only when the broadcast
                // supplied one.
                if (ccdVersion != null) {
                    e.putString(PREFERENCE_LATEST_CCD_VERSION, ccdVersion);
                }
            }
            e.putInt(PREFERENCE_UPDATE_CCD_VERSION, ccdVersionCode);
            ret = e.commit();
        }

        return ret;
    }

    private boolean checkPrefServerVersion(SharedPreferences pSharedPref,
            String serverCcdVersion) {
        // True only when both the broadcast version and the stored version are non-null and equal
        // as strings, for example "2.1" and "2.1"; "2.1" against "2.2" gives false.
        boolean ret = false;

        if (serverCcdVersion != null) {
            String prefCcdVersion = pSharedPref.getString(
                    PREFERENCE_LATEST_CCD_VERSION, null);
            if (prefCcdVersion != null) {
                Log.i(TAG, "checkPrefServerVersion prefCcd = " + prefCcdVersion
                        + " serverCcd = " + serverCcdVersion);
                ret = prefCcdVersion.equals(serverCcdVersion);
            }
        }

        return ret;
    }

    private void cleanUpdatePref(Context context, SharedPreferences pSharedPref) {
        // Removes all four update keys together so no flag survives without its matching version
        // code; the commit result is ignored.
        SharedPreferences.Editor e = pSharedPref.edit();
        e.remove(PREFERENCE_CRITICAL_UPDATE);
        e.remove(PREFERENCE_OPTIONAL_UPDATE);
        e.remove(PREFERENCE_UPDATE_CCD_VERSION);
        e.remove(PREFERENCE_LATEST_CCD_VERSION);
        e.commit();
    }

    private int getVersionCode(Context context, String packageName) {
        int versionCode = 0;

        // Stops at the first successful lookup; if all RETRY_COUNT attempts throw
        // NameNotFoundException the method returns 0, which callers treat as an unknown version.
        for (int i = 0; i < RETRY_COUNT; i++) {
            try {
                versionCode = context.getPackageManager()
                        .getPackageInfo(packageName, 0).versionCode;
                Log.i(TAG, "The current version code of " + packageName
                        + " is " + versionCode);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG,
                        "can not get version code, retry count = " + i);
            }
        }

        return versionCode;
    }

    private Dialog showQuestionDialog(Context context, int title_resId,
            int msg_resId, int btnOk_resId, int btnCanel_resId,
            View.OnClickListener listenerOk, View.OnClickListener listenerCancel,
            DialogInterface.OnKeyListener listenerKey) {
        // The left button carries the confirm action and the right button the cancel action; the
        // shown dialog is returned so the caller can track it in mDialog.
        final QuestionDialog ret = new QuestionDialog(context);
        ret.setDialogTitle(title_resId);
        ret.setDialogMessage(msg_resId);
        ret.setDialogLeftBtnText(btnOk_resId);
        ret.setDialogRightBtnText(btnCanel_resId);
        ret.setLeftBtnClickListener(listenerOk);
        ret.setRightBtnClickListener(listenerCancel);
        ret.setOnKeyListener(listenerKey);
        // Not cancelable, so the back key reaches the key listener instead of silently dismissing
        // the prompt.
        ret.setCancelable(false);
        ret.show();

        return ret;
    }

    /**
     * Shows the optional update dialog.
     */
    public static CheckBoxDialog showOptUpdateDialog(Context context,
            View.OnClickListener installListener, View.OnClickListener skipListener) {
        // Static and untracked here; callers keep the returned dialog in mOptDialog so the
        // listeners can read the checkbox and dismiss it.
        final CheckBoxDialog dialog = new CheckBoxDialog(context);
        dialog.setDialogTitle(R.string.update_dialog_title);
        dialog.setDialogMessage(R.string.update_dialog_subtitle_2);
        dialog.setDialogLeftBtnText(R.string.update_dialog_button_1);
        dialog.setLeftBtnClickListener(installListener);
        dialog.setDialogRightBtnText(R.string.update_dialog_button_3);
        dialog.setRightBtnClickListener(skipListener);
        dialog.setCheckBoxTextRes(R.string.update_dialog_checkbox_text);
        dialog.show();
        return dialog;
    }

    /**
     * Runs on the activity's main thread for both the update action and connectivity changes,
     * sharing this object's fields with the dialog listeners.
     */
    public class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction().equals("com.galdador.ccd.ACTION.SW_UPDATE")) {
                // A missing extra yields -1, which falls to the default branch and is ignored.
                int updateAction = intent.getIntExtra(
                        "com.galdador.ccd.extra.UPDATE_ACTION", -1);
                Log.e(TAG, "updateAction = " + updateAction);
                switch (updateAction) {
                case 401: {
                    int updateBit = intent.getIntExtra(
                            "com.galdador.ccd.extra.UPDATE_BIT", 0);
                    // Only an online 401 stops the connectivity branch from re-requesting checks;
                    // an offline one leaves it active.
                    boolean bIsOnline = mNetworkUtility.isNetworkConnected();
                    if (bIsOnline) {
                        mIsCheckUpdate = true;
                    }
                    switch (updateBit) {
                    case 1:
                        // When that package is installed the prompt is shown at once; otherwise a
                        // background thread decides between the update prompt and the
                        // not-supported dialog, and nothing is shown if the client or handler is
                        // missing.
                        if (Utility.checkPackageExisted(mActivity,
                                "com.android.vending")) {
                            showUpdateQuestionDialog();
                        } else {
                            if (mCcdiClient != null && mHandler != null) {
                                Thread thread = new checkPersonalCloudStateThread();
                                thread.start();
                            }
                        }
                        break;

                    case 2:
                        String serverCcdVersion = intent
                                .getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION");
                        // The optional prompt is suppressed only when the stored build matches the
                        // installed one, the stored server version equals this broadcast's, and
                        // the optional flag is set: stored 12/"2.1", installed 12, broadcast "2.1"
                        // with the flag true gives no dialog, while broadcast "2.2" shows it
                        // again.
                        boolean bCheckPrefVersion = checkPrefVersion(
                                mActivity, mSharedPreferences);
                        boolean bCheckServerVersion = bCheckPrefVersion
                                && checkPrefServerVersion(mSharedPreferences, serverCcdVersion);
                        boolean bIsOptUpdate = bCheckPrefVersion
                                && bCheckServerVersion;
                        if (!bIsOptUpdate
                                || (bIsOptUpdate && !mSharedPreferences
                                .getBoolean(PREFERENCE_OPTIONAL_UPDATE,
                                        false))) {
                            // The optional dialog opens only when neither the critical or
                            // not-supported dialog nor another optional dialog is showing.
                            boolean isNotShow = (mDialog == null) ? true
                                    : !mDialog.isShowing();
                            isNotShow = isNotShow && (mOptDialog == null || !mOptDialog.isShowing());
                            if (isNotShow) {
                                // A fresh listener pair captures this broadcast's server version,
                                // so a ticked checkbox records exactly the version that was
                                // offered.
                                OptDialigListener listener = new OptDialigListener(serverCcdVersion);
                                mOptDialog = showOptUpdateDialog(mActivity, listener.installListener, listener.skipListener);
                            }
                        }
                        break;
                    case 0:
                        // Bit 0 wipes every stored update flag, so later optional prompts are no
                        // longer suppressed.
                        cleanUpdatePref(mActivity, mSharedPreferences);
                        break;
                    case -9611:
                        if (mHandleSSLError) {
                            // OK on this dialog finishes the activity through
                            // mSSLErrorDialogClickListener.
                            new MessageDialog(mActivity)
                            .setDialogTitle(R.string.CCD_ERROR_SSL_TITLE)
                            .setDialogMessage(R.string.CCD_ERROR_SSL)
                            .setOkClickListener(mSSLErrorDialogClickListener)
                            .show();
                        }
                        break;
                    case -9610:
                        if (!mHandleSSLError) {
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                    .getAction())) {
                // Until an online 401 has arrived, each connectivity change that finds the network
                // up sends the service another action 301 request for this package.
                if (!mIsCheckUpdate) {
                    boolean bIsOnline = mNetworkUtility.isNetworkConnected();
                    if (bIsOnline) {
                        Intent updateIntent = new Intent(
                                "com.galdador.ccd.UpdateService");
                        updateIntent
                        .putExtra(
                                "com.galdador.ccd.extra.UPDATE_ACTION",
                                301);
                        updateIntent.putExtra(
                                "com.galdador.ccd.extra.UPDATE_PACKAGENAME",
                                mPackageName);
                        mActivity.startService(updateIntent);
                    }
                }
            }
        }
    }

    /**
     * Opening the update activity drops the mDialog reference without dismissing it, so the
     * showing check no longer blocks a later prompt.
     */
    private View.OnClickListener mInstallListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mDialog = null;
            Intent updateIntent = new Intent(mActivity,
                    SoftwareUpdateActivity.class);
            updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME",
                    mPackageName);
            mActivity.startActivity(updateIntent);
        }
    };

    private View.OnClickListener mExitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismisses before finishing, so the dialog is not left attached to the finishing
            // activity.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = null;
            mActivity.finish();
        }
    };

    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The back key dismisses the prompt and finishes the activity; returning false leaves
            // every key, back included, marked as unhandled.
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.dismiss();
                mActivity.finish();
            }
            return false;
        }
    };

    public void showUpdateDialogIfNeeded() {
        boolean isShowUpdate = !(mDialog != null && mDialog.isShowing());
        if (isShowUpdate) {
            mSharedPreferences.getBoolean(PREFERENCE_CRITICAL_UPDATE, false);
        }
    }

    public void registerBroadcastReceiver() {
        // Preferences are opened once and reused; flags recorded for a different installed build
        // are cleared before any broadcast can read them.
        if (mSharedPreferences == null) {
            mSharedPreferences = mActivity.getSharedPreferences(
                    "update_preferences", Context.MODE_PRIVATE);
        }
        boolean bCheckPrefVersion = checkPrefVersion(mActivity,
                mSharedPreferences);
        if (!bCheckPrefVersion) {
            cleanUpdatePref(mActivity, mSharedPreferences);
        }

        // The receiver is registered on the activity only once until unregisterBroadcastReceiver
        // resets it, covering both the update action and connectivity changes.
        if (mUpdateReceiver == null) {
            mUpdateReceiver = new UpdateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.ccd.ACTION.SW_UPDATE");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivity.registerReceiver(mUpdateReceiver, intentFilter);
        }

        // Asks for a check immediately when online; if offline, the connectivity branch of the
        // receiver sends the same request once the network comes up.
        if (mNetworkUtility != null && mNetworkUtility.isNetworkConnected()) {
            Intent updateIntent = new Intent("com.galdador.ccd.UpdateService");
            updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION",
                    301);
            updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME",
                    mPackageName);
            mActivity.startService(updateIntent);
        }
    }

    public void checkPsnProtocolVersion() {
        // The result arrives only as message 1000 on mHandler, and only when some media server
        // reports an old protocol version.
        if (mCcdiClient != null && mHandler != null) {
            Thread thread = new getProtocolVersionThread();
            thread.start();
        }
    }

    public void unregisterBroadcastReceiver() {
        // Resetting the field lets a later registerBroadcastReceiver register again and makes
        // repeated calls harmless.
        if (mUpdateReceiver != null) {
            mActivity.unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }
    }

    /**
     * Pairs the skip and install buttons of one optional dialog with the server version that
     * dialog offered.
     */
    private class OptDialigListener {
        private String mCcdVersion;

        public OptDialigListener(String ccdVersion) {
            mCcdVersion = ccdVersion;
        }

        public View.OnClickListener skipListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the checkbox ticked, the optional flag and this version are stored so the
                // same version is not offered again for this build; the dialog is then dismissed.
                if (mOptDialog != null) {
                    if (mOptDialog.isCheckBoxChecked()) {
                        setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion);
                    }

                    mOptDialog.dismiss();
                }
                mOptDialog = null;
            }
        };

        public View.OnClickListener installListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records the skip choice the same way as the skip button when the checkbox is
                // ticked, then opens SoftwareUpdateActivity for this package.
                if (mOptDialog != null) {
                    if (mOptDialog.isCheckBoxChecked()) {
                        setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion);
                    }

                    mOptDialog.dismiss();
                }
                mOptDialog = null;
                Intent updateIntent = new Intent(mActivity,
                        SoftwareUpdateActivity.class);
                updateIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME",
                        mPackageName);
                mActivity.startActivity(updateIntent);
            }
        };
    }

    private class getProtocolVersionThread extends Thread {
        @Override
        public void run() {
            super.run();
            Log.i(TAG, "start getProtocolVersionThread");

            if (mCcdiClient == null || mHandler == null) {
                Log.i(TAG,
                        "end getProtocolVersionThread for ccdiClient or mHandleris null");
                return;
            }

            // Message 1000 is sent only on a true result; every failure path ends the thread
            // without a message.
            if(checkProtocolVersion()) {
                // A media server uses an old protocol; notify the handler.
                mHandler.sendEmptyMessage(1000);
            }

            Log.i(TAG, "end getProtocolVersionThread");
        }

        private boolean checkProtocolVersion() {
            // -32238L is the default returned when no cloud user id is stored, and it is treated
            // as invalid.
            long cloudUserId = GlobalPreferencesManager.getLong(mActivity,
                    "cloud_user_id",
                    -32238L);

            if (cloudUserId == -32238L) {
                Log.i(TAG, "getProtocolVersion, return for invalid userId");
                return false;
            }

            // A null or empty list of media servers counts as no old server found.
            List<CcdiRpc.LinkedDeviceInfo> linkedDeviceInfo = mCcdiClient.getMediaServers(cloudUserId,
                            true);
            if (linkedDeviceInfo == null || linkedDeviceInfo.size() <= 0) {
                Log.i(TAG, "getProtocolVersion, return for get MediaServers failed ");
                return false;
            }

            for (CcdiRpc.LinkedDeviceInfo info : linkedDeviceInfo) {
                if (info == null) {
                    continue;
                }

                try {
                    String protocolVersion = info.getProtocolVersion();
                    Log.i(TAG,
                            "deviceName = " + info.getDeviceName()
                                    + ", protocolVersion = "
                                    + protocolVersion);
                    // Returns at the first parsable version of 1 or less: "1" gives true, "2"
                    // moves on, "abc" is logged and skipped; null entries and null versions are
                    // skipped too.
                    if (protocolVersion != null) {
                        int protocolVer = Integer.parseInt(protocolVersion);
                        if (protocolVer <= 1) {
                            return true;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.i(TAG, "getProtocolVersion, parse failed "
                            + info.getDeviceId());
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    private class checkPersonalCloudStateThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "start checkPersonalCloudStateThread");
            if (mCcdiClient != null && mHandler != null) {
                // The do/while(true) is a breakable block: every path breaks after a single pass,
                // so the client is queried at most once per thread.
                do {
                    // When not logged in, the update prompt is shown without checking the cloud
                    // state.
                    if (!mCcdiClient.isLoggedIn()) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showUpdateQuestionDialog();
                            }
                        });

                        Log.i(TAG,
                                "end checkPersonalCloudStateThread for not log in");
                        break;
                    }

                    long myDeviceId = 0;
                    // The device id is cached in shared preferences; if absent it is fetched from
                    // the client and cached only when positive.
                    boolean hasId = Utility.hasMyDeviceId(mActivity);
                    if (!hasId) {

                        L.w(TAG, "The devices id is not exist in SharedPreferences, do getDeviceId()");
                        myDeviceId = mCcdiClient.getDeviceId();
                        if (myDeviceId > 0) {
                            Utility.setMyDeviceId(mActivity, myDeviceId);
                        }
                    } else {
                        myDeviceId = Utility.getMyDeviceId(mActivity);
                    }

                    // Without a positive device id no dialog is shown at all.
                    if (myDeviceId <= 0) {
                        Log.i(TAG, "end checkPersonalCloudStateThread for get device error.");
                        break;
                    }

                    int personalCloudState = mCcdiClient.getPersonalCloudState(myDeviceId);
                    // States 2 and 3 lead to the update prompt; any other value shows the
                    // not-supported dialog instead.
                    if (personalCloudState == 2 || personalCloudState == 3) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showUpdateQuestionDialog();
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showNotSupportDialog();
                            }
                        });
                    }
                    Log.i(TAG, "end checkPersonalCloudStateThread");
                    break;
                } while (true);
            } else {
                Log.i(TAG,
                        "end getPersonalCloudStateThread for ccdiClient or mHandleris null");
            }
        }
    }

    /**
     * Finishes the activity once the user acknowledges the SSL error.
     */
    private View.OnClickListener mSSLErrorDialogClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mActivity.finish();
        }
    };
}
