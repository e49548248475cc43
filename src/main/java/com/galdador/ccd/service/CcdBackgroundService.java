/*
 * Runs background jobs as a started Android service. Each start intent carries an integer process
 * type: onStartCommand posts it to mHandler, and processAction turns it into a second handler
 * message, which either starts a worker thread or does the work inline. Every worker is recorded
 * in the locked mThreads list and posts MESSAGE_STOP_SELF when it ends, so the service stops only
 * once no recorded thread is alive. The jobs are logout and cleanup, dataset subscription,
 * sync-setting updates, reconciling playlist XML files with the database, and moving the
 * photo-stream download folder between internal and external storage. All of them share the
 * CcdiClient created in onCreate, which is started before any job is dispatched.
 */
package com.galdador.ccd.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.galdador.ccd.cache.DBManager;
import com.galdador.ccd.cache.data.PlayList;
import com.galdador.ccd.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.util.CcdSdkDefines;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.InternalDefines;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.ccd.util.Utility;
import com.galdador.ccd.util.igware.Constants;
import com.galdador.ccd.util.igware.Dataset;
import com.galdador.ccd.util.igware.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CcdBackgroundService extends Service {
	private static final String TAG = "CcdBackgroundService";
	
	/**
	 * Handler what codes used only inside this service. They are separate from the process-type
	 * integers that arrive in the start intent, which processAction translates into these codes.
	 */
	private static final int MESSAGE_BIND_SERVICE = 0;
	private static final int MESSAGE_LOGOUT = 1;
	private static final int MESSAGE_UPDATE_NETWORK_STATE = 2;
	private static final int MESSAGE_SUBSCRIBE_DATASET = 3;
	private static final int MESSAGE_STOP_SELF = 4;
	private static final int MESSAGE_UPDATE_MOBILE_NETWORK_SETTINGS_SYNC = 5;
	private static final int MESSAGE_UPDATE_NETWORK_SYNC_SETTINGS = 6;
	private static final int MESSAGE_ENSURE_DATASET_ROBUSTNESS = 7;
	private static final int MESSAGE_START_PLAYLIST_SYNC_THREAD = 8;
	private static final int MESSAGE_SAVE_PLAYLIST_XML = 9;
	private static final int MESSAGE_DELETE_FROM_XML = 10;
	private static final int MESSAGE_POSTPROCESS_ADD_ACCOUNT = 11;
	private static final int MESSAGE_REPORT_DIFFERENT_NETWORK = 12;
	private static final int MESSAGE_PROCESS_PICSTREAM_MIGRATION = 13;
	private static final int MESSAGE_DELETE_CLOUD_DATA = 14;
	private static final int MESSAGE_CHANGE_MM_THUMBNAIL_LOCATION = 15;
	private static final int MESSAGE_MOVE_PICSTREAM_TO_EXTERNAL_STORAGE = 16;
	private static final int MESSAGE_SET_PICSTREAM_TO_INTERNAL_STORAGE = 17;
	
	/**
	 * Delays in milliseconds for sendMessageDelayed. The short one spaces out chained handler
	 * messages; the long one postpones playlist sync after process type 2.
	 */
	private static final long DELAY_TIME = 25;
	private static final long DELAY_TIME_LONG = 5000;

	/**
	 * Process-wide wake lock used by the static helpers at the end of the class; getLock creates
	 * it on first use.
	 */
	private static PowerManager.WakeLock sWakeLock = null;
	
	private DBManager mDBManager;
	/**
	 * Static, so the check in startPlaylistSyncHandler applies across service instances. The
	 * thread clears it in its finally block when it ends.
	 */
	private static PlaylistSyncThread mPlaylistSyncThread = null;
	/**
	 * Every worker thread this service starts. Access is synchronized on the list itself because
	 * both the handler thread and worker threads add to it (LogoutThread does so through
	 * startDeleteCloudDataThread).
	 */
	private final ArrayList<Thread> mThreads = new ArrayList<Thread>();
	/**
	 * Counts how often LogoutThread has recreated the client and re-posted itself. It is capped by
	 * InternalDefines.THREAD_RETRY_COUNT and reset to zero once a logout attempt goes ahead.
	 */
	private int mThreadRetryCount = 0;
	
	/**
	 * Created in onCreate and shared by every job. Only the retry path in LogoutThread replaces
	 * it.
	 */
	private CcdiClient mBoundService;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the service. Messages are therefore handled one at a time, and inline work such as saving
	 * playlist XML runs on that same thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "msg.what = " + msg.what);
			switch (msg.what) {
			// Entry point for every start: msg.arg1 holds the process type and msg.obj the start
			// intent. The client is started here if it is not yet bound, so the jobs that
			// processAction schedules find it ready.
			case MESSAGE_BIND_SERVICE:
				Intent intent = (Intent) msg.obj;
				int processAction = msg.arg1;
				
				if (!mBoundService.isBound()) {
					mBoundService.onStart(false);
				}
				
				processAction(processAction, intent);
				break;
			case MESSAGE_LOGOUT:
				// At most one logout runs at a time; a repeated request while one is alive is
				// dropped.
				if (!hasLogoutThreadAlive()) {
					Thread t = new LogoutThread();
					t.start();
					addThread(t);
				}
				break;
			case MESSAGE_UPDATE_NETWORK_STATE:
				// Network-state updates are not deduplicated, so each message starts a new thread.
				Thread t = new updateNetworkStatesThread();
				t.start();
				addThread(t);
				break;
			case MESSAGE_SUBSCRIBE_DATASET:
				// Dataset subscription is not deduplicated either; two quick requests start two
				// threads.
				Thread th = new SubscribeDatasetThread();
				th.start();
				addThread(th);
				break;
			case MESSAGE_UPDATE_MOBILE_NETWORK_SETTINGS_SYNC: {
			    // The mobile-network flag comes from the intent extra and defaults to false when
			    // absent. Only that one setting is pushed.
			    boolean syncValue = ((Intent)msg.obj).getBooleanExtra("com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING", false);
		        Thread tread = new UpdateNetworkAndSyncSettingsThread(UpdateNetworkAndSyncSettingsThread.TYPE_MOBILE_NETWORK_SETTING, syncValue);
		        tread.start();
		        addThread(tread);
		        break;
		    }
			case MESSAGE_UPDATE_NETWORK_SYNC_SETTINGS:
				// A missing extra falls back to TYPE_ALL. The mobile-network value is read from
				// stored settings, not from the intent.
				int updateType = ((Intent)msg.obj).getIntExtra("com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE", UpdateNetworkAndSyncSettingsThread.DEFAULT_UPDATE_TYPE);
                Thread tr = new UpdateNetworkAndSyncSettingsThread(updateType, Utility.getMobileNetworkSyncing(CcdBackgroundService.this));
                tr.start();
                addThread(tr);
                break;
            case MESSAGE_ENSURE_DATASET_ROBUSTNESS:
				Thread t1 = new EnsureDatasetRobustThread();
				t1.start();
				addThread(t1);
				break;
				case MESSAGE_START_PLAYLIST_SYNC_THREAD:
				startPlaylistSyncHandler();
				break;
			case MESSAGE_SAVE_PLAYLIST_XML:
			case MESSAGE_DELETE_FROM_XML:
			    // Save and delete share one path, and msg.what tells startSavePlaylisToXml which
			    // to do. It runs inline on the handler thread, so no thread is recorded for it.
			    startSavePlaylisToXml((Intent)msg.obj, msg.what);
			    break;
			case MESSAGE_POSTPROCESS_ADD_ACCOUNT:
			    Intent intentAccount = (Intent) msg.obj;
			    // userId stays "" only when there is no intent; an intent without the extra gives
			    // null from getStringExtra.
			    String userId = "";
			    if (intentAccount != null) {
			        userId = intentAccount.getStringExtra("com.galdador.ccd.extra.EXTRA_USER_ID");
			    }
			    boolean isRelogin = false;
			    if (intentAccount != null) {
			        isRelogin = intentAccount.getBooleanExtra("com.galdador.ccd.extra.EXTRA_IS_RELOGIN", false);
			    }
			    Log.i(TAG, "MESSAGE_POSTPROCESS_ADD_ACCOUNT: email = " + userId + ", isRelogin = " + isRelogin);
			    // A re-login keeps the existing account and only restarts the photo-stream control
			    // service when camera-roll stream sync is on. A first login registers the account
			    // and pushes all sync settings.
			    if (isRelogin) {
			        if (Utility.isCameraRollStreamSync(CcdBackgroundService.this)) {
			            final Intent psIntent = new Intent("com.galdador.ccd.PicStreamControlService");
			            psIntent.setPackage(getPackageName());
			            psIntent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamControlService.ACTION_START_ENABLE_PICSTREAM);
			            CcdBackgroundService.this.startService(psIntent);
			        }
			    } else {
			        addAccount(userId);
			    }
			    // Sent in both branches, after the account work has been started.
			    Intent ccdintent = new Intent("com.galdador.ccd.action.ACTION_RETRIEVE_PSN_INFO");
			    CcdBackgroundService.this.sendBroadcast(ccdintent);
			    break;
			case MESSAGE_REPORT_DIFFERENT_NETWORK:
				// Network-change reports are not deduplicated; each one starts a thread.
				Thread t2 = new ReportDifferentNetworkThread();
				t2.start();
				addThread(t2);
				break;
			case MESSAGE_PROCESS_PICSTREAM_MIGRATION:
				Intent intr = (Intent) msg.obj;
				// The eject flag defaults to false. A missing mount point is null, which never
				// equals the external path later, so it never forces the internal-storage branch.
				boolean eject = intr.getBooleanExtra("com.galdador.ccd.extra.EXTRA_MEDIA_EJECT", false);
				String mountPoint = intr.getStringExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT");			

				// Only one migration thread at a time; a request that arrives while one is alive
				// is logged and skipped, not queued.
				if (!hasRequestPicStreamMigrationThreadAlive()) {
					Thread t3 = new RequestPicStreamMigrationThread(eject, mountPoint);
					t3.start();
					addThread(t3);
				} else {
					L.i(TAG, "RequestPicStreamMigrationThread is alive, skip migration");
				}
				break;
			case MESSAGE_DELETE_CLOUD_DATA:
				// startDeleteCloudDataThread itself skips the start while a cleanup thread is
				// alive.
				startDeleteCloudDataThread();
				break;
			case MESSAGE_STOP_SELF:
				// Stops only if no recorded thread is alive; otherwise the next worker's own stop
				// message tries again.
				stopService();
				break;
			case MESSAGE_CHANGE_MM_THUMBNAIL_LOCATION:
				Intent intent1 = (Intent) msg.obj;
				// Same eject and mount-point extras as the migration case. They decide whether the
				// thumbnail location moves off the storage being removed.
				boolean isEject = intent1.getBooleanExtra("com.galdador.ccd.extra.EXTRA_MEDIA_EJECT", false);
				String mountedPoint = intent1.getStringExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT");
				
				if (!hasChangeMmSyncLocationThreadAlive()) {
				    Thread t4 = new ChangeMmSyncLocationThread(isEject, mountedPoint);
				    t4.start();
				    addThread(t4);
				} else {
				    L.i(TAG, "ChangeMmSyncLocationThread is alive, skip migration");
				}
				break;
			case MESSAGE_MOVE_PICSTREAM_TO_EXTERNAL_STORAGE:
				Intent intent2 = (Intent) msg.obj;
				
				String mountedPointIntent = intent2.getStringExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT");
				// Without a mount point no external path can be derived, so the request is
				// dropped.
				if (mountedPointIntent == null) {
					Log.e(TAG, "MESSAGE_MOVE_PICSTREAM_TO_EXTERNAL_STORAGE: mountedPoint is null, do nothing.");
					break;
				}
				
				if (!hasMovePicStreamToExternalStorageThread()) {
					Thread t5 = new MovePicStreamToExternalStorageThread(mountedPointIntent);
					t5.start();
					addThread(t5);
				} else {
					L.i(TAG, "MovePicStreamToExternalStorageThread is already running.");
				}
				break;
			case MESSAGE_SET_PICSTREAM_TO_INTERNAL_STORAGE:
				Intent intent3 = (Intent) msg.obj;
				// needCopy defaults to false, which moves only the download registration and
				// leaves the existing files where they are.
				boolean needCopy = intent3.getBooleanExtra("com.galdador.ccd.extra.PICSTREAM_NEED_COPY_FILE", false);
				if (!hasSetPicStreamToInternalStorageThread()) {
					Thread t6 = new SetPicStreamToInternalStorageThread(needCopy);
					t6.start();
					addThread(t6);
				} else {
					L.i(TAG, "SetPicStreamToInternalStorageThread is already running");
				}
				break;
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mThreadRetryCount =0;
		// The client is created and its onCreate is called here, but it is started lazily by the
		// first MESSAGE_BIND_SERVICE.
		mBoundService = new CcdiClient(CcdBackgroundService.this);
		mBoundService.onCreate();
		mDBManager = new DBManager(this);
	}
	
	@Override
	public void onDestroy() {
	    // Stops the client only if it is bound, then interrupts every recorded thread. Of the
	    // workers, PlaylistSyncThread is the one whose run method checks an interrupt flag between
	    // steps.
	    if (mBoundService != null && mBoundService.isBound()) {
	        mBoundService.onStop();
	    }
        destroyThread();
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = -1;
		int processType;
		
		if (intent == null) {
		    // The service was restarted by the system,
		    // restart the PicStream migration process.
		    Log.e(TAG, "intent is null, which means that CcdBackgroundService might be restarted by system, will start PicStream migration process to ensure PicStream is workable.");
		    intent = new Intent("com.galdador.ccd.backgroundservice");
		    // processAction maps process type 170 to MESSAGE_PROCESS_PICSTREAM_MIGRATION. With no
		    // eject extra, the migration treats any found external path as present.
		    intent.putExtra("bundle_process_type", 170);
		}
		
		// 0 is both the default for a missing extra and the value treated as invalid.
		processType = intent.getIntExtra("bundle_process_type", 0);
		
		Log.i(TAG, "processType = " + processType);
		
		// An invalid type returns START_NOT_STICKY, so the system does not restart the service for
		// it. Valid types return START_STICKY, which is why a null intent can arrive after a
		// restart.
		if (processType == 0) {
			Log.e(TAG, "Can not get type from Intent integer extra, progress type is invalid.");
			stopService();
			return START_NOT_STICKY;
		} else {	
			// Posted with a 25 ms delay rather than handled inline, so this call returns quickly.
			// The intent rides in msg.obj and the type in arg1.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_BIND_SERVICE, processType, 0, intent), DELAY_TIME);
			result = START_STICKY;
		}
		return result;
	}
	
	/**
	 * Registers the account with AccountManager under the fixed account type, with an empty
	 * password and no user data. addAccountExplicitly returns false when the account cannot be
	 * added, such as when it already exists; the settings push runs either way.
	 */
	private void addAccount(String email) {
		final Account account = new Account(email, "com.galdador.accounts.ACERCLOUD");
		final AccountManager am = AccountManager.get(CcdBackgroundService.this);
		final boolean accountCreated = am.addAccountExplicitly(account, "", null);
		Log.i(TAG, "addAccount() accountCreated = " + accountCreated);

		// TYPE_ALL goes through the one-argument constructor; the thread then reads every value,
		// mobile network included, from the system itself.
		Thread t = new UpdateNetworkAndSyncSettingsThread(UpdateNetworkAndSyncSettingsThread.TYPE_ALL);
		t.start();
		addThread(t);
		Log.i(TAG, "addAccount() finish");
	}
	
	/**
	 * Called for MESSAGE_STOP_SELF and for an invalid start. stopSelf is skipped while any
	 * recorded thread is alive, and a later worker's stop message retries.
	 */
	private void stopService() {
		if (!hasThreadAlive())
			stopSelf();
	}
	
	/**
	 * Translates a process type from the start intent into a handler message. Unknown types match
	 * no case and do nothing, so the service keeps running until some stop message arrives. Most
	 * cases post after DELAY_TIME with the start intent in msg.obj, so the handler can read its
	 * extras.
	 */
	private void processAction(int processAction, Intent intent) {
	    switch (processAction) {
	    case 162:
			mHandler.sendEmptyMessageDelayed(MESSAGE_LOGOUT, DELAY_TIME);
			break;
		// Type 2 acts only when signed in. It drops any pending network-state update and schedules
		// playlist sync DELAY_TIME_LONG, 5000 ms, later.
		case 2:
			if (Utility.isAcerCloudSignedIn(CcdBackgroundService.this)) {
				//remove message update network state in case user login and logout frequently.
				mHandler.removeMessages(MESSAGE_UPDATE_NETWORK_STATE);
				//send message to start playlist sync process.
				mHandler.sendEmptyMessageDelayed(MESSAGE_START_PLAYLIST_SYNC_THREAD, DELAY_TIME_LONG);
			}
			break;
		case 161:
			mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_NETWORK_STATE, DELAY_TIME);
			break;
		case 164:
			mHandler.sendEmptyMessageDelayed(MESSAGE_SUBSCRIBE_DATASET, DELAY_TIME);
			break;
		case 167:
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_UPDATE_MOBILE_NETWORK_SETTINGS_SYNC, intent), DELAY_TIME);
            break;
		case 168:
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_UPDATE_NETWORK_SYNC_SETTINGS, intent), DELAY_TIME);
			break;
		case 166:
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ENSURE_DATASET_ROBUSTNESS, intent), DELAY_TIME);
            break;
		// Playlist save and delete are posted without delay and only while signed in. When not
		// signed in, no SAVE_PLAYLIST_COMPLETE reply is broadcast.
		case 25:
			if (Utility.isAcerCloudSignedIn(CcdBackgroundService.this)) {
			    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SAVE_PLAYLIST_XML, intent));
			}
		    break;
		case 32:
		    if (Utility.isAcerCloudSignedIn(CcdBackgroundService.this)) {
		        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DELETE_FROM_XML, intent));
		    }
		    break;
		case 177:
		    mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_POSTPROCESS_ADD_ACCOUNT, intent), DELAY_TIME);
		    break;
		case 169:
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_REPORT_DIFFERENT_NETWORK, intent), DELAY_TIME);
			break;
		case 170:
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_PROCESS_PICSTREAM_MIGRATION, intent), DELAY_TIME);
			break;
		case 178:
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DELETE_CLOUD_DATA, intent), DELAY_TIME);
			break;
		case 171:
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_CHANGE_MM_THUMBNAIL_LOCATION, intent), DELAY_TIME);
			break;
		case 172:
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_MOVE_PICSTREAM_TO_EXTERNAL_STORAGE, intent), DELAY_TIME);
			break;
		case 173:
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_SET_PICSTREAM_TO_INTERNAL_STORAGE, intent), DELAY_TIME);
			break;
		}
	}
	
	/**
	 * Scans the recorded threads under the list lock for a live DeleteCloudDataThread. Finished
	 * threads stay in the list but fail isAlive. The other has…Alive methods below follow the same
	 * pattern for their own thread class.
	 */
	private boolean hasDeleteCloudDataThreadAlive() {
		synchronized (mThreads) {
			for (Thread thread : mThreads) {
				if (thread != null && thread instanceof DeleteCloudDataThread && thread.isAlive()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Check if there is a logout thread place in running.<br>
	 * Return <b>true</b> if there is running logout thread, otherwise <b>false</b>.
	 */
	private boolean hasLogoutThreadAlive() {
		synchronized (mThreads) {
			for (Thread thread : mThreads) {
				if (thread != null && thread instanceof LogoutThread && thread.isAlive()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Guards MESSAGE_CHANGE_MM_THUMBNAIL_LOCATION against starting a second
	 * ChangeMmSyncLocationThread.
	 */
	private boolean hasChangeMmSyncLocationThreadAlive() {
	    synchronized (mThreads) {
	        for (Thread thread : mThreads) {
	            if (thread != null && thread instanceof ChangeMmSyncLocationThread && thread.isAlive()) {
	                return true;
	            }
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Guards migration requests so that only one RequestPicStreamMigrationThread touches the
	 * download folder at a time.
	 */
	private boolean hasRequestPicStreamMigrationThreadAlive() {
		synchronized (mThreads) {
			for (Thread thread : mThreads) {
				if (thread != null && thread instanceof RequestPicStreamMigrationThread && thread.isAlive()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Guards the move to external storage against overlapping copies into the same target.
	 */
	private boolean hasMovePicStreamToExternalStorageThread() {
		synchronized (mThreads) {
			for (Thread thread : mThreads) {
				if (thread != null && thread instanceof MovePicStreamToExternalStorageThread && thread.isAlive()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Guards the move back to internal storage in the same way.
	 */
	private boolean hasSetPicStreamToInternalStorageThread() {
		synchronized (mThreads) {
			for (Thread thread : mThreads) {
				if (thread != null && thread instanceof SetPicStreamToInternalStorageThread && thread.isAlive()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Unlinks the device and logs out through the client, broadcasts the outcome, then clears
	 * local state: the keep-alive alarm, global preferences, cloud data folders and notifications.
	 * The finally block posts MESSAGE_STOP_SELF on every exit, the retry return included.
	 */
	private class LogoutThread extends Thread {
		@Override
		public void run() {
			Log.i(TAG, "LogoutThread : run() start.");
			boolean logoutSuccess = false;
			boolean unlinksuccess = false;
			try {
				// Both flags start true and are cleared only by a negative result code, so a
				// skipped logout (already logged out, or no client) reports success.
				logoutSuccess = true;
				unlinksuccess = true;
				// Retry path: recreate and start the client, re-post MESSAGE_LOGOUT and return.
				// Once the count reaches the cap, a null client falls through to the skip branch
				// below and the status broadcast still goes out.
				if (null == mBoundService && mThreadRetryCount < InternalDefines.THREAD_RETRY_COUNT) {
					Log.e(TAG, "mBoundService is null, create a new CcdiClient and try again.");
					mBoundService = new CcdiClient(CcdBackgroundService.this);
					mBoundService.onCreate();
					mBoundService.onStart();
					mHandler.sendEmptyMessageDelayed(MESSAGE_LOGOUT, DELAY_TIME);
					mThreadRetryCount++;
					return;				
				}
				
				// Reset once a logout goes ahead, so a later logout gets a fresh retry budget.
				mThreadRetryCount = 0;
				
				if (mBoundService != null) {
					// The unlink runs before the logout, and the logout is attempted even when the
					// unlink fails.
					if (mBoundService.isLoggedIn()) {
						int result = mBoundService.unlinkDevice();
						if ( result < 0) {
							Log.e(TAG, "unLinkDevice() resuleCode = " + result);
							unlinksuccess = false;
						}
						result = mBoundService.doLogout();
						if (result < 0) {
							Log.e(TAG, "doLogout() resuleCode = " + result);
							logoutSuccess = false;
						}
						
					} else {
						Log.w(TAG, "AcerID has log out, skip doLogout()");
					}
				} else {
					Log.e(TAG, "mBoundService is null, skip unLinkDevice() and doLogout()");
				}
				
				broadcastLogoutStatus(logoutSuccess, unlinksuccess);
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                if (am == null) {
                    Log.e(TAG, "get a null AlarmManager, skip canceling background ALARM");
                } else {
                    // AlarmManager.cancel removes any alarm whose PendingIntent matches this one
                    // by action, so an equal broadcast intent with request code 0 is enough to
                    // cancel it.
                    Intent intent = new Intent("com.galdador.ccd.intent.BROADCAST_MESSAGE_BACKGROUND_KEEPALIVE");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(CcdBackgroundService.this, 0,
                            intent, 0);
                    am.cancel(pendingIntent);
                }
				// After logout, reset all global preferences
                GlobalPreferencesManager.removeAllPreferences(CcdBackgroundService.this);

				// Cleanup of the cloud data root starts only when the rename succeeds;
				// DeleteCloudDataThread then clears the temporary folders in the background.
				if (Utils.renameCloudDataRootFolderForCleanUp()) {
					startDeleteCloudDataThread();
				}
				
                NotificationManager nm = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // Clears every notification this app has posted, whichever feature posted it.
                nm.cancelAll();
			} finally {
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
			
			Log.i(TAG, "LogoutThread : run() end.");
		}
	}
	
	/**
	 * Orders files newest first by lastModified, with null entries after all files; equal times
	 * compare as 0. Example: times 2000 and 1000 give -1, so the migration loops copy the 2000
	 * file first.
	 */
	private class FileDateTimeComparator implements Comparator<File> {

		@Override
		public int compare(File file1, File file2) {
			boolean result1FileNull = (file1 == null);
			boolean result2FileNull = (file2 == null);

			if (result1FileNull == false && result2FileNull == true) {
				return -1;
			} else if (result2FileNull == false && result1FileNull == true) {
				return 1;
			} else if (result2FileNull == true && result1FileNull == true) {
				return 0;
			} else if (file1.lastModified() > file2.lastModified()) {
				return -1;
			} else if (file1.lastModified() >= file2.lastModified()) {
			    // if two files are modified previously with same modified time, treat them as same.
				return 0;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Tells other components which playlist row changed; the row id travels in the PLAYLIST_DBID
	 * long extra.
	 */
	private void sendBroadcastWithIdToAP(String action, long id) {
		Intent intent = new Intent(action);
		intent.putExtra("com.galdador.ccd.extra.PLAYLIST_DBID", id);
		sendBroadcast(intent);
	}
	
	/**
	 * Reconciles the playlist XML folder with the database. New or changed XML files are parsed
	 * into fresh rows, rows without a file are deleted, and each change is broadcast so caches can
	 * follow. PLAYLIST_SYNC_COMPLETE is sent only after a full pass.
	 */
	private class PlaylistSyncThread extends Thread {
		private boolean mInterrupted = false;
		
		@Override
		public void interrupt() {
			super.interrupt();
			mInterrupted = true;
		}
		
		@Override
		public void run() {
			playlistSyncHandler();
		}
		
		private void playlistSyncHandler() {
			try {
				String playListSyncPath = PlayList.getCloudFolderPath(CcdBackgroundService.this);
				// No folder path means nothing to sync. The finally block still clears the static
				// handle and posts a stop.
				if (playListSyncPath == null) {
					Log.d(TAG, "playListSyncPath = null , skip playlist sync process");
					return;
				}
				
				Log.d(TAG, "playListSyncPath = " + playListSyncPath);
				
				if (mInterrupted) {
				    return;
				}
				
				File ccdFileDir = new File(playListSyncPath);
				
				if (!ccdFileDir.isDirectory()) {
					Log.d(TAG, "Create CCD playlist folder.");
					ccdFileDir.mkdirs();
				}
				
				// listFiles returns null when the path is not a readable directory, for example
				// when mkdirs above failed.
				File[] ccdFiles = ccdFileDir.listFiles();
				HashMap<String, Long> currentPlayList_XML = new HashMap<String, Long>();
				HashMap<String, PlayList> currentPlayList_DB = new HashMap<String, PlayList>();
				
				if (ccdFiles == null) {
					Log.d(TAG, "CCD folder is not exist.");
					return;
				}
				
				// Only names ending in .xml are collected, keyed by file name with their
				// modification time in milliseconds.
				for (File curr : ccdFiles) {
					if (mInterrupted) {
						return;
					}
					
					String filename = curr.getName();
					if (filename.endsWith(".xml")) {
						currentPlayList_XML.put(filename, curr.lastModified());
					}
				}
				
				Log.d(TAG, "currentPlayList_XML size = "  + currentPlayList_XML.size());
				
				ArrayList<Long> playlistIds = mDBManager.getPlaylists();
				for (long id : playlistIds) {
					if (mInterrupted) {
						return;
					}
					
					PlayList playlist = mDBManager.getPlaylist(id);
					if (playlist != null) {
						// A row with no saved XML name is keyed by its id as a string, e.g. id 42
						// becomes "42". Such a key never equals a name ending in .xml, so these
						// rows always reach the deletion pass.
						if (playlist.SavedXMLFileName == null ||
						    playlist.SavedXMLFileName.length() == 0) {
							playlist.SavedXMLFileName = String.valueOf(id);
						}
						// Two rows with the same XML name share one key, and only the later row
						// stays in the map.
						currentPlayList_DB.put(playlist.SavedXMLFileName, playlist);
					} else {
						Log.d(TAG, "Get playlist from database is null , id = " + id);
					}
				}
				
				Log.d(TAG, "currentPlayList_DB size = "  + currentPlayList_DB.size());
				
				Iterator iterator = currentPlayList_XML.keySet().iterator();
				while (iterator.hasNext()) {
					if (mInterrupted) {
						return;
					}
					
					String fileName = (String) iterator.next();
					if (currentPlayList_DB.containsKey(fileName)) {
						PlayList playlist2 = currentPlayList_DB.get(fileName);
						// Times within 3000 ms count as unchanged. Example: file 10,000 and row
						// 12,500 differ by 2,500, so the row is kept; a row of 14,000 differs by
						// 4,000, so the row is deleted and the file re-parsed.
						if (Math.abs(currentPlayList_XML.get(fileName) - playlist2.LastModify) > 3000) {
							Log.d(TAG, "Playlist changed! Delete old playlist from db : " + playlist2.Name + " ,db timestamp:" + playlist2.LastModify + ", xml timestamp:" + String.valueOf(currentPlayList_XML.get(fileName)));
							sendBroadcastWithIdToAP("com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE", playlist2.SavedDBId);
							// The old row is removed before parsing, so a parse failure leaves no
							// row for that file. The next sync then treats the file as new and
							// tries again.
							playlist2.DeleteFromDB();
							Log.d(TAG, "Update playlist from xml to db : " + fileName);
							PlayList newPlayList = new PlayList(CcdBackgroundService.this, "INVALID_UID");
							// playListSyncPath is joined to the file name directly, so it is
							// expected to end with a path separator.
							final boolean parseResult = newPlayList.ParseFromXML(new File( playListSyncPath + fileName ));
							if(parseResult){//only add to db if the parsing is successful, otherwise this could be an bogus playlist
								newPlayList.SaveToDB();
								sendBroadcastWithIdToAP("com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE", newPlayList.SavedDBId);
								Log.d(TAG, "newPlayList.SaveToDB() SavedDBId = " + newPlayList.SavedDBId);
							}else{
								Log.d(TAG, "Parse from xml fail.");
							}
						} else {
							Log.d(TAG, "Playlist nochanged : " + playlist2.Name + " ,db timestamp:" + playlist2.LastModify + ", xml timestamp:" + String.valueOf(currentPlayList_XML.get(fileName)));
						}
						
						// Removing matched names leaves only rows with no XML file for the
						// deletion pass below.
						currentPlayList_DB.remove(fileName);
					} else {
						Log.d(TAG, "Add new playlist from xml to db : " + fileName);
						PlayList newPlayList = new PlayList(CcdBackgroundService.this, "INVALID_UID");
						final boolean parseResult = newPlayList.ParseFromXML(new File( playListSyncPath + fileName ));
						if(parseResult){
							newPlayList.SaveToDB();
							sendBroadcastWithIdToAP("com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE", newPlayList.SavedDBId);
							Log.d(TAG, "newPlayList.SaveToDB() SavedDBId = " + newPlayList.SavedDBId);
						} else {// this conditional block will be called if we have unsupported playlist in the playlist folder
							Log.d(TAG, "Parse from xml fail.");
						}
					}
				}
				
				// Rows still in the map have no matching .xml file; each is deleted, with a
				// removal broadcast.
				iterator = currentPlayList_DB.keySet().iterator();
				while (iterator.hasNext()) {
					if (mInterrupted) {
						return;
					}
					
					String xmlfilename = (String) iterator.next();
					PlayList playlist3 = currentPlayList_DB.get(xmlfilename);
					Log.d(TAG, "Delete the playlist not in the xml files : " + playlist3.Name);
					sendBroadcastWithIdToAP("com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE", playlist3.SavedDBId);
					playlist3.DeleteFromDB();
				}
				
				// Broadcast that the playlist sync is complete.
				final Intent intent = new Intent("com.galdador.ccd.action.PLAYLIST_SYNC_COMPLETE");
				CcdBackgroundService.this.sendBroadcast(intent);
				
			} finally {
				// Cleared on every exit, so the next MESSAGE_START_PLAYLIST_SYNC_THREAD can start
				// a new thread.
				mPlaylistSyncThread = null;
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
		}
	}
	
	private class SubscribeDatasetThread extends Thread {

		@Override
		public void run() {
			try {
				Log.i(TAG, "SubscribeDatasetThread Thread : run() start");
				subscribeClearfiDataset();
				Log.i(TAG, "SubscribeDatasetThread Thread : run() end");
			} finally {
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
		}
	}
	
	/**
	 * Lists the user's owned datasets and subscribes the one whose name matches the literal below.
	 * Its device root is built from DEFAULT_FOLDER_PATH, the dataset name and the user id. The
	 * changes are then saved once and the timings logged.
	 */
	private void subscribeClearfiDataset() {
		Log.i(TAG, "subscribeClearfiDataset() start");
		Dataset[] syncFoldersArray = null;

		long subscribeStart = 0;
		long subscribeEnd = 0;
		long saveStart = 0;
		long saveEnd = 0;
		long listStart = 0;
		long listEnd = 0;

		listStart = System.currentTimeMillis();
		syncFoldersArray = mBoundService.listOwnedDataSets();
		listEnd = System.currentTimeMillis();
		for (Dataset item: syncFoldersArray) {
			Log.i(TAG, "item.getName() = " + item.getName());
			if (item.getName().equals("clear.fi")) {
				Log.i(TAG, item.getName() + " subscribe()");
				// The user id is formatted as 16 upper-case hex digits, zero-padded; e.g. 255
				// becomes 00000000000000FF.
				String userid = String.format("%016X",
						mBoundService.getUserId());
				item.setAbsoluteDeviceRoot(Constants.DEFAULT_FOLDER_PATH + item.getName()
						+ "/" + userid);
				// Only the last matching dataset's subscribe time is kept for the profiling log.
				subscribeStart = System.currentTimeMillis();
				mBoundService.subscribeDataset(item);
				subscribeEnd = System.currentTimeMillis();
			}
		}

		saveStart = System.currentTimeMillis();
		// savechange runs once after the loop, even when no dataset matched.
		mBoundService.savechange();
		saveEnd = System.currentTimeMillis();
		Log.e(TAG, " [PROFILING] " +
				"listOwnedDataSets()=" + (listEnd - listStart) +
				" subscribeDataset()=" + (subscribeEnd - subscribeStart) + 
				" savechange()=" + (saveEnd - saveStart));
		
		
		Log.i(TAG, "subscribeClearfiDataset() end");
    }
	
	/**
	 * When camera-roll upload is enabled, rebuilds its registration. Upload is turned off, the
	 * existing upload dirs are removed, the default dirs are re-added, upload is turned back on,
	 * and the .nomedia marker is recreated. When upload is disabled, nothing changes.
	 */
	private class EnsureDatasetRobustThread extends Thread {

		@Override
		public void run() {
			try {
				Log.i(TAG, "EnsureDatasetRobustThread Thread: run() start");
				if (mBoundService.isCameraRollUploadEnabled()) {
					List<String> dirs = mBoundService.getCameraRollUploadDirs();
					
					mBoundService.setCameraRollUpload(false);
					if (dirs != null && dirs.size() > 0) {
						mBoundService.removeCameraRollUploadDirs(dirs);
					}
					
					mBoundService.addCameraRollUploadDirs();
					mBoundService.setCameraRollUpload(true);
					
					try {
						Utility.createNomediaFileForCameraRoll(false);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, "EnsureDatasetRobustThread Thread: run() end");
			} finally {
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
		}
	}
	
	/**
	 * Pushes device sync settings to the client. mType is a bit mask of the TYPE_ constants: 1
	 * background data, 2 auto-sync, 4 mobile network, and TYPE_ALL is 7.
	 */
	private class UpdateNetworkAndSyncSettingsThread extends Thread {
	    public static final int TYPE_BACKGROUND_DATA_SETTING = 1;
	    public static final int TYPE_AUTO_SYNC_SETTING = 1 << 1;
	    public static final int TYPE_MOBILE_NETWORK_SETTING = 1 << 2;
	    public static final int TYPE_ALL = TYPE_BACKGROUND_DATA_SETTING | TYPE_AUTO_SYNC_SETTING |TYPE_MOBILE_NETWORK_SETTING;
	    public static final int DEFAULT_UPDATE_TYPE = TYPE_ALL;
	        
        int mType = DEFAULT_UPDATE_TYPE;
        boolean mSyncValue = false;
	    
	    public UpdateNetworkAndSyncSettingsThread(int type) {
	        mType = type;
	    }
	    
	    public UpdateNetworkAndSyncSettingsThread(int type, boolean syncValue) {
	        mType = type;
	        mSyncValue = syncValue;
	    }
	    
		@Override
		public void run() {
		    try {
		        Log.i(TAG, "UpdateNetworkAndSyncSettingsThread Thread: run() start, mType = " + mType);
                // Exactly 7 uses one combined call with all three values read from the system; any
                // other mask is checked bit by bit. Example: 5 (1|4) updates background data and
                // mobile network but skips auto-sync, and 0 updates nothing.
                if (mType == TYPE_ALL) {
                    final boolean mobileSettingSync = Utility.getMobileNetworkSyncing(CcdBackgroundService.this);
                    final boolean backgroundDataSetting = Utility.getBackgroundDataSettings(CcdBackgroundService.this);
                    final boolean autoSyncSetting = ContentResolver.getMasterSyncAutomatically();
                    mBoundService.updateAllSyncSettings(backgroundDataSetting, autoSyncSetting, mobileSettingSync);
                } else {
                    if ((mType & TYPE_BACKGROUND_DATA_SETTING) == TYPE_BACKGROUND_DATA_SETTING) {
                        final boolean backgroundDataSetting = Utility.getBackgroundDataSettings(CcdBackgroundService.this);
                        mBoundService.updateBackgroudDataSyncSettings(backgroundDataSetting);
                    }
                    if ((mType & TYPE_AUTO_SYNC_SETTING) == TYPE_AUTO_SYNC_SETTING) {
                        final boolean autoSyncSetting = ContentResolver.getMasterSyncAutomatically();
                        mBoundService.updateAutoSyncSettings(autoSyncSetting);
                    }
                    if ((mType & TYPE_MOBILE_NETWORK_SETTING) == TYPE_MOBILE_NETWORK_SETTING) {
                        // Uses the constructor's value, not the stored setting. The one-argument
                        // constructor leaves it false, but in the shown code that constructor is
                        // only called with TYPE_ALL, which takes the other branch.
                        mBoundService.updateMobileNetworkSyncSettings(mSyncValue);
                    }
                }
                Log.i(TAG, "UpdateNetworkAndSyncSettingsThread Thread: run() end");
            } finally {
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
            }
		}
	}
	
	/**
	 * Runs only when a non-empty account id is stored. It reports whether a 3G connection is up,
	 * and on ICS and above also reports the active-network state as the background-data setting.
	 */
	private class updateNetworkStatesThread extends Thread {

		@Override
		public void run() {
		    Log.i(TAG, "updateNetworkStatesThread : run() start.");
		    try {
		        String id = Utility.getAccountId(CcdBackgroundService.this);
		        if (id != null && !id.equals("")) {
		            if (mBoundService != null) {
		                NetworkUtility network = new NetworkUtility(CcdBackgroundService.this);
		                mBoundService.updateMobileNetworkState(network.is3GConnected());
		                if (Utility.isICSAbove()) {
		                    //for ics above, update background data sync settings.
		                    mBoundService.updateBackgroudDataSyncSettings(network.isActiveNetworkConnected());
		                }
		            } else {
		                // Returning here still runs the finally block, so a stop is posted; only
		                // the end log is skipped.
		                Log.e(TAG, "CcdiClient encountered some error, mBoundService is null");
		                return;
		            }
		        }
            } finally {
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
            }
		    Log.i(TAG, "updateNetworkStatesThread : run() end.");
		}
	}

	/**
	 * Forwards a network-change report to the client and logs its integer result. The finally
	 * block logs and posts a stop on every exit.
	 */
	private class ReportDifferentNetworkThread extends Thread {
		@Override
		public void run() {
		    try {
		        Log.i(TAG, "ReportDifferentNetworkThread Thread: run() start");
		        final int result = mBoundService.reportDifferentNetwork();
		        Log.i(TAG, "reportDifferentNetwork() result: " + result);
		    } finally {
		        Log.i(TAG, "ReportDifferentNetworkThread Thread: run() end");
		        mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
		    }
		}
	}
	
	/**
	 * Shared helpers for moving the photo-stream low-resolution download folder (CR_DOWN) between
	 * storages. mInternalDownloadPath ends with a slash, so it compares equal to current paths
	 * that have passed through includeTrailingPathDelimitor.
	 */
	private class PicStreamMigrationThreadBase extends Thread {
		protected boolean mInterrupted = false;
		protected final String mInternalDownloadPath = Constants.DEFAULT_FOLDER_PATH + "CameraRoll/";
		/**
		 * Re-points the download folder to internal storage without copying files. The old
		 * registration is removed if there is one, the internal folder and its .nomedia marker are
		 * created, the folder is registered with the file limit, and a completion broadcast is
		 * sent.
		 */
		protected void setupPicStreamDownloadPathToInternalStorage(String currentCRDownPath, String internalCRDownPath) {
			if (currentCRDownPath == null) {
				L.i(TAG, "CR_DOWN path is empty, do not need to do removeCameraRollDownloadLowResDir()");
			} else {
				mBoundService.removeCameraRollDownloadLowResDir(currentCRDownPath);
			}

			Utility.mkdirs(internalCRDownPath);
			// The .nomedia file keeps the media scanner from indexing the folder. A creation
			// failure is logged and setup continues.
			final File nomediaFile = new File( Utility.includeTrailingPathDelimitor(internalCRDownPath) + ".nomedia" );
			if ( !nomediaFile.exists() ) {
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					L.i(TAG, "Unable to create .nomedia file: " + nomediaFile.getAbsolutePath());
				}
			}

			mBoundService.addCameraRollDownloadLowResDir(internalCRDownPath, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
			L.i(TAG, "CR_DOWN set to: " + internalCRDownPath);
			
			// Notify that the CameraRoll sync is complete.
			final Intent intent = new Intent("com.galdador.ccd.action.ACTION_CAMERAROLL_SYNC_COMPLETE");
			sendBroadcast(intent);
		}
		
		/**
		 * Moves the download folder to targetPath and copies the existing files across, newest
		 * first. The old folder is deleted only when deleteToBeRemovedPath ends true and the old
		 * path lies under the primary external storage root. The completion broadcast is sent from
		 * finally on every exit.
		 */
		protected void setupPicStreamDownloadPath(String targetPath, String currentCRDownPath) {
			boolean deleteToBeRemovedPath = false;
			try {
				String toBeRemovedPath, targetDir;
				
				toBeRemovedPath = currentCRDownPath;
				targetDir = Utility.includeTrailingPathDelimitor(targetPath);
				toBeRemovedPath = Utility.includeTrailingPathDelimitor(toBeRemovedPath);
				L.i(TAG, "targetPath: " + targetDir + ", toBeRemovedPath: " + toBeRemovedPath);
				
				File targetFile = new File(targetDir);
				if (!targetFile.exists()) {
					L.i(TAG, "targetPath does not exist, will create this path.");
					targetFile.mkdirs();
				}
				
				File nomediaFile = new File(targetDir + ".nomedia");
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						L.i(TAG, "Unable to create .nomedia file: " + nomediaFile.getAbsolutePath());
					}
				}
				
				ArrayList<File> fileList = new ArrayList<File>();
				// Fills fileList with the files under the old folder; the returned total is only
				// logged.
				long totalSize = Utility.calcDirSizeAndGetFilePaths(toBeRemovedPath, fileList);
				L.i(TAG, "There " + totalSize + " photos are ready to be moved.");
				
				// Unregistered before copying. Each return path below, and the normal end of the
				// loop, registers one folder again.
				mBoundService.removeCameraRollDownloadLowResDir(toBeRemovedPath);
				
				Collections.sort(fileList, new FileDateTimeComparator());
				
				for (File holdFile : fileList) {
					String srcPath = holdFile.getAbsolutePath();
					if (srcPath.equals(toBeRemovedPath)) {
						continue;
					}
					// The old folder prefix is replaced with targetDir. Example: old
					// /a/CameraRoll/, file /a/CameraRoll/x.jpg and target /b/pics/ give
					// /b/pics/x.jpg.
					String dstPath = targetDir + srcPath.substring(toBeRemovedPath.length());
					StatFs stat = null;
					try {
						L.i(TAG, "copy srcPath: " + srcPath + " to dstPath: " + dstPath);
						Utility.copy(srcPath, dstPath);
					} catch (IOException e) {
						L.e(TAG, "copy file failed, restore download path to internal storage.");
						try {
						    // StatFs throws IllegalArgumentException for a path it cannot stat,
						    // and that is handled like a missing device.
						    stat = new StatFs(targetDir);
						} catch (IllegalArgumentException ex) {
						    L.w(TAG, "targetPath is unavailable: " + targetDir);
					        stat = null;
						}
						// Target gone: the old folder is registered again and the flag stays
						// false, so nothing is deleted.
						if (stat == null || stat.getBlockCount() <= 0) {
							// The target device is not exist.
							mBoundService.addCameraRollDownloadLowResDir(toBeRemovedPath, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
							L.i(TAG, "CR_DOWN set to: " + toBeRemovedPath);
							return;
						} 
						L.i(TAG, "IOException, but targetPath is still available");
						// Cast to long before multiplying. Example: 1,000,000 free blocks of 4096
						// bytes is 4,096,000,000, beyond the int maximum of 2,147,483,647.
						long targetFreeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
						// If this file is larger than the free space, copying stops, the target is
						// registered anyway and the old tree is marked for deletion; otherwise the
						// failed file is skipped. Example: 1000 blocks of 4096 bytes leave
						// 4,096,000 bytes, so a 5,000,000-byte file stops the loop.
						if (holdFile.length() > targetFreeSpace) {
							L.i(TAG, "Target free space is not enough, stop copying and set CR_DOWN to targetPath: " + targetDir);
							mBoundService.addCameraRollDownloadLowResDir(targetDir, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
							L.i(TAG, "CR_DOWN set to: " + targetDir);
							deleteToBeRemovedPath = true;
							return;
						} else {
							L.i(TAG, "Target free space is enough, start to next copying.");
							continue;
						}
					}
				}

				deleteToBeRemovedPath = true;
				mBoundService.addCameraRollDownloadLowResDir(targetDir, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
				L.i(TAG, "CR_DOWN set to: " + targetDir);
			} finally {
				L.i(TAG, "deleteToBeRemovedPath: " + deleteToBeRemovedPath
						+ ", toBeRemovedPathIsInInternalStorage: " + (currentCRDownPath.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath()) == 0));
				// Deletion needs both the flag and a path starting with
				// Environment.getExternalStorageDirectory, so a folder anywhere else is left on
				// disk.
				if (deleteToBeRemovedPath && currentCRDownPath.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath()) == 0) {
					Utils.deleteTree(new File(currentCRDownPath));
				}
				
				// Notify that the CameraRoll sync is complete.
				final Intent intent = new Intent("com.galdador.ccd.action.ACTION_CAMERAROLL_SYNC_COMPLETE");
				sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Switches the download folder to the photo-stream path on the given mount point. Files are
	 * copied from the current folder, or from the internal default when none is registered, and
	 * the new path is saved in preferences before the move.
	 */
	private class MovePicStreamToExternalStorageThread extends PicStreamMigrationThreadBase {
		private String mMountedPoint;
		
		public MovePicStreamToExternalStorageThread(String mountedPoint) {
			mMountedPoint = mountedPoint;
			L.i(TAG, "mMountedPoint: " + mMountedPoint);
		}
		
		@Override
		public void run() {
			String currentCRDownPath = null;
			try {
				List<String> dirs = mBoundService.getCameraRollLowResDownloadDirs();
				
				if (dirs.size() != 0) {
					currentCRDownPath = dirs.get(0); // Low res download dir have only one.
					currentCRDownPath = Utility.includeTrailingPathDelimitor(currentCRDownPath);
				}
				
				if (currentCRDownPath == null) {
					currentCRDownPath = mInternalDownloadPath;
					Log.i(TAG, "MovePicStreamToExternalStorageThread: can't get CR_DOWN path, still move file from internal path: " + mInternalDownloadPath);
				}
				
				String extPicStreamPath = CcdSdkDefines.getExtPicStreamPath(CcdBackgroundService.this, mMountedPoint);
				// Written before setup, so the new path is stored even if the copy stops early or
				// the target turns out to be unavailable.
				Utility.writePicStreamDownloadPath(CcdBackgroundService.this, extPicStreamPath);
				
				// Equal paths mean there is nothing to move, and setup and its completion
				// broadcast are skipped.
				if (!extPicStreamPath.equals(currentCRDownPath)) {
					setupPicStreamDownloadPath(extPicStreamPath, currentCRDownPath);
				} else {
					Log.i(TAG, "CR_DOWN path is already in external storage, skip setup process");
				}
			} finally {
				Log.i(TAG, "MovePicStreamToExternalStorageThread Thread: run() end");
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
		}
	}
	
	/**
	 * Points the download folder back to the internal default, copying existing files only when
	 * requested. The internal path is saved to preferences first.
	 */
	private class SetPicStreamToInternalStorageThread extends PicStreamMigrationThreadBase {
		
		private boolean mCopy = false;
		
		public SetPicStreamToInternalStorageThread(boolean needCopy) {
			mCopy = needCopy;
			L.i(TAG, "need copy file: " + mCopy);
		}
		
		@Override
		public void run() {
			String currentCRDownPath = null;
			try {
				List<String> dirs = mBoundService.getCameraRollLowResDownloadDirs();
				
				if (dirs.size() != 0) {
					currentCRDownPath = dirs.get(0); // Low res download dir have only one.
					currentCRDownPath = Utility.includeTrailingPathDelimitor(currentCRDownPath);
				}
				
				if (currentCRDownPath == null) {
					Log.w(TAG, "SetPicStreamToInternalStorageThread: can't get CR_DOWN path, will only set CR_DOWN to " + mInternalDownloadPath);
					// With no current folder there is nothing to copy from, so the no-copy path is
					// forced; it then skips the remove step because the path is null.
					mCopy = false;
				}
				
				Utility.writePicStreamDownloadPath(CcdBackgroundService.this, mInternalDownloadPath);
				
				if (!mCopy) {
					setupPicStreamDownloadPathToInternalStorage(currentCRDownPath, mInternalDownloadPath);
				} else {
					setupPicStreamDownloadPathCopyToInternalStorage(currentCRDownPath, mInternalDownloadPath);
				}
			} finally {
				Log.i(TAG, "SetPicStreamToInternalStorageThread Thread: run() end");
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
		}
		
		/**
		 * Same copy loop as setupPicStreamDownloadPath, but it targets internal storage and never
		 * deletes the source folder. The completion broadcast is sent from finally on every exit.
		 */
		private void setupPicStreamDownloadPathCopyToInternalStorage(String currentCRDownPath, String internalCRDownPath) {
			try {
				currentCRDownPath = Utility.includeTrailingPathDelimitor(currentCRDownPath);
				internalCRDownPath = Utility.includeTrailingPathDelimitor(internalCRDownPath);
				L.i(TAG, "internalCRDownPath: " + internalCRDownPath + ", toBeRemovedPath: " + currentCRDownPath);
				
				File targetFile = new File(internalCRDownPath);
				if (!targetFile.exists()) {
					L.i(TAG, "targetPath does not exist, will create this path.");
					targetFile.mkdirs();
				}
				
				File nomediaFile = new File(internalCRDownPath + ".nomedia");
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						L.i(TAG, "Unable to create .nomedia file: " + nomediaFile.getAbsolutePath());
					}
				}
				
				ArrayList<File> fileList = new ArrayList<File>();
				long totalSize = Utility.calcDirSizeAndGetFilePaths(currentCRDownPath, fileList);
				L.i(TAG, "There " + totalSize + " photos are ready to be moved.");
				
				mBoundService.removeCameraRollDownloadLowResDir(currentCRDownPath);
				
				Collections.sort(fileList, new FileDateTimeComparator());
				
				for (File holdFile : fileList) {
					String srcPath = holdFile.getAbsolutePath();
					if (srcPath.equals(currentCRDownPath)) {
						continue;
					}
					String dstPath = internalCRDownPath + srcPath.substring(currentCRDownPath.length());
					StatFs stat = null;
					try {
						L.i(TAG, "copy srcPath: " + srcPath + " to dstPath: " + dstPath);
						Utility.copy(srcPath, dstPath);
					} catch (IOException e) {
						L.e(TAG, "copy file failed, restore download path to internal storage.");
						try {
						    stat = new StatFs(internalCRDownPath);
						} catch (IllegalArgumentException ex) {
						    L.w(TAG, "targetPath is unavailable: " + internalCRDownPath);
					        stat = null;
						}
						if (stat == null || stat.getBlockCount() <= 0) {
							// The target device is not exist.
							mBoundService.addCameraRollDownloadLowResDir(currentCRDownPath, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
							L.i(TAG, "CR_DOWN set to: " + currentCRDownPath);
							return;
						}
						L.i(TAG, "IOException, but targetPath is still available");
						long targetFreeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
						// Not enough room for this file: copying stops and the internal folder is
						// registered anyway. The remaining files stay only in the source folder.
						if (holdFile.length() > targetFreeSpace) {
							L.i(TAG, "Target free space is not enough, stop copying and set CR_DOWN to targetPath: " + internalCRDownPath);
							mBoundService.addCameraRollDownloadLowResDir(internalCRDownPath, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
							L.i(TAG, "CR_DOWN set to: " + internalCRDownPath);
							return;
						} else {
							L.i(TAG, "Target free space is enough, start to next copying.");
							continue;
						}
					}
				}

				mBoundService.addCameraRollDownloadLowResDir(internalCRDownPath, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
				L.i(TAG, "CR_DOWN set to: " + internalCRDownPath);
			} finally {
				// Notify that the CameraRoll sync is complete.
				final Intent intent = new Intent("com.galdador.ccd.action.ACTION_CAMERAROLL_SYNC_COMPLETE");
				sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Moves the media thumbnail sync location to a fixed cache subpath on external storage. It
	 * passes null instead when no external storage is found, or when the storage being ejected is
	 * the current external storage.
	 */
	private class ChangeMmSyncLocationThread extends Thread {
	    private String mMountedPoint;
	    private boolean mEject = false;
	    
	    public ChangeMmSyncLocationThread(boolean eject, String mountedPoint) {
	        mEject = eject;
	        mMountedPoint = mountedPoint;
	    }
	    
	    @Override
        public void run() {
	        try {
	            String thumbPath = Utility.getExternalStorageDirectory(CcdBackgroundService.this);
	            Log.i(TAG, "ChangeMmSyncLocationThread Thread: run() start, externalPath: " + thumbPath + ", mEject: " + mEject + ", mMountedPoint: " + mMountedPoint);
	            // Matching ignores case, and a null mount point never matches.
	            if (thumbPath != null && mEject) {
	                if (thumbPath.equalsIgnoreCase(mMountedPoint)) {
	                    thumbPath = null;
	                }
	            }
	            if (thumbPath != null) {
	                thumbPath = thumbPath + "/AcerCloud/cache/users";
	            }
	            mBoundService.changeMmSyncLocation(thumbPath, true);
	        } finally {
	            Log.i(TAG, "ChangeMmSyncLocationThread Thread: run() end");
	            mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
	        }
	    }
	}
	
	/**
	 * After a storage change or a service restart, decides where the download folder should be,
	 * but only when camera-roll upload is enabled. With no usable external storage the folder
	 * moves to internal storage without copying. With external storage present and the folder on
	 * internal storage, files are copied out. A folder already on that external storage stays
	 * while the storage is available and otherwise falls back to internal. A folder on any other
	 * path is left as is.
	 */
	private class RequestPicStreamMigrationThread extends PicStreamMigrationThreadBase {
		private String mMountPoint;
		private boolean mEject = false;
		
		public RequestPicStreamMigrationThread(boolean eject, String mountPoint) {
			mEject = eject;
			mMountPoint = mountPoint;
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
			mInterrupted = true;
		}
		
		@Override
		public void run() {
			Log.i(TAG, "PicStreamDownloadStorageDetectThread Thread: run() start");
			try {
				if(mBoundService.isCameraRollUploadEnabled()) {
				    String externalPath = Utility.getExternalStorageDirectory(CcdBackgroundService.this);
					L.i(TAG, "PicStreamDownloadStorageDetectThread() extPath = " + externalPath + ", mMountPoint = " + mMountPoint + ", mEject = " + mEject);
					if (externalPath != null) {
					    if (mEject) {
	                        if (externalPath.equalsIgnoreCase(mMountPoint)) {
	                            externalPath = null;
	                        }
					    }
					}
					
					String currentCRDownPath = null;
					List<String> dirs = mBoundService.getCameraRollLowResDownloadDirs();
					if (dirs.size() != 0) {
						currentCRDownPath = dirs.get(0); // Low res download dir have only one.
						currentCRDownPath = Utility.includeTrailingPathDelimitor(currentCRDownPath);
					}
					
					if (externalPath == null) {
						L.i(TAG, "PicStreamDownloadStorageDetectThread() no external SD path, set CR_DOWN to internal storage. downloadPath = " + currentCRDownPath + ", mInternalDownloadPath = " + mInternalDownloadPath);
						if (currentCRDownPath != null && currentCRDownPath.equals(mInternalDownloadPath)) {
							L.i(TAG, "PicStreamDownloadStorageDetectThread() no SD card and CR_DOWN path has no change. Nothing to do.");
						} else {
							// With no registered folder, the internal path is passed as the one to
							// remove, so the internal folder is unregistered and then registered
							// again.
							if (currentCRDownPath == null) {
								L.e(TAG, "PicStreamDownloadStorageDetectThread() extPath is null, and unexpectedy downloadPath is null, which may be cuased by process elimination in previous execution. Reset it as mInternalDownloadPath : " + mInternalDownloadPath);
								currentCRDownPath = mInternalDownloadPath;
							}
							L.i(TAG, "PicStreamDownloadStorageDetectThread() SD card is unvailable and CR_DOWN is not set to internal storage now, reset to internal storage again");
							setupPicStreamDownloadPathToInternalStorage(currentCRDownPath, mInternalDownloadPath);
						}
					} else {
						if (currentCRDownPath == null) {
						    L.e(TAG, "PicStreamDownloadStorageDetectThread() extPath is available, and unexpectedy downloadPath is null, which may be cuased by process elimination in previous execution. Reset it as mInternalDownloadPath = " + mInternalDownloadPath + ", extPath = " + externalPath);
						    currentCRDownPath = mInternalDownloadPath;
						}
						// Internal to external: files are copied to the external photo-stream
						// path. The internal folder is deleted only if it lies under the primary
						// external storage root.
						if (currentCRDownPath.equals(mInternalDownloadPath)) {
							String targetPath = CcdSdkDefines.getExtPicStreamPath(CcdBackgroundService.this, externalPath);
							setupPicStreamDownloadPath(targetPath, mInternalDownloadPath);						
						} else if (currentCRDownPath.startsWith(externalPath)){
						    if(Utility.checkStorageAvailable(externalPath))
							    L.w(TAG, "current CR_DOWN path is available, do nothing.");
						    else{
		                        L.w(TAG, "current CR_DOWN path is unavailable, set it to internal storage.");
		                        setupPicStreamDownloadPathToInternalStorage(currentCRDownPath, mInternalDownloadPath);
						    }
						}			
					}
				} else {
					Log.i(TAG, "PicStreamDownloadStorageDetectThread: PicStream is not enabled.");
				}
			} finally {
				Log.i(TAG, "PicStreamDownloadStorageDetectThread Thread: run() end");
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
		}
	}
	
	/**
	 * True if any recorded thread is still running; finished threads stay in the list and fail
	 * isAlive.
	 */
	private boolean hasThreadAlive() {
		synchronized (mThreads) {
			for (Thread curr : mThreads) {
				if (curr != null && curr.isAlive())
					return true;
			}
		}
		return false;
	}
	
	private void addThread(Thread t) {
		synchronized (mThreads) {
			mThreads.add(t);
		}
	}
	
	/**
	 * Interrupts every recorded thread, then empties the list, so later has…Alive checks see
	 * nothing even if a thread keeps running.
	 */
	private void destroyThread() {
		synchronized (mThreads) {
			for (Thread curr : mThreads) {
				curr.interrupt();
			}
			mThreads.clear();
		}
	}
	
	/**
	 * Starts a sync only when none is running; a request made during a sync is dropped, not
	 * queued.
	 */
	private void startPlaylistSyncHandler() {
		if (mPlaylistSyncThread == null || !mPlaylistSyncThread.isAlive()) {
			mPlaylistSyncThread = new PlaylistSyncThread();
			mPlaylistSyncThread.start();
			
			addThread(mPlaylistSyncThread);
		}
	}
	
	/**
	 * Runs on the handler thread. It either saves the playlist row with the given db id to XML or
	 * deletes the XML for a playlist id. It then broadcasts SAVE_PLAYLIST_COMPLETE with the
	 * boolean result and echoes HANDLE_MSG (default -1) and RETURN_STRING so the caller can match
	 * the reply.
	 */
	private void startSavePlaylisToXml(final Intent intent, final int what) {
	    // Stays false when the playlist or id is missing, so the reply still goes out and reports
	    // failure.
	    boolean result = false;
	    final int handleMsg = intent.getIntExtra("com.galdador.ccd.extra.HANDLE_MSG", -1);
	    final String returnString = intent.getStringExtra("com.galdador.ccd.extra.RETURN_STRING");
	    
	    if (what == MESSAGE_SAVE_PLAYLIST_XML) {
            final long dbID = intent.getLongExtra("com.galdador.ccd.extra.PLAYLIST_DBID", -1);
            PlayList playlist = mDBManager.getPlaylist(dbID);
            if (playlist == null) {
                Log.e(TAG, "playlist is null");
            } else {
                result = playlist.SaveToXML();
            }
		} else if (what == MESSAGE_DELETE_FROM_XML){
			String playListID = intent.getStringExtra("com.galdador.ccd.extra.PLAYLIST_ID");
			if (playListID != null) {
				PlayList playListItem = new PlayList(CcdBackgroundService.this, playListID);
				result = playListItem.DeleteFromXML();
			}
		}
	    final Intent resultIntent = new Intent("com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE");
	    resultIntent.putExtra("com.galdador.ccd.extra.SAVE_PLAYLIST_COMPLETE", result);
	    resultIntent.putExtra("com.galdador.ccd.extra.HANDLE_MSG", handleMsg);
	    resultIntent.putExtra("com.galdador.ccd.extra.RETURN_STRING", returnString);
	    CcdBackgroundService.this.sendBroadcast(resultIntent);
		// No thread is recorded for this work, so the stop succeeds unless another worker is
		// alive.
		mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
	}
	
	/**
	 * Broadcast logout status for other app since CCD has processed logout.
	 */
	private void broadcastLogoutStatus(boolean logoutsuccess, boolean unlinksuccess) {
	    final Intent intent = new Intent("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT");
	    intent.putExtra("com.galdador.ccd.extra.EXTRA_LOGOUT_STATUS", logoutsuccess);
	    intent.putExtra("com.galdador.ccd.extra.EXTRA_UNLINK_STATUS", unlinksuccess);
	    sendBroadcast(intent);
	}
	
	/**
	 * Removes cached cloud images. It deletes MediaStore image rows whose path contains the
	 * internal cache folder and removes the temp folders under the internal cloud root, then does
	 * the same for the external cloud folder when external storage is found.
	 */
	private class DeleteCloudDataThread extends Thread {
		@Override
		public void run() {
			Log.i(TAG, "DeleteCloudDataThread Thread: run() begin");
			try {
				final String cacheDir = Constants.DEFAULT_FOLDER_PATH + "cache";
				
				// The LIKE pattern is %<path>/%, so it matches any row whose DATA column contains
				// the cache folder followed by a slash.
				String selectionClause = MediaStore.Images.Media.DATA + " LIKE '%" + cacheDir + "/%'";
				getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectionClause, null);
				
				File internalAcerCloudFile = new File(Constants.DEFAULT_FOLDER_PATH);
				if (internalAcerCloudFile.exists()) {
					File[] subFiles = internalAcerCloudFile.listFiles();
					for (File subFile : subFiles) {
						if (subFile.isDirectory()) {
							// On internal storage both kinds of temp folder are removed; on
							// external storage only the cache temp folders are.
							if (subFile.getAbsolutePath().indexOf("CameraRollTemp_") >= 0 ||
								subFile.getAbsolutePath().indexOf("cacheTemp_") >= 0) {
								Log.i(TAG, "remove all files and folders under: " + subFile.getAbsolutePath());
								Utils.deleteTree(subFile);
							}
						}
					}
				} else {
					Log.i(TAG, "Internal AcerCloud path doesn't exist. Not need to delete CameraRoll and cache dir.");
				}
				
				String externalAcerCloudPath = null;
				String extStoragePath = Utility.getExternalStorageDirectory(CcdBackgroundService.this);
				if (extStoragePath != null) {
					externalAcerCloudPath = Utility.includeTrailingPathDelimitor(extStoragePath) + "AcerCloud";
					selectionClause = MediaStore.Images.Media.DATA + " LIKE '%" + externalAcerCloudPath + "/cache/%'";
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectionClause, null);
				} else {
					// No external storage: returns early, and finally still posts the stop.
					return;
				}
				
				File externalAcerCloudFile = new File(externalAcerCloudPath);
				if (externalAcerCloudFile.exists()) {
					File[] subFiles = externalAcerCloudFile.listFiles();
					for (File subFile : subFiles) {
						if (subFile.isDirectory()) {
							if (subFile.getAbsolutePath().indexOf("cacheTemp_") >= 0) {
								Log.i(TAG, "remove all files and folders under: " + subFile.getAbsolutePath());
								Utils.deleteTree(subFile);
							}
						}
					}
				} else {
					Log.i(TAG, "External AcerCloud cache path doesn't exist. Not need to delete cache dir.");
				}
			} finally {			
				Log.i(TAG, "DeleteCloudDataThread Thread: run() end");
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, InternalDefines.STOP_SERVICE_DELAY);
			}
		}
	}
	
	/**
	 * Starts cleanup unless a cleanup thread is already running. It is called from the handler and
	 * from LogoutThread.
	 */
	private void startDeleteCloudDataThread() {
		if (!hasDeleteCloudDataThreadAlive()) {
			Thread th = new DeleteCloudDataThread();
			th.start();
			addThread(th);
		}
	}
	
	/**
	 * Lazily creates one reference-counted partial wake lock. The method is synchronized on the
	 * class, so concurrent callers get the same instance.
	 */
	@Deprecated
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (sWakeLock == null) {
			PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.galdador.ccd.service.CcdBackgroundService.WAKE_LOCK");
			// With reference counting, each acquire needs a matching release before the lock is
			// freed.
			sWakeLock.setReferenceCounted(true);
		}
		return sWakeLock;
	}

	@Deprecated
	public static void acquireWakeLock(Context context) {
		Log.i(TAG, "Acquiring Wake Lock");
		getLock(context).acquire();
	}

	@Deprecated
	public static void releaseWakeLock(Context context) {
		Log.i(TAG, "Releasing Wake Lock");
		// For a reference-counted lock, releasing more times than it was acquired throws at
		// runtime.
		getLock(context).release();
	}
}
