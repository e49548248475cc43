/*
 * Drives the download-then-install flow for a set of checked updates. onStart reads the checked
 * items from the launching intent, and startSetup asks UpdateService to download the ones that are
 * neither installed nor already on disk. Service broadcasts update each item's state, the progress
 * bar and the size texts. A finish broadcast, or a return to the foreground through onResume,
 * calls installNext, which opens the system package installer for the next downloaded APK.
 * Package-added broadcasts mark that item installed, delete its APK and lower mHasDownloadedCount.
 * The flags mIsInstalling, mIsDownloadCompleted and mFromBackgroundProcess keep onStart from
 * rebuilding the list once the installer has taken the foreground.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.ccd.R;
import com.galdador.ccd.service.UpdateService;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.ccd.util.SoftwareUpdateDefine;
import com.galdador.ccd.util.UpdateItem;
import com.galdador.ccd.util.Utility;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Item download states are plain integers shared with UpdateItem: 1 downloading, 2 failed, 4
 * downloaded, 5 set when the installer ran without the package being added, 6 installed, 7
 * replaced.
 */
public class SoftwareSetupActivity extends Activity {

	private static final String LOG_TAG = "SoftwareSetupActivity";
	/**
	 * Width in dp for the version text on tablets, converted to pixels in getView.
	 */
	private static final int LAYOUT_TEXT_WIDTH_FOR_TABLET = 95;

	private static final int INDEX_INVALID = -1;
	private static final int MESSAGE_UPDATE_INSTALLATION_COMPLETED = 11;
	
