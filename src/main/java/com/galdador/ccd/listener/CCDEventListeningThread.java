/*
 * Runs a background loop that pulls batches of events from a CCD event queue and passes the ones
 * it understands to its CCDEventListener. The thread first creates and registers a queue handle
 * through the listener. It then calls dumpEventQueue again and again; that call fills a reused
 * list and returns 0 on success. Dataset content changes, device link, unlink and update changes,
 * and user login and logout become trigger calls on the listener, while other event kinds are only
 * logged. Each nonzero result counts as a failure and is followed by a one second pause. The loop
 * ends on the sixth failure in a row, or once stopRunning clears the shared flag.
 */
package com.galdador.ccd.listener;

import android.os.SystemClock;
import android.util.Log;

import com.galdador.ccd.listener.DeviceInfoChangedEventHandler.DeviceInfoChangeType;

import igware.gvm.pb.CcdiRpc.CcdiEvent;
import igware.gvm.pb.CcdiRpc.DeviceInfoChangeType_t;

import java.util.ArrayList;
import java.util.List;

/**
 * A event receiving thread with CCD server.
 * 
 */
class CCDEventListeningThread extends Thread {
	/**
	 * Supplies both the queue operations and the trigger callbacks, so every call this thread
	 * makes goes through it.
	 */
	private CCDEventListener listener;
	private long eventQueueHandle;
	/**
	 * Volatile because stopRunning is called from another thread; the loop reads it both before
	 * and after each dump.
	 */
	private volatile boolean keepRunning;
	
	/**
	 * Counts failed dumps in a row; every successful dump resets it to 0.
	 */
	private int times_of_retry;
	private final static int MAX_RETRY = 5;
	private final static int RETRY_TIMEOUT = 1000; // millisecond
	
	public CCDEventListeningThread(CCDEventListener listener) {
		this.listener = listener;
		this.keepRunning = true;
	}
	
	@Override
	public void run() {
		List<CcdiEvent> evnetList = new ArrayList<CcdiEvent>();
		
		//0. Try to get a valid event handle from CCD server
		eventQueueHandle = listener.createEventQueueHandle();
		listener.registerEventQueueHandle(eventQueueHandle);
		log("Got queue_handle:" + eventQueueHandle);
		
		//1. Event receiving loop
		log("Start to listen events.");
		while (keepRunning) {
			log("Waiting for event dequeue..");
			evnetList.clear();
			// The list is cleared just before this call, so a batch never carries over events from
			// the previous dump.
			int rv = listener.dumpEventQueue(eventQueueHandle, evnetList);
			
			// Double check state 
			if (!keepRunning) {
				break;
			}
			
			
			if (rv == 0) {
				times_of_retry = 0;
				log(String.format("Get %d event(s)", evnetList.size()));
				if (keepRunning) { // only generate event when this listener is still running
					for (CcdiEvent event : evnetList) {
						// Check type of this event.
						if (event.hasDatasetContentChange()) {
							log("event.hasDatasetContentChange()");
							listener.triggerDatasetContentChangedEvent(event.getDatasetContentChange().getDatasetId());
						} else if (event.hasDatasetSyncComplete()) {
							log("hasDatasetSyncComplete()");
						} else if (event.hasDeviceConnectionChange()) {
							log("hasDeviceConnectionChange()");
						} else if (event.hasDeviceInfoChange()) {
							log("hasDeviceInfoChange()");
							
							DeviceInfoChangeType_t dt = event.getDeviceInfoChange().getChangeType();
							// Change types other than link, unlink and update fall to the default
							// case and produce no callback.
							switch (dt) {
							case DEVICE_INFO_CHANGE_TYPE_LINK:
								listener.triggerDeviceInfoChangedEvent(
										DeviceInfoChangeType.Link, 
										event.getDeviceInfoChange().getDeviceId(), 
										event.getDeviceInfoChange().getDeviceName());
								break;
							case DEVICE_INFO_CHANGE_TYPE_UNLINK:
								listener.triggerDeviceInfoChangedEvent(
										DeviceInfoChangeType.Unlink, 
										event.getDeviceInfoChange().getDeviceId(), 
										event.getDeviceInfoChange().getDeviceName());
								break;
							case DEVICE_INFO_CHANGE_TYPE_UPDATE:
								listener.triggerDeviceInfoChangedEvent(
										DeviceInfoChangeType.Update, 
										event.getDeviceInfoChange().getDeviceId(), 
										event.getDeviceInfoChange().getDeviceName());
								break;
							default:
								break;
							}
						} else if (event.hasDocSaveAndGoCompletion()) {
							log("hasDocSaveAndGoCompletion()");
						} else if (event.hasSwUpdateProgress()) {
							log("hasSwUpdateProgress()");
						} else if (event.hasUserLogin()) {
							log("hasUserLogin()");
							listener.triggerUserLoginEvent(event.getUserLogin().getUserId());
						} else if (event.hasUserLogout()) {
							log("hasUserLogout()");
							listener.triggerUserLogoutEvent(event.getUserLogout().getUserId());
						}
					}
				} else {
					log("This listener stop running, drop these events.");
				}
			} else {
				Log.w("CCD Event Listener", String.format("Dump event queue get return code: %d (event_handle:%d)", rv, eventQueueHandle));
				// The event handle is no longer valid, get a new one
				if (rv == -14162) {
					Log.w("CCD Event Listener", String.format("event_handle-%d not available anymore.", eventQueueHandle));
					eventQueueHandle = listener.createEventQueueHandle();
					Log.w("CCD Event Listener", String.format("Get a new event_handle-%d from CCD.", eventQueueHandle));
				}
				
				SystemClock.sleep(RETRY_TIMEOUT);
				times_of_retry++;
				// The counter runs from 1 to 6 over failures in a row, so with MAX_RETRY at 5 the
				// sixth one breaks out after about six seconds of sleeping.
				if (times_of_retry > MAX_RETRY) {
					Log.w("CCD Event Listener", String.format("Retry too many times, can not get event from queue" +
							"(event_handle:%d).", eventQueueHandle));
					break;
				}
			}
		}
		log("Stop to listen events.");
	}
	
	
	public void stopRunning() {
		keepRunning = false;
	}
	
	private void log(String s) {
		Log.i("CCD Event Listener", String.format("(event_handle:%d):%s", eventQueueHandle, s));
	}
}
