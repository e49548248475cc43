/*
 * Runs a software-update screen that asks a CcdiClient which apps have updates, shows them as a
 * single-choice list and hands the chosen one to the Play Store or to SoftwareLicenseActivity.
 * onCreate reads the intent extras and wires the views. onStart shows a waiting dialog and starts
 * UpdateInitiateThread, which registers the CCD version and posts MESSAGE_UPDATE_INIT_COMPLETED to
 * mHandler. The handler then starts either InstallationThread (list mode) or UpdateCheckThread.
 * Those threads add UpdateItems through runnables posted to the UI thread, then send a completed,
 * failed or SSL-error message. Worker threads and the UI share mUpdateItemList, mIsInit and the
 * thread fields.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.ccd.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.ccd.util.ClearfiAppInfo;
import com.galdador.ccd.util.UpdateItem;
import com.galdador.ccd.util.Utility;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareUpdateActivity extends Activity {

	private static final String LOG_TAG = "SoftwareUpdateActivity";

	/**
	 * Request code for SoftwareLicenseActivity; onActivityResult matches on it and closes this
	 * screen when the result is RESULT_OK.
	 */
	private static final int REQUEST_CODE_UPDATE = 1;

	/**
	 * Return codes compared against CcdiClient calls; any nonzero value other than the specially
	 * routed ones counts as failure.
	 */
	private static final int CCDI_SUCCESS = 0;
	private static final int CCDI_FAILURE = -1;

	/**
	 * What values for mHandler; the worker threads send these so that all view changes happen on
	 * the UI thread.
	 */
	private static final int MESSAGE_UPDATE_INIT_COMPLETED = 11;
	private static final int MESSAGE_UPDATE_CHECK_COMPLETED = 12;
	private static final int MESSAGE_UPDATE_CHECK_FAILED = 13;
	private static final int MESSAGE_UPDATE_SSL_ERROR = 14;

	/**
	 * States read by both button listeners; onCreate leaves the screen in CONTENT_VIEW_LIST.
	 */
	private static final int CONTENT_VIEW_LIST = 21;
	private static final int CONTENT_VIEW_EULA = 22;
	private static final int CONTENT_VIEW_UPDATE = 23;
	
	/**
	 * Apps to check in list mode, taken from a serializable intent extra; InstallationThread is
	 * its only reader.
	 */
	private ArrayList<ClearfiAppInfo> mAppList;

	private InstallationThread mInstallThread;
	
	/**
	 * Created with no Looper argument during activity construction, so it is bound to the main
	 * thread and handleMessage can touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

			// The caller marker "PACKAGENAME_FROM_LIST" selects the install flow; any other
			// non-null caller selects the update check for that package.
			case MESSAGE_UPDATE_INIT_COMPLETED:
				if (mIsInit) {
					/* Process the command from intent */
					if ((null != mFromWhichApp) && (SoftwareUpdateActivity.this != null)
							&& (!(SoftwareUpdateActivity.this.isFinishing()))) {

						if (mFromWhichApp.equals("PACKAGENAME_FROM_LIST")) {
							
							// The null checks keep a repeated init message from starting a second
							// worker thread.
							if (mInstallThread == null) {
								mInstallThread = new InstallationThread();
								mInstallThread.start();
							}
						} else {													
							if (mCheckThread == null) {
								mCheckThread = new UpdateCheckThread();
								mCheckThread.start();
							}
						}
					}
					// A worker field is now set, so onStart will not start another init pass when
					// the activity is restarted.
					mInitiateThread = null;
				} else {
					// Init failed: the dialog is closed and the list stays empty, so the
					// no-updates text remains.
					if ((SoftwareUpdateActivity.this != null)
							&& (!(SoftwareUpdateActivity.this.isFinishing()))) {
						if (mCheckDialog != null) {
							mCheckDialog.dismiss();
						}
					}
				}
				updateInstallButton();
				break;

			case MESSAGE_UPDATE_CHECK_COMPLETED:
				if (mCheckDialog != null) {
					if (mCheckDialog.isShowing()
							&& (SoftwareUpdateActivity.this != null)
							&& (!(SoftwareUpdateActivity.this.isFinishing()))) {

						mCheckDialog.dismiss();

						// Items are added by runnables posted earlier from the same worker thread,
						// and the queue runs in order, so by now the list holds every item that
						// thread found.
						if (mUpdateItemList.size() > 0) {
							SoftwareUpdateActivity.this.findViewById(
									R.id.update_no_updates).setVisibility(
									View.INVISIBLE);
							SoftwareUpdateActivity.this.findViewById(
									R.id.update_item_list).setVisibility(
									View.VISIBLE);

							// mShowCancel comes from the list-mode intent extra and defaults to
							// true; the right button only finishes the activity, whatever its
							// label.
							if (mShowCancel) {
								mRightButton.setText(R.string.update_button_cancel);
							} else {
								mRightButton.setText(R.string.skip);
							}
							mListView.invalidateViews();
						} else {
							SoftwareUpdateActivity.this.findViewById(
									R.id.update_item_list).setVisibility(
									View.INVISIBLE);
							SoftwareUpdateActivity.this.findViewById(
									R.id.update_no_updates).setVisibility(
									View.VISIBLE);
						}
						updateInstallButton();
					}
				}
				break;

			// A nonzero code from the check replaces the no-updates text with a warning.
			case MESSAGE_UPDATE_CHECK_FAILED:
				if (SoftwareUpdateActivity.this != null
						&& (!(SoftwareUpdateActivity.this.isFinishing()))) {

					mCheckDialog.dismiss();
					findViewById(R.id.update_item_list).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.update_no_updates).setVisibility(
							View.VISIBLE);
					((TextView) (findViewById(R.id.update_no_updates)))
							.setText(R.string.update_warning_msg_4);
				}
				break;

			// Sent for the two codes the workers route to the SSL message; the error string goes
			// into the same text view.
			case MESSAGE_UPDATE_SSL_ERROR:
				if (SoftwareUpdateActivity.this != null
						&& (!(SoftwareUpdateActivity.this.isFinishing()))) {
					mCheckDialog.dismiss();
					findViewById(R.id.update_item_list).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.update_no_updates).setVisibility(
							View.VISIBLE);
					((TextView) (findViewById(R.id.update_no_updates)))
							.setText(R.string.CCD_ERROR_SSL);
				}
				break;

			default:
				Log.e(LOG_TAG, "Received unknown handle message.");
			}
		}
	};

	private Button mLeftButton = null;

	/**
	 * In the list state this is the install action: it opens the Play Store, or else checks free
	 * space and opens the license screen.
	 */
	private View.OnClickListener mLeftOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			switch (mContentViewState) {
			case CONTENT_VIEW_LIST:
				
				MessageDialog dialog = new MessageDialog(SoftwareUpdateActivity.this);
				dialog.setDialogTitle(R.string.app_name);
				// Without mounted external storage the install cannot go on, so
				// update_warning_msg_1 is shown instead.
				if (Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED)) {
					
						boolean fromGooglePlay = Utility.checkPackageExisted(getApplicationContext(), "com.android.vending");
						boolean forceServerMode  = Utility.isDebugMode(Utility.DEBUG_MODE_UPGRADE_FORCE_SERVER);
						// The Play Store route is used when its package is installed and the
						// forced-server debug mode is off. Otherwise the code falls through to the
						// server install.
						if (fromGooglePlay && !forceServerMode) {
							// goto google play
		                    try {
							    // The list allows one checked item at a time, so the first checked
							    // item found is the one opened; the inner break ends the loop
							    // after one market intent.
							    for (int i=0; i<mUpdateItemList.size(); ++i) {
							        UpdateItem it = mUpdateItemList.get(i);
							        if (it.isChecked()) {
							        	String packagename = it.getPackageName();
							        	SoftwareUpdateActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packagename) ) ); 
							        	Log.d(LOG_TAG," select package:" + packagename);
							        	break;
							        }
								}
		                    } catch (Exception e) {
		                    	Log.w(LOG_TAG, "Install from google play fail " + e.getMessage());
		                    }
		                    // Leaves the switch case, so the server-install steps below are
		                    // skipped.
		                    break;
						}
					
					    //Install from server		
						long total_size, sd_free_space;

						total_size = 0;
						sd_free_space = 0;

						File path = Environment.getExternalStorageDirectory();
						StatFs stat = new StatFs(path.getPath());
						long blockSize = stat.getBlockSize();
						long freeBlocks = stat.getFreeBlocks();
						// Free bytes are free blocks times block size; for example, 1000 blocks of
						// 4096 bytes give 4,096,000 bytes.
						sd_free_space = freeBlocks * blockSize;

						// Compute total transfer size
						for (UpdateItem ui : mUpdateItemList) {
							if (ui.isChecked()) {
								total_size += ui.getTotalTransferSize();
							}
						}
						Log.i(LOG_TAG, "SD free space = " + sd_free_space
								+ ", App total size = " + total_size);

						// Strict comparison: if the needed size exactly equals the free space,
						// update_warning_msg_2 is shown.
						if (sd_free_space > total_size) {
							Intent intent = new Intent();

							intent.putExtra(
									"com.galdador.ccd.extra.UPDATE_PACKAGENAME",
									mFromWhichApp);

							// The whole list is sent as an UpdateItem array, so checked and
							// unchecked items both travel, along with the caller's package or the
							// list marker.
							intent.putExtra("com.galdador.ccd.extra.UPDATE_LIST",
									(Serializable) mUpdateItemList
											.toArray(new UpdateItem[mUpdateItemList
													.size()]));

							intent.setClass(SoftwareUpdateActivity.this, SoftwareLicenseActivity.class);
						     SoftwareUpdateActivity.this.startActivityForResult(intent, REQUEST_CODE_UPDATE);		     
						} else {
							dialog.setDialogMessage(R.string.update_warning_msg_2);
							dialog.show();
						}
					
				} else {
					dialog.setDialogMessage(R.string.update_warning_msg_1);
					dialog.show();
				}
				break;

			case CONTENT_VIEW_EULA:
				mContentViewState = CONTENT_VIEW_UPDATE;
				break;

			default:
				Log.e(LOG_TAG, "Recognize undefined state of content view.");
				break;
			}
		}
	};

	private Button mRightButton = null;

	private View.OnClickListener mRightOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			switch (mContentViewState) {
			case CONTENT_VIEW_LIST:
				finish();
				break;

			case CONTENT_VIEW_EULA:
				mContentViewState = CONTENT_VIEW_LIST;
				break;

			default:
				Log.e(LOG_TAG, "Recognize undefined state of content view.");
				break;
			}
		}
	};

	/**
	 * Enables the left button in white once an item is checked. The loop sets mTotalChecked to 1
	 * on the first checked item, so the label becomes the install string followed by " (1)".
	 * Otherwise the button stays dark gray.
	 */
	private void updateInstallButton() {

		boolean enable = false;
		int color = Color.DKGRAY;
		String btnText = getResources().getString(R.string.update_button_install);

		if (mUpdateItemList != null) {
			for (UpdateItem item : mUpdateItemList) {
				if (item.isChecked()) {
					mTotalChecked = 1;
					break;
				}
			}		
					
			if (mTotalChecked > 0) {
				enable = true;
				color = Color.WHITE;
				btnText += " (" + mTotalChecked + ")";
			}
		}

		mLeftButton.setEnabled(enable);
		mLeftButton.setText(btnText);
		mLeftButton.setTextColor(color);
	}
	
	/**
	 * RESULT_OK from the license flow closes this screen too; any other result leaves the list so
	 * the user can try again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_UPDATE:
			if (RESULT_OK == resultCode) {
				finish();
			}
			break;
		}
	}
	
	/**
	 * Makes the list single-choice: every item is cleared, then the tapped position is checked.
	 * The button count and the row radio images are then refreshed.
	 */
	private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

			if (mUpdateItemList != null) {
				
				for (UpdateItem item : mUpdateItemList) {
					item.setChecked(false);
				}
				
				// Indexes the list by position directly, because the adapter's getItem returns
				// null.
				UpdateItem item = mUpdateItemList.get(pos);
				item.setChecked(true);	

				mTotalChecked = 1;
				updateInstallButton();
				
				Log.d(LOG_TAG, "select pos " + pos);
				// Resubmit the list view
				mListView.invalidateViews();
			}
		}
	};

	/**
	 * Passed to every swUpdateCheck call; read from an intent extra that defaults to false.
	 */
	private boolean mClearCache = false;

	/**
	 * Written by UpdateInitiateThread and read by the handler once MESSAGE_UPDATE_INIT_COMPLETED
	 * arrives; it becomes true only when swUpdateSetCcdVersion returns 0.
	 */
	private boolean mIsInit = false;

	/**
	 * Set in list mode; it changes the titles and the waiting-dialog text.
	 */
	private boolean mInstallMode = false;
	
	private boolean mShowCancel = true;
	
	private int mTotalChecked = 0;
	
	private int mContentViewState = CONTENT_VIEW_LIST;

	private String mAcerCloudVersion = null;

	private CcdiClient mCcdiClient = null;

	private Dialog mCheckDialog = null;

	private UpdateCheckThread mCheckThread = null;

	/**
	 * Either the calling app's package name or the "PACKAGENAME_FROM_LIST" marker; it picks the
	 * worker thread and is passed to SoftwareLicenseActivity.
	 */
	private String mFromWhichApp = null;

	private UpdateInitiateThread mInitiateThread = null;

	private ListView mListView = null;

	private PackageManager mPackageManager = null;

	/**
	 * Created lazily by a worker thread but grown only inside runnables posted to mHandler,
	 * because it backs the list adapter.
	 */
	private ArrayList<UpdateItem> mUpdateItemList = null;

	private ListAdapter mUpdateListAdapter = null;

	/**
	 * Reads mUpdateItemList live, so changing that list and calling notifyDataSetChanged or
	 * invalidateViews is enough to redraw.
	 */
	private class ListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater = (LayoutInflater) SoftwareUpdateActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {

			if (mUpdateItemList != null) {
				return mUpdateItemList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			if (mUpdateItemList != null) {
				// A new row is inflated on every call, so recycled views are not reused when the
				// list exists.
				rowView = mInflater.inflate(R.layout.update_list_item, null);

				UpdateItem item = mUpdateItemList.get(position);

				TextView producrNameText = (TextView) rowView
						.findViewById(R.id.update_product_name);
				producrNameText.setText(item.getProductName());

				TextView productVersionText = (TextView) rowView
						.findViewById(R.id.update_product_version);
				productVersionText.setText(item.getVersion());

				TextView productSizeText = (TextView) rowView
						.findViewById(R.id.update_product_size);
				// Bytes to megabytes: 5,242,880 bytes / 1,048,576 gives 5.00, shown as " / 5.00
				// MB".
				float megaSize = (float) item.getTotalTransferSize()
						/ (1024.0f * 1024.0f);
				productSizeText.setText(" / "
						+ String.format("%.2f", megaSize) + " MB");

				ImageView checkBoxImage = (ImageView) rowView
						.findViewById(R.id.update_check_box);
				// The radio image mirrors the item's checked flag, which the click listener keeps
				// to a single item.
				if (item.isChecked()) {
					checkBoxImage
							.setImageResource(R.drawable.btn_radio_selected_f);
				} else {
					checkBoxImage
							.setImageResource(R.drawable.btn_radio_unselected_f);
				}
				checkBoxImage.setVisibility(View.VISIBLE);
			}

			return rowView;
		}
	}

	/**
	 * Called from onStop so queued init, completion and failure messages do not update a stopped
	 * screen.
	 */
	private void removeAllHandleMessages() {

		if (mHandler != null) {
			mHandler.removeMessages(MESSAGE_UPDATE_INIT_COMPLETED);
			mHandler.removeMessages(MESSAGE_UPDATE_CHECK_COMPLETED);
			mHandler.removeMessages(MESSAGE_UPDATE_CHECK_FAILED);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
					
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.software_update_activity);

		findViewById(R.id.update_information_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.update_description).setVisibility(View.VISIBLE);
		
		// The client's onCreate, onStart and onStop calls follow the activity's own lifecycle.
		mCcdiClient = new CcdiClient(this);

		mCcdiClient.onCreate();

		/* Process the command from intent */
		mFromWhichApp = getIntent().getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
		mRightButton = (Button) findViewById(R.id.update_right_button);
		mRightButton.setOnClickListener(mRightOnClickListener);
		mRightButton.setVisibility(View.VISIBLE);

		Log.d(LOG_TAG, " update call from " + mFromWhichApp);
		
		// List mode changes the texts to install wording and reads the cancel flag and the app
		// list from the intent.
		if ((mFromWhichApp != null)	&& mFromWhichApp.equals("PACKAGENAME_FROM_LIST")) {
			mInstallMode = true;
			TextView titleText = (TextView) findViewById(R.id.update_title_bar);
			TextView subTitleText = (TextView) findViewById(R.id.update_description);
			TextView noUpdateText = (TextView) findViewById(R.id.update_no_updates);
			titleText.setText(R.string.install_title_1);
			subTitleText.setText(R.string.install_subtitle_1);
			noUpdateText.setText(R.string.install_subtitle_3);
			mShowCancel = getIntent().getBooleanExtra("com.galdador.ccd.extra.UPDATE_SHOW_CANCEL", true);
			
			//get app list
			mAppList = (ArrayList<ClearfiAppInfo>) getIntent().getSerializableExtra("com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST");
			if (mAppList != null) {
				Log.d(LOG_TAG, "enter installation flow, appList.size " + mAppList.size());
			} else {
				Log.w(LOG_TAG, "mAppList is null, there is no app list sent from apps.");
			}
		}

		/* Whether to clear cache */
		mClearCache = getIntent().getBooleanExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", false);

		mPackageManager = this.getPackageManager();

		mLeftButton = (Button) findViewById(R.id.update_left_button);
		mLeftButton.setOnClickListener(mLeftOnClickListener);
		mLeftButton.setVisibility(View.VISIBLE);

		mRightButton = (Button) findViewById(R.id.update_right_button);
		mRightButton.setOnClickListener(mRightOnClickListener);
		mRightButton.setVisibility(View.VISIBLE);

		mUpdateListAdapter = new ListAdapter();

		mListView = (ListView) findViewById(R.id.update_item_list);
		mListView.setOnItemClickListener(mListOnItemClickListener);
		mListView.setAdapter(mUpdateListAdapter);

		// The list is still null here, so the install button starts disabled.
		updateInstallButton();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Emptying the list and refreshing leaves the adapter and the button with no items.
		if (mUpdateItemList != null) {
			mUpdateItemList.clear();
			mListView.invalidateViews();
			updateInstallButton();
		}
		mCheckThread = null;
		mInstallThread = null;
		mInitiateThread = null;
	}

	@Override
	protected void onStart() {

		super.onStart();
		mCcdiClient.onStart();

		// An init pass starts only when none is running and no check or install thread has started
		// yet. Returning from the Play Store or the license screen therefore does not check again.
		if (((mInitiateThread == null) || (mInitiateThread.isAlive() == false))
				&& (mCheckThread == null) && (mInstallThread == null)) {
			// The waiting dialog is built once and reused; it cannot be cancelled, so only a
			// handler message closes it.
			if (mCheckDialog == null) {
				mCheckDialog = new Dialog(this);
				mCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mCheckDialog.setContentView(R.layout.dialog_waiting);
				mCheckDialog.setCancelable(false);
				// The frame animation is started from a posted runnable, so it begins after the
				// dialog's image view is attached.
				mCheckDialog.findViewById(R.id.progressBarLoading).post(
						new Runnable() {
							public void run() {
								AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) mCheckDialog
										.findViewById(R.id.progressBarLoading))
										.getDrawable();
								frameAnimation.start();
							}
						});
				if (mInstallMode) {
					((TextView) mCheckDialog.findViewById(R.id.textViewCheckForUpdates)).setText(R.string.install_subtitle_2);
				}
			}
			mCheckDialog.show();

			mInitiateThread = new UpdateInitiateThread();
			mInitiateThread.start();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
		mCcdiClient.onStop();
		removeAllHandleMessages();
	}

	/**
	 * Reads the CCD package's versionName and registers it through swUpdateSetCcdVersion. mIsInit
	 * becomes true only on a 0 result.
	 */
	private class UpdateInitiateThread extends Thread {

		public UpdateInitiateThread() {

			super();
		}

		@Override
		public void run() {
		
			long startTime = System.currentTimeMillis();
			super.run();

			try {
				PackageInfo packageInfo;

				packageInfo = mPackageManager.getPackageInfo("com.galdador.ccd", PackageManager.GET_ACTIVITIES);
				mAcerCloudVersion = packageInfo.versionName;
				int errorCode = mCcdiClient.swUpdateSetCcdVersion(
						"<CCD_APP_GUID>", mAcerCloudVersion);
				if (errorCode == CCDI_SUCCESS) {
					mIsInit = true;
				} else {
					Log.e(LOG_TAG, "CCDI FAIL: SWUpdateSetCcdVersion rv = " + errorCode);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Sent whatever the outcome: with mIsInit still false the handler only closes the
			// waiting dialog.
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_INIT_COMPLETED);

			long endTime = System.currentTimeMillis();
			Log.i(LOG_TAG, " [PROFILING] UpdateInitiateThread run time = "
					+ (endTime - startTime) + " ms");
		}
	}

	/**
	 * Checks the calling app and then the CCD package, turning each positive server answer into an
	 * UpdateItem.
	 */
	private class UpdateCheckThread extends Thread {

		public UpdateCheckThread() {

			super();
		}
		
		/**
		 * Returns the CcdiClient code, or -1 if the package is not installed. A JSON error after a
		 * 0 result still returns 0 but adds nothing.
		 */
		private int checkPackage(String packageName, String appGuid) {
		
			int errorcode = -1;
			
			try {

				PackageInfo packageInfo;
				packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				JSONObject jo = new JSONObject();
				
				long startTime = System.currentTimeMillis();
				errorcode = mCcdiClient.swUpdateCheck(appGuid, packageInfo.versionName, mClearCache, jo);
				long endTime = System.currentTimeMillis();
				
				Log.i(LOG_TAG, " [PROFILING] CCDI swUpdateCheck '" + packageName
						+ "' run time = " + (endTime - startTime) + " ms");
				
				if (errorcode == CCDI_SUCCESS) {
					boolean addItem = false;
					boolean addCritical = false;
					String latestAppVersion = jo.getString("LatestAppVersion");
					long updateMask = jo.getLong("UpdateMask");

					/*
					 * Bitmask AND operation to check the update mask
					 * reported for the application (APK).
					 */
					if ((2L & updateMask) == 2L) {
											
						if (Utility.calcVersion(packageInfo.versionName, latestAppVersion))	{
						
							Log.i(LOG_TAG,
									"UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");
							addItem = true;
							addCritical = true;
						} else {
							Log.i(LOG_TAG,
									"UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by older app version on server, treat as NO_UPDATE in application level");
						}
					} else if ((1L & updateMask) == 1L) {
						Log.i(LOG_TAG, "UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
						addItem = true;
					}

					if (addItem) {

						final UpdateItem item = new UpdateItem();

						item.setCritical(addCritical);
						item.setGuid(appGuid);
						item.setPackageName(packageName);
						item.setProductName(packageInfo.applicationInfo.loadLabel(mPackageManager).toString());
						item.setUid(packageInfo.applicationInfo.uid);
						item.setTotalTransferSize(jo.getInt("AppSize"));
						item.setVersion(latestAppVersion);
						// The list backs the list view's adapter, so it changes on the UI thread
						// and the adapter says so. The first item added to the list starts out
						// checked, so the install button is enabled without a tap.
						mHandler.post(new Runnable() {
							public void run() {
								// The first item added starts out checked, so the install button
								// is enabled without a tap.
								item.setChecked(mUpdateItemList.size() == 0);
								mUpdateItemList.add(item);
								mUpdateListAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return errorcode;
		}

		@Override
		public void run() {

			int rv = CCDI_SUCCESS;
			long startTime = System.currentTimeMillis();
			super.run();

			// The handler starts this thread only when mFromWhichApp is non-null, so the equals
			// calls below are safe.
			if (mUpdateItemList == null) {
				mUpdateItemList = new ArrayList<UpdateItem>();
			}
			
			// Only these six callers get their own check; any other caller leaves rv at 0, so only
			// the CCD package is checked.
			if (mFromWhichApp.equals("com.galdador.c5music")) {
				rv = checkPackage("com.galdador.c5music", "<MUSIC_APP_GUID>");				
			} else if (mFromWhichApp.equals("com.galdador.c5photo")) {
				rv = checkPackage("com.galdador.c5photo", "<PHOTO_APP_GUID>");			
			} else if (mFromWhichApp.equals("com.galdador.c5video")) {
				rv = checkPackage("com.galdador.c5video", "<VIDEO_APP_GUID>");				
			} else if (mFromWhichApp.equals("com.galdador.remotefiles")) {
				rv = checkPackage("com.galdador.remotefiles", "<REMOTEFILES_APP_GUID>");				
			} else if (mFromWhichApp.equals("com.docSaveNGo")) {
				rv = checkPackage("com.docSaveNGo", "<DOCSAVENGO_APP_GUID>");				
			} else if (mFromWhichApp.equals("com.galdador.orbemanager")) {
				rv = checkPackage("com.galdador.orbemanager", "<ORBEMANAGER_APP_GUID>");				
			}		
			
			// The CCD package is checked only if the caller's check returned 0.
			if (rv == CCDI_SUCCESS) {
				rv = checkPackage("com.galdador.ccd", "<CCD_APP_GUID>");		
			}
			
			
			// -14325 is handled like success, -9610 and -9611 go to the SSL message and any other
			// nonzero code goes to the failure message.
			if ((rv == CCDI_SUCCESS) || (-14325 == rv)) {
				/* Send the completed message to the manager */
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
			} else if ((-9610 == rv) 
					|| 
					(-9611 == rv)) {
				/* warning msg */
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_SSL_ERROR);		
			} else {
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_FAILED);
			}

			long endTime = System.currentTimeMillis();
			Log.i(LOG_TAG, " [PROFILING] UpdateCheckThread run time = "
					+ (endTime - startTime) + " ms");
		
		}
	}
	
	/**
	 * Checks each app in mAppList using the version and GUID carried in the list rather than the
	 * package manager. It stops at the first nonzero code.
	 */
	private class InstallationThread extends Thread {
		
		public InstallationThread() {
			super();
		}
		
		@Override
		public void run() {
						
			// With a null or empty list the thread only logs a warning and sends no message.
			if ((mAppList == null) || (mAppList.size() == 0)) {
				Log.w(LOG_TAG, "Install list is empty!");
			} else {
			
				if (mUpdateItemList == null) {
					mUpdateItemList = new ArrayList<UpdateItem>();
				}
					
				int rv = CCDI_SUCCESS;
				JSONObject jo;

				if (mAppList != null) {
					for (ClearfiAppInfo ai : mAppList) {
						if (ai != null) {
							String version = ai.versionName;
							jo = new JSONObject();
							rv = mCcdiClient.swUpdateCheck(ai.appGuid,
									version, mClearCache, jo);
							// Items already posted stay in the list, but the nonzero code decides
							// which message is sent.
							if (rv != CCDI_SUCCESS) {
								break;
							} else {
								try {

									String latestAppVersion = jo.getString("LatestAppVersion");
									long updateMask = jo.getLong("UpdateMask");
									
									boolean addItem = false;
									boolean isCriticalItem = false;
									
									if ((2L & updateMask) == 2L) {
										
										if (Utility.calcVersion(ai.versionName, latestAppVersion))	{
										
											Log.i(LOG_TAG, "UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");
											addItem = true;
											isCriticalItem = true;
										} else {
											Log.i(LOG_TAG,	"UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by older app version on server, treat as NO_UPDATE in application level");
										}
									} else if ((1L & updateMask) == 1L) {
										Log.e(LOG_TAG, "UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
										addItem = true;
									}
									
									if (addItem) {							
										final UpdateItem item = new UpdateItem();

										item.setCritical(isCriticalItem);
										item.setGuid(ai.appGuid);
										item.setPackageName(ai.appPackage);
										// Name and package come from the ClearfiAppInfo entry; no
										// uid is set, unlike checkPackage.
										item.setProductName(ai.appName);
										item.setVersion(latestAppVersion);
										item.setTotalTransferSize(jo.getInt("AppSize"));
										// Added on the UI thread, as in checkPackage.
										mHandler.post(new Runnable() {
											public void run() {
												item.setChecked((mUpdateItemList.size() == 0));
												mUpdateItemList.add(item);
												mUpdateListAdapter.notifyDataSetChanged();
											}
										});
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				// Here only 0 counts as completed; unlike UpdateCheckThread, -14325 leads to the
				// failure message.
				if (rv == CCDI_SUCCESS) {
					/* Send the completed message to the manager */
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
				} else if ((-9610 == rv) 
						|| 
						(-9611 == rv)) {
					/* warning msg */
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_SSL_ERROR);		
				} else {
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_FAILED);
				}
			}			
		}
	}

}
