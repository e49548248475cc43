/*
 * Runs the settings screen as one content panel whose fragment showItem picks, with a caption in a
 * custom action bar and a back button that walks the fragment back stack. Between onStart and
 * onStop the activity holds a CcdiClient SDK session. onStart initializes it and, on success,
 * opens an event queue on a background thread; onStop destroys the queue and deinitializes the
 * SDK. A logout started from the account fragment registers a broadcast receiver and shows a
 * progress dialog. When the matching logout-finished broadcast names this package, the screen
 * closes and relaunches WelcomeActivity on a cleared task; an unlink reported through session
 * events also closes it.
 */
package com.galdador.ccd.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.ccd.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.AccountFragment;
import com.galdador.ccd.ui.UnlinkDialogLikeActivity;
import com.galdador.ccd.R;
import com.galdador.ccd.util.Utility;

import igware.protobuf.RpcLayerException;

public class SettingsDashboardActivity extends FragmentActivity {
    private final String TAG = "SettingsDashboardActivity";

    /**
     * Item indexes passed to showItem; in dual-panel mode they double as category list positions,
     * because onCreate builds the caption array in this order and the click listener passes the
     * row position straight to showItem.
     */
    public static final int ACCOUNT_FRAGMENT = 0;
    public static final int SETTING_FRAGMENT = 1;
    public static final int HELP_FRAGMENT = 2;
    public static final int CONTACT_US_FRAGMENT = 3;

    /**
     * Index last committed by showItem; onBackPressed reads it so the contact-us fragment can take
     * part in back handling.
     */
    private int mCurrentFragment;
    private FragmentManager mFragmentMgr;
    private boolean mUsingDualPanel = false;
    /**
     * True only during the showItem call in onCreate, so the initial fragment gets no back-stack
     * entry and back from it leaves the activity.
     */
    private boolean isFirstFragment = true;
    /**
     * Set true only after initSDK reports 0, and cleared in onStop once teardown succeeds.
     */
    public boolean mIsCcdiclientReady = false;

    private ListView mCategoryList;
    private CategoryItemAdapter mAdapter;
    private CcdiClient mCcdiClient;
    private static final int REQUEST_GET_PERMISSIONS = 1;

    /**
     * Being non-null also serves as the logout-in-progress marker that onResume checks.
     */
    private LogoutReceiver mLogoutReceiver;
    private Dialog mProgressDialog;
    private ContactUsFragment mContactUsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tablet layout is not used; the phone layout is always shown
        Utility.isTablet(this);
        boolean isTablet = false;
        setContentView(isTablet ? R.layout.settingdashboard_activity_tablet
                : R.layout.settingdashboard_activity);
        mCcdiClient = new CcdiClient(this);

        if (isTablet) {
            mCategoryList = (ListView) findViewById(R.id.category_list);
        }

        mUsingDualPanel = (mCategoryList != null);
        // Dual-panel mode is always disabled
        mUsingDualPanel = false;
        if (mUsingDualPanel) {
            String[] categories = {
                    getResources().getString(R.string.settings_category_acer_id),
                    getResources().getString(R.string.settings_category_general),
                    getResources().getString(R.string.settings_category_help),
                    getResources().getString(R.string.feedback_title)
            };
            mAdapter = new CategoryItemAdapter(this, R.layout.setting_category_item,
                    R.id.category_item_title, categories);
            mCategoryList.setAdapter(mAdapter);
            mCategoryList.setOnItemClickListener(mOnCategoryItemClickListener);
        }

        // In phone size, back button should be located at actionbar and navigate on back-stack
        View backAction = findViewById(R.id.back_action);
        // The inflated layout must contain a back_action view, or this dereference throws; its
        // clicks go through onBackPressed, so they follow the same contact-us rule.
        backAction.setOnClickListener(mOnBackActionClick);

