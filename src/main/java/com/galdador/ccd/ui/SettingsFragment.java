/*
 * Builds and runs a settings screen as a list of rows, using the first cloud account found on the
 * device. onCreateView fills mAuthList with AuthorityItem rows: toggle rows (TYPE_AUTH) and plain
 * setting rows (TYPE_SETTING). SyncItemAdapter draws the rows from that list, and the item-click
 * listener picks an action from each row's type and id. onStart registers a receiver for the
 * PicStream service broadcasts and asks that service for its status, and onStop unregisters it.
 * The mobile-sync toggle is applied at once when the CCDI client is ready; otherwise an AsyncTask
 * waits for the client and then applies it.
 */
package com.galdador.ccd.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.ccd.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.service.PicStreamControlService;
import com.galdador.ccd.ui.SoftwareUpdateActivity;
import com.galdador.ccd.util.CcdSdkDefines;
import com.galdador.ccd.util.ClearfiAppInfo;
import com.galdador.aop.util.ProductUtils;
import com.galdador.ccd.R;
import com.galdador.ccd.util.Utility;

import java.util.ArrayList;

/**
 * The host activity is cast to SettingsDashboardActivity in several places, so any other host
 * throws ClassCastException as soon as onCreateView runs.
 */
public class SettingsFragment extends Fragment {
    private final String TAG = "SettingsFragment";

    private SyncItemAdapter mAdapter;
    private ListView mListView;

    /**
     * Rows in on-screen order; an adapter position is an index into this list, and the click
     * listener looks rows up by that index.
     */
    private ArrayList<AuthorityItem> mAuthList;
    private Activity mAttachedActivity;
    private Account mAccount;
    /**
     * All accounts are fetched, but only element 0 is kept, in mAccount.
     */
    private Account mAccountList[];

    /**
     * When true, tablet layouts are used and the account and help rows are left out of the list.
     */
    private boolean mUsingDualPanel;

    private Button mButtonDone;

    private CcdiClient mCcdiClient;

    /**
     * Non-null while a deferred mobile-sync toggle is pending; taps on that row are ignored until
     * onPostExecute sets it back to null.
     */
    private UpdateUseMobileNetworkAsync mUpdateUseMobileNetworkAsync = null;
    /**
     * Read from the host intent, default true; when false, the update, version, help and contact
     * rows are not built, and the Done path finishes the host after it opens the update screen.
     */
    boolean mNeedSettings = true;
    private PicStreamServiceReceiver mReceiver = null;

    /**
     * Row layout used by the adapter; onCreateView swaps in the tablet variant before setupUI
     * creates the adapter.
     */
    private int mLayoutItem = R.layout.controlpanel_item;

    /**
     * Values stored in AuthorityItem.id and switched on by the click listener; they are row
     * identities, not list positions.
     */
    private static final int AUTH_ITEM_ACCOUNT_ID = 0;
    private static final int AUTH_ITEM_CHECK_UPDATE_ID = 1;
    private static final int AUTH_ITEM_VERSION_ID = 2;
    private static final int AUTH_ITEM_HELP_ID = 3;
    private static final int AUTH_ITEM_CONTACT_US = 4;
    private static final int AUTH_ITEM_REGISTRATION_ID = 5;
    private static final int AUTH_ITEM_PICSTREAM_ID = 6;
    private static final int AUTH_ITEM_MOBILE_SYNC_ID = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAttachedActivity = getActivity();

        mCcdiClient = ((SettingsDashboardActivity) mAttachedActivity).getCcdiClient();
        mUsingDualPanel = ((SettingsDashboardActivity) mAttachedActivity).isUsingDualPanel();

        // The tablet layout must also hold a ListView with id listview, because setupUI looks it
        // up in either layout.
        int layout = (mUsingDualPanel) ? R.layout.settings_fragment_tablet : R.layout.settings_fragment;
        View v = inflater.inflate(layout, container, false);
        if(mUsingDualPanel) {
            mLayoutItem = R.layout.controlpanel_item_tablet;
        }

        mNeedSettings = mAttachedActivity.getIntent().getBooleanExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_NEED_SETTINS", true);
        mAccountList = Utility.getAcerCloudAccounts(mAttachedActivity);

