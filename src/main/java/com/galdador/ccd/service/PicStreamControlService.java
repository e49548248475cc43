/*
 * An Android started service that turns camera-roll upload and download (PicStream) on or off,
 * reports whether it is on, and rebuilds its settings on upgrade, according to an integer action
 * in the start intent. onStartCommand picks a worker thread for each action, and every worker
 * talks to the single CcdiClient opened in onCreate. Results go back to clients as broadcasts
 * whose intent action is the result string. Each worker ends by posting a delayed stop message to
 * the main-thread handler, which stops the service only when no pooled thread is still alive.
 * While an enable or disable worker runs, new enable or disable requests get a "running" reply
 * instead of a second worker.
 */
package com.galdador.ccd.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galdador.ccd.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.util.CcdSdkDefines;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.InternalDefines;
import com.galdador.ccd.util.Utility;
import com.galdador.ccd.util.igware.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PicStreamControlService extends Service {

	private static final String TAG = "PicStreamControlService";
	
	// Action
	public static final int ACTION_INVALID = 0;
	/**
	 * Action codes are compared by equality in onStartCommand; a missing extra reads as
	 * ACTION_INVALID, and any other unknown nonzero value reaches the default branch.
	 */
	public static final int ACTION_GET_STATUS = 1;
	public static final int ACTION_START_ENABLE_PICSTREAM = 2;
	public static final int ACTION_START_DISABLE_PICSTREAM = 4;
	public static final int ACTION_GET_SUBSCRIBED = 8;
	public static final int ACTION_CCD_SYNCSETTINGS_ONUPGRADE = 22;
	
	// intent extras
	public static final String EXTRA_WHAT_ACTION = "com.galdador.ccd.extra.WHAT_ACTION";							//from client
	/**
	 * Boolean extra: on RESULT_SUCCESSFUL it tells which operation finished (see
	 * RESULT_ENABLE_PICSTREAM), and on RESULT_SUBSCRIBED it is whether camera-roll upload is
	 * enabled.
	 */
	public static final String EXTRA_ACTION_RESULT = "com.galdador.ccd.extra.ACTION_RESULT";						//from service
	
	// broadcast message content
	public static final String BROADCAST_STATE_IDLE = "com.galdador.ccd.broadcast.STATE_IDLE";						//from service
	/**
	 * These strings are sent as the broadcast intent's action, so receivers filter on them
	 * directly.
	 */
	public static final String BROADCAST_STATE_RUNNING = "com.galdador.ccd.broadcast.STATE_RUNNING";				//from service
	public static final String BROADCAST_RESULT_SUCCESSFUL = "com.galdador.ccd.broadcast.RESULT_SUCCESSFUL";		//from service
	public static final String BROADCAST_RESULT_FAILED = "com.galdador.ccd.broadcast.RESULT_FAILED";				//from service
	public static final String BROADCAST_RESULT_RUNNING = "com.galdador.ccd.broadcast.RESULT_RUNNING";				//from service
	public static final String BROADCAST_RESULT_SUBSCRIBED = "com.galdador.ccd.broadcast.RESULT_SUBSCRIBED";		//from service
	
	/**
	 * Put into EXTRA_ACTION_RESULT of a RESULT_SUCCESSFUL broadcast so one receiver can tell an
	 * enable from a disable.
	 */
	public static final boolean RESULT_ENABLE_PICSTREAM = true;
	public static final boolean RESULT_DISABLE_PICSTREAM = false;
	
	// Intent Filter
	public static final String SERVICE_INTENT_FILTER = "com.galdador.ccd.PicStreamControlService";
	
	// Message definition
	private static final int MESSAGE_STOP_SERVICE = 0x00000094;				// hex 0x94 == dec 148
	
	// Timer definition
	private static final long STOP_SERVICE_DELAY = 50;				// 50 ms

	// Thread pool
	private ArrayList<Thread> mThreadPool = new ArrayList<Thread>();

	/**
	 * Shared by all worker threads; opened in onCreate before any start command and closed in
	 * onDestroy.
	 */
	private CcdiClient mCcdiClient = null;			// to communicate with CCDi service

	private Context mContext;

	// Thread definitions
	private PicStreamEnableThread mPicStreamEnableThread = null;
	/**
	 * Each of these fields keeps the most recent worker of its kind; a new one is started only
	 * when the field is null or that thread has finished, so requests of the same kind do not run
	 * two workers at once.
	 */
	private PicStreamDisableThread mPicStreamDisableThread = null;
	private PicStreamUpgradeThread mPcsUpgradeThread = null;				// used to redo the PicStream settings on upgrade, disable -> enable
	private GetPicStreamEnabledThread mGetPicStreamEnabledThread = null;

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;

		mCcdiClient = new CcdiClient(this);			// initialize the connection to CCDi service
		mCcdiClient.onCreate();
		mCcdiClient.onStart(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (mCcdiClient != null) {
			// Closed in the reverse order of the onCreate/onStart calls in onCreate.
			mCcdiClient.onStop();						// release the connection with CCDi service
			mCcdiClient.onDestroy();
		}

		// Interrupts the workers without waiting for them to end.
		destroyThread();								// release all other threads in the pool

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Android delivers a null intent when it recreates a START_STICKY service with no pending
		// command; there is nothing to do then, so only a stop is attempted.
		int retValue = START_NOT_STICKY;			// default will not restart this service automatically

		if (intent == null) {
			stopService();							// stop self, nothing to do
			
			return retValue;
		}
		else {
			int actionValue = intent.getIntExtra(EXTRA_WHAT_ACTION, ACTION_INVALID);
			if (actionValue == ACTION_INVALID) {
				L.e(TAG, "action is invalid, nothing to do!");
				stopService();						// stop self, nothing to do
			}
			else {
				L.i(TAG, "action = " + actionValue);

				switch (actionValue) {
				case ACTION_GET_STATUS:
					// Answered from thread state alone. When idle the service tries to stop; when
					// running it stays up and the worker's own stop message ends it later.
					if (isPcsSyncRunning() == false) {
						sendBroadcastMessage(BROADCAST_STATE_IDLE);
						stopService();					// no thread is running
					}
					else {
						sendBroadcastMessage(BROADCAST_STATE_RUNNING);
					}
					break;
				case ACTION_START_ENABLE_PICSTREAM:
				{
					// A running enable or disable worker keeps stopService from stopping here;
					// that worker's delayed stop message ends the service afterwards.
					if (isPcsSyncRunning() == true) {
						sendBroadcastMessage(BROADCAST_RESULT_RUNNING);		// tell client that enable thread is running
						stopService();										// stop self once no thread is running
					}
					else {
						if (mPicStreamEnableThread == null || mPicStreamEnableThread.isAlive() == false) {
							mPicStreamEnableThread = new PicStreamEnableThread();					// create a thread to handle enable PicStream progress
							mPicStreamEnableThread.start();
							// Added after start so hasThreadAlive sees it. Finished threads stay
							// in the pool until destroyThread clears it; hasThreadAlive passes
							// over them because they are no longer alive.
							addThread(mPicStreamEnableThread);
						}
					}
					break;
				}
				case ACTION_GET_SUBSCRIBED:
				{
					// Not gated by isPcsSyncRunning, so a status query can run alongside an enable
					// or disable worker.
					if (mGetPicStreamEnabledThread == null || mGetPicStreamEnabledThread.isAlive() == false) {
						mGetPicStreamEnabledThread = new GetPicStreamEnabledThread();			// create a thread to get enable Status
						mGetPicStreamEnabledThread.start();
						addThread(mGetPicStreamEnabledThread);
					}
					break;
				}
				case ACTION_START_DISABLE_PICSTREAM:
				{
					if (isPcsSyncRunning() == true) {
						sendBroadcastMessage(BROADCAST_RESULT_RUNNING);		// tell client that disable thread is running
						stopService();									// stop self once no thread is running
					}
					else {
						if (mPicStreamDisableThread == null || mPicStreamDisableThread.isAlive() == false) {
							mPicStreamDisableThread = new PicStreamDisableThread();									// create a thread to handle disable PicStream progress
							mPicStreamDisableThread.start();
							addThread(mPicStreamDisableThread);
						}
					}
					break;
				}
				case ACTION_CCD_SYNCSETTINGS_ONUPGRADE:
				{
					// The upgrade worker is not counted by isPcsSyncRunning, so an enable or
					// disable may start while it runs.
					if (mPcsUpgradeThread == null || mPcsUpgradeThread.isAlive() == false) {
						mPcsUpgradeThread = new PicStreamUpgradeThread();						// create a thread to handle upgrade PicStream setting progress
						mPcsUpgradeThread.start();
						addThread(mPcsUpgradeThread);
					}
					break;
				}
				default:			// to do nothing, just stop self once no thread is running
					stopService();
					break;
				}

				// Every action other than ACTION_INVALID returns START_STICKY, including branches
				// that have just called stopService.
				retValue = START_STICKY;
			}
		}

		return retValue;
	}

	/**
	 * Carries only the action string, with no extras.
	 */
	private void sendBroadcastMessage(String strMessage) {
		L.i(TAG, "sendBroadcastMessage: " + strMessage);
		Intent intent = new Intent();
		intent.setAction(strMessage);
		this.sendBroadcast(intent);
	}

	private void sendBroadcastMessage(String strMessage, boolean value) {
		L.i(TAG, "sendBroadcastMessage: " + strMessage);
		Intent intent = new Intent();
		intent.setAction(strMessage);
		intent.putExtra(EXTRA_ACTION_RESULT, value);
		this.sendBroadcast(intent);
	}

	// stop self only when no thread in the pool is still alive
	private void stopService() {
		// stopSelf() with no start id stops the service even if newer start commands arrived, so
		// the alive check is what keeps a working service up.
		if (!hasThreadAlive()) {
			stopSelf();						// stop self
		}
	}

	// to scan each thread in the pool and check it is alive or not
	// @return True: exist running threads, vice versa
	private boolean hasThreadAlive() {
		// Every access to the pool holds its lock, so iteration never overlaps addThread or clear.
		synchronized(mThreadPool)
		{
			Iterator<Thread> it = mThreadPool.iterator();
			while (it.hasNext()) {
				Thread curr = it.next();
				// A true result ends the scan at the first live thread found.
				if (curr != null && curr.isAlive() == true)
				{
					return true;
				}
			}
			return false;
		}
	}

	// add a thread in to the pool
	// @param Threadref reference of the thread which will be added into the pool
	private void addThread(Thread Threadref) {
		synchronized(mThreadPool)
		{
			mThreadPool.add(Threadref);
		}
	}


	// destroy all threads in the pool, always called in onDestroy()
	private void destroyThread() {
		synchronized(mThreadPool)
		{
			Iterator<Thread> it = mThreadPool.iterator();
			while (it.hasNext()) {
				Thread curr = it.next();
				// For the enable and disable workers this also sets their own interrupted flag.
				curr.interrupt();					// interrupt current thread
			}
			// Cleared after interrupting, so hasThreadAlive reports false from here on.
			mThreadPool.clear();					// release all threads
		}
	}

	// check enable PicStream thread or disable PicStream Thread is running current
	// @return True: means one of enable threads is running
	private boolean isPcsSyncRunning() {
		// With no client, the method reports that nothing is running.
		if (mCcdiClient == null) {
			return false;
		}
		else {
			if ((mPicStreamEnableThread != null && mPicStreamEnableThread.isAlive() == true)
					|| (mPicStreamDisableThread != null && mPicStreamDisableThread.isAlive() == true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Created by a field initializer while the service is constructed on the main thread, so stop
	 * messages run on the main looper. A 50 ms delay gives the posting worker time to leave run()
	 * so that it no longer counts as alive.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STOP_SERVICE:
				stopService();
				break;
			default:
				// Unknown messages also lead to a stop attempt.
				stopService();
				L.e(TAG, "invalid message content, skip action");
				break;
			}
		}
	};

	private class PicStreamEnableThread extends Thread {
		/**
		 * Set by interrupt() and returned by isInterrupted(), so the reported state stays true
		 * even after the thread's own interrupt status is cleared.
		 */
		private boolean mIsInterrupted = false;

		@Override
		public void interrupt() {
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public boolean isInterrupted() {
			return mIsInterrupted;
		}

		@Override
		public void run() {
			// Thread.run() with no Runnable target does nothing.
			super.run();
			L.i(TAG, "PicStreamEnableThread start.");
			try {
				// The account may be null; enablePicStream then skips the automatic-sync step.
				Account acerAccount = Utility.getAcerCloudAccount(mContext);
				// On IOException the failure is broadcast too.
				if (!enablePicStream(mContext, mCcdiClient, acerAccount, "com.galdador.android.camerarollstream")) {
					// On a false return, enablePicStream has already switched the camera-roll
					// switch off and called disablePicStream.
					sendBroadcastMessage(BROADCAST_RESULT_FAILED);
					return;
				}
				
				// True in the extra marks this as an enable result.
				sendBroadcastMessage(BROADCAST_RESULT_SUCCESSFUL, RESULT_ENABLE_PICSTREAM);
			} catch (IOException e) {
				e.printStackTrace();
				sendBroadcastMessage(BROADCAST_RESULT_FAILED);
			} finally {
				// In finally, so a stop is scheduled after success, failure or any exception.
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);		
			}
		}
	}

	/**
	 * Runs the enable steps in order: add upload dirs, turn on upload if it is off, choose and
	 * save download paths, add the low-res download dir, set the switch on, then turn on automatic
	 * sync. If any CCDi step returns an error, it switches the camera-roll switch off, calls
	 * disablePicStream and returns false. Returns true otherwise.
	 */
	public static boolean enablePicStream(Context context, CcdiClient ccdiClient,
			Account account, String authority) throws IOException {
		
		long timeAddCameraRollUploadDirs = 0;
		long timeAddCameraRollDownloadFullResDir = 0;
		
		long startTime = System.currentTimeMillis();
		
		// A negative result means failure; zero or positive means success.
		int result = ccdiClient.addCameraRollUploadDirs();
		L.i(TAG, "addCameraRollUploadDirs() result = " + result);
		if (result < 0) {
			// has some error
			L.e(TAG, "addCameraRollUploadDirs() encounter some error, result = " + result);
			Utility.setCameraRollSwitch(context, false);
			disablePicStream(ccdiClient);
			return false;
		} else {
			// successful
			timeAddCameraRollUploadDirs = System.currentTimeMillis();

			// Upload is only switched on when it is off, so enabling twice does not repeat the
			// call.
			if (!ccdiClient.isCameraRollUploadEnabled()) {
				// enable picstream upload
				timeAddCameraRollDownloadFullResDir = System.currentTimeMillis();
				result = ccdiClient.setCameraRollUpload(true);
				L.i(TAG, "setCameraRollUpload() result = " + result);
				// A result of -14142 counts as success, like any non-negative value.
				if (result < 0 && result != -14142) {
					// has some error
					L.e(TAG, "setCameraRollUpload encounter some error, result = " + result);
					Utility.setCameraRollSwitch(context, false);
					disablePicStream(ccdiClient);
					return false;
				}
			}

			Utility.createNomediaFileForCameraRoll(false);

			String picStreamPath = "";
			String photoDownloadPath = "";
			String mountedPoint = Utility.getExternalStorageDirectory(context);
			// Starts from the stored download-path preference, which reads as "" when unset.
			photoDownloadPath = getDownloadStorageLocation(context);

			// When the key exists, the stored PicStream path is kept and the photo path is left as
			// stored; if the stored path reads back as null, both fall back: PicStream to
			// DEFAULT_FOLDER_PATH + "CameraRoll/" and photo path to null.
			if (GlobalPreferencesManager.hasKey(context, "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH"))
				{
					// if the preference is available,
					// that means that PicStream download path was set.
					picStreamPath = Utility.readPicStreamDownloadPath(context);
					if (picStreamPath == null) {
						picStreamPath = Constants.DEFAULT_FOLDER_PATH + "CameraRoll/";
						photoDownloadPath = null;
					}
					L.i(TAG, "PicStream download path had been set, do not choose the best storage automatically. picStreamPath: " + picStreamPath + ", photoDownloadPath: " + photoDownloadPath);
				}
			else {
				// With no key, a non-null mount point gives paths on that storage; a null one
				// gives the default CameraRoll folder and a null photo path.
				if (mountedPoint != null) {
					Utility.updateTokenToTargetStorage(context, mountedPoint);
					picStreamPath = CcdSdkDefines.getExtPicStreamPath(context, mountedPoint);
					photoDownloadPath = Utility.generatePinRootPath(context);
				}
				else {
					picStreamPath = Constants.DEFAULT_FOLDER_PATH + "CameraRoll/";
					photoDownloadPath = null;
				}
				L.i(TAG, "photo download path is not set, choose the best storage automatically. picStreamPath: " + picStreamPath);

			}

			// update the setting
			setDownloadStorageLocation(context, photoDownloadPath);
			// Both paths are saved before the download dir is added, so they stay saved even if
			// that step fails and rolls back.
			Utility.writePicStreamDownloadPath(context, picStreamPath);

			// add PicStream download folder
			result = ccdiClient.addCameraRollDownloadLowResDir(picStreamPath, InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);

			// Same rollback as the earlier failing steps: switch off, disablePicStream, return
			// false.
			if (result < 0) {
				L.e(TAG, "addCameraRollDownloadLowResDir() encounter some error, result = " + result);
				Utility.setCameraRollSwitch(context, false);
				disablePicStream(ccdiClient);
				return false;
			}
			
			long timeAddCameraRollDownloadLowResDir = System.currentTimeMillis();
			// Profiling log only; its figures do not affect the result.
			L.e(TAG, 
					" [PROFILING] PicStreamEnableThread() end." 
					+ " addCameraRollUploadDirs()=" + (timeAddCameraRollUploadDirs-startTime) 
					+ " addCameraRollDownloadFullResDir()=" + (timeAddCameraRollDownloadLowResDir-timeAddCameraRollDownloadFullResDir)
			);

			// update UI
			Utility.setCameraRollSwitch(context, true);

			// With a null account the CCDi side is still enabled and the system sync flag is left
			// alone; with an account, the flag is set only when it is off.
			if (account != null) {
				if (!ContentResolver.getSyncAutomatically(account, authority)) {
					ContentResolver.setSyncAutomatically(account, authority, true);
				}
			}
		}
		
		return true;
	}

	private class PicStreamDisableThread extends Thread {
		private boolean mIsInterrupted = false;

		@Override
		public void interrupt() {
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public boolean isInterrupted() {
			return mIsInterrupted;
		}

		@Override
		public void run() {
			super.run();
			L.i(TAG, "PicStreamDisableThread start.");
			try {
				
				// disablePicStream always returns true, so its result is not checked.
				disablePicStream(mCcdiClient);
				
				L.i(TAG, "PicStreamDisableThread end");
				// update UI
				Utility.setCameraRollSwitch(mContext, false);

				Account acerAccount = Utility.getAcerCloudAccount(mContext);
				if (acerAccount != null) {
					if (ContentResolver.getSyncAutomatically(acerAccount, "com.galdador.android.camerarollstream")) {
						ContentResolver.setSyncAutomatically(acerAccount, "com.galdador.android.camerarollstream", false);
					}
				}

				// False in the extra marks this as a disable result. There is no catch here, so a
				// runtime exception skips this broadcast, but finally still schedules the stop.
				sendBroadcastMessage(BROADCAST_RESULT_SUCCESSFUL, RESULT_DISABLE_PICSTREAM);
			} finally {
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
			}
		}
	}

	/**
	 * Turns upload off if it is on, removes all cached upload dirs, then removes each low-res
	 * download dir. A null list is logged and skipped. Returns true in every case, and the result
	 * of setCameraRollUpload is only logged.
	 */
	public static boolean disablePicStream(CcdiClient ccdiClient) {
		int result = 0;
		if (ccdiClient.isCameraRollUploadEnabled()) {
			L.i(TAG, "PicStream upload is enabled, on going to be disabled");
			result = ccdiClient.setCameraRollUpload(false);
		} else {
			L.i(TAG, "PicStream upload is not enabled.");
		}

		Log.i("PicStreamControlService", "PicStreamDisableThread => mBoundService.setCameraRollUpload(false) : result = " + result);

		List<String> cachePicstreamUploadDirs = ccdiClient.getCameraRollUploadDirs();
		if (cachePicstreamUploadDirs != null) {
			// An empty list is logged with no removal call.
			if (cachePicstreamUploadDirs.size() > 0) {
				ccdiClient.removeCameraRollUploadDirs(cachePicstreamUploadDirs);
			} else {
				L.w(TAG, "There is no any cached PicStream upload directory.");
			}
		} else {
			L.e(TAG, "Can't get PicStream upload directories, it might be a network problem.");
		}

		List<String> cachePicstreamLowResdownloadDirs = ccdiClient.getCameraRollLowResDownloadDirs();
		if (cachePicstreamLowResdownloadDirs != null) {
			// remove the low res download dir from cache
			for (String currDir : cachePicstreamLowResdownloadDirs) {
				ccdiClient.removeCameraRollDownloadLowResDir(currDir);
			}
		} else {
			L.e(TAG, "Can't get PicStream download directories, it might be a network problem.");
		}
		
		return true;
	}

	private static String getDownloadStorageLocation(Context context) {
		// Returns "" when the preference is unset.
		return GlobalPreferencesManager.getString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", "");
	}

	public static void setDownloadStorageLocation(Context context, String path) {
		L.i(TAG, "setDownloadStorageLocation() path = " + path);

		// A null or empty path is written as is, with no directory made. Any other path gets a
		// trailing delimiter from Utility.includeTrailingPathDelimitor and its directories created
		// before saving.
		if (path != null && !path.equals("")) {
			path = Utility.includeTrailingPathDelimitor(path);
			Utility.mkdirs(path);
		}
		GlobalPreferencesManager.putString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", path);
	}

	/**
	 * Runs only when upload is enabled. It switches upload off, removes the upload dirs and the
	 * full-res and low-res download dirs, then re-adds the upload dirs, switches upload on, and
	 * adds the low-res dir at the default CameraRoll folder. Return codes are not checked, and
	 * when upload is off nothing changes.
	 */
	private class PicStreamUpgradeThread extends Thread {
		@Override
		public void run() {
			super.run();
			L.i(TAG, "PicStreamUpgradeThread start.");

			try {
				if (mCcdiClient.isCameraRollUploadEnabled()) {
					mCcdiClient.setCameraRollUpload(false);

					List<String> cachePicstreamDirs = mCcdiClient.getCameraRollUploadDirs();
					if (cachePicstreamDirs != null) {
						if (cachePicstreamDirs.size() > 0) mCcdiClient.removeCameraRollUploadDirs(cachePicstreamDirs);
					}

					cachePicstreamDirs = mCcdiClient.getCameraRollFullResDownloadDirs();
					if (cachePicstreamDirs != null) {
						if (cachePicstreamDirs.size() > 0) {
							for (String currDir : cachePicstreamDirs) {
								mCcdiClient.removeCameraRollDownloadFullResDir(currDir);
							}
						}
					}

					cachePicstreamDirs = mCcdiClient.getCameraRollLowResDownloadDirs();
					if (cachePicstreamDirs != null) {
						if (cachePicstreamDirs.size() > 0) {
							for (String currDir : cachePicstreamDirs) {
								mCcdiClient.removeCameraRollDownloadLowResDir(currDir);
							}
						}
					}
					
					
 					// add upload dir & upgrade PicStream configurations
					mCcdiClient.addCameraRollUploadDirs();
					mCcdiClient.setCameraRollUpload(true);
					// Always uses the default folder, not any stored PicStream download path.
					mCcdiClient.addCameraRollDownloadLowResDir(Constants.DEFAULT_FOLDER_PATH + "CameraRoll/", InternalDefines.CAMERASYNC_DOWNLOAD_MAXFILES);
				}
			} finally {
				L.i(TAG, "PicStreamUpgradeThread end.");
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
			}
		}
	}

	private class GetPicStreamEnabledThread extends Thread {
		@Override
		public void run() {
			try {
				if (mCcdiClient != null) {
					// With a null client no reply is broadcast; the finally block still schedules
					// the stop.
					boolean isPicstreamEnabled = mCcdiClient.isCameraRollUploadEnabled();
					Log.i(TAG, "isCameraRollUploadEnabled = " + isPicstreamEnabled);
					sendBroadcastMessage(BROADCAST_RESULT_SUBSCRIBED, isPicstreamEnabled);
				}
			} finally {
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
			}
		}
	}
}
