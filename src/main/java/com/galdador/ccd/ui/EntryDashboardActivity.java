/*
 * Drives a launcher screen that lists four companion apps, expands a tapped row to show its
 * toolbar, and opens, installs or update-checks the chosen app. onCreate builds the SDK client and
 * update helper and may show an expiry notice. onStart starts the SDK, refills mAppItems, builds
 * the list and registers receivers, and onStop undoes that setup. mAppItems is the shared model:
 * prepareAppItems fills it so each position equals an APP_ID constant, the package receiver
 * refreshes its install flags, and the adapter and click handler read and flip its expand flags.
 * CheckAppUpdateThread reports back to the main thread through mHandler messages.
 */
package com.galdador.ccd.ui;

import android.Manifest;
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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.ccd.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.ui.AcerStyleDialog;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.ccd.ui.SoftwareUpdateActivity;
import com.galdador.aop.ui.SunsetActivity;
import com.galdador.ccd.ui.UnlinkDialogLikeActivity;
import com.galdador.ccd.util.ClearfiAppInfo;
import com.galdador.ccd.R;
import com.galdador.ccd.ui.cmp.MyAppsExpandAnimation;
import com.galdador.ccd.ui.cmp.QuickActionPopupWindow;
import com.galdador.ccd.ui.cmp.UpdateCheckUtils;
import com.galdador.ccd.util.Utility;