        // With no account, no list or adapter is built and the host activity is finished instead.
        if (mAccountList != null && mAccountList.length > 0){
            mAccount = mAccountList[0];
            // Authority rows are added before settings rows, which sets the display order; e.g. a
            // phone with the permission and a device id, with mNeedSettings true, shows account,
            // mobile sync, check updates, version, help, contact us at positions 0 to 5.
            createNewList();
            prepareAuthorityList();
            if(mNeedSettings) {
                prepareSettingsList();
            }
            setupUI(v);
        } else {
            mAttachedActivity.finish();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is created and registered once per start; onStop unregisters it and resets
        // the field, so registrations stay paired.
        if (mReceiver == null) {
            mReceiver = new PicStreamServiceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.ccd.broadcast.RESULT_FAILED");
            filter.addAction("com.galdador.ccd.broadcast.RESULT_RUNNING");
            filter.addAction("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL");
            filter.addAction("com.galdador.ccd.broadcast.STATE_IDLE");
            filter.addAction("com.galdador.ccd.broadcast.STATE_RUNNING");
            filter.addAction("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED");
            filter.addAction("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE");
            mAttachedActivity.registerReceiver(mReceiver, filter);
        }

        // Only when signed in: the status request goes to the PicStream service, whose replies
        // come back as broadcasts handled by PicStreamServiceReceiver.
        if (Utility.isAcerCloudSignedIn(getActivity()))
        {
            Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
            intent.setPackage("com.galdador.c5photo");
            intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamControlService.ACTION_GET_STATUS);
            mAttachedActivity.startService(intent);

            AuthorityItem picstream_item = getPicStreamAuthItem();
            if(picstream_item != null) {
                updatePicStreamChecked(picstream_item);
            }

            // Keeps a single registration row in step with device state: it is removed once the
            // device is registered with no retry pending, and otherwise added only if missing, so
            // repeated onStart calls add no duplicates; a new row goes at the end of the list.
            if (CcdSdkDefines.isAcerDevice() && !ProductUtils.isAcerRegistrationExist(getActivity().getApplicationContext()))
            {
                AuthorityItem item = getRegistrationAuthItem();
                if (ProductUtils.isDeviceRegistered(getActivity())
                    && !ProductUtils.isDeviceRegisterRetry(getActivity())
                    )
                {
                    if(item != null) {
                        mAuthList.remove(item);
                    }
                } else if( item == null) {
                    item = new AuthorityItem();
                    item.type = AuthorityItem.TYPE_SETTING;
                    item.id = AUTH_ITEM_REGISTRATION_ID;
                    item.label = getString(R.string.settings_category_product_registration);
                    item.summary = getString(R.string.settings_category_product_registration_summary);
                    mAuthList.add(item);
                }

                // Redraws the visible rows so that an added or removed registration row shows.
                mListView.invalidateViews();
            }
        }
    }

    @Override
    public void onStop () {
        if (mReceiver != null) {
            mAttachedActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Leaves mAuthList as a new, empty list whether or not one existed before.
     */
    private void createNewList() {
        if (mAuthList != null) {
            mAuthList.clear();
        }

        mAuthList = new ArrayList<AuthorityItem>();
    }

    private void prepareAuthorityList() {
        AuthorityItem item;

        if(!mUsingDualPanel) {
            //Acer ID
            item = new AuthorityItem();
            item.id = AUTH_ITEM_ACCOUNT_ID;
            item.type = AuthorityItem.TYPE_SETTING;
            item.label = getString(R.string.settings_category_acer_id);
            item.summary = mAccount.name;
            mAuthList.add(item);
        }

        // getDeviceId needs READ_PHONE_STATE; without the permission, or when the id is null, no
        // mobile-sync row is built. The id is only tested for presence and is not stored.
        int hasPhoneStatePermission = ContextCompat.checkSelfPermission(mAttachedActivity, android.Manifest.permission.READ_PHONE_STATE);
        if (hasPhoneStatePermission == PackageManager.PERMISSION_GRANTED){
            String DeviceId = null;
            //Mobile Sync
            TelephonyManager telephonyManager = (TelephonyManager) mAttachedActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                DeviceId = telephonyManager.getDeviceId();

            if(DeviceId != null){
                item = new AuthorityItem();
                item.id = AUTH_ITEM_MOBILE_SYNC_ID;
                item.type = AuthorityItem.TYPE_AUTH;
                item.label = getString(R.string.pref_sync_mobile_sync_title);
                // A null auth is what sends a click on this TYPE_AUTH row to the mobile-network
                // toggle branch.
                item.auth = null;
                item.waiting = false;
                item.summary = getString(R.string.pref_sync_mobile_sync_summery);
                // Sets the initial check state from the saved preference before the row is added.
                updateMobileNetworkChecked(item);
                mAuthList.add(item);
            }
        }
    }

    /**
     * Derives the PicStream check state from auto-sync, the stored switch key and the switch
     * value. If auto-sync is on but no key is stored, the row shows waiting and the service is
     * asked for the subscription, whose answer comes back as RESULT_SUBSCRIBED. If sync and switch
     * are both on, the row is checked. In every other case it stays unchecked; e.g. synced=true,
     * key=true, subscribed=false gives false.
     */
    private void updatePicStreamChecked(AuthorityItem item) {
        item.checked = false;
        boolean synced = isSynced(item.auth);
        boolean hasPicStreamKey = Utility.hasCameraRollSwitchKey(mAttachedActivity);
        boolean subscribed = Utility.getCameraRollSwitch(mAttachedActivity);
        Log.i(TAG,"synced = " + synced + " , hasPicStreamKey = " + hasPicStreamKey + " , subscribed = " + subscribed);

        if (synced && !hasPicStreamKey) {
            item.waiting = true;
            // Let the PicStream service do the check first.
            Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
            intent.setPackage("com.galdador.c5photo");
            intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamControlService.ACTION_GET_SUBSCRIBED);
            mAttachedActivity.startService(intent);
        } else if (synced && subscribed) {
            item.checked = true;
        }

        return;
    }

    /**
     * On first use the preference is created as false, so the row starts unchecked; after that the
     * row mirrors the stored value.
     */
    private void updateMobileNetworkChecked(AuthorityItem item) {
        if(! Utility.hasMobileNetworkSyncing(mAttachedActivity)) {
            Utility.setMobileNetworkSyncing(mAttachedActivity, false);
        }
        item.checked = Utility.getMobileNetworkSyncing(mAttachedActivity);
        return;
    }

    /**
     * Appends the non-toggle rows after the authority rows; the contact row has no summary, so its
     * description is empty.
     */
    private void prepareSettingsList() {
        AuthorityItem item;

        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.id = AUTH_ITEM_CHECK_UPDATE_ID;
        item.label = getString(R.string.controlpanel_check_updates);
        item.summary = getString(R.string.controlpanel_check_updates_summary);
        mAuthList.add(item);

        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.id = AUTH_ITEM_VERSION_ID;
        item.label = getString(R.string.update_version);
        item.summary = Utility.getVersionName(mAttachedActivity);
        mAuthList.add(item);

        //Help
        if (!mUsingDualPanel) {
            item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.id = AUTH_ITEM_HELP_ID;
            item.label = getString(R.string.settings_category_help);
            // The app name fills the placeholder in the help summary string.
            item.summary = getString(R.string.settings_category_help_summary, getString(R.string.app_name));
            mAuthList.add(item);
        }

        //Contact Us
        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.id = AUTH_ITEM_CONTACT_US;
        item.label = getString(R.string.contact_us);
        mAuthList.add(item);
        return ;
    }

    /**
     * Must run after the list is filled; the adapter reads mAuthList on each call, so later list
     * changes need only a redraw or a notify.
     */
    private void setupUI(View ContainerView) {
        mListView = (ListView)ContainerView.findViewById(R.id.listview);
        mAdapter = new SyncItemAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mListViewClickListener);
    }

    /**
     * One list row. type picks how it is drawn and handled; it defaults to TYPE_AUTH, so a row
     * built without setting type is drawn as a checkbox toggle.
     */
    private class AuthorityItem {
        public final static int TYPE_TITLE = 18;
        public final static int TYPE_AUTH = 19;
        public final static int TYPE_SETTING = 20;

        public int id;
        public int type = TYPE_AUTH;
        public String label;
        public String auth;
        public boolean checked;
        public boolean waiting;
        public String summary;
    }

    private class SyncItemAdapter extends BaseAdapter {
        /**
         * Built from the host activity when setupUI creates the adapter, so mAttachedActivity must
         * already be set.
         */
        private final LayoutInflater mInflater = (LayoutInflater)mAttachedActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // A null list counts as empty rather than throwing.
            return (mAuthList==null)?0:mAuthList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions past the end instead of throwing.
            return (mAuthList!=null)&&(position<mAuthList.size())?mAuthList.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change when the registration row is added or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mAuthList!=null)
            {
                if(position < mAuthList.size()) {
                    // convertView is recycled; a view last used for a toggle row still has its
                    // checkbox visible, which is why both icons are hidden before each bind.
                    if(convertView == null) {
                        convertView = mInflater.inflate(mLayoutItem, null);
                    }

                    TextView labelText = (TextView)convertView.findViewById(R.id.text_name);
                    TextView descriptionText = (TextView)convertView.findViewById(R.id.text_description);
                    ImageView checkbox = (ImageView)convertView.findViewById(R.id.img_check_box);
                    ImageView waitingIcon = (ImageView)convertView.findViewById(R.id.progress_waiting);
                    checkbox.setVisibility(View.GONE);
                    waitingIcon.setVisibility(View.GONE);

                    AuthorityItem item = mAuthList.get(position);
                    // A null entry is drawn as a blank row.
                    if(item == null) {
                        labelText.setText("");
                        descriptionText.setText("");
                    } else {
                        labelText.setText(item.label);
                        descriptionText.setText(item.summary);
                        // Only toggle rows show the checkbox and progress icon; while waiting the
                        // row is disabled, so further taps are blocked until a result clears
                        // waiting.
                        if(item.type == AuthorityItem.TYPE_AUTH) {
                            Utility.showProgressbar(waitingIcon, item.waiting);
                            checkbox.setVisibility(View.VISIBLE);
                            if(item.checked) {
                                checkbox.setImageResource(R.drawable.aop_btn_check_on);
                            } else {
                                checkbox.setImageResource(R.drawable.aop_btn_check_off);
                            }
                            convertView.setEnabled(!item.waiting);
                        }
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Checks for companion packages that are not installed; if there are none it opens the
     * account's sync settings, otherwise it opens SoftwareUpdateActivity with that list. The
     * cancel option follows mNeedSettings.
     */
    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<ClearfiAppInfo> list = Utility.getNotIntalledPackageList(mAttachedActivity, null, "com.galdador.ccd");
            // A null list and an empty list are treated alike: nothing to install.
            if (list == null || list.size() == 0)
            {
                if (mAccount == null)
                    Log.e(TAG, "An unexpected error has occurred, the current account information is lost!");

                Utility.launchAcerCloudSyncSettings(mAttachedActivity, mAccount);
            }
            else
            {
                Intent intent = new Intent(mAttachedActivity, SoftwareUpdateActivity.class);
                intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.galdador.ccd");
                intent.putExtra("com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST", list);
                intent.putExtra("com.galdador.ccd.extra.UPDATE_SHOW_CANCEL", mNeedSettings);
                intent.putExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", true);
                intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", "0000000602000001");
                startActivity(intent);

                // When launched without settings the host is finished, so the update screen
                // replaces it rather than stacking over it.
                if(!mNeedSettings)
                {
                    Log.i(TAG, "perform finish()");
                    mAttachedActivity.finish();
                }
            }
        }
    };

    /**
     * arg2 is the clicked position, checked against the list size before use.
     */
    private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if ((mAuthList != null) && (arg2<mAuthList.size())) {
                AuthorityItem item = mAuthList.get(arg2);
                if (item != null) {
                    switch (item.type) {
                        case AuthorityItem.TYPE_SETTING:
                            switch (item.id) {
                                case AUTH_ITEM_ACCOUNT_ID:
                                    ((SettingsDashboardActivity) mAttachedActivity).showItem(SettingsDashboardActivity.ACCOUNT_FRAGMENT);
                                    break;

                                case AUTH_ITEM_CHECK_UPDATE_ID:
                                    // Updates are checked only when isSyncMode returns true for
                                    // the current client; otherwise the tap does nothing.
                                    if (Utility.isSyncMode(mAttachedActivity, mCcdiClient))
                                        goToCheckUpdates();
                                    break;

                                case AUTH_ITEM_HELP_ID:
                                    ((SettingsDashboardActivity) mAttachedActivity).showItem(SettingsDashboardActivity.HELP_FRAGMENT);
                                    break;

                                case AUTH_ITEM_CONTACT_US:
                                    ((SettingsDashboardActivity) mAttachedActivity).showItem(SettingsDashboardActivity.CONTACT_US_FRAGMENT);
                                    break;

                                case AUTH_ITEM_REGISTRATION_ID: {
                                    Intent intent = new Intent(getActivity(), RegisterDeviceActivity.class);
                                    startActivity(intent);
                                    break;
                                }

                                default:
                                    break;
                            }
                            break;

                        // Only toggle rows with a null auth react here; after this case control
                        // reaches default, which only breaks.
                        case AuthorityItem.TYPE_AUTH:
                            //check ccdiclient status
                            if (item.auth == null) {
                                SettingsDashboardActivity activity = ((SettingsDashboardActivity) mAttachedActivity);
                                L.i(TAG, "updateUseMobileNetwork, is ccd bound " + mCcdiClient.isBound());
                                L.i(TAG, "updateUseMobileNetwork, is ccd ready " + activity.mIsCcdiclientReady);
                                // When CCDI is ready, the toggle is applied at once. The
                                // preference is saved before CCD is told, so if
                                // updateUseMobileNetwork throws, the row and the saved value are
                                // flipped back.
                                if (activity.mIsCcdiclientReady && mCcdiClient.isBound()) {
                                    item.checked = !item.checked;
                                    Utility.setMobileNetworkSyncing(mAttachedActivity, item.checked);
                                    try {
                                        mCcdiClient.updateUseMobileNetwork(item.checked);
                                    } catch (AcerCloudException e) {
                                        e.printStackTrace();
                                        item.checked = !item.checked;
                                        Utility.setMobileNetworkSyncing(mAttachedActivity, item.checked);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    L.i(TAG, "Ccdiclient is not ready, update mobile network async");
                                    // A tap while a deferred update is pending does nothing.
                                    if (mUpdateUseMobileNetworkAsync == null) {
                                        mUpdateUseMobileNetworkAsync = new UpdateUseMobileNetworkAsync();
                                        mUpdateUseMobileNetworkAsync.execute();
                                    }
                                }
                            }

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Whether the system auto-syncs the given authority for the current account, as reported by
     * ContentResolver.getSyncAutomatically.
     */
    private boolean isSynced(String auth) {
        return ContentResolver.getSyncAutomatically(mAccount, auth);
    }

    /**
     * Runs the same Done logic as the button; that listener does not read the view it is passed.
     */
    private void goToCheckUpdates() {
        mDoneClickListener.onClick(mButtonDone);
    }

    /**
     * Linear search by id; returns the first matching row, or null when the list is null or has no
     * such row.
     */
    private AuthorityItem getPicStreamAuthItem() {
        AuthorityItem item = null;

        if (mAuthList == null)
            return item;

        for (AuthorityItem i: mAuthList) {
            if ((i != null) && (i.id == AUTH_ITEM_PICSTREAM_ID)) {
                item = i;
                break;
            }
        }

        return item;
    }

    /**
     * Same search as getPicStreamAuthItem, keyed on the registration id.
     */
    private AuthorityItem getRegistrationAuthItem() {
        AuthorityItem item = null;

        if (mAuthList == null)
            return item;

        for (AuthorityItem i : mAuthList) {
            if ((i != null) && (i.id == AUTH_ITEM_REGISTRATION_ID)) {
                item = i;
                break;
            }
        }

        return item;
    }

    /**
     * Turns PicStream service broadcasts into row state. Failure and idle clear waiting, running
     * states set waiting, and RESULT_RUNNING also unchecks. RESULT_SUCCESSFUL keeps the current
     * check when the extra is missing, while RESULT_SUBSCRIBED falls back to false.
     * PERFORMSYNC_DONE recomputes the state through updatePicStreamChecked.
     */
    private class PicStreamServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                L.e(TAG, "error: intent is null.");

            String action = intent.getAction();
            if (action == null)
                L.e(TAG, "error: getAction is invalid.");

            L.i(TAG, "action = " + action);

            // Without a PicStream row the broadcast is dropped and nothing is redrawn.
            AuthorityItem item = getPicStreamAuthItem();
            if (item == null) {
                L.w(TAG, "error: cannot get the PicStream item, perhaps not yet ready");
                return;
            }

            if (action.equals("com.galdador.ccd.broadcast.RESULT_FAILED")) {
                item.waiting = false;

            } else if (action.equals("com.galdador.ccd.broadcast.RESULT_RUNNING")) {
                item.checked  = false;
                item.waiting  = true;

            } else if (action.equals("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL")) {
                item.checked  = intent.getBooleanExtra("com.galdador.ccd.extra.ACTION_RESULT", item.checked);
                item.waiting  = false;

            } else if (action.equals("com.galdador.ccd.broadcast.STATE_IDLE")) {
                item.waiting = false;

            } else if (action.equals("com.galdador.ccd.broadcast.STATE_RUNNING")) {
                item.waiting = true;

            } else if (action.equals("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED")) {
                item.waiting  = false;
                item.checked = intent.getBooleanExtra("com.galdador.ccd.extra.ACTION_RESULT", false);
                L.i(TAG, "result = " + item.checked);

            } else if (action.equals("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE")) {
                updatePicStreamChecked(item);
            }

            // Redraws the visible rows so the new waiting and check state shows.
            mListView.invalidateViews();
        }
    }

    /**
     * Defers the mobile-sync toggle until the CCDI client is usable. onPreExecute and
     * onPostExecute run on the UI thread, and only doInBackground runs on a worker thread. An
     * AsyncTask instance runs only once, so each deferred tap needs a new task.
     */
    private class UpdateUseMobileNetworkAsync extends AsyncTask<Bundle, Void, Integer>{
        AuthorityItem mAuthorityItem;

        @Override
        protected void onPreExecute() {
            // The loop does not stop at the first match, so the last row with the mobile-sync id
            // is used.
            for (AuthorityItem item : mAuthList) {
                if (item.id == AUTH_ITEM_MOBILE_SYNC_ID) {
                    mAuthorityItem = item;
                }
            }

            // Shows the spinner and disables the row while the task waits.
            mAuthorityItem.waiting = true;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Bundle... params) {
            L.i(TAG, "Waiting for ccdiclient is ready");
            SettingsDashboardActivity activity = ((SettingsDashboardActivity) mAttachedActivity);
            // Busy-wait until the CCDI client is ready and bound.
            while (!(activity.mIsCcdiclientReady && mCcdiClient.isBound())){

            }

            // The result is not used; onPostExecute only needs the wait to have ended.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            L.i(TAG, "Start update MobileNetworkSyncing");
            // Same flip, save and roll-back on exception as the direct path in the click listener.
            mAuthorityItem.checked = !mAuthorityItem.checked;
            Utility.setMobileNetworkSyncing(mAttachedActivity, mAuthorityItem.checked);
            try {
                mCcdiClient.updateUseMobileNetwork(mAuthorityItem.checked);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                mAuthorityItem.checked = !mAuthorityItem.checked;
                Utility.setMobileNetworkSyncing(mAttachedActivity, mAuthorityItem.checked);
            }
            mAuthorityItem.waiting = false;
            mAdapter.notifyDataSetChanged();
            // Clearing the field lets the next tap start a new task.
            mUpdateUseMobileNetworkAsync = null;
        }
    }
}