        mFragmentMgr = getSupportFragmentManager();
        // showItem sets the caption only when moving forward, so popping back never restores it;
        // once the stack is empty again, the user is on the root settings fragment and its caption
        // is set here.
        mFragmentMgr.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int fragCount = mFragmentMgr.getBackStackEntryCount();
                if (fragCount == 0) {
                    TextView actionbarCaption = (TextView) findViewById(R.id.actionbar_caption);
                    if (actionbarCaption != null) {
                        actionbarCaption.setText(R.string.button_settings);
                    }
                }
            }
        });

        // This runs while isFirstFragment is still true, making SettingsFragment the root without
        // a stack entry; clearing the flag afterwards makes each later showItem push one.
        showItem(SETTING_FRAGMENT);
        isFirstFragment = false;

        L.d(TAG, "DualPanel " + mUsingDualPanel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.i(TAG, "onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
        case REQUEST_GET_PERMISSIONS: {
            boolean denyStoragePermission = false;
            // grantResults is indexed with the permissions index, so both arrays are taken to have
            // equal length, as the framework delivers them. Only a denied WRITE_EXTERNAL_STORAGE
            // brings up the alert; other denials are only logged. Example: permissions
            // {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE} with results {0, -1} sets the flag
            // and shows the dialog.
            if (permissions != null && permissions.length > 0 && grantResults != null
                    && grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    L.i(TAG, permissions[i] + " requested result is " + grantResults[i]);
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denyStoragePermission = true;
                    }
                }
                if (denyStoragePermission) {
                    Utility.showPermissionAlertDialog(this, REQUEST_GET_PERMISSIONS);
                    L.i(TAG, "Permissions WRITE_EXTERNAL_STORAGE not granted.");
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While a logout is running, the sign-in check is skipped, so the screen stays open
        // waiting for LOGOUT_FINISH instead of going to the portal as the signed-in state drops.
        if (mLogoutReceiver != null) {
            // Do nothing. Handle logout request.
        } else {
            if (!Utility.isAcerCloudSignedIn(getApplicationContext())) {
                Utility.launchAcerCloudPortal(this);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // The result arrives through the listener rather than as a return value; exceptions
            // thrown synchronously by initSDK are only printed, leaving mIsCcdiclientReady false.
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {

                @Override
                public void onResult(int result) {
                    L.i(TAG, "CcdiClient initSDK result is " + result);
                    // -8: file access permission missing, 0: success
                    if (result == -8) {
                        Utility.showPermissionAlertDialog(SettingsDashboardActivity.this,
                                REQUEST_GET_PERMISSIONS);
                    } else {
                        if (result == 0) {
                            mIsCcdiclientReady = true;
                            // createEventQueue runs on its own thread, away from the thread
                            // delivering the init result; failures are only printed, so no event
                            // callbacks arrive after one.
                            new Thread(){
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        mCcdiClient.createEventQueue(mEventCallbackListener);
                                    } catch (RpcLayerException e) {
                                        e.printStackTrace();
                                    } catch (AcerCloudIllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (AcerCloudIllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        // Runs for every result except -8, including nonzero failures, passing the
                        // same literal that showItem gives AccountFragment.getFragment.
                        Utility.checkLoginState(getApplicationContext(),
                                mCcdiClient, "0000000602000001");
                    }
                }
            }, true);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            // The event queue is destroyed before the SDK is deinitialized. If either call throws,
            // the ready flag keeps its value, because the assignment after them is skipped.
            mCcdiClient.destroyEvevtQueue(mEventCallbackListener);
            mCcdiClient.deInitSDK();
            mIsCcdiclientReady = false;
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (RpcLayerException e) {
            e.printStackTrace();
        }

        // The superclass call comes after teardown, so the client is released before the activity
        // finishes stopping.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A logout still in progress no longer has this screen to close.
        unregisterLogoutReceiver();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // mContactUsFragment is assigned whenever CONTACT_US_FRAGMENT becomes current, so it is
        // set here. Default back handling runs only when canGoBack returns false; when it returns
        // true, the press ends here without popping the stack.
        if (mCurrentFragment == CONTACT_US_FRAGMENT) {
            if (!mContactUsFragment.canGoBack()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public boolean isUsingDualPanel() {
        return mUsingDualPanel;
    }

    /**
     * An index outside the four constants leaves SettingItem null, so nothing is replaced and
     * mCurrentFragment and the caption stay as they were.
     */
    public void showItem(int item) {
        Fragment SettingItem = null;
        int captionResId = 0;

        switch (item) {
        case ACCOUNT_FRAGMENT:// Tab_Account
            SettingItem = AccountFragment.getFragment("0000000602000001", new AccountFragment.OnLogoutClickCallback() {
                
                @Override
                public void onLogoutClickListener() {
                    L.i(TAG, "onLogoutClickListener callback");
                    registerLogoutReceiver();
                    showProgressDialog(false);
                }
            });
            captionResId = R.string.settings_category_acer_id;
            break;
        case SETTING_FRAGMENT:// Tab_settings
            SettingItem = new SettingsFragment();
            captionResId = R.string.button_settings;
            break;
        case HELP_FRAGMENT:
            // If getHelpFragment throws, the message is logged and SettingItem stays null, so the
            // current screen remains.
            try {
                SettingItem = mCcdiClient.getHelpFragment();
            } catch (AcerCloudIllegalStateException e) {
                L.e(TAG, e.getMessage());
            }
            captionResId = R.string.settings_category_help;
            break;
        case CONTACT_US_FRAGMENT:
            mContactUsFragment = ContactUsFragment.newInstance();
            SettingItem = mContactUsFragment;
            captionResId = R.string.contact_us;
            break;
        default: {
            break;
        }
        }

        if (SettingItem != null) {
            if (mUsingDualPanel) {
                // popBackStack is asynchronous, so the entry count does not drop during this loop;
                // it queues one pop per existing entry, clearing the stack before the new item is
                // shown.
                for (int i = 0; i < mFragmentMgr.getBackStackEntryCount(); i++) {
                    mFragmentMgr.popBackStack();
                }
            }

            FragmentTransaction ft = mFragmentMgr.beginTransaction();
            // In single-panel mode each item after the first is pushed, so back returns to the
            // previous item instead of leaving the activity.
            if ((!mUsingDualPanel) && (!isFirstFragment)) {
                ft.addToBackStack(null);
            }
            ft.replace(R.id.setting_item_content, SettingItem);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();

            // Updated only after a commit, so a failed or unknown item never changes what
            // onBackPressed treats as current.
            mCurrentFragment = item;

            if (mUsingDualPanel) {
                mAdapter.setSelectedItem(item);
                mCategoryList.invalidateViews();
            } else {
                TextView actionbarCaption = (TextView) findViewById(R.id.actionbar_caption);
                if (actionbarCaption != null) {
                    actionbarCaption.setText(captionResId);
                }
            }
        }
    }

    /**
     * Draws the category list and highlights the row whose position equals mSelectedPos.
     * mSelectedPos starts at 0, so the first row is highlighted until setSelectedItem is called.
     */
    private class CategoryItemAdapter extends ArrayAdapter<String> {

        private int mSelectedPos;
        private int mItemLayout;
        private int mTextViewID;

        public CategoryItemAdapter(Context context, int resource, int textViewResourceId,
                String[] itemArray) {
            super(context, resource, textViewResourceId, itemArray);
            mItemLayout = resource;
            mTextViewID = textViewResourceId;
        }

        public void setSelectedItem(int pos) {
            mSelectedPos = pos;
            L.d(TAG, "selected item:" + pos);
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // A recycled row view is reused when the list passes one; otherwise the item layout is
            // inflated, and both paths reset text, background and color so a reused view never
            // keeps a stale highlight.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(mItemLayout, null);
            }

            String caption = getItem(pos);
            TextView textView = ((TextView) v.findViewById(mTextViewID));
            textView.setText(caption);
            if (pos == mSelectedPos) {
                v.setBackgroundDrawable(getContext().getResources().getDrawable(
                        R.drawable.aop_main_style_color));
                textView.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                v.setBackgroundColor(android.R.color.transparent);
                textView.setTextColor(getResources().getColor(
                        R.drawable.aop_readable_text_color));
            }
            return v;
        }
    }

    /**
     * The null check makes repeated logout clicks register only one receiver.
     */
    private void registerLogoutReceiver() {
        if (mLogoutReceiver == null) {
            mLogoutReceiver = new LogoutReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.aop.action.LOGOUT_FINISH");
            registerReceiver(mLogoutReceiver, filter);
        }
    }

    /**
     * Clearing the field makes a second call a no-op, so the receiver path and onDestroy can both
     * call this; unregistering the same receiver twice would throw IllegalArgumentException.
     */
    private void unregisterLogoutReceiver() {
        if (mLogoutReceiver != null) {
            unregisterReceiver(mLogoutReceiver);
            mLogoutReceiver = null;
        }
    }

    private class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            L.i(TAG, "LogoutReceiver receive " + intent.getAction());
            if (intent.getAction().equals("com.galdador.aop.action.LOGOUT_FINISH")) {
                String sender = intent.getStringExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME");
                L.i(TAG, "ACTION_LOGOUT_FINISH sender: " + sender);
                // Only a broadcast whose sender extra equals this package name ends the logout;
                // any other sender leaves the progress dialog up and the receiver registered.
                if (context.getPackageName().equals(sender)) {
                    // The receiver is unregistered and the dialog dismissed before finish, so
                    // neither outlives the activity.
                    unregisterLogoutReceiver();
                    dismissProgressDialog();
                    finish();

                    Intent restartIntent = new Intent(SettingsDashboardActivity.this, WelcomeActivity.class);
                    restartIntent.putExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE", 2);
                    // NEW_TASK is needed because the activity has already called finish;
                    // CLEAR_TASK removes every activity in the task, so the user cannot go back to
                    // signed-in screens from the welcome screen.
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restartIntent);
                }
            }
        }
    }

    /**
     * The dialog is built once and reused; later calls only update whether it can be cancelled,
     * and show is skipped when it is already visible. The ContextThemeWrapper gives it the light
     * device-default theme whatever the activity's theme is.
     */
    public void showProgressDialog(boolean cancelable) {
        if (mProgressDialog == null) {
            Context themeContext = new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Light);
            AlertDialog dialog = new AlertDialog.Builder(themeContext).create();
            View contentView = LayoutInflater.from(themeContext).inflate(R.layout.logout_progress_dialog, null);

            dialog.setTitle(getString(R.string.app_name));
            dialog.setView(contentView);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);

            ((TextView) contentView.findViewById(R.id.dialog_text_message)).setText(R.string.text_please_wait);

            mProgressDialog = dialog;
        } else {
            mProgressDialog.setCancelable(cancelable);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Safe to call before any dialog exists or after it has been dismissed, since both cases are
     * checked.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private View.OnClickListener mOnBackActionClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private AdapterView.OnItemClickListener mOnCategoryItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // A click on the item already shown is ignored; otherwise the row position is used
            // directly as the showItem index.
            if (mCurrentFragment != pos) {
                showItem(pos);
                view.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.aop_main_style_color));
            }
        }
    };

    public CcdiClient getCcdiClient() {
        return mCcdiClient;
    }

    /**
     * Of all the SDK event callbacks, only onUserSessionChange does anything; every other event is
     * received and ignored.
     */
    CcdiClient.OnEventCallbackListener mEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

        @Override
        public void onSyncStatusChange(int reason, int errCode) throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long driveId, int status) throws RemoteException {
        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long driveId, int type, int status) throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long deviceGuid, int status) throws RemoteException {
        }
        
        @Override
        public void onUserSessionChange(UserSession userSession) throws RemoteException {
            L.i(TAG, "onUserSessionChange: " + userSession.getReason());
            // Reason 3: the device was unlinked
            if (userSession.getReason() == 3) {
                Intent startUnlink = new Intent();
                // The unlink screen is started from the application context with
                // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
                // non-activity context; this screen then finishes, so returning does not show it.
                startUnlink.setClassName(getApplication().getPackageName(), UnlinkDialogLikeActivity.class.getName());
                startUnlink.setFlags(startUnlink.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(startUnlink);
                finish();
            }
        }
        
        @Override
        public void onSsoFailed(int retry) throws RemoteException {
        }
        
        @Override
        public void onReceiveEndpointMessage(String message) throws RemoteException {
        }
        
        @Override
        public void onRouteTypeChange(long deviceId, int routeType) throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long driveId, int type, int status) throws RemoteException {
        }
        
        @Override
        public void onFindSdkUpdate(int platform) throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange()  throws RemoteException{
        }

        @Override
        public void onAppUpgradeStatusChange(String titleId) throws RemoteException {
        }
    };
}
