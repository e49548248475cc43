/*
 * Shows a five-page swipeable tutorial whose first page also holds two sync options: a PicStream
 * toggle handled through PicStreamControlService and a mobile-network-sync toggle stored through
 * Utility. onCreate restores the waiting flag and the page index, builds the two AuthorityItem
 * rows, then sets up the pager. When the adapter inflates page 0, it calls back into
 * setupSynSettinsUI to bind the check images. Between onStart and onStop a receiver listens for
 * the service's state and result broadcasts, updates the PicStream row and redraws the check
 * images and the progress indicator. The Next button moves forward one page, and on the last page
 * it acts like Back.
 */
package com.galdador.ccd.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.galdador.ccd.R;
import com.galdador.ccd.service.PicStreamControlService;
import com.galdador.ccd.debug.L;
import com.galdador.ccd.util.Utility;

import java.util.ArrayList;

public class TutorialActivity extends Activity{

	/**
	 * Lets the pager adapter cast back to TutorialActivity and call setupSynSettinsUI; it is set
	 * to this in onCreate.
	 */
	public Activity mContext;//for page adapter
	private final String TAG = "TutorialActivity";

	/**
	 * Page layouts in display order. The length of this array is the adapter's page count, so the
	 * Next button's last-page test follows any change to it. Index 0 must stay the page with the
	 * sync options, because PAGE_PICSTREAM is 0.
	 */
	private final int[] mPageLayouts = { 
			R.layout.page_item_picstream,
			R.layout.page_item_docs,
			R.layout.page_item_remotefiles,
			R.layout.page_item_mediasharing,
			R.layout.page_item_signin
	};
	private ViewPager mViewPager;
    private final int PAGE_PICSTREAM = 0;

    private static final String PICSTREAM_LABEL = "PicStream";
    /**
     * Indices into mAuthList that match the order of the adds in prepareAuthorityList; if those
     * adds are reordered, every lookup by index picks the wrong row.
     */
    private final int AUITEM_PICSTREAM = 0;
    private final int AUITEM_NETSYNC = AUITEM_PICSTREAM + 1;

  //for account/sync/picstream control
    private Account mAccount;
    private ArrayList<AuthorityItem> mAuthList;
    /**
     * True while a PicStream service request is pending; it is saved across restarts and controls
     * the progress indicator in updateSynSettinsUI.
     */
    private boolean mPicStreamWaiting = false;

    /**
     * Holds the last DOWN, UP or SCROLL action seen by the pager touch listener; it is -1 until
     * the first such event.
     */
    private int mPrevPageTouchAction = -1;
    private int mLastExitPageIndex = 0;
    private final String LAST_PAGE_INDEX = "PageLastIndex";

