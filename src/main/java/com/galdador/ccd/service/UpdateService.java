/*
 * Runs a started Android service that, on request intents, either downloads queued software
 * packages through a CcdiClient or checks whether updates exist, and reports each step by
 * broadcast. onStartCommand posts every intent to the main-thread handler. On the first request
 * the handler creates the client and starts it, and only then passes the intent to performAction,
 * with each step 50 ms apart. performAction queues guid/version pairs for a single DownloadThread
 * or starts a SwUpdateCheckThread. Both workers run off the main thread, share mCcdiClient, and
 * end by posting to the handler, which calls stopService. The service stops itself, tearing down
 * the client, only once no recorded worker is alive and no start step is still pending.
 */
package com.galdador.ccd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.galdador.ccd.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.ccd.util.SoftwareUpdateDefine;
import com.galdador.ccd.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service{
    private static final String LOG_TAG = "UpdateService";
    /**
     * Delay in milliseconds before each chained handler step, and before a worker's result is
     * handled on the main thread.
     */
    private static final long DELAY_TIME = 50;
    /**
     * Return code from CcdiClient calls that counts as success; other values end a download as
     * failed or are mapped to result codes in the update check.
     */
    private static final int CCDI_SUCCESS = 0;    
    
    // Message for Handler
    private static final int MESSAGE_UPDATE_BEGIN_ACTION = 1;
    private static final int MESSAGE_BIND_CCD_SERVICE = 2;
    private static final int MESSAGE_START_CCD_SERVICE = 3;
    private static final int MESSAGE_STOP_SELF = 4;    
    private static final int MESSAGE_UPDATE_CHECK_COMPLETED = 12;
    // Message bundle
    private static final String BUNDLE_UPDATEBIT      = "updateBit";
    private static final String BUNDLE_PACKAGENAME      = "packageName";    
    private static final String BUNDLE_LATEST_CCD_VERSION = "latestCcdVersion";
    private static final String BUNDLE_LATEST_APP_VERSION = "latestAppVersion";    
    
    /**
     * Every worker started so far, kept until destroyThread clears it; hasThreadAlive scans it to
     * decide whether the service may stop. It is guarded by its own lock rather than by the
     * service lock.
     */
    private final ArrayList<Thread> mThreads = new ArrayList<Thread>();
    /**
     * Created on the thread that constructs the service, so handleMessage runs on the main thread
     * and serialises the start chain with the results posted by workers.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
      
            switch (msg.what){
                // First request with no client yet: the client is created here, then the same
                // intent goes on to MESSAGE_BIND_CCD_SERVICE and MESSAGE_UPDATE_BEGIN_ACTION, each
                // after DELAY_TIME, so performAction only ever sees a started client.
                case MESSAGE_START_CCD_SERVICE:
                    /* Create the CCD-I client. */
                    mCcdiClient = new CcdiClient(UpdateService.this);
                    mCcdiClient.onCreate();
                    // msg.obj carries the original start intent through every step of the chain.
                    Intent newIntent = (Intent)msg.obj;      
                    Message bindCcdServiceMsg = mHandler.obtainMessage(MESSAGE_BIND_CCD_SERVICE, newIntent);
                    mHandler.sendMessageDelayed(bindCcdServiceMsg, DELAY_TIME);
                    
                    break;
                    
                case MESSAGE_BIND_CCD_SERVICE:
                    /* Start the CCD-I client. */
                    mCcdiClient.onStart(false);
                    Intent newIntent1 = (Intent)msg.obj;      
                    Message sendPerformActionMsg = mHandler.obtainMessage(MESSAGE_UPDATE_BEGIN_ACTION, newIntent1);
                    mHandler.sendMessageDelayed(sendPerformActionMsg, DELAY_TIME); 
                    
                    break;                    
                case MESSAGE_UPDATE_BEGIN_ACTION:
                    Intent newIntent2 = (Intent)msg.obj;
                    performAction(newIntent2);
                    break;
                // Posted by each worker when it ends; the stop can still be refused while another
                // worker is alive.
                case MESSAGE_STOP_SELF:
                    stopService();
                    break;
          
                // Posted only by SwUpdateCheckThread after a completed check. The literal keys
                // read below equal the BUNDLE_ constant values that thread writes, so renaming one
                // side breaks the result. The result goes out with action code 401, then the
                // service tries to stop.
                case MESSAGE_UPDATE_CHECK_COMPLETED : {
                    Bundle bundle = msg.getData();
                    Intent rspIntent = new Intent();
                    rspIntent.setAction("com.galdador.ccd.ACTION.SW_UPDATE");
                    rspIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 401);
                    rspIntent.putExtra("com.galdador.ccd.extra.UPDATE_BIT", bundle.getInt("updateBit"));
                    rspIntent.putExtra("com.galdador.ccd.extra.UPDATE_LAEST_APP_VERSION", bundle.getString("latestAppVersion"));
                    rspIntent.putExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION", bundle.getString("latestCcdVersion"));
                    rspIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", bundle.getString("packageName"));
                    
                    sendBroadcast(rspIntent);       

                    stopService();
                    break;
                }

                default:
                    Log.e(LOG_TAG, "Received unknown handle message.");
                    break;
            }
        }
    };
    
    /**
     * Handles the stop-download broadcast registered in onCreate: the running download is told to
     * cancel, and pairs still waiting are dropped under the service lock, the same lock that
     * guards every other read and write of the queue.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().equals("com.galdador.ccd.action.ACTION_STOP_DOWNLOAD")){
                if (mDownloadThread != null
                        && mDownloadThread.isAlive()){
                    mDownloadThread.cancelDownloads();
                }
                
                synchronized (UpdateService.this) {
                    mDownloadQueue.clear();
                }
            }
        }
    };    
    
    /**
     * Records a worker right after start() so that stopService sees it as alive.
     */
    private void addThread(Thread t){
        synchronized(mThreads){
            mThreads.add(t);
        }
    }    
    
    /**
     * Interrupts every recorded worker and forgets them all, after which hasThreadAlive reports
     * false.
     */
    private void destroyThread(){
        synchronized(mThreads){
            for(Thread curr : mThreads){
                curr.interrupt();
            }
            mThreads.clear();
        }
    }    
    
    /**
     * Returns true as soon as one recorded thread is still running; ended threads stay in the list
     * and are just skipped.
     */
    private boolean hasThreadAlive(){
        synchronized(mThreads){
            for(Thread curr : mThreads){
                if(null != curr && curr.isAlive()){
                    return true;
                }
            }
        }        
        return false;
    }    
    
    /**
     * This does nothing while any tracked worker is alive, or while a start request still waits
     * in the handler. Each worker later posts MESSAGE_STOP_SELF, which repeats this check.
     */
    protected void stopService() {
        if (hasThreadAlive() == false && !mHandler.hasMessages(MESSAGE_START_CCD_SERVICE)
                && !mHandler.hasMessages(MESSAGE_BIND_CCD_SERVICE) && !mHandler.hasMessages(MESSAGE_UPDATE_BEGIN_ACTION)){
            // No worker thread alive any more, tear down CCD-I components.
            if (mCcdiClient != null) {
                mCcdiClient.onStop();
                mCcdiClient.onDestroy();
            }
            // stopSelf ends the service whatever start ids are outstanding, so a later request
            // starts it again through onCreate with a new client.
            stopSelf();
        }
    }
    
    /**
     * Searches the whole flat queue, so a queued version string equal to the guid also counts as
     * queued.
     */
    private boolean isQueued(String guid){
        return mDownloadQueue.contains(guid);
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and resolves links, then
     * requires the file to lie below the directory. The separator is appended so that
     * "/data/update2/x.apk" does not match "/data/update". Any resolution error counts as outside.
     */
    private boolean isInsideDirectory(File directory, String path){
        try {
            String basePath = directory.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    //============================================
    // Download thread actions
    //============================================
    
    private CcdiClient mCcdiClient = null;
    /**
     * Flat queue in which each guid is followed by its version; entries are always added and taken
     * two at a time under the service lock.
     */
    private Queue<String> mDownloadQueue = null;
    /**
     * The single running downloader, or null once it has found the queue empty; set and cleared
     * under the service lock.
     */
    private DownloadThread mDownloadThread = null;
    /**
     * Current update checker; a new check starts only after this one has ended.
     */
    private SwUpdateCheckThread mSwUpdateCheckThread = null;
    private NotificationManager mNotificationManager = null;
    private PackageInfo mPackageInfo = null;
    private PackageManager mPackageManager = null;
    /**
     * Version name of com.galdador.ccd last sent to the client; null means it must be sent on the
     * next check.
     */
    private String mAcerCloudVersion = null;
    /**
     * Package name from the latest accepted check request, read by SwUpdateCheckThread and
     * returned in its result.
     */
    private String mFromWhichApp = null;

    
	/**
	 * Drains the download queue one guid/version pair at a time, drives each download through the
	 * client, and mirrors its progress in an ongoing notification and in broadcasts.
	 */
	private class DownloadThread extends Thread {
		/**
		 * Set by cancelDownloads or by a failed progress poll; the progress loop turns it into one
		 * swUpdateCancelDownload call.
		 */
		private boolean mCanceled = false;
		/**
		 * Own interrupt flag, so isInterrupted stays true even after Thread.sleep has cleared the
		 * platform flag by throwing InterruptedException.
		 */
		private boolean mInterrupted = false;
		/**
		 * Cancels the current download at the next progress pass and, through interrupt, ends the
		 * queue loop before the next pair.
		 */
		private void cancelDownloads() {
			mCanceled = true;
			interrupt();
		}

		@Override
		public void interrupt() {
			mInterrupted = true;
			super.interrupt();
		}

		@Override
		public boolean isInterrupted() {
			return mInterrupted;
		}

		
		@Override
		public void run() {
			super.run();
			int bytesTransferredCnt = 0;
			// Starts at 8, which none of the end checks below match, so a run with an empty queue
			// goes straight to the last branch and sends 204.
			int downloadState = 8;
			int totalTransferSize =0;
			// Stays -1 until a download begins, so the closing notification is posted only when a
			// begin call returned a positive handle.
			long handle = -1;
			int percent;
			CharSequence tickerText = getString(
					R.string.update_notification_alert_msg);
			int icon = R.drawable.stat_notify_available_offline;

			Intent broadcastIntent = new Intent();
			Notification notification = null;
			PendingIntent contentIntent = null;
			RemoteViews contentView = null;
			String contentTitle = null;
			String contentText = "";
			// Apk paths are built by plain concatenation onto this prefix.
			String fileLocation = SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH;
			// Filled in place by each progress call; the fields are read on the following pass.
			JSONObject swUpdateState;

			broadcastIntent.setAction("com.galdador.ccd.ACTION.SW_UPDATE");

			// Ends on interrupt, on an empty queue, on a failed begin or on state 5.
			while (!Thread.currentThread().isInterrupted() && hasQueuedPair()) {
				// Take the next guid/version pair from the queue
				String guid;
				String version;
				// Both polls happen under one lock, so a concurrent clear or add never separates a
				// guid from its version.
				synchronized (UpdateService.this) {
					guid = mDownloadQueue.poll();
					version = mDownloadQueue.poll();
				}
        
				// Save GUID into broadcast Intent
				broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);

				// Start to process request
				contentTitle = getString(
						R.string.update_title_1);

				// Each pair gets a fresh ongoing notification at 0% under id 1009; FLAG_NO_CLEAR
				// keeps it until the end of the run cancels or replaces it, and
				// FLAG_ONLY_ALERT_ONCE keeps the later progress updates silent.
				long when = System.currentTimeMillis();
				notification = new Notification(icon, tickerText, when);
				contentView = new RemoteViews(getPackageName(), R.layout.pin_notification);
				contentView.setTextViewText(R.id.notification_msg, contentTitle);
				contentView.setTextViewText(R.id.notification_percent, "0%");
				contentView.setProgressBar(R.id.notification_progress, 100, 0, false);
				Intent notificationIntent = new Intent()
				.setClassName("com.galdador.ccd", "com.galdador.ccd.ui.SoftwareSetupActivity")
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Tapping the notification opens SoftwareSetupActivity, reusing it when it is
				// already on top.
				contentIntent = PendingIntent.getActivity(UpdateService.this, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;
				notification.contentView = contentView;
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
				mNotificationManager.notify(1009, notification);
				
				Log.e(LOG_TAG, "swUpdateBeginDownload Begin!! guid = [" + guid + "], version = ["+version+"]");
				long start_time, end_time;
				start_time = System.currentTimeMillis();
				handle = mCcdiClient.swUpdateBeginDownload(guid, version);
				end_time = System.currentTimeMillis();
				Log.i(LOG_TAG, "swUpdateBeginDownload time = " + (end_time-start_time) + " ms");
				
				Log.e(LOG_TAG, "SCSCSC swUpdateBeginDownload handle = " + handle);
				// A handle of 0 or less means the download did not begin; the whole run then stops
				// with state 2 and skips any pairs left.
				if (0 >= handle){
					downloadState = 2;
					break;
				} else {
					downloadState = 8;
					swUpdateState = new JSONObject();

					start_time = System.currentTimeMillis();
					// The first poll fills swUpdateState; its totals are broadcast with code 206,
					// and TotalTransferSize is kept for every later percentage.
					int return_code = mCcdiClient.swUpdateGetDownloadProgress(handle, swUpdateState);
					end_time = System.currentTimeMillis();
					Log.i(LOG_TAG, "swUpdateGetDownloadProgress time = " + (end_time-start_time) + " ms");
										
					if (return_code == CCDI_SUCCESS){
						try {
							totalTransferSize = swUpdateState.getInt("TotalTransferSize");
							bytesTransferredCnt = swUpdateState.getInt("BytesTransferredCnt");

							broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 206);
							broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_HANDLE", handle);
							broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_TOTAL_SIZE", totalTransferSize);
							broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE", bytesTransferredCnt);
							downloadState = swUpdateState.getInt("DownloadState");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendBroadcast(broadcastIntent);
						// Transferred over total times 100, truncated: 3000 of 8000 bytes gives
						// 37.5, shown as 37%.
						percent = (int)((float)bytesTransferredCnt/totalTransferSize*100);
						contentView.setTextViewText(R.id.notification_percent,String.valueOf(percent)+"%");
						contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
						mNotificationManager.notify(1009, notification);
					}

					// 4 = completed, 5 = interrupted, 2 = failed
					while (downloadState != 4) {
						if (downloadState == 5 ) {
							Log.e(LOG_TAG, "Download Interrupted!");
							break;
						}
						if (downloadState == 2 ) {
							Log.e(LOG_TAG, "Download Failed!");
							break;
						}

						// Each pass reports the result of the previous poll with code 205, so the
						// state read here is the one the next loop test sees; the first pass
						// reuses the poll made before the loop.
						if (return_code == CCDI_SUCCESS){
							try {
								bytesTransferredCnt = swUpdateState.getInt("BytesTransferredCnt");

								broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 205);
								broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);
								broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE", swUpdateState.getInt("BytesTransferredCnt"));
								downloadState = swUpdateState.getInt("DownloadState");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							sendBroadcast(broadcastIntent);
							percent = (int)((float)bytesTransferredCnt/totalTransferSize*100);
							contentView.setTextViewText(R.id.notification_percent,String.valueOf(percent)+"%");
							contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
							mNotificationManager.notify(1009, notification);							
						}
						else {
							// A failed poll marks the item failed and requests a cancel, which
							// runs after this pass's sleep; the next loop test then breaks on
							// state 2.
							downloadState = 2;
							mCanceled = true;
						}

						start_time = System.currentTimeMillis();
						return_code =
								mCcdiClient.swUpdateGetDownloadProgress(handle, swUpdateState);
						end_time = System.currentTimeMillis();
						Log.i(LOG_TAG, "swUpdateGetDownloadProgress time = " + (end_time-start_time) + " ms");
						try {
							// Polls roughly every half second plus the call time. An interrupt
							// cuts one sleep short, and the overridden isInterrupted still reports
							// it to the outer loop.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// The cancel request is sent once, because the flag is reset first. A
						// negative return ends the item as failed. Otherwise polling goes on until
						// the reported state ends the loop, or until downloadState 2, set by a failed
						// poll, breaks it on the next pass.
						if(mCanceled){
							mCanceled=false;
							int swUpdateCancelDownload = mCcdiClient.swUpdateCancelDownload(handle);
							Log.i(LOG_TAG, "swUpdateCancelDownload return code = " + swUpdateCancelDownload);
							if(swUpdateCancelDownload<0){
								downloadState = 2;
								break;
							}								
						}
					}

					// Only a completed download is written out. The target is the update
					// directory, the guid, an underscore, the version without dots and ".apk":
					// guid A1 with version 1.2.3 gives A1_123.apk.
					if (downloadState == 4 ) {
						File updateDirectory = new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH);
						if(!updateDirectory.exists()){
							updateDirectory.mkdirs();
						}
						String apkPath = fileLocation+guid+"_"+version.replace(".", "")+".apk";
						start_time = System.currentTimeMillis();
						// A guid or version that would resolve outside the update directory, such
						// as one holding "../", is refused: the download is still ended with an
						// empty path and the item is reported with code 207 instead of 202.
						if (isInsideDirectory(updateDirectory, apkPath)) {
							return_code = mCcdiClient.swUpdateEndDownload(
									handle, apkPath);
						} else {
							Log.e(LOG_TAG, "swUpdateEndDownload invalid target for guid = [" + guid + "]");
							mCcdiClient.swUpdateEndDownload(handle, "");
							return_code = -1;
						}
						end_time = System.currentTimeMillis();
						Log.i(LOG_TAG, "swUpdateEndDownload time = " + (end_time-start_time) + " ms"); 
						Log.e(LOG_TAG, "swUpdateEndDownload rv = " + return_code);
						broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);

						if (return_code == CCDI_SUCCESS){
							broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 202);
							// UPDATE_FILE carries the directory, not the full apk path.
							broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_FILE", fileLocation);
						} else {
							broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 207);
						}
						sendBroadcast(broadcastIntent);
					}

					// Only state 5 stops the queue. A failure (2) inside the progress loop does
					// not: its download is ended here when pairs remain, downloadState is reset to 8
					// for the next pair, and only the last item's state decides the final
					// broadcast below.
					if (downloadState == 5 ) {
						break;
					}
					if (downloadState == 2 && mDownloadQueue.size() > 0) {
						mCcdiClient.swUpdateEndDownload(handle, "");
					}
				}
			}

			// When the last item failed inside the loop, the queue was empty, so its handle was
			// not ended there and is ended here; after a failed begin this call gets the
			// non-positive handle instead.
			if (downloadState == 2) {
				// Cancel the ongoing notification
				mNotificationManager.cancel(1009);
				// Close the file
				mCcdiClient.swUpdateEndDownload(handle, "");

				broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 203);
				sendBroadcast(broadcastIntent);
			}
			else if (downloadState == 5) {
				// Cancel the ongoing notification
				mNotificationManager.cancel(1009);
				// Close the file
				mCcdiClient.swUpdateEndDownload(handle, "");

				broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 201);
				sendBroadcast(broadcastIntent);
			}else if(mDownloadQueue.size()<=0){
				// Size extras from the last progress broadcast are removed; other extras set
				// earlier on the reused intent, such as the guid, stay.
				broadcastIntent.removeExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE");
				broadcastIntent.removeExtra("com.galdador.ccd.extra.UPDATE_TOTAL_SIZE");
				broadcastIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 204);
				sendBroadcast(broadcastIntent);
				// This auto-cancelling notification replaces the ongoing one under the same id and
				// reuses the last title and tap target.
				if (0 < handle){
					Notification notif = new Notification(icon, null, System.currentTimeMillis());
					contentText = getString(R.string.update_notification_msg);
					notif.flags |= Notification.FLAG_AUTO_CANCEL;
					notif.setLatestEventInfo(UpdateService.this, contentTitle, contentText, contentIntent);
					mNotificationManager.notify(1009, notif);
				}
			}

			// Whatever the outcome, the thread asks the handler to try stopping the service.
			mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, DELAY_TIME);
		}
	}
	
    
    /**
     * Reports the installed CCD version to the client, checks the calling app and then
     * com.galdador.ccd, and posts one merged result to mHandler.
     */
    private class SwUpdateCheckThread extends Thread{
        /**
         * True once the client holds the current CCD version; the checks run only then.
         */
        private boolean mIsInit;
        /**
         * Latest version from the most recent checkPackage call; callers read it right after each
         * call, because the next call clears it.
         */
        private String mLatestVersion;
        
        /**
         * Sends mAcerCloudVersion to the client under the CCD guid and reports whether rv was 0.
         */
        private boolean setCcdVersion(){
            boolean ret = true;
            int rv = mCcdiClient.swUpdateSetCcdVersion("<CCD_APP_GUID>", mAcerCloudVersion);
            if (rv != 0) {
                // Success code is 0. The version is forgotten, so the next check sends it again.
                Log.e(LOG_TAG, "CCDI FAIL: SWUpdateSetCcdVersion rv = " + rv);
                mAcerCloudVersion = null;
                ret = false;
             }           
            return ret;
        }

        
        /**
         * Returns 0 to 3 as listed, or the raw rv for -9610, -9611 and -14325. Any other failing
         * rv, a missing package or a missing JSON field gives 3. mLatestVersion is cleared first
         * and written only when rv is 0, so a failed check leaves it "".
         */
        private int checkPackage(String packageName, String guid){
            // 3 = check error, 0 = no update, 1 = critical update, 2 = optional update
            int updateBit = 3;
            mLatestVersion = "";
            PackageInfo packageInfo;
            int rv;         
            
            try {
                // A package that is not installed throws here, so swUpdateCheck is never called
                // for it.
                packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                JSONObject output = new JSONObject();
                long start_time = System.currentTimeMillis();
                rv = mCcdiClient.swUpdateCheck(guid, packageInfo.versionName, false, output);
                long end_time = System.currentTimeMillis();
                Log.i(LOG_TAG, " [PROFILING] CCDI swUpdateCheck '"+packageName+"' run time = " + (end_time-start_time) + " ms");                
                if (rv == 0) {
                    // The mask is tested in order: 0 gives no update, bit 2 wins over bit 1, and a
                    // nonzero mask with neither bit leaves 3. Mask 3 takes the critical path.
                    long updateMask = output.getLong("UpdateMask");
                    mLatestVersion = output.getString("LatestAppVersion");
                    if(0L == updateMask){
                        Log.i(LOG_TAG, "UPDATE_BITMASK_NO_UPDATE");
                        updateBit = 0;
                    } else if(2L == (updateMask & 2L)){
                        // A critical mask counts only when Utility.calcVersion, given the
                        // installed version then the server version, returns true; otherwise the
                        // result is 0.
                        if(Utility.calcVersion(packageInfo.versionName, mLatestVersion)){
                            Log.i(LOG_TAG, "UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");                            
                            updateBit = 1;
                        } else {
                            Log.i(LOG_TAG, "UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by older app version on server, treat as NO_UPDATE in application level");                            
                            updateBit = 0;
                        }
                    } else if(1L == (updateMask & 1L)){
                        Log.i(LOG_TAG, "UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
                        updateBit = 2;

                    }
                } else if(-9610 == rv || -9611 == rv) {
                    Log.i(LOG_TAG, "UPDATE FAIL FOR VPL_ERR_SSL");
                    updateBit = rv;                    
                } else if(-14325 == rv){
                    Log.i(LOG_TAG, "swUpdateCheck returns -14325");
                    updateBit = rv;                    
                }                
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(LOG_TAG, "SwUpdateCheckThread checkPackage updateBit = " + updateBit);
            return updateBit;
        }
        
        @Override
        public void run() {
            super.run();
            long start_time = System.currentTimeMillis();
            mIsInit = false;
            mLatestVersion = "";
            try {            
                // If com.galdador.ccd is not found or setCcdVersion fails, mIsInit stays false and the
                // service only tries to stop, with no 401 broadcast. The version is re-sent only
                // when it differs from the one kept from the last run.
                mPackageInfo = mPackageManager.getPackageInfo("com.galdador.ccd", PackageManager.GET_ACTIVITIES);
                if(null == mAcerCloudVersion){
                    mAcerCloudVersion = mPackageInfo.versionName;
                    mIsInit = setCcdVersion();                    
                } else if (false == mAcerCloudVersion.equals(mPackageInfo.versionName)) {
                    mAcerCloudVersion = mPackageInfo.versionName;
                    mIsInit = setCcdVersion();
                } else {
                    mIsInit = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            long end_time = System.currentTimeMillis();
            long init_end_time = end_time;
            
            
            if(true == mIsInit){
                int APupdateBit  = 3;
                int CCDupdateBit = 3;
                int updateBit    = 3;
                String latestAppVersion = "";
                String latestCcdVersion = "";
                
                // An unknown package leaves APupdateBit at 3. For com.galdador.ccd, and for unknown
                // packages, latestAppVersion stays "", because mLatestVersion was reset at the
                // start of run.
                if(null != mFromWhichApp){
                    if(mFromWhichApp.equals("com.galdador.c5music")){
                        APupdateBit = checkPackage("com.galdador.c5music", "<MUSIC_APP_GUID>");
                    } else if(mFromWhichApp.equals("com.galdador.c5photo")){
                        APupdateBit = checkPackage("com.galdador.c5photo", "<PHOTO_APP_GUID>");
                    } else if(mFromWhichApp.equals("com.galdador.c5video")) {
                        APupdateBit = checkPackage("com.galdador.c5video", "<VIDEO_APP_GUID>");
                    } else if(mFromWhichApp.equals("com.galdador.remotefiles")) {
                        APupdateBit = checkPackage("com.galdador.remotefiles", "<REMOTE_FILES_APP_GUID>");
                    }else if(mFromWhichApp.equals("com.docSaveNGo")) {
                        APupdateBit = checkPackage("com.docSaveNGo", "<DOCUMENT_APP_GUID>");
                    }else if(mFromWhichApp.equals("com.galdador.orbemanager")) {
                        APupdateBit = checkPackage("com.galdador.orbemanager", "<ORBE_MANAGER_APP_GUID>");
                    }else if(mFromWhichApp.equals("com.galdador.ccd")) {
                        APupdateBit = 0;
                    }
                    latestAppVersion = mLatestVersion;
                }
                // The CCD package is always checked after the app, so the app's mLatestVersion has
                // already been copied before this call overwrites it.
                CCDupdateBit = checkPackage("com.galdador.ccd", "<CCD_APP_GUID>");
                latestCcdVersion = mLatestVersion;
                
                // Merges in priority order: -9610 from either check wins, then -9611, then the
                // -14325 cases, then both 0, then any 1, then any 2; anything else leaves 3. App 2
                // with CCD 0 gives 2; app 3 with CCD 0 gives 3.
                if (-9610==APupdateBit || -9610==CCDupdateBit) {
                    updateBit = -9610;
                } else if (-9611==APupdateBit || -9611==CCDupdateBit) {
                    // if AP returns -9611, map the error code to SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK
                    if (false == (new NetworkUtility(UpdateService.this).isWalledGardenConnection())) {
                        Log.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611 with normal network present, broadcast to application layer!");
                        updateBit = -9611;
                    } else {
                        Log.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611 but with unauthronized network present, map error code to SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK");
                        updateBit = 4;
                    }                    
                } else if ((-14325==APupdateBit || 0==APupdateBit || 3==APupdateBit) && -14325==CCDupdateBit) {
                    updateBit = 0;
                } else if (0==APupdateBit && 0==CCDupdateBit){
                    updateBit = 0;
                }else if(1 == APupdateBit || 1 == CCDupdateBit){
                    updateBit = 1;
                } else if(2 == APupdateBit || 2 == CCDupdateBit) {
                    updateBit = 2;
                }
                               
                Log.i(LOG_TAG, "SwUpdateCheckThread run apUdateBit = " + APupdateBit + ", ccdUpdateBit = " + CCDupdateBit + ", updateBit = "+updateBit +", latestAppVersion = " + latestAppVersion + ", latestCcdVersion = " + latestCcdVersion );
                
                
                Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
                Bundle bundle = new Bundle();
                bundle.putInt(BUNDLE_UPDATEBIT, updateBit);
                bundle.putString(BUNDLE_LATEST_APP_VERSION, latestAppVersion);
                bundle.putString(BUNDLE_LATEST_CCD_VERSION, latestCcdVersion);
                // mFromWhichApp is read at the end of the run; startSwUpdateCheckThread does not
                // replace it while this thread is alive.
                bundle.putString(BUNDLE_PACKAGENAME, mFromWhichApp);
                msg.setData(bundle);
                mHandler.sendMessageDelayed( msg, DELAY_TIME);
            } else {
                Log.w(LOG_TAG, "mIsInit = false");
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, DELAY_TIME);
            }
            end_time = System.currentTimeMillis();
            Log.i(LOG_TAG, " [PROFILING] SwUpdateCheckThread() init time = " + (init_end_time-start_time) + "ms  check time = " + (end_time-init_end_time) + "ms" );
        }
        
    }
    
    
    /**
     * Only one download thread runs at a time. Pairs added while it is alive are taken by its
     * running loop, until it finds the queue empty: from then on it is no longer the download
     * thread, so pairs added later start a new one.
     */
    private synchronized void startDownloadThread(){
        if(mDownloadThread == null || !mDownloadThread.isAlive()){
            mDownloadThread = new DownloadThread();
            mDownloadThread.start();
            // Recorded right after start so stopService counts it as alive while it runs.
            addThread(mDownloadThread);
        }
    }
    
    /**
     * Checked by the download thread's loop under the same lock as startDownloadThread.
     */
    private synchronized boolean hasQueuedPair(){
        if (mDownloadQueue.size() > 0){
            return true;
        }
        // Because this runs inside the thread's own loop, the thread stops being mDownloadThread
        // before it exits, so the stop broadcast and action 101 no longer reach it.
        mDownloadThread = null;
        return false;
    }

    /**
     * A request that arrives while a check is running is dropped, together with its package name.
     */
    private synchronized void startSwUpdateCheckThread(String intentPackageName){
        if(mSwUpdateCheckThread == null || !mSwUpdateCheckThread.isAlive()){
            mFromWhichApp = intentPackageName;
            mSwUpdateCheckThread = new SwUpdateCheckThread();
            mSwUpdateCheckThread.start();
            addThread(mSwUpdateCheckThread);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnVaule = START_STICKY;
        // A null intent arrives when the system restarts the sticky service after its process
        // died; there is no request to handle, so it tries to stop and asks not to be restarted.
        if (intent == null) {
            stopService();
            returnVaule = START_NOT_STICKY;
        } else {
            // Without a client the intent runs through the three-step start chain; otherwise it
            // goes straight to performAction, still after DELAY_TIME.
            if (mCcdiClient == null) {
                Message sendPerformActionMsg = mHandler.obtainMessage(MESSAGE_START_CCD_SERVICE, intent);
                mHandler.sendMessageDelayed(sendPerformActionMsg, DELAY_TIME);                
            } else {
                Message sendPerformActionMsg = mHandler.obtainMessage(MESSAGE_UPDATE_BEGIN_ACTION, intent);
                mHandler.sendMessageDelayed(sendPerformActionMsg, DELAY_TIME);
            }
        }
        return returnVaule;
    }
    
    /**
     * Runs on the main thread through the handler; it holds the service lock so that queued pairs
     * and mDownloadThread change together.
     */
    private synchronized void performAction(Intent intent){
        if(intent != null){
            int performAction = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", -1);
            
            switch(performAction){
            // Interrupting ends the thread's queue loop before the next pair, but the current
            // download keeps polling until its state ends it, since mCanceled is not set. With no
            // download thread, the service tries to stop at once.
            case 101:
                Log.i(LOG_TAG, "performAction: DOWNLOAD_ACTION_STOP");
                if(mDownloadThread != null){
                    mDownloadThread.interrupt();
                } else {
                    stopService();
                }
                mDownloadQueue.clear();
                break;
 
            case 102:
                Log.i(LOG_TAG, "performAction: DOWNLOAD_ACTION_ADD_START");
                int sizeG = 0;
                int sizeV = 0;
                int pairCount = 0;
                ArrayList<String> aguidString = intent.getStringArrayListExtra("com.galdador.ccd.extra.UPDATE_GUID");
                ArrayList<String> aversionString = intent.getStringArrayListExtra("com.galdador.ccd.extra.UPDATE_VERSION");
                sizeG = aguidString.size();
                sizeV = aversionString.size();
                // Only as many pairs as the shorter list holds are used: 3 guids with 2 versions
                // queue at most 2 pairs. A guid still waiting is skipped, but one being downloaded
                // has left the queue and can be queued again.
                pairCount = (sizeG>=sizeV)? sizeV : sizeG;
                for(int i=0; i<pairCount;i++){
                    if(!isQueued(aguidString.get(i))){
                        mDownloadQueue.add(aguidString.get(i));
                        mDownloadQueue.add(aversionString.get(i));
                    }
                }
                // Called even when nothing new was queued; a new thread then finds the queue empty
                // and sends 204 without a guid.
                startDownloadThread();
                break;
                
            case 301:
                Log.i(LOG_TAG, "performAction: UPDATE_ACTION_START_BG_CHECK");
                // A missing package name gives null, which skips the app check and returns null as
                // the package.
                String packageName = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
                startSwUpdateCheckThread(packageName);
                break;

            default:
                Log.e(LOG_TAG, "Received unknown action.");
                break;
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The queue and system services are created before any request can reach performAction.
        mDownloadQueue = new LinkedList<String>();
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mPackageManager = getPackageManager();
        
        // Register to receive command intent
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.galdador.ccd.action.ACTION_STOP_DOWNLOAD");
        // The receiver stays registered until onDestroy unregisters it.
        registerReceiver(mIntentReceiver, commandFilter);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mIntentReceiver);
    } 
    
}
