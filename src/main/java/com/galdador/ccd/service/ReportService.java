/*
 * Sends first-boot and system-information events through the client SDK and keeps a small JSON
 * record of what was sent and when it was tried. onCreate starts SDK initialisation.
 * onStartCommand stores the provisioned flag and starts ReportEventThread at once if the SDK is
 * ready; otherwise it leaves mStartCommand set so the init callback starts the thread. The thread
 * reads the record from a file on external storage, or failing that from default shared
 * preferences. It then creates the record, sends the first-boot report or resends system
 * information, writes both copies back, and stops the service.
 */
package com.galdador.ccd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.ccd.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.ccd.R;
import com.galdador.ccd.util.SystemInformationCollector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportService extends Service {

    private static final String TAG = ReportService.class.getSimpleName();

    public static final String ACTION = "com.galdador.ccd.REPORT_SERVICE";    
    /**
     * Boolean start extra: false makes a new record use reason OOBE and the current time; true
     * uses PortalUpdate and the package's last update time.
     */
    public static final String EXTRA_DEVICE_PROVISIONED = "com.galdador.ccd.extras.DEVICE_PROVISIONED";

    private CcdiClient mCcdiClient;
    
    private ReportEventThread mReportEventThread;    
    /**
     * These flags cover start commands that arrive before SDK init finishes: such a start only
     * sets mStartCommand, and the init callback then launches the thread.
     */
    private boolean mCcdiClientReady = false;
    private boolean mStartCommand = false;    
    private boolean mDeviceProvisioned = false;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	this.mCcdiClient = new CcdiClient(this);
    	try {
			this.mCcdiClient.initSDK(mOnSDKInitListener, false);
		} catch (AcerCloudException e) {
			e.printStackTrace();
			// Without the SDK no report can run, so the service does not stay.
			stopSelf();
		}
    	L.e(TAG);    
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();

    	try {
			mCcdiClient.deInitSDK();
		} catch (AcerCloudException e) {
			e.printStackTrace();
		}
    	L.e(TAG);    
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent == null) {
            L.w(TAG, "skip the event with a null intent");
            stopSelf();
        } else {
        	// Each start overwrites the flag, so a deferred start uses the value from the latest
        	// intent.
        	this.mDeviceProvisioned = intent.getBooleanExtra(EXTRA_DEVICE_PROVISIONED, false);
        	if( mCcdiClientReady ){
        		startReportEventThread();
        	}else{
        		this.mStartCommand = true;
        	}
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    
    private CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {

		@Override
		public void onResult(int result) {
			L.i(TAG, "init SDK completed with result: " + result);
			// Set for any result value; the callback does not inspect it.
			mCcdiClientReady = true;
			if( mStartCommand ){
				startReportEventThread();
				mStartCommand = false;
			}
		}
	};
	
    private void startReportEventThread(){
    	// At most one report thread runs at a time; a start while one is alive is dropped.
    	if ( this.mReportEventThread == null || !this.mReportEventThread.isAlive() ) {
			this.mReportEventThread = new ReportEventThread(mDeviceProvisioned);
			this.mReportEventThread.start();
		}		
    }

    private class ReportEventThread extends Thread {
    	
    	/**
    	 * Milliseconds per second, used to turn millisecond timestamps into seconds.
    	 */
    	public static final long MILLISECOND = 1000;
        /**
         * 3600 seconds: the minimum gap between report attempts, measured from dateTried.
         */
        private static final long ONE_HOUR_SECONDS = 1 * 60 * 60L;

        private boolean mDeviceProvisioned = false;

        private static final String PREFERENCE_FUB_DATA = "com.galdador.ccd.FUB_DATA";
        private static final String FUB_DATA_FILE_NAME = ".fub_data";

        /**
         * Record keys: status stays "none" until both the first-boot and sysInfo reports return 0,
         * then becomes "sent". dateTried holds the last attempt time in seconds.
         */
        private static final String FUB_STATUS = "status";
        private static final String STATUS_SENT = "sent";
    	private static final String STATUS_NONE = "none";
        private static final String FUB_DATE_SENT = "dateTried";

        public ReportEventThread(boolean deviceProvisioned) {
            this.mDeviceProvisioned = deviceProvisioned;
        }

        @Override
        public void run() {

            // Wait for 2 seconds before reporting the event
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!SystemInformationCollector.isSupportedDevice()) {
                L.i(TAG, "the device not supported.");
                // Unsupported devices stop the service without reading or writing the record.
                stopSelf();
    			return;
            }

            JSONObject fubData = readFUBDataFromStorage();
            String fubStatus = null;
            String reportReason = null;
            long eventTime = 0L;
            JSONObject sysInfoOld = null;
            
            if ( fubData != null ) {
    			fubStatus = fubData.optString(FUB_STATUS, null);            	
    			reportReason = fubData.optString("reportReason", null);
    			eventTime = fubData.optLong("eventTime", 0);
    			sysInfoOld = fubData.optJSONObject("sysInfo");
            }

            // A record missing its status or reason, or with eventTime 0, is treated like no
            // record and replaced by a fresh one. For example, a PortalUpdate record written when
            // the package lookup failed has no eventTime, so it is rebuilt on the next run.
            boolean hasValidFUBData = (fubData!=null&&!TextUtils.isEmpty(fubStatus)&&!TextUtils.isEmpty(reportReason)&&eventTime!=0);
            
            if ( hasValidFUBData ) {
                // optLong gives 0 when the key is absent, so such a record counts as tried long
                // ago and is eligible for sending.
                long dateTried = fubData.optLong(FUB_DATE_SENT);

                if ( STATUS_SENT.equals(fubStatus) ) {
                	String reportPassword = getResources().getString(R.string.event_report_password);
                	
                	// When compareSysInfo returns true, nothing is sent and the record is left
                	// untouched.
                	if ( SystemInformationCollector.compareSysInfo(getApplicationContext(), sysInfoOld, eventTime) ) {
		                L.i(TAG, "FUB data exists and has been sent, and sysInfo has not changed.");                		
                	} else if( (currentTimeSeconds() - dateTried) > ONE_HOUR_SECONDS ){
		                L.i(TAG, "FUB data exists and it's been sent, will sent the new sysInfo.");
		    			java.util.HashMap<String, String> sysInfoHashMap = 
		    				SystemInformationCollector.collectForSysInfo(getApplicationContext(), currentTimeSeconds());                                            
                        try {
                            DataAccessService das = mCcdiClient.getDataAccessService();
    	    				
    	    				// Only the sysInfo event is resent here; the first-boot event was
    	    				// already accepted.
    	    				int resultSysInfo = das.reportEvent("sysInfo", "", sysInfoHashMap, reportPassword);
    	    				
        	    			try {				
        						// The stored sysInfo is replaced only on a zero result, but
        						// dateTried is updated on any result, so a failed send is retried
        						// no sooner than an hour later.
        						if( 0==resultSysInfo ){
            		    			JSONObject sysInfoObj = new JSONObject();
            		    			for( Map.Entry<String,String> entry : sysInfoHashMap.entrySet() ){
            		    				sysInfoObj.putOpt(entry.getKey(), entry.getValue());        		    				
            		    			}
            		    			fubData.putOpt("sysInfo", sysInfoObj);                            		    			
        						}
                                fubData.putOpt(FUB_DATE_SENT, currentTimeSeconds());
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
        	    			writeFUBDataToStorage(fubData);
                        } catch (AcerCloudException e) {
                            e.printStackTrace();
                        }
                	}else{
                		L.i(TAG, "FUB data exists and it's been sent, but sysInfo has changed, wait the new sysInfo to be sent after 1 hours");
                	}    
                    
                } else { //none
                    if ((currentTimeSeconds() - dateTried) > ONE_HOUR_SECONDS) {
                        L.i(TAG, "FUB data exists but it has not yet been sent, will send FUB report.");
                        
                    	String reportPassword = getResources().getString(R.string.event_report_password);
                    	
    	    			java.util.HashMap<String, String> fubHashMap = 
        	    			SystemInformationCollector.collectForFUB(getApplicationContext(), eventTime, reportReason);
    	    				
    	    			java.util.HashMap<String, String> sysInfoHashMap = 
    	    				SystemInformationCollector.collectForSysInfo(getApplicationContext(), eventTime);
                                                
                        try {
                            DataAccessService das = mCcdiClient.getDataAccessService();
    	    				
    	    				// Both events are sent whatever the first result is. The status
    	    				// becomes "sent" only if both return 0; otherwise the next attempt
    	    				// resends both.
    	    				int resultFirstBoot = das.reportEvent("firstBoot", "", fubHashMap, reportPassword);
    	    				int resultSysInfo = das.reportEvent("sysInfo", "", sysInfoHashMap, reportPassword);
    	    				
        	    			try {				
            	    			if( 0==resultFirstBoot && 0==resultSysInfo ){
            		    			JSONObject sysInfoObj = new JSONObject();
            		    			for( Map.Entry<String,String> entry : sysInfoHashMap.entrySet() ){
            		    				sysInfoObj.putOpt(entry.getKey(), entry.getValue());        		    				
            		    			}
            		    			fubData.putOpt("sysInfo", sysInfoObj);                            		    			
            		                fubData.putOpt(FUB_STATUS, "sent");
            	    			}
                                fubData.putOpt(FUB_DATE_SENT, currentTimeSeconds());
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
        	    			writeFUBDataToStorage(fubData);
                        } catch (AcerCloudException e) {
                            e.printStackTrace();
                        }
                    } else {
                        L.i(TAG,
                                "FUB data exists but it has not yet been sent, skipping this request is due to the time duration is not yet more than 1 hour.");
                    }
                }
            } else {
                // With no valid record, this run only writes a new one, and reporting waits for a
                // later start. dateTried is set to eventTime, so the first send happens once more
                // than an hour has passed since the event.
                JSONObject fubDataNew = new JSONObject();
                
                String reason;
                long eventTmpTime;
                try {
                    if (!mDeviceProvisioned) { // OOBE
                        L.i(TAG, "FUB data doesn't exist, write FUB data with oobe");

                        reason = "OOBE";
                        eventTmpTime = currentTimeSeconds();
                        fubDataNew.putOpt("reportReason", reason);
                        fubDataNew.putOpt("eventTime", eventTmpTime);
                        fubDataNew.putOpt(FUB_DATE_SENT, eventTmpTime);                        
                        
                    } else { // Update
                        L.i(TAG, "FUB data doesn't exist, write FUB data with update");

                        reason = "PortalUpdate";
                        fubDataNew.putOpt("reportReason", reason);
                        PackageManager pm = getPackageManager();
                        PackageInfo info;
                        try {
                            info = pm.getPackageInfo(getPackageName(), 0);
                            // lastUpdateTime is in milliseconds; dividing by MILLISECOND gives
                            // seconds, like the other stored times.
                            eventTmpTime = info.lastUpdateTime / MILLISECOND;
                            fubDataNew.putOpt("eventTime", eventTmpTime);
                            fubDataNew.putOpt(FUB_DATE_SENT, eventTmpTime);                            
                            
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    fubDataNew.putOpt(FUB_STATUS, STATUS_NONE);                    
                    
                    writeFUBDataToStorage(fubDataNew);

                } catch (JSONException e) {                	
    				e.printStackTrace();
    			}
            }

            L.i(TAG, "ReportEventThread is end");
            stopSelf();
        }

        /**
         * Returns null when neither copy has content. A file that exists but fails to parse also
         * gives null, without falling back to the preference copy, and the caller treats that as
         * no record.
         */
        private JSONObject readFUBDataFromStorage() {
			// Reading and writing build the same path: the .fub_data file at the root of external
			// storage, with a slash added only when missing.
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(!rootPath.endsWith("/")){
				rootPath = rootPath.concat("/");
			}			
            String fFUBName = rootPath.concat(FUB_DATA_FILE_NAME);

            JSONObject rt = null;
            
            try {                
				File fFUB = new File(fFUBName);
				// A missing or empty file falls back to the copy kept in the preferences.
				String fileJSON = null;
				if ( fFUB.exists() ) {
					FileInputStream fin = new FileInputStream(fFUB);
					try {
						FileChannel fc = fin.getChannel();
						MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
						// The whole file is memory-mapped and decoded with the platform default
						// charset; the FileWriter used for writing also uses the default charset.
						fileJSON = Charset.defaultCharset().decode(bb).toString();	
					} finally {
						fin.close();
					}
				}
				
				if ( !TextUtils.isEmpty(fileJSON) ) {
					Log.i(TAG, "get existing fub data from storage");
					rt = new JSONObject(fileJSON);
				} else {
					Context context = getApplicationContext();
					SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(context);
					String fubDataOld = old.getString(PREFERENCE_FUB_DATA, null); 
					
					if ( !TextUtils.isEmpty(fubDataOld) ) {
						Log.i(TAG, "get existing fub data from preference");
						rt = new JSONObject(fubDataOld);
					}
				}	
            } catch (Exception e) {
            	L.i(TAG, "Exception, message: " + e.getMessage());
            }

            return rt;
        }

        /**
         * Deletes and recreates the file, then writes the same JSON to preferences even when the
         * file step failed. Returns true if either copy was saved.
         */
        private boolean writeFUBDataToStorage(JSONObject fubData) {
            boolean result = false;

			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(!rootPath.endsWith("/")){
				rootPath = rootPath.concat("/");
			}
            String fFUBName = rootPath.concat(FUB_DATA_FILE_NAME);

            File fFUB = new File(fFUBName);
            if (fFUB.exists()) {
                fFUB.delete();
            }

            try {
                if (fFUB.createNewFile()) {
                    FileWriter fWriter = new FileWriter(fFUB);
                    BufferedWriter bWriter = new BufferedWriter(fWriter);
                    bWriter.write(fubData.toString());
                    bWriter.flush();
                    bWriter.close();
                    L.i(TAG, "succeeded to save fub data to storage");
                    result = true;
                } else {
                    L.w(TAG, "Failed to create file.");
                }
            } catch (IOException e) {
                L.i(TAG, "IOException, message: " + e.getMessage());
            }
            
            Context context = getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit() writes synchronously and reports success, which feeds the return value.
            boolean result2 = prefs.edit().putString(PREFERENCE_FUB_DATA, fubData.toString()).commit();        
            if ( result2 ) {
            	L.i(TAG, "succeeded to save fub data to preference");
            }
            return (result||result2);
        }
        
        private long currentTimeSeconds() {
        	// Whole seconds, truncated: 5999 ms gives 5.
        	return System.currentTimeMillis()/MILLISECOND;
        }
        
    }

}