    /**
     * Non-null only between onStart and onStop, so each registration has exactly one matching
     * unregister.
     */
    private PicStreamServiceReceiver mReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tutorial_activity);

		//Get back the picstream waiting state
        if (null != savedInstanceState){
            mPicStreamWaiting = savedInstanceState.getBoolean(PICSTREAM_LABEL ,false);
            Log.d(TAG , "last picstream state "+ mPicStreamWaiting);
            mLastExitPageIndex = savedInstanceState.getInt(LAST_PAGE_INDEX , 0);
            Log.d(TAG , " last page index was " + mLastExitPageIndex );
        }
		mContext = this;
		// The list is built before setupUI, so the check listeners bound on page 0 find both rows
		// at AUITEM_PICSTREAM and AUITEM_NETSYNC.
		createNewList();
		prepareAuthorityList();
        setupUI();
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.d(TAG , "onStart() ");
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
            registerReceiver(mReceiver, filter);
        }
        // Re-reads both settings each time the activity becomes visible and then redraws; the null
        // argument keeps the saved waiting flag as it is.
        updatePicStreamChecked(mAuthList.get(AUITEM_PICSTREAM));
        updateMobileNetworkChecked(mAuthList.get(AUITEM_NETSYNC));
        updateSynSettinsUI(null);

	}

	@Override
	protected void onStop(){
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
		super.onStop();
	}

	//Keep the picstream waiting state and the current page across restarts
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG , "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean(PICSTREAM_LABEL , mPicStreamWaiting);
        // Saved so onCreate can restore the page; 0 if the pager was never created.
        outState.putInt(LAST_PAGE_INDEX, mViewPager == null? 0 : mViewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        // Defaults to 1 when the extra is absent, and then Back only finishes; any other value,
        // such as 2, opens EntryDashboardActivity before finishing.
        int endsBefore = 1;
        if (getIntent().hasExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE")) {
            endsBefore = getIntent().getExtras().getInt("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE");
            Log.d(TAG , "Ends before " + endsBefore);
        }
        if (1 != endsBefore) {
            Intent i = new Intent(this, EntryDashboardActivity.class);
            startActivity(i);
        }
        finish();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Creates the adapter over mPageLayouts, installs the touch filter, restores the saved page
	 * and wires the Next button.
	 */
	private void setupUI(){

		mViewPager = (ViewPager) findViewById(R.id.PagerFlipper);
		SimplePagerAdapter pageAdapter = new SimplePagerAdapter(mPageLayouts, this, mPageLayouts.length);
		mViewPager.setAdapter(pageAdapter);
		mViewPager.setOnTouchListener(mOnPageTouchListener);
		mViewPager.setCurrentItem(mLastExitPageIndex);
        Button buttonNext = (Button)findViewById(R.id.btn_next_page);
        buttonNext.setOnClickListener(mButtonClickListener);
	}

	/**
	 * Views cached from page 0, null until the adapter inflates that page; the two flags below are
	 * what the check images show.
	 */
	private ImageView mOptionPicStream;
	private ImageView mOptionNetSync;
	private ImageView mProgressSetPicStream;
	private boolean mPicSyncChecked = false;
	private boolean mNetSyncChecked = false;
	/**
	 * Runs each time page 0 is instantiated, so the cached views always point at the most recently
	 * inflated page. A click on the PicStream row is handled as a click on the PicStream check
	 * box.
	 */
	private void setupSynSettinsUI(View picStreamCheckBox, View netSyncCheckBox,
            View picStreamRow, View netSyncRow, View progressBar){
	    Log.d(TAG , "setup items Syn Settings");
	    mOptionPicStream = (ImageView)picStreamCheckBox;
	    mOptionNetSync = (ImageView)netSyncCheckBox;
	    mProgressSetPicStream = (ImageView)progressBar;
	    updateSynSettinsUI(null);
		mOptionPicStream.setOnClickListener(mOnCheckClickListener);
		mOptionNetSync.setOnClickListener(mOnCheckClickListener);
		picStreamRow.setOnClickListener(mOnCheckClickListener);
		//Check if this device has telephony or not
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		//Hide the mobile sync option when there is no device id
		if (tm != null && tm.getDeviceId() == null){
		    // The network row is hidden only when telephony exists but reports no device id; if
		    // the service is null the row stays visible and clickable.
		    netSyncRow.setVisibility(View.GONE);
		}
		else{
	        netSyncRow.setOnClickListener(mOnCheckClickListener);
		}
	}

	/**
	 * Redraws both check images from mPicSyncChecked and mNetSyncChecked and shows or hides the
	 * progress indicator; passing an item first copies its waiting flag into mPicStreamWaiting.
	 */
	private void updateSynSettinsUI(AuthorityItem item){
	    if (null == mOptionPicStream || null == mOptionNetSync){
	        return;
	    }
	    Log.d(TAG , "update vision of items Syn Settings");
        mOptionPicStream.setImageResource(mPicSyncChecked?R.drawable.btn_check_on : R.drawable.btn_check_off);
        mOptionNetSync.setImageResource(mNetSyncChecked?R.drawable.btn_check_on : R.drawable.btn_check_off);

        /*
         * mPicStreamWaiting may differ from item.waiting;
         * without an item the saved waiting state is kept
         */
        if (null != item){
            mPicStreamWaiting = item.waiting;
        }
        Log.d(TAG , "pic stream waiting " + mPicStreamWaiting);
        Utility.showProgressbar(mProgressSetPicStream, mPicStreamWaiting);
	}

	/**
	 * Returns nothing. It resets item.checked and mPicSyncChecked, and sets both only when synced
	 * and subscribed.
	 */
	private void updatePicStreamChecked(AuthorityItem item){
        // Both start false, so a pending query or an unsynced authority leaves the box unchecked.
        item.checked = false;
        mPicSyncChecked = false;
        boolean synced = isSynced(item.auth);
        boolean hasSwitchKey = Utility.hasCameraRollSwitchKey(this);
        boolean subscribed = Utility.getCameraRollSwitch(this);

        Log.i(TAG, "synced = " + synced + " , hasPicStreamKey = " + hasSwitchKey
                 + " , subscribed = " + subscribed);

        // Without a stored switch key, ask the service to check the subscription and wait for its status.
        if (synced && !hasSwitchKey){
            // The receiver's RESULT_SUBSCRIBED branch is what clears waiting and sets checked from
            // the ACTION_RESULT extra.
            item.waiting = true;
            Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
            intent.setClass(this, PicStreamControlService.class);
            intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamControlService.ACTION_GET_SUBSCRIBED);
            startService(intent);
        } else if (synced && subscribed) {
            // Only this branch redraws here; in the other cases the caller's own redraw shows the
            // cleared state.
            item.checked = true;
  	      	mPicSyncChecked = item.checked;
            updateSynSettinsUI(item);
        }
	}

    /**
     * Makes sure a stored value exists, defaulting it to false, then copies it into the item and
     * mNetSyncChecked; it does not redraw.
     */
    private void updateMobileNetworkChecked(AuthorityItem item) {

        //Default to off when no value has been stored yet
        if (!Utility.hasMobileNetworkSyncing(this)) {
            Utility.setMobileNetworkSyncing(this , false);
        }

        item.checked = Utility.getMobileNetworkSyncing(this);
        mNetSyncChecked = item.checked;
    }

    private boolean isSynced(String auth){
		// Asks whether automatic sync is enabled for this authority on mAccount.
		return ContentResolver.getSyncAutomatically(mAccount, auth);
	}

	private class AuthorityItem {
		public static final int TYPE_TITLE = 18;
		public static final int TYPE_AUTH = 19;
		public static final int TYPE_SETTING = 20;
		public int type = TYPE_AUTH;
		public String label;
		public String auth;
		public boolean checked = false;
		@SuppressWarnings("unused")
        public int settingId;
		public String summary;
        /*
         * Updated from the service broadcasts
         * Ex: checked = false and waiting = true while syncing
         *     checked = true and waiting = false when subscribing succeeded
         */
        public boolean waiting = false;
	}

	/**
	 * Builds the two rows in AUITEM order. The PicStream row is recognised by its authority
	 * string, and the mobile-network row by its null auth, which the click listener relies on.
	 * updatePicStreamChecked may start a subscription query here, while the views are still null,
	 * so its redraw returns early.
	 */
	private void prepareAuthorityList(){
		AuthorityItem item = new AuthorityItem();
		item.type = AuthorityItem.TYPE_AUTH;
		item.auth = "com.galdador.android.camerarollstream";
		item.label = getString(R.string.pref_sync_picstream_title);
		item.waiting = false;
		item.summary = getString(R.string.pref_sync_picstream_summary);
		updatePicStreamChecked(item);
		mAuthList.add(item);

		item = new AuthorityItem();
		item.type = AuthorityItem.TYPE_AUTH;
		item.label = getString(R.string.pref_sync_mobile_sync_title);
		item.auth = null;
		item.waiting = false;
		item.summary = getString(R.string.pref_sync_mobile_sync_summery);
		updateMobileNetworkChecked(item);
		mAuthList.add(item);
	}

    /**
     * Matches on the localized PicStream title rather than on the index; returns null if the list
     * is null or no label matches.
     */
    private AuthorityItem getPicStreamAuthItem(){
        AuthorityItem pItem = null;
        if (mAuthList != null) {
            for (AuthorityItem item : mAuthList) {
                if (item != null) {
                    if (item.label.equals(getString(R.string.pref_sync_picstream_title))) {
                        pItem = item;
                        break;
                    }
                }
            }
        }
        return pItem;
    }

	/**
	 * Leaves mAuthList as a new empty list.
	 */
	private void createNewList(){
		if (mAuthList != null){
			mAuthList.clear();
		}
		mAuthList = new ArrayList<AuthorityItem>();
	}

	private View.OnClickListener mButtonClickListener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			int current = mViewPager.getCurrentItem();
			// With five layouts, pages 0 to 3 move forward and page 4 behaves like Back.
			if (current < mPageLayouts.length -1){
				mViewPager.setCurrentItem(current + 1);
			}else{
				onBackPressed();
			}
		}
	};

	/*
	 * Consume an ACTION_UP that does not follow an ACTION_DOWN
	 */
	private View.OnTouchListener mOnPageTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = true;
			int action = event.getAction();

			// Only these three actions are tracked and may pass through. Any other action, such as
			// a move, is returned as consumed, so the pager never receives it. Example: DOWN then
			// UP passes both through, while an UP after a SCROLL is consumed.
			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_SCROLL){

				if (action == MotionEvent.ACTION_UP && mPrevPageTouchAction != MotionEvent.ACTION_DOWN ){
					consumed = true;
				}
				else
					consumed = false;
				mPrevPageTouchAction = action;
			}

			return consumed;
		}
	};

	private View.OnClickListener mOnCheckClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.d(TAG , "checkbox click "+v.getId());
			// A view id matching none of the cases falls through to index 0, the PicStream row.
			int idx = 0;

			switch(v.getId()){
			case R.id.setting_option1:
			case R.id.check_picsync_check_box:
				idx = AUITEM_PICSTREAM;
				// Shows the progress indicator at once, even if the row is already waiting and no
				// request will be sent.
				Utility.showProgressbar(mProgressSetPicStream , true);
				break;
			case R.id.setting_option2:
			case R.id.check_netsync_check_box:
				idx = AUITEM_NETSYNC;
				// This flag and item.checked start equal in updateMobileNetworkChecked, and each
				// click flips both.
				mNetSyncChecked = !mNetSyncChecked;
				break;
			}
			AuthorityItem item = mAuthList.get(idx);
			if (item != null){
				if ("com.galdador.android.camerarollstream".equals(item.auth)){

				    //Don't change the settings when service is waiting
				    if (!item.waiting){
	                    item.waiting = true;
	                    Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
	                    intent.setClass(TutorialActivity.this, PicStreamControlService.class);
	                    // Requests the opposite of the current state: a checked row asks for
	                    // disable, an unchecked one for enable. The result comes back through the
	                    // receiver.
	                    if (item.checked){
	                        intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamControlService.ACTION_START_DISABLE_PICSTREAM);
	                    }
	                    else{
	                        intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamControlService.ACTION_START_ENABLE_PICSTREAM);
	                    }
	                    startService(intent);
	                    updateSynSettinsUI(item);
				    }
				} else if (item.auth == null) {
				    //Mobile Network Sync: store the value and pass it to the service
				    item.checked = !item.checked;
				    // The new value is stored first, then sent to the service, then shown by a
				    // redraw with null so the PicStream waiting flag is not touched.
				    Utility.setMobileNetworkSyncing(TutorialActivity.this, item.checked);
                    Utility.doSetupMobileNetworkSyncValueViaService(TutorialActivity.this, item.checked);
                    updateSynSettinsUI(null);
				}

			}
		}};

	/*
	 * Receive Intent to handle picstream subscribing
	 */
	private class PicStreamServiceReceiver extends BroadcastReceiver {
	    /**
	     * Each branch changes only the PicStream row found by label. The row is then passed to
	     * updateSynSettinsUI, which copies its waiting flag and redraws.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {

            if (null == intent) {
                L.e(TAG, "error: intent is null.");
            }

            String action = intent.getAction();
            if (null == action) {
                L.e(TAG, "error: getAction is invalid.");
            }

            L.i(TAG, "action = " + action);

	        AuthorityItem item = getPicStreamAuthItem();
            if (null == item) {
                L.w(TAG, "error: cannot get the PicStream item, perhaps not yet ready");
            }

	        if (action.equals("com.galdador.ccd.broadcast.RESULT_FAILED")) {

                item.waiting = false;

            } else if (action.equals("com.galdador.ccd.broadcast.RESULT_RUNNING")) {

                item.checked = false;
                item.waiting = true;

            } else if (action.equals("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL")) {

                // If the extra is missing, the current checked value is kept.
                boolean subscribeResult = intent.getBooleanExtra("com.galdador.ccd.extra.ACTION_RESULT",item.checked);

                item.checked = subscribeResult;
                item.waiting = false;
                // mPicSyncChecked drives the check image.
                mPicSyncChecked = item.checked;

            } else if (action.equals("com.galdador.ccd.broadcast.STATE_IDLE")) {

                //In case if wasn't received result
                item.waiting = false;

            } else if (action.equals("com.galdador.ccd.broadcast.STATE_RUNNING")) {

                item.waiting = true;

            } else if (action.equals("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED")) {

                item.waiting = false;
                // Defaults to false when the extra is absent.
                item.checked = intent.getBooleanExtra("com.galdador.ccd.extra.ACTION_RESULT", false);
                mPicSyncChecked = item.checked;

                L.i(TAG, "result = " + item.checked);

            } else if (action.equals("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE")) {

                //Recheck the subscription state after the sync is done
                updatePicStreamChecked(item);
            }
	        updateSynSettinsUI(item);
	    }
	}

	/**
	 * Inflates one layout per position with no reuse. The view itself is returned as the page key,
	 * which isViewFromObject compares against by identity.
	 */
	class SimplePagerAdapter extends PagerAdapter{
		private final String TAG = "SimplePagerAdapter";
		private int[] mPageLayout;
		private int mPageCount;
		private Context mCtx;

		public SimplePagerAdapter(int[] PageLayout, Context context, int pages){
			mPageLayout = PageLayout;
			mCtx = context;
			mPageCount = pages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Log.d(TAG , "+ instantiate item at "+position);
			View view;
			LayoutInflater inflate = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflate.inflate(mPageLayout[position], null);
			// The page's id becomes its position, for example 0 for the PicStream page.
			view.setId(position);
			((ViewPager)container).addView(view);
			// Rebinds the activity's cached check views each time page 0 is built again.
			if (position == PAGE_PICSTREAM){
				((TutorialActivity)mContext).
						setupSynSettinsUI(view.findViewById(R.id.check_picsync_check_box) ,
								view.findViewById(R.id.check_netsync_check_box),
								view.findViewById(R.id.setting_option1),
								view.findViewById(R.id.setting_option2),
								view.findViewById(R.id.check_picsync_progress_waiting));
			}
			Log.d(TAG , "instantiate item as object "+view.toString());
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		    ((ViewPager)container).removeView((View)object);
		}

		@Override
		public int getCount() {
			return mPageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