import igware.protobuf.RpcLayerException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryDashboardActivity extends Activity {

    private final String LOG_TAG = "EntryDashboardActivity";

    /**
     * Event name sent with the category "appEventTracking" through the data access service, from
     * onStart's first worker thread once the SDK has started.
     */
    public static final String EVENT_ACTION_LAUNCH_PORTAL = "launch_ap";

    /**
     * Request code passed to the permission alert and matched in onRequestPermissionsResult; the
     * two must stay equal for a storage denial to re-open the alert.
     */
    private static final int REQUEST_GET_PERMISSIONS = 1;

    /**
     * Popup for the option menu, rebuilt by setupMenu on every setupUI call; both the menu key and
     * the option_menu view open it.
     */
    private QuickActionPopupWindow mMenuWindow;
    private AcerStyleDialog mSunsetDialog;
    /**
     * Reminder dialog kept so that a second reminder message does not stack another dialog while
     * one is still visible.
     */
    private Dialog mCheckProtocolDialog = null;
    /**
     * Expiry day, parsed with " 23:59" appended under the pattern yyyy/MM/dd HH:mm and also
     * substituted into the notice text; a new value must keep that day format or parsing fails.
     */
    private static final String SUNSET_DAY = "2018/9/30";
    /**
     * Static, so every instance of this activity shares it; showSunsetDialog rewrites it on each
     * creation before the dialog reads it.
     */
    private static boolean mIsExpired = false;

    /**
     * Non-null only while registered; the register and unregister helpers use that to avoid double
     * registration or unregistration.
     */
    private NewVersionReminderReceiver mNewVersionReminderReceiver;
    private SharedPreferences mSharedPreferences;

    /**
     * These ids double as indexes into mAppItems: prepareAppItems adds the apps in this order and
     * the package receiver calls mAppItems.get with them, so order and values must stay in step.
     */
    private static final int APP_ID_ABPHOTO = 0;
    private static final int APP_ID_ABFILES = 1;
    private static final int APP_ID_ABMUSIC = 2;
    private static final int APP_ID_ABDOCS = 3;
    /**
     * Message what for an update check result; arg1 is 1 when a critical update was found and obj
     * carries the package name.
     */
    private static final int MESSAGE_UPDATE_CHECK_RESULT = 161;

    private ListView mAppListview;
    ArrayAdapter<String> mAppListviewAdapter;
    /**
     * True while an expand or collapse animation runs, and row taps are ignored then. The
     * animation listeners set and clear it, and setupUI resets it.
     */
    private Boolean mAnimationLock = false;
    /**
     * Toolbar view of the row currently expanded, or null. With the position it lets the next tap
     * collapse that row and lets onConfigurationChanged scroll back to it.
     */
    private View mLastExpandedView = null;
    private int mLastExpandedViewPosition = 0;
    /**
     * Length in milliseconds of each expand and collapse animation.
     */
    public static int EXPAND_ANIMATE_DURATION = 300;// ms
    private Dialog mProgressDialog;

    /**
     * Model for the list, one AppItem per app, cleared and refilled on every onStart.
     */
    private ArrayList<AppItem> mAppItems = new ArrayList<AppItem>();

    private CcdiClient mCcdiClient;
    /**
     * Built with mHandler and the title id; its broadcast receiver is registered in onStart and
     * unregistered in onStop.
     */
    private UpdateCheckUtils mUpdateUtils;

    //UI handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows a reminder dialog unless the activity is finishing or an earlier reminder
                // is still showing; a dismissed one is replaced by a new instance.
                case 1000:
                    if (!isFinishing() && (mCheckProtocolDialog == null
                            || (!mCheckProtocolDialog.isShowing()))) {
                        mCheckProtocolDialog = new MessageDialog(EntryDashboardActivity.this)
                                .setDialogTitle(android.R.string.dialog_alert_title)
                                .setDialogMessage(R.string.new_version_reminder_msg);
                        mCheckProtocolDialog.show();
                    }
                    break;
                case MESSAGE_UPDATE_CHECK_RESULT:
                    // The waiting dialog is closed first. Then arg1 picks the path: 1 opens the
                    // update screen for the package, any other value launches the package
                    // directly.
                    dismissProgressDialog();
                    final int toUpdate = msg.arg1;
                    final String packageName = (String)msg.obj;
                    if (toUpdate == 1) {
                        final Intent i = new Intent(EntryDashboardActivity.this,
                                SoftwareUpdateActivity.class);
                        i.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", packageName);
                        // specify the app title ID of this app
                        i.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID",
                                "YOUR_APP_TITLE_ID");
                        startActivity(i);
                    } else {
                        // startApplication also finishes this activity when the package has a
                        // launch intent.
                        startApplication(packageName);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.entrydashboard_activity);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mCcdiClient = new CcdiClient(this);
        mUpdateUtils = new UpdateCheckUtils(this, false, mCcdiClient, mHandler,
                "YOUR_APP_TITLE_ID");
        // Decides from the clock and saved flags whether to show the expiry notice; it runs once
        // per creation, before the SDK is started.
        showSunsetDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Starts the SDK asynchronously and reports a result code to the listener: -8 re-opens
            // the permission alert, 0 starts event handling and update work, and any other code is
            // only logged.
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int result) {
                    L.i(LOG_TAG, "result: " + result);
                    if (result == -8) {
                        Utility.showPermissionAlertDialog(EntryDashboardActivity.this,
                                REQUEST_GET_PERMISSIONS);
                    } else if (result == 0) {
                        // These SDK calls run on their own thread rather than the listener's. The
                        // event queue delivers to mEventCallbackListener until onStop destroys it,
                        // and the launch event is only reported when a data access service is
                        // available.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    mCcdiClient.createEventQueue(mEventCallbackListener);
                                    // report the launch event
                                    DataAccessService das = mCcdiClient.getDataAccessService();
                                    if (das != null) {
                                        das.reportEvent(
                                                "appEventTracking",
                                                EVENT_ACTION_LAUNCH_PORTAL, null);
                                    }
                                } catch (RpcLayerException e1) {
                                    e1.printStackTrace();
                                } catch (AcerCloudIllegalArgumentException e1) {
                                    e1.printStackTrace();
                                } catch (AcerCloudIllegalStateException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }.start();

                        Utility.checkLoginState(getApplicationContext(), mCcdiClient,
                                "YOUR_APP_TITLE_ID");
                        // Second worker: checks for an update of this app, then sends the
                        // first-start report only when a user id greater than zero is known. Any
                        // SDK exception ends the thread after a stack trace, so the report is
                        // skipped when the update check throws.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    mCcdiClient.checkAppUpdate(EntryDashboardActivity.this, true);
                                    // send out first start report when a user is set
                                    if (mCcdiClient.getUserId() > 0) {
                                        Utility.reportFirstAppStart(getApplicationContext(),
                                                mCcdiClient);
                                    }
                                } catch (AcerCloudException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();

                    }
                }
            }, true);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        // Rebuilt on every start so install flags reflect packages that changed while the activity
        // was stopped.
        prepareAppItems();

        setupUI();

        // Package broadcasts carry a package: data URI, so without addDataScheme("package") this
        // filter would never match them. The receiver is removed again in onStop.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("android.intent.action.PACKAGE_ADDED");
        ifilter.addAction("android.intent.action.PACKAGE_REMOVED");
        ifilter.addAction("android.intent.action.PACKAGE_CHANGED");
        ifilter.addDataScheme("package");
        registerReceiver(mPackagedChangedReceiver, ifilter);

        mUpdateUtils.registerBroadcastReceiver();

        // register receiver for new version reminder
        if (Utility.checkNeedRegisterNewVersionReminderReceiver(this, mSharedPreferences)) {
            registerNewVersionRemindorReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if we already had a valid acerID or not, if not, user will
        // skip to welcome page
        if (Utility.isAcerCloudSignedIn(getApplicationContext())) {
            // check client protocol version to aop change
            mUpdateUtils.checkPsnProtocolVersion();
        } else {
            L.i(LOG_TAG, "No acer ID.");
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.i(LOG_TAG, "onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            case REQUEST_GET_PERMISSIONS: {
                boolean deniedStoragePermission = false;
                // Results are read index by index, so grantResults is expected to match
                // permissions in length. Only a storage denial re-opens the alert; other denied
                // permissions are just logged.
                if (permissions != null && permissions.length > 0 && grantResults != null &&
                        grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        L.i(LOG_TAG, permissions[i] + " requested result is " +
                                grantResults[i]);
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                deniedStoragePermission = true;
                            }
                        }
                    }
                    if (deniedStoragePermission) {
                        Utility.showPermissionAlertDialog(EntryDashboardActivity.this,
                                REQUEST_GET_PERMISSIONS);
                        L.i(LOG_TAG, "Permissions WRITE_EXTERNAL_STORAGE not granted.");
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onStop() {
        try {
            // Undoes what onStart set up: the event queue and SDK first, then the three receivers.
            // unregisterReceiver throws if the receiver is not registered, so this depends on
            // onStart having run, which the lifecycle guarantees before onStop.
            mCcdiClient.destroyEvevtQueue(mEventCallbackListener);
            mCcdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (RpcLayerException e) {
            e.printStackTrace();
        }
        unregisterReceiver(mPackagedChangedReceiver);
        unregisterNewVersionRemindorReceiver();
        mUpdateUtils.unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // The popup is anchored to the old menu view, so it is closed before the layout is
        // replaced.
        if (mMenuWindow != null)
            mMenuWindow.dismiss();
        // Reinflating replaces every view; setupUI rebinds the adapter, listeners and menu to the
        // new views while mAppItems keeps each row's expand flag.
        setContentView(R.layout.entrydashboard_activity);
        setupUI();

        // Scrolls back to the expanded row after a delay, giving the new list time to lay out; the
        // 300 ms equals EXPAND_ANIMATE_DURATION.
        if (mLastExpandedView != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mAppListview.smoothScrollToPosition(mLastExpandedViewPosition);
                }
            }, 300L);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean handled = true;

        // The menu key opens the popup and is consumed. Back finishes the activity and is still
        // passed to the superclass; other keys go only to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU && mMenuWindow != null) {
            mMenuWindow.show(true);
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Fills mAppItems in the order photo, files, music, docs so each list index equals its APP_ID
     * constant; every item starts collapsed and records whether its package is installed right
     * now.
     */
    private void prepareAppItems() {
        mAppItems.clear();
        Resources res = getResources();
        Drawable appImage = null;
        String appTitle = null;
        boolean isInstalled = false;
        isInstalled = Utility.checkPackageExisted(getApplicationContext(),
                "com.galdador.c5photo");
        appImage = res.getDrawable(R.drawable.ic_abphoto);
        appTitle = res.getString(R.string.photo_app_name);
        mAppItems.add(new AppItem(APP_ID_ABPHOTO, appTitle, appImage, false, isInstalled,
                "com.galdador.c5photo"));

        isInstalled = Utility.checkPackageExisted(getApplicationContext(),
                "com.galdador.remotefiles");
        appImage = res.getDrawable(R.drawable.ic_abfiles);
        appTitle = res.getString(R.string.files_app_name);
        mAppItems.add(new AppItem(APP_ID_ABFILES, appTitle, appImage, false, isInstalled,
                "com.galdador.remotefiles"));

        isInstalled = Utility.checkPackageExisted(getApplicationContext(),
                "com.galdador.c5music");
        appImage = res.getDrawable(R.drawable.ic_abmusic);
        appTitle = res.getString(R.string.music_app_name);
        mAppItems.add(new AppItem(APP_ID_ABMUSIC, appTitle, appImage, false, isInstalled,
                "com.galdador.c5music"));

        isInstalled = Utility.checkPackageExisted(getApplicationContext(),
                "com.docSaveNGo");
        appImage = res.getDrawable(R.drawable.ic_abdocs);
        appTitle = res.getString(R.string.docs_app_name);
        mAppItems.add(new AppItem(APP_ID_ABDOCS, appTitle, appImage, false, isInstalled,
                "com.docSaveNGo"));
    }

    /**
     * Binds the current layout: the notice text, the menu and the list. It is called from onStart
     * and after a configuration change, so it reuses mAppItems rather than rebuilding it.
     */
    private void setupUI() {
        Log.i("JD","JD 123456 aaa");
        showSunsetDescription();
        // A freshly bound layout has no animation running, so any lock left from the old views is
        // cleared.
        synchronized (mAnimationLock) {
            mAnimationLock = false;
        }
        setupMenu();

        // prepare list items.
        mAppListview = (ListView) findViewById(R.id.udiniList);
        mAppListviewAdapter = new CustomListAdapter(this, R.layout.abapp_list_item);
        mAppListview.setAdapter(mAppListviewAdapter);
        // Taps are dropped while an animation holds the lock; otherwise the tapped row is toggled.
        mAppListview.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                synchronized (mAnimationLock) {
                    if (mAnimationLock)
                        return; // Don't react when animation is operating
                }
                showAppItem(view, position);
            }

            // Collapses the previously expanded row, if any, then expands the tapped row unless it
            // was that same row. Example: with row 2 open, tapping row 0 animates row 2 closed and
            // row 0 open and records position 0; tapping row 0 again only closes it and clears
            // mLastExpandedView.
            private void showAppItem(View view, final int position) {
                final AppItem item = mAppItems.get(position);
                boolean itemState = item.isExpand;
                // The flag is flipped before the old row is reset; when the tapped row is the open
                // one, the reset below sets it to false either way.
                item.isExpand = !itemState;
                final View toolbar = view.findViewById(R.id.toolbar);

                if (mLastExpandedView != null) {
                    // collapse the previously expanded toolbar
                    MyAppsExpandAnimation aniClose = new MyAppsExpandAnimation(
                            EntryDashboardActivity.this, mLastExpandedView,
                            EXPAND_ANIMATE_DURATION);
                    aniClose.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            synchronized (mAnimationLock) {
                                mAnimationLock = true;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            synchronized (mAnimationLock) {
                                mAnimationLock = false;
                            }
                        }
                    });
                    mLastExpandedView.startAnimation(aniClose);
                    mAppItems.get(mLastExpandedViewPosition).isExpand = false;
                }

                // Comparing the views decides the case: a different toolbar is expanded and
                // remembered, the same toolbar stays closed.
                if (toolbar != mLastExpandedView) {
                    MyAppsExpandAnimation aniExpand = new MyAppsExpandAnimation(
                            EntryDashboardActivity.this, toolbar, EXPAND_ANIMATE_DURATION);
                    aniExpand.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            synchronized (mAnimationLock) {
                                mAnimationLock = true;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            synchronized (mAnimationLock) {
                                mAnimationLock = false;
                            }
                            // Scrolls once the expand has finished so the revealed toolbar comes
                            // into view.
                            mAppListview.smoothScrollToPosition(position);
                        }
                    });
                    toolbar.startAnimation(aniExpand);
                    mLastExpandedView = toolbar;
                    mLastExpandedViewPosition = position;
                } else {
                    mLastExpandedView = null;
                }
            }
        });
    }

    /**
     * Builds a one-entry settings menu inside the popup, anchored to the option_menu view; the
     * single map key item-name is bound to the quick_action_title text view.
     */
    private void setupMenu() {
        final View MenuV = this.findViewById(R.id.option_menu);
        MenuV.setOnClickListener(mOnMenuClickListener);
        mMenuWindow = new QuickActionPopupWindow(MenuV);

        final String[] itemFrom = {
                "item-name" //0
        };

        final int[] resTo = {
                R.id.quick_action_title
        };

        ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
        HashMap<String, Object> menuItem;
        menuItem = new HashMap<String, Object>();
        menuItem.put(itemFrom[0], getResources().getString(R.string.button_settings));
        itemList.add(menuItem);

        final MenuItemAdapter menuItemAdpater = new MenuItemAdapter(this,
                itemList,
                R.layout.quick_action_bar_item,
                itemFrom,
                resTo);

        final ListView itemListView = mMenuWindow.getListView();
        itemListView.setAdapter(menuItemAdpater);
    }

    /**
     * Opens the popup when the option_menu view is clicked; clicks on other ids are ignored.
     */
    private View.OnClickListener mOnMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //shown option menu popup
                case R.id.option_menu:
                    Log.d(LOG_TAG, "drop down popup window");
                    mMenuWindow.show(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * MenuItemAdapter sets this on every menu row, so any row closes the popup and opens the
     * settings screen.
     */
    private View.OnClickListener mOnItemCickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mMenuWindow != null && mMenuWindow.isShowing()) {
                mMenuWindow.dismiss();
            }

            Log.d(LOG_TAG, "launch setting activity");
            Intent intent = new Intent(EntryDashboardActivity.this, SettingsDashboardActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Keeps install flags current while the activity is started. On an added or removed package it
     * rechecks all four apps, not just the one in the intent, and redraws the list; a
     * changed-package broadcast passes the filter but triggers no refresh.
     */
    private BroadcastReceiver mPackagedChangedReceiver = new BroadcastReceiver() {

        private final String TAG = "mPackagedChangedReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // Indexing by APP_ID relies on prepareAppItems having filled the list in id order.
                mAppItems.get(APP_ID_ABPHOTO).isInstalled =
                        Utility.checkPackageExisted(getApplicationContext(),
                                "com.galdador.c5photo");
                mAppItems.get(APP_ID_ABFILES).isInstalled =
                        Utility.checkPackageExisted(getApplicationContext(),
                                "com.galdador.remotefiles");
                mAppItems.get(APP_ID_ABMUSIC).isInstalled =
                        Utility.checkPackageExisted(getApplicationContext(),
                                "com.galdador.c5music");
                mAppItems.get(APP_ID_ABDOCS).isInstalled =
                        Utility.checkPackageExisted(getApplicationContext(),
                                "com.docSaveNGo");
                mAppListviewAdapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * ArrayAdapter with no backing strings: getCount and getView take everything from mAppItems,
     * so notifyDataSetChanged redraws straight from the model.
     */
    class CustomListAdapter extends ArrayAdapter<String> {
        public CustomListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return mAppItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppItem item = mAppItems.get(position);
            // A fresh row is inflated on each call and convertView is ignored, so no listener or
            // expanded layout carries over from a recycled row.
            View view = getLayoutInflater().inflate(R.layout.abapp_list_item, null);
            view.setTag(item);
            // The appId picks the subtitle and description texts; an id outside the four constants
            // keeps the layout's defaults.
            if (item.appId == APP_ID_ABPHOTO) {
                ((TextView) view.findViewById(R.id.app_subtitle))
                        .setText(R.string.abPhoto_desc_short);
                ((TextView) view.findViewById(R.id.app_description)).setText(R.string.abPhoto_desc);
            } else if (item.appId == APP_ID_ABMUSIC) {
                ((TextView) view.findViewById(R.id.app_subtitle))
                        .setText(R.string.abMusic_desc_short);
                ((TextView) view.findViewById(R.id.app_description)).setText(R.string.abMusic_desc);
            } else if (item.appId == APP_ID_ABDOCS) {
                ((TextView) view.findViewById(R.id.app_subtitle))
                        .setText(R.string.abDocs_desc_short);
                ((TextView) view.findViewById(R.id.app_description)).setText(R.string.abDocs_desc);
            } else if (item.appId == APP_ID_ABFILES) {
                ((TextView) view.findViewById(R.id.app_subtitle))
                        .setText(R.string.abFiles_desc_short);
                ((TextView) view.findViewById(R.id.app_description)).setText(R.string.abFiles_desc);
            }
            ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(item.appIcon);
            ((TextView) view.findViewById(R.id.app_title)).setText(item.appName);

            ((ImageView) view.findViewById(R.id.app_operation)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Installed apps are launched; the others go to an install path in
                            // launchAppItem.
                            launchAppItem(item.packageName, item.isInstalled);
                        }
                    });

            // Only installed apps switch to the open indicator; otherwise the layout's own image
            // stays.
            if ( item.isInstalled ) {
                ((ImageView) view.findViewById(R.id.app_operation)).setImageResource(R.drawable.sel_openapp_indicator);
            }
            View toolbar = view.findViewById(R.id.toolbar);
            // An expanded item is drawn open with zero margins and its toolbar becomes
            // mLastExpandedView, so the next tap can collapse it; this is how that reference is
            // restored after a configuration change rebuilds the views.
            if (mAppItems.get(position).isExpand) {
                toolbar.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                toolbar.setLayoutParams(params);
                mLastExpandedView = toolbar;
                mLastExpandedViewPosition = position;
            }
            return view;
        }
    }

    /**
     * One dashboard entry: appId is also its list index, isExpand tracks whether its toolbar is
     * open and isInstalled whether its package is present.
     */
    public class AppItem {
        int appId;
        String appName;
        Drawable appIcon;
        String packageName;
        boolean isExpand = false;
        boolean isInstalled = false;

        public AppItem(int id, String name, Drawable icon, boolean expand, boolean installed,
                String pkgName) {
            appId = id;
            appName = name;
            appIcon = icon;
            isExpand = expand;
            isInstalled = installed;
            packageName = pkgName;
        }
    }

    /**
     * SimpleAdapter that keeps the key and view id arrays so getView can bind the text itself;
     * only index 0 of each array is used.
     */
    private class MenuItemAdapter extends SimpleAdapter {
        private String[] mKeyName;
        private int[] mResId;
        private int mLayout;

        private Context mCtx;

        public MenuItemAdapter(Context ctx, List<Map<String, Object>> data, int layout,
                String[] from, int[] to) {
            super(ctx, data, layout, from, to);
            mCtx = ctx;
            mLayout = layout;
            mKeyName = from;
            mResId = to;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is passed in.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mCtx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(mLayout, null);
            }

            Map<String, Object> itemdata = (Map<String, Object>) getItem(pos);
            String itemName = (String) itemdata.get(mKeyName[0]);

            TextView itemTitle = (TextView) v.findViewById(mResId[0]);
            itemTitle.setText(itemName);

            // Every row gets the same listener, so the position does not change what a click does.
            v.setOnClickListener(mOnItemCickListener);

            return v;
        }
    }

    /**
     * Launches the app through its launcher intent and finishes the dashboard; when the package
     * has no launcher intent it only logs and the dashboard stays. Clearing the package leaves the
     * intent to be resolved by its component.
     */
    private void startApplication(String pkgName) {
        Log.d(LOG_TAG, "launch " + pkgName);
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
        if (null != intent) {
            intent.setPackage(null);
            startActivity(intent);
            finish();
        } else {
            Log.e(LOG_TAG, "cant launch application with package " + pkgName);
        }
    }

    /**
     * Does nothing when already registered, so repeated starts do not register twice; the
     * unregister helper nulls the field so the next start can register again.
     */
    private void registerNewVersionRemindorReceiver() {
        if (mNewVersionReminderReceiver == null) {
            mNewVersionReminderReceiver = new NewVersionReminderReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(NewVersionReminderReceiver.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD);
            registerReceiver(mNewVersionReminderReceiver, filter);
        }
    }

    private void unregisterNewVersionRemindorReceiver() {
        if (mNewVersionReminderReceiver != null) {
            unregisterReceiver(mNewVersionReminderReceiver);
            mNewVersionReminderReceiver = null;
        }
    }

    /**
     * Receiver for the single action below, created and removed only through the two helper
     * methods above.
     */
    private class NewVersionReminderReceiver extends BroadcastReceiver {
        public static final String ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD
                = "com.galdador.ccd.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD)) {

                }
            }
        }
    }

    /**
     * Creates the non-cancelable waiting dialog on first use and reuses it afterwards. The frame
     * animation starts in a posted runnable so it begins once the view is attached rather than
     * while the dialog is being built.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(EntryDashboardActivity.this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mProgressDialog.setContentView(R.layout.aop_waiting_dialog);
            mProgressDialog.setCancelable(false);

            mProgressDialog.findViewById(R.id.progressBarLoading).post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable frameAnimation =
                            ((AnimationDrawable) ((ImageView) mProgressDialog
                                    .findViewById(R.id.progressBarLoading)).getDrawable());
                    frameAnimation.start();
                }
            });
        }

        mProgressDialog.show();
    }

    /**
     * Closes the waiting dialog only if it exists and is showing, so it can be called when none
     * was opened.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void launchAppItem(String packageName, boolean isInstalled) {
        if (isInstalled) {
            startApplication(packageName);
        } else {
            final boolean hasPlaystore = Utility.checkPackageExisted(getApplicationContext(),
                    "com.android.vending");
            final boolean isServerEnv = mUpdateUtils.getCheckUpdateIsQA() ||
                    mUpdateUtils.getIsInfraDownload() || Utility.isDebugMode(Utility.DEBUG_MODE_UPGRADE_FORCE_SERVER);
            if (!hasPlaystore || isServerEnv) {
                // call install from server
                ArrayList<ClearfiAppInfo> updateList = Utility.getNotIntalledPackageList(this, null, packageName);
                final Intent i = new Intent(this, SoftwareUpdateActivity.class);
                i.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME",
                        "PACKAGENAME_FROM_LIST");
                i.putExtra("com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST", updateList);
                i.putExtra("com.galdador.ccd.extra.UPDATE_SHOW_CANCEL", false);
                i.putExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", true);
                i.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID",
                        "YOUR_APP_TITLE_ID");
                startActivity(i);
            } else {
                try {
                    Intent startOpenGoogleStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName));
                    startActivity(startOpenGoogleStore);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Install from google play fail");
                }
            }
        }
    }

    /**
     * Worker that runs a critical-update check for one package and posts
     * MESSAGE_UPDATE_CHECK_RESULT to mHandler, whose handler then opens the update screen or
     * launches the app.
     */
    private class CheckAppUpdateThread extends Thread {
        private String mPackageName;

        public CheckAppUpdateThread(String packageName) {
            mPackageName = packageName;
        }

        @Override
        public void run() {
            String guid = null;
            // Each known package maps to its own GUID; an unknown name gets none, skips the check
            // and reports 0, so the handler just launches it.
            if ("com.galdador.c5photo".equals(mPackageName)) {
                guid = "YOUR_PHOTO_APP_GUID";
            } else if ("com.galdador.c5music".equals(mPackageName)) {
                guid = "YOUR_MUSIC_APP_GUID";
            } else if ("com.galdador.remotefiles".equals(mPackageName)) {
                guid = "YOUR_FILES_APP_GUID";
            } else if ("com.docSaveNGo".equals(mPackageName)) {
                guid = "YOUR_DOCS_APP_GUID";
            } else {
                L.w(LOG_TAG, "unexpected package name: " + mPackageName);
            }

            int toUpdate = 0;
            if (null != guid) {
                toUpdate = checkCriticalUpdate(mPackageName, guid) ? 1 : 0;
            }

            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_CHECK_RESULT, toUpdate, 0,
                    mPackageName));
        }

        /**
         * Returns true only when the server reply carries the critical bit and Utility.calcVersion
         * accepts the installed and latest versions. A missing package, a failed SDK call or a
         * missing JSON field all yield false.
         */
        private boolean checkCriticalUpdate(String checkPkg, String guid) {
            // check if critical-update is available or not
            boolean isUpdateAvailable = false;
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(checkPkg, 0);
                String appVersion = pi.versionName;

                pi = getPackageManager().getPackageInfo("com.galdador.ccd", 0);
                String portalVersion = pi.versionName;

                // UPDATE_BITMASK_CRITICAL_APP_UPDATE(1<<1)
                long mask = 0;
                String version = "";
                JSONObject serializedProto = new JSONObject();
                int rv = -1;
                try {
                    // The portal version must be set first, and the app check runs only if that
                    // returns 0. If a call throws, rv keeps its last value: -1 when the first
                    // throws, or 0 when the second does, in which case the empty JSON object makes
                    // getLong throw JSONException and the result stays false.
                    rv = mCcdiClient.swUpdateSetCcdVersion(
                            "YOUR_CCD_GUID", portalVersion);
                    if (rv == 0) {
                        rv = mCcdiClient.swUpdateCheck(guid, appVersion, false, serializedProto);
                    } else {
                        L.e(LOG_TAG, "swUpdateSetCcdVersion failed. rv: " + rv);
                    }
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                if (rv == 0) {
                    mask = serializedProto.getLong("UpdateMask");
                    version = serializedProto.getString("LatestAppVersion");
                    L.i(LOG_TAG, "package: " + mPackageName //
                            + ", mask: " + mask //
                            + ", latestAppVersion: " + version);
                    // Bit 1 of UpdateMask marks a critical update. Example: mask 3 gives 3 & 2 =
                    // 2, so it counts; mask 5 gives 5 & 2 = 0, so it does not.
                    if (2L == (mask & 2L)) {
                        if (Utility.calcVersion(appVersion, version)) {
                            isUpdateAvailable = true; // update is available from server
                            Log.i(LOG_TAG,
                                    "UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "swUpdateCheck returns " + rv);
                }
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            L.i(LOG_TAG, "result: " + isUpdateAvailable);
            return isUpdateAvailable;
        }
    }

    /**
     * Fills the notice text from its template, replacing %appname%, %date% and %FAQ%, then adds a
     * clickable span that opens SunsetActivity. The span starts at the first "FAQ" in the result
     * and runs for the length of the FAQ label; LinkMovementMethod is what lets the TextView pass
     * clicks to it.
     */
    private void showSunsetDescription() {
        TextView content = (TextView)findViewById(R.id.sunset_description);
        String contentString = this.getString(R.string.sunset_dialog_content).
                replace("%appname%", this.getString(R.string.app_name)).replace("%date%", SUNSET_DAY);
        contentString = contentString.replace("%FAQ%", this.getString(R.string.sunset_dialog_content_faq));
        int startPoint = contentString.indexOf("FAQ");
        int endPoint = startPoint + this.getString(R.string.sunset_dialog_content_faq).length();
        SpannableString ss = new SpannableString(contentString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(EntryDashboardActivity.this, SunsetActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };
        ss.setSpan(clickableSpan, startPoint, endPoint, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        content.setText(ss);
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Decides whether to show the expiry dialog. Once past the last minute of SUNSET_DAY it always
     * shows, marked expired. Before that it shows only for a logged-in user in the expiry year, at
     * most once per reminder tier, with each tier's flag saved in the Sunset_day preferences.
     */
    private void showSunsetDialog() {
        boolean isNotify = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date expiredTime = null;
        try {
            expiredTime = df.parse(SUNSET_DAY + " 23:59");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar currectCalendar = Calendar.getInstance();
        Calendar expiredCalendar = Calendar.getInstance();
        expiredCalendar.setTime(expiredTime);

        if (currectCalendar.after(expiredCalendar)) {
            mIsExpired = true;
            isNotify = true;
        } else {
            mIsExpired = false;
            AccountApi accountApi = new AccountApi(this);
            if (accountApi.isLoggedIn()) {
                // Day-of-year arithmetic only holds within one year, so earlier years get no
                // reminder.
                if (currectCalendar.get(Calendar.YEAR) == expiredCalendar.get(Calendar.YEAR)) {
                    int currectDay = currectCalendar.get(Calendar.DAY_OF_YEAR);
                    int expiredDay = expiredCalendar.get(Calendar.DAY_OF_YEAR);

                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("Sunset_day",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Tiers are tested nearest first and only one can match per call. With E the
                    // expiry day and d today: d + 1 > E is the expiry day itself, d + 7 > E is 1
                    // to 6 days before, then 7 to 29, 30 to 59 and, with >=, 60 to 90 days before.
                    // Example: E = 200, d = 195 fails the first test and matches the 7-day tier.
                    if (currectDay + 1 > expiredDay) {
                        // When this tier's flag is already set nothing shows, even if a farther
                        // tier was never shown.
                        if (!sharedPref.getBoolean("day_1", false)) {
                            isNotify = true;
                            editor.putBoolean("day_1", true);
                            editor.commit();
                        }
                    } else if (currectDay + 7 > expiredDay) {
                        if (!sharedPref.getBoolean("day_7", false)) {
                            isNotify = true;
                            editor.putBoolean("day_7", true);
                            editor.commit();
                        }
                    } else if (currectDay + 30 > expiredDay) {
                        if (!sharedPref.getBoolean("day_30", false)) {
                            isNotify = true;
                            editor.putBoolean("day_30", true);
                            editor.commit();
                        }
                    } else if (currectDay + 60 > expiredDay) {
                        if (!sharedPref.getBoolean("day_60", false)) {
                            isNotify = true;
                            editor.putBoolean("day_60", true);
                            editor.commit();
                        }
                    } else if (currectDay + 90 >= expiredDay) {
                        if (!sharedPref.getBoolean("day_90", false)) {
                            isNotify = true;
                            editor.putBoolean("day_90", true);
                            editor.commit();
                        }
                    }
                }
            }
        }
        if (isNotify) {
            // The dialog is built once per instance. Before expiry it is non-cancelable and its
            // button only dismisses it; after expiry the button is hidden and cancelling the
            // dialog finishes the activity.
            if (mSunsetDialog == null) {
                mSunsetDialog = new AcerStyleDialog(this, "Sunset alert", 1);
                mSunsetDialog.setExpiredStatus(mIsExpired);
                mSunsetDialog.show();
                mSunsetDialog.setText(R.string.sunset_dialog_title);
                String appName = this.getApplicationContext().getString(R.string.app_name);
                mSunsetDialog.setSunsetContent(appName, SUNSET_DAY);
                Button okBtn = (Button)mSunsetDialog.findViewById(R.id.dialog_body_button_ok);
                if (!mIsExpired) {
                    mSunsetDialog.setCancelable(false);
                    okBtn.setText(R.string.sunset_dialog_button);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSunsetDialog.dismiss();
                        }
                    });
                } else {
                    okBtn.setVisibility(View.INVISIBLE);
                    mSunsetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }
            // Re-shows an existing dialog that was dismissed; a freshly built one is already
            // showing.
            if (!mSunsetDialog.isShowing()) {
                mSunsetDialog.show();
            }
        }
    }

    /**
     * Call back listener to receive event notification from CCDI, when
     * a notification comes, implement the notification to do the
     * corresponding action.
     */
    CcdiClient.OnEventCallbackListener mEventCallbackListener =
            new CcdiClient.OnEventCallbackListener() {

                @Override
                public void onUserSessionChange(UserSession userSession) throws RemoteException {
                    L.i(LOG_TAG, "onUserSessionChange: " + userSession.getReason());
                    // Reason 3 starts the unlink screen from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK because that context is not an activity; other
                    // reasons are only logged.
                    if (userSession.getReason() == 3) {
                        // acerid has been unlinked, logout
                        Intent i = new Intent();
                        i.setClassName(getApplication().getPackageName(), UnlinkDialogLikeActivity.class.getName());
                        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplication().startActivity(i);
                    }
                }

                // The remaining callbacks are required by the interface and do nothing here.
                @Override
                public void onDeviceConnectionChange(long guid, int connectionReason,
                        int reason) throws RemoteException {
                }

                @Override
                public void onDeviceStatusChange(long guid, int changeReason)
                        throws RemoteException {
                }

                @Override
                public void onCloudFilesContentChange() throws RemoteException {
                }

                @Override
                public void onDriveConnectionChange(long guid, int connectionReason,
                        int reason) throws RemoteException {
                }

                @Override
                public void onDriveStatusChange(long guid, int changeReason)
                        throws RemoteException {
                }

                @Override
                public void onDriveContentChange(long dirID) throws RemoteException {
                }

                @Override
                public void onSyncStatusChange(int action, int result)
                        throws RemoteException {
                }

                @Override
                public void onFindSdkUpdate(int newVersion) throws RemoteException {
                }

                @Override
                public void onAppUpgradeStatusChange(String titleID) throws RemoteException {
                }

                @Override
                public void onSsoFailed(int statusCode)
                        throws RemoteException {
                }

                @Override
                public void onReceiveEndpointMessage(String message) throws RemoteException {
                }

                @Override
                public void onRouteTypeChange(long guid, int routeType) throws RemoteException {

                }
            };
}