	/**
	 * Matches install broadcasts against the item whose installer was last launched, found through
	 * mCurrentInstallIndex.
	 */
	private BroadcastReceiver mPackageInstallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing UID extra reads as 0.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				// Only the package being installed counts; another app added meanwhile is not it.
				if (mCurrentInstallIndex >= 0 && mUpdateItemList.get(mCurrentInstallIndex).getPackageName()
						.equals(intent.getData().getSchemeSpecificPart())) {
					UpdateItem item = mUpdateItemList.get(mCurrentInstallIndex);
					item.setUid(uid);
					item.setDownloadState(6); // installed
					mHasDownloadedCount--;
					
					// Built exactly like the paths in installNext and existUpdateFile, so the same
					// file is deleted; e.g. guid "abc" with version "1.2.3" gives "abc_123.apk"
					// under the update directory.
					String path = new StringBuilder(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH)
					.append(item.getGuid())
					.append("_")
					.append(item.getVersion().replace(".", "")) 
					.append(".apk").toString();
					File file = new File(path);
					boolean deleted = file.delete();
					if (!deleted)
					{
						Log.e(LOG_TAG, "Can't delete file '" + path + "'");
					}
				}
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				// Only moves an item to 7 when the UID matches the one stored by the added branch
				// and the item is already in state 6, so this takes effect only after that branch
				// has handled the same package.
				if (mCurrentInstallIndex >= 0) {
					UpdateItem item = mUpdateItemList.get(mCurrentInstallIndex);
					if (uid == item.getUid() && 6 == item.getDownloadState()) {
						item.setDownloadState(7); // replaced
					}
				}
			}
		}
	};
	
	private BroadcastReceiver mSyncStateReceiver = new BroadcastReceiver() {

		// True when any item is in state 2; this picks the message of the dialog shown when
		// nothing is left to install.
		private boolean hasFailedItem() {
			boolean failed = false;
			for(UpdateItem item : mUpdateItemList) {
				int state_download = item.getDownloadState();
				if( 2 == state_download ) {
					failed = true;
					break;
				}
			}
			return failed;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every update broadcast must carry a guid from this list; otherwise it is dropped
			// below before the action is read.
			int updateAction = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION",-1);
			String guid = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_GUID");
			int index = INDEX_INVALID;
			if(guid != null) {
				index = findIndexByGuid(guid);
			}
			
			if (INDEX_INVALID == index) {
				return;
			}

			switch (updateAction) {
			// Download start: stores the service handle and byte counts and shows sizes in MB with
			// two decimals, e.g. 5242880 bytes gives "5.00". The progress bar counts raw bytes, so
			// its max is the total size.
			case 206:
			{
				Log.e(LOG_TAG, "mSyncStateReceiver ACTION_DOWNLOAD_START");
				long downloadHandle = intent.getLongExtra("com.galdador.ccd.extra.UPDATE_HANDLE", -1);
				int totalSize = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_TOTAL_SIZE", 0);
				int transferredSize = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE", 0);

				UpdateItem item = mUpdateItemList.get(index);
				item.setDownloadState(1); // downloading
				item.setDownloadHandle(downloadHandle);
				item.setTotalTransferSize(totalSize);
				item.setByteTransferred(transferredSize);
				
				final int MB = 1024 * 1024;	// 1048576 bytes is a megabyte
				float megaSize = (float) totalSize / MB;
				Log.i(LOG_TAG, "mSyncStateReceiver totalSize = " + totalSize + ", megaSize = " + megaSize);
				mTotalSizeText.setText(String.format("%.2f", megaSize));				

				// Modify transferredSize string with new byte size
				megaSize = (float) transferredSize / MB;
				Log.i(LOG_TAG, "mSyncStateReceiver transferredSize = " + transferredSize + ", megaSize = " + megaSize);
				mTransferredSizeText.setText(String.format("%.2f", megaSize));

				mProgressBar.setMax(totalSize);
				mProgressBar.setProgress(transferredSize);
				
				mListView.invalidateViews();
				
				// The stop button is enabled only while a download is running, and its text colour
				// follows that state: white when enabled, dark gray when disabled.
				Button button = (Button)findViewById(R.id.update_stop_button);
				button.setTextColor(Color.WHITE);
				button.setEnabled(true);
				
				break;
			}
			case 204:
			{
				Log.e(LOG_TAG, "mSyncStateReceiver ACTION_DOWNLOAD_FINISHED");
				// Once set, onStart no longer reloads the list and onResume goes on to install.
				mIsDownloadCompleted = true;
				
				// Installation is started only while this activity is in the foreground.
				if (!mFromBackgroundProcess) {
					// While the activity is stopped, the next onResume starts the install instead.
					// A true result means the installer was opened and the download can no longer
					// be stopped. Otherwise a dialog is shown whose OK finishes the activity, with
					// a different message when some item failed.
					boolean install_state = installNext();
					if (install_state) {
						mStopButton.setTextColor(Color.DKGRAY);
						mStopButton.setEnabled(false);
					} else {
						MessageDialog dialog = new MessageDialog(SoftwareSetupActivity.this);
						dialog.setDialogTitle(R.string.app_name);
						dialog.setOkClickListener(mOkOnClickListener);
						if (!hasFailedItem()){
							dialog.setDialogMessage(R.string.update_err_9605);
						} else {
							dialog.setDialogMessage(R.string.update_warning_msg_3);						
						}
						dialog.show();
					}
				}
				break;
			}
			case 201: // download canceled
			{
				// Closes the waiting dialog opened by mOkListener before the activity finishes.
				if (mCancelDialog != null && mCancelDialog.isShowing()) {
					mCancelDialog.dismiss();
					mCancelDialog = null;
				}

				SoftwareSetupActivity.this.finish();
				break;
			}
			case 202:
			{
				Log.e(LOG_TAG,"mSyncStateReceiver ACTION_DOWNLOAD_COMPLETED");
				// Counts downloaded APKs still to be installed; startSetup also adds files already
				// on disk, and the package-added branch subtracts each install.
				++mHasDownloadedCount;

				UpdateItem item = mUpdateItemList.get(index);
				item.setDownloadState(4); // downloaded

				mListView.invalidateViews();

				Button button = (Button) findViewById(R.id.update_stop_button);
				button.setTextColor(Color.DKGRAY);
				button.setEnabled(false);
				break;
			}
			case 207: // download failed
			{
				UpdateItem item = mUpdateItemList.get(index);
				item.setDownloadState(2);
				mListView.invalidateViews();
				break;
			}
			case 205: {
				// Only the bar and the transferred text change here; list rows are not redrawn.
				Log.e(LOG_TAG, "mSyncStateReceiver ACTION_DOWNLOAD_IN_PROGRESS");
				int transferredSize = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE", 0);

				final int MB = 1024 * 1024;	// 1048576 bytes is a megabyte
				float megaSize = (float) transferredSize / MB;
				mProgressBar.setProgress(transferredSize);
				mTransferredSizeText.setText(String.format("%.2f", megaSize));

				break;
			}
			case 203:
			{
				// Shows the same error message as the case where no install could be started; OK
				// finishes the activity.
				MessageDialog dialog = new MessageDialog(SoftwareSetupActivity.this);
				dialog.setDialogTitle(R.string.app_name);
				dialog.setDialogMessage(R.string.update_err_9605);
				dialog.setOkClickListener(mOkOnClickListener);
				dialog.show();
				break;
			}
			default:
			{
				Log.e(LOG_TAG, "Received unknown broadcast message.");
			}
			}
		}
	};
	
	/**
	 * The finish is posted as a message and so runs after the current callback returns; onStop
	 * removes a pending one.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			switch (message.what) {
			case MESSAGE_UPDATE_INSTALLATION_COMPLETED: {
				Log.e(LOG_TAG, "MESSAGE_UPDATE_INSTALLATION_COMPLETED");
				SoftwareSetupActivity.this.finish();
				break;
			}
			default: {
				Log.e(LOG_TAG, "Received unknown handle message.");
			}
			}
		}
	};
	
	private View.OnClickListener mOkOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SoftwareSetupActivity.this.finish();
		}
	};

	/**
	 * Also reached from the back key. While a cancel is pending it only shows a toast; otherwise
	 * it asks for confirmation, and the left button runs mOkListener.
	 */
	private View.OnClickListener mStopOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mIsCanceling) {
				Toast.makeText(SoftwareSetupActivity.this, R.string.update_canceling, Toast.LENGTH_SHORT).show();
			} else {

				QuestionDialog dialog = new QuestionDialog(SoftwareSetupActivity.this);
				dialog.setDialogTitle(R.string.update_title_5);
				dialog.setDialogMessage(R.string.update_confirm_msg);
				dialog.setLeftBtnClickListener(mOkListener);
				dialog.show();
			}
		}
	};
	
	/**
	 * Asks the service to stop the download, then shows a non-cancelable waiting dialog until the
	 * canceled broadcast (201) dismisses it and finishes the activity.
	 */
	private View.OnClickListener mOkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent stop_download_intent = new Intent();
			stop_download_intent.setAction("com.galdador.ccd.action.ACTION_STOP_DOWNLOAD");
			sendBroadcast(stop_download_intent);

			// Cleared so that onResume no longer resumes installing because of this flag.
			mIsInstalling = false;
			mIsCanceling = true;
			mStopButton.setEnabled(false);
			mCancelDialog = new Dialog(SoftwareSetupActivity.this);
			mCancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCancelDialog.setCancelable(false);
			mCancelDialog.setContentView(R.layout.dialog_waiting);
			// The animation is started in a posted runnable so it runs after the dialog's views
			// are shown.
			mCancelDialog.findViewById(R.id.progressBarLoading).post(new Runnable() {

				@Override
				public void run() {
					AnimationDrawable progress = (AnimationDrawable) ((ImageView) mCancelDialog.findViewById(R.id.progressBarLoading)).getDrawable();
					progress.start();
				}
			});
			TextView afterClick = (TextView) mCancelDialog.findViewById(R.id.textViewCheckForUpdates);
			afterClick.setText(R.string.update_subtitle_5);

			mCancelDialog.show();
		}
	};

	/**
	 * Set in onStop and cleared in the next onStart; while set, a finish broadcast leaves
	 * installing to onResume.
	 */
	private boolean mFromBackgroundProcess = false;
	private boolean mIsDownloadCompleted = false;
	private boolean mIsInstalling = false;
	private boolean mIsCanceling = false;
	/**
	 * Position of the item whose installer was opened last, or -1 before any install.
	 */
	private int mCurrentInstallIndex = INDEX_INVALID;
	private int mHasDownloadedCount = 0;
	private Dialog mCancelDialog = null;
	
	private String mFromWhichApp = null;
	private ArrayList<UpdateItem> mUpdateItemList = null;
	private ListAdapter mUpdateListAdapter = null;
	private ListView mListView = null;
	private PackageManager mPackageManager = null;
	private ProgressBar mProgressBar = null;
	private TextView mTotalSizeText,mTransferredSizeText;
	private Button mStopButton = null;

	/**
	 * The extra must be an Object array, or the cast throws. Only checked UpdateItem entries are
	 * appended to the existing list. A null extra leaves an empty, non-null list.
	 */
	private void createUpdateList(Serializable updateList) {
		Object[] list = (Object[]) updateList;
		if (mUpdateItemList == null)
			mUpdateItemList = new ArrayList<UpdateItem>();
		if (list != null)
			for (Object item : list) {
				if (item instanceof UpdateItem && ((UpdateItem)item).isChecked())
				{
					mUpdateItemList.add((UpdateItem) item);
				}
			}
	}

	/**
	 * Keeps scanning after a match, so a later item with the same guid wins; returns -1 when none
	 * matches.
	 */
	private int findIndexByGuid(String guid)
	{
		int index = INDEX_INVALID;
		for(UpdateItem item : mUpdateItemList) {
			if (item.getGuid().contentEquals(guid)) {
				index = mUpdateItemList.indexOf(item);
			}
		}

		return index;
	}
	
	/**
	 * Cancels notification 1009, then looks for the first item in state 4. If that item is not the
	 * one whose installer already ran, its APK is handed to the installer and its position is
	 * recorded. If it is, the earlier install did not add the package, so the item goes to state 5
	 * and the search moves on. E.g. states [6,4,4] with index 1 recorded: item 1 becomes 5, item 2
	 * is opened and 2 is recorded. Returns false when no state-4 item is left.
	 */
	private synchronized boolean installNext() {
    	boolean bInstalling = false;
    	
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancel(1009);

    	int index = 0;
    	for (UpdateItem item : mUpdateItemList) {
        	if (4 == item.getDownloadState()) {
    			if (mCurrentInstallIndex != index) {
					Intent install_intent = new Intent(Intent.ACTION_VIEW);
					install_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String path = new StringBuilder(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH)
									.append(item.getGuid())
									.append("_")
									.append(item.getVersion().replace(".", "")) 
									.append(".apk").toString();
					// The installer is given a file URI built from the same guid and version path
					// used for downloads.
					install_intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
					startActivity(install_intent);
					
					mCurrentInstallIndex = index;
					mIsInstalling = true;
					bInstalling = true;
					break;
        		} else {
        			// the installer already ran for this item without success
        			item.setDownloadState(5);
        		}
        	}
        	
        	index++;
    	}

		return bInstalling;
	}

	private void removeAllHandleMessages() {
		if (mHandler != null) {
			mHandler.removeMessages(MESSAGE_UPDATE_INSTALLATION_COMPLETED);
		}
	}

	/**
	 * Checks for the APK at the shared path built from guid and version without dots.
	 */
	private boolean existUpdateFile(String guid, String version) {
		boolean exist = false;

		String path = new StringBuilder(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH)
				.append(guid).append("_").append(version.replace(".", ""))
				.append(".apk").toString();
		File file = new File(path);
		if(file.exists()) {
			exist = true;
		}

		return exist;
	}
	
	/**
	 * Compares the installed versionName; a package that is not installed counts as a different
	 * version, so it will be updated.
	 */
	private boolean isSameVersion(String packageName, String version) {
		boolean same = false;

		try {
			PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (version.equals(packageInfo.versionName)) {
				same = true;
			}

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return same;
	}
	
	/**
	 * Sorts each item into one of three cases. If the same version is installed, it goes to state
	 * 6. If its APK is already on disk, it is counted, shown as fully transferred and set to 4.
	 * Otherwise it is queued for download unless it is already in state 4.
	 */
	private void startSetup() {

		boolean find = false;
		Intent service_intent = new Intent("com.galdador.ccd.UpdateService");
		service_intent.setClass(this, UpdateService.class);
		ArrayList<String> guid = new ArrayList<String>();
		ArrayList<String> version = new ArrayList<String>();

		service_intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 102);
		for (UpdateItem item : mUpdateItemList) {

			if (!isSameVersion(item.getPackageName(), item.getVersion())) {

				if (!existUpdateFile(item.getGuid(), item.getVersion())) {
					// Items already marked downloaded but without a file on disk are not queued
					// again.
					if (4 != item.getDownloadState()){
						guid.add(item.getGuid());
						version.add(item.getVersion());
					}
				} else {
					++mHasDownloadedCount;
					find = true;
					item.setByteTransferred(item.getTotalTransferSize());
					item.setDownloadState(4);
				}
			} else {
				item.setDownloadState(6);
			}
		}

		if (guid.size() > 0) {
			// The guid and version lists are filled together, so the same index refers to the same
			// item.
			service_intent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);
			service_intent.putExtra("com.galdador.ccd.extra.UPDATE_VERSION", version);
			startService(service_intent);
		} else {
			// With nothing to download, a found file lets onResume start installing. With no file
			// found either, the result screen opens and the activity finishes.
			if (find) {
				mIsInstalling = true;
			} else {
				Log.e(LOG_TAG, "startSetup() error. no valid application available");
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mFromWhichApp);
				resultIntent.setClass(SoftwareSetupActivity.this, SoftwareResultActivity.class);
				startActivity(resultIntent);
				
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_INSTALLATION_COMPLETED);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.software_download_activity);
		
		// The result is OK whatever happens later.
		setResult(Activity.RESULT_OK);
		mPackageManager = getPackageManager();

		// Stop button
		mStopButton = (Button) findViewById(R.id.update_stop_button);
		mStopButton.setOnClickListener(mStopOnClickListener);

		mUpdateListAdapter = new ListAdapter();
		mListView = (ListView) findViewById(R.id.listUpdate);
		mListView.setAdapter(mUpdateListAdapter);
		mProgressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
		mTotalSizeText = (TextView) findViewById(R.id.update_total_size);
		mTransferredSizeText = (TextView) findViewById(R.id.update_transferred_size);
		
		// Receivers live from onCreate to onDestroy, so broadcasts are also handled while the
		// activity is stopped, for example behind the package installer.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galdador.ccd.ACTION.SW_UPDATE");
		registerReceiver(mSyncStateReceiver, filter);

		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		registerReceiver(mPackageInstallReceiver, filter);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
		if (mPackageInstallReceiver != null) {
			unregisterReceiver(mPackageInstallReceiver);
			mPackageInstallReceiver = null;
		}
		if (mSyncStateReceiver != null) {
			unregisterReceiver(mSyncStateReceiver);
			mSyncStateReceiver = null;
		}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		switch (keyCode) {
		// Back never closes the screen directly; it goes through the stop confirmation and the key
		// is consumed.
		case KeyEvent.KEYCODE_BACK:
			mStopOnClickListener.onClick(mStopButton);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
	
	/**
	 * Rows come straight from mUpdateItemList; getItem and getItemId are not used by this screen
	 * and return null and 0.
	 */
	private class ListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		ListAdapter() {
			super();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int size = 0;
			if (null != mUpdateItemList) {
				size = mUpdateItemList.size();
			}			
			return size;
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
			View v = convertView;

			if (null != mUpdateItemList) {
				UpdateItem item = mUpdateItemList.get(position);
				// A new row is inflated on every call, so nothing carries over from a recycled
				// view.
				v = mInflater.inflate(R.layout.update_list_item, null);

				TextView productVersionText = (TextView) v.findViewById(R.id.update_product_version);
				TextView productNameText = (TextView) v.findViewById(R.id.update_product_name);
				
				if( Utility.isTablet(SoftwareSetupActivity.this) ) {
					float density = getResources().getDisplayMetrics().density;
					// Rounds dp to pixels, e.g. 95 dp at density 1.5 gives 142.5 + 0.5 = 143.
					int widthPx = (int) ((LAYOUT_TEXT_WIDTH_FOR_TABLET * density) + 0.5f);
					productVersionText.setWidth(widthPx);
				}

				productNameText.setText(item.getProductName());
				productVersionText.setText(item.getVersion());

				final int MB = 1024 * 1024;	// 1048576 bytes is a megabyte
				float megaSize = (float) item.getTotalTransferSize() / MB;
				TextView totalSizeText = (TextView) v.findViewById(R.id.update_product_size);
				totalSizeText.setText(" / " + String.format("%.2f", megaSize) + " MB");

				Log.d(LOG_TAG, position + " item, state is " + item.getDownloadState());

				int download_state = item.getDownloadState();
				// Only states 4, 1, 2 and 8 change the row's icons; states such as 5, 6 and 7 are
				// logged and keep the layout defaults.
				switch (download_state) {
				case 4: { // downloaded
					v.findViewById(R.id.update_complete_icon).setVisibility(View.VISIBLE);
					ImageView progressImage = (ImageView) v.findViewById(R.id.update_in_progress);
					Utility.showProgressbar(progressImage, View.INVISIBLE);

					ImageView checkImage = (ImageView) v.findViewById(R.id.update_check_box);
					checkImage.setVisibility(View.INVISIBLE);

					break;
				}
				case 1: { // downloading
					v.findViewById(R.id.update_complete_icon).setVisibility(View.INVISIBLE);
					ImageView progressImage = (ImageView) v.findViewById(R.id.update_in_progress);
					Utility.showProgressbar(progressImage, View.VISIBLE);
					
					ImageView checkImage = (ImageView) v.findViewById(R.id.update_check_box);
					checkImage.setVisibility(View.INVISIBLE);
					
					break;
				}
				case 2: { // download failed
					v.findViewById(R.id.update_complete_icon).setVisibility(View.INVISIBLE);
					ImageView progressImage = (ImageView) v.findViewById(R.id.update_in_progress);
					Utility.showProgressbar(progressImage, View.INVISIBLE);
					
					ImageView checkImage = (ImageView) v.findViewById(R.id.update_check_box);
					checkImage.setImageResource(R.drawable.emo_im_sad);
					// Sizes in pixels for the failure image.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(60, 50);
					checkImage.setLayoutParams(params);
					checkImage.setScaleType(ImageView.ScaleType.FIT_XY);
					checkImage.setVisibility(View.VISIBLE);
					break;
				}
				case 8: {
					v.findViewById(R.id.update_complete_icon).setVisibility(View.INVISIBLE);
					ImageView progressImage = (ImageView) v.findViewById(R.id.update_in_progress);
					Utility.showProgressbar(progressImage, View.INVISIBLE);
					
					ImageView checkImage = (ImageView) v.findViewById(R.id.update_check_box);
					checkImage.setVisibility(View.INVISIBLE);
					
					break;
				}
				default:
					Log.e(LOG_TAG, "Recognize undefined download state.");
				}
			}

			return v;
		}

	}

	/**
	 * Runs each time the activity comes back to the front, for example from the installer, but
	 * only after setup has begun. With no downloads left to install, it opens the result screen
	 * and then finishes through the handler. Otherwise it opens the next install, and finishes
	 * without a result screen when none is left.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mIsInstalling || mIsDownloadCompleted) {
			if (mHasDownloadedCount <= 0) {
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mFromWhichApp);
				resultIntent.setClass(SoftwareSetupActivity.this, SoftwareResultActivity.class);
				startActivity(resultIntent);
				
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_INSTALLATION_COMPLETED);
			} else {
				boolean rv = installNext();
				
				if (!rv) {
					this.finish();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Loads the list only on the first start; a start after onStop just clears
		// mFromBackgroundProcess.
		if (!mIsInstalling && !mIsDownloadCompleted) {
			if (!mFromBackgroundProcess) {
				Intent intent = getIntent();
				mFromWhichApp = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
				Serializable updateList = intent.getSerializableExtra("com.galdador.ccd.extra.UPDATE_LIST");

				createUpdateList(updateList);
				// Removing the extra means any later read of this intent finds no list.
				getIntent().removeExtra("com.galdador.ccd.extra.UPDATE_LIST");

				if (null != mUpdateItemList && mUpdateItemList.size() > 0) {
					mListView.invalidateViews();
					startSetup();
				}
			} else {
				mFromBackgroundProcess = false;
			}
		}
	}

	@Override
	protected void onStop() {
		// Drops a pending finish message and marks the activity as in the background for the next
		// onStart and the finish broadcast.
		super.onStop();

		removeAllHandleMessages();
		mFromBackgroundProcess = true;
	}

}
