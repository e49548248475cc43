package com.galdador.ccd.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galdador.ccd.R;
import com.galdador.ccd.ui.cmp.DeviceItem;
import com.galdador.ccd.ui.cmp.DeviceListAdapter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Device manager activity for smart device
 * 
 */
public class DeviceManagementActivity extends Activity {
	private static final String TAG = "DeviceManagementActivity";

	/**
	 * Request code for returning from the sync settings screen.
	 */
	private static final int ACTIVITY_RESULT_SYNCSETTINGS = 22;	
	/**
	 * The same id is used by showDialog and dismissDialog.
	 */
	private static final int DIALOG_SHOW_PROGRESS = 0;
	private static final int MESSAGE_SEND_DEVICE_ITEMS = 16;
	private static final int MESSAGE_GET_DEVICES_DONE = 17; 

	private ListView mDeviceListView;	
	private Button mButtonSettings;
	private DeviceListAdapter mAdapter;	
	private GetDeviceInfoThread mThread;
	
	/**
	 * Builds fixed device lists, sleeping before each item. It posts three batches: 4 phones, then
	 * 1 tablet, then 7 mixed devices. The done message follows after about 3.2 s of sleeping (600
	 * + 500 + 2100 ms).
	 */
	private class GetDeviceInfoThread extends Thread {
		
		public GetDeviceInfoThread() {
		}
		
		@Override
		public void run() {
			//sub thread to obtain device list
			//update ui thread when obtained an device item
			
			//phone holder
			ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();
			
			//device 0			
			DeviceItem device = new DeviceItem();			
			device.setDeviceId(80); //device 0
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("Acer LiquidMT");
			device.setDeviceType(96); //phone
			
			//set delay 
			delayTime(100);
			devices.add(device);
			
			
			//device 0
			device = new DeviceItem();
			device.setDeviceId(80); //device 0
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("Acer Liquid");
			device.setDeviceType(96); //phone
			
			//set delay 
			delayTime(100);
			devices.add(device);
			
			//device 0
			device = new DeviceItem();
			device.setDeviceId(80); //device 0
			device.setIsLink(true);
			device.setIsOnline(true);
			device.setDeviceName("Acer Smart");
			device.setDeviceType(96); //phone
					
			//set delay 
			delayTime(200);
					
			//add item to the list
			devices.add(device);
			
			//phone 1
			device = new DeviceItem();
			device.setDeviceId(80); //device 0
			device.setIsLink(true);
			device.setIsOnline(true);
			device.setDeviceName("Acer Mini");
			device.setDeviceType(96); //phone
				
			//set delay 
			delayTime(200);
				
			//add item to the list
			devices.add(device);
			
			//send out to update ui
			mUpdateUIHandler.obtainMessage(MESSAGE_SEND_DEVICE_ITEMS, devices).sendToTarget();
		
			//tablet holder
			devices = new ArrayList<DeviceItem>();
			
			//tablet 0
			device = new DeviceItem();
			// A new list is allocated for each batch because the posted list now belongs to the UI
			// handler. Adding to it from this thread would race with the adapter.
			device.setDeviceId(80); //device 0
			device.setIsLink(true);
			device.setIsOnline(true);
			device.setDeviceName("Acer A500");
			device.setDeviceType(97); //tablet
	
			//set delay 
			delayTime(500);

			//add item
			devices.add(device);
			
			//send out to update ui			
			mUpdateUIHandler.obtainMessage(MESSAGE_SEND_DEVICE_ITEMS, devices).sendToTarget();
			
			//phone holder
			devices = new ArrayList<DeviceItem>();
			
						
			//tablet
			device = new DeviceItem();			
			device.setDeviceId(81); //device 1
			device.setIsLink(true);
			device.setIsOnline(true);
			device.setDeviceName("HTC Pucci");
			device.setDeviceType(97); //tablet
					
			//set delay 
			delayTime(300);
					
			//add item to the list
			devices.add(device);
			
			//phone 1
			device = new DeviceItem();
			device.setDeviceId(81); //device 1
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("HTC Salsa");
			device.setDeviceType(96); //phone
				
			//set delay 
			delayTime(300);
				
			//add item to the list
			devices.add(device);
			
			//phone 2
			device = new DeviceItem();
			device.setDeviceId(81); //device 1
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("HTC Magic");
			device.setDeviceType(96); //phone
						
			//set delay 
			delayTime(300);
						
			//add item to the list
			devices.add(device);
			
			
			//phone 0
			device = new DeviceItem();
			device.setDeviceId(81); //device 1
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("Samsung Galaxy S");
			device.setDeviceType(96); //phone			
					
			//set delay 
			delayTime(300);
					
			//add item to the list
			devices.add(device);
			
			
			//tablet
			device = new DeviceItem();
			device.setDeviceId(81); //device 1
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("Samsung Tab 10.1");
			device.setDeviceType(97); //tablet			
					
			//set delay 
			delayTime(300);
					
			//add item to the list
			devices.add(device);
			
						
			//phone 1
			device = new DeviceItem();
			device.setDeviceId(81); //device 1
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("SonyEricsson X10i");
			device.setDeviceType(96); //phone						
					
			//set delay 
			delayTime(300);
					
			//add item to the list
			devices.add(device);
			
			//phone 2
			device = new DeviceItem();
			device.setDeviceId(81); //device 1
			device.setIsLink(true);
			device.setIsOnline(false);
			device.setDeviceName("LG P500");
			device.setDeviceType(96); //phone						
					
			//set delay 
			delayTime(300);
					
			//add item to the list
			devices.add(device);
			
			//send out to update ui			
			mUpdateUIHandler.obtainMessage(MESSAGE_SEND_DEVICE_ITEMS, devices).sendToTarget();
		
			// This goes through the same handler queue after the last batch, so the progress
			// dialog is dismissed only after every batch has been added.
			mUpdateUIHandler.sendEmptyMessage(MESSAGE_GET_DEVICES_DONE);
		}
		
		/**
		 * An interrupt ends this sleep and, as the flag is set again, every later one at once, so
		 * an interrupted thread builds its items without waiting.
		 */
		private void delayTime(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			
				e.printStackTrace();
				interrupt();
			}	
		}
	}

	private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			// The first account of the type is used. With no account, the click does nothing.
			Account account = getTSAccount();
			
			if(account != null) {
				Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
				intent.putExtra("account", account);
				DeviceManagementActivity.this.startActivityForResult(intent, ACTIVITY_RESULT_SYNCSETTINGS);
			}
		}
	};
	

	/**
	 * Runs on the UI thread, which is the only place the adapter is changed.
	 */
	@SuppressWarnings("unchecked")
	private Handler mUpdateUIHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Once onDestroy has let the thread go, what it still posts is dropped: the dialog and
			// list of this screen are gone.
			if (mThread == null) {
				return;
			}
			switch( msg.what) {
				
			case MESSAGE_SEND_DEVICE_ITEMS:{
				ArrayList<DeviceItem> items = (ArrayList<DeviceItem>)msg.obj;
				// A message without a list is ignored.
				if(items != null) {
					mAdapter.addItems(items);				
					mAdapter.notifyDataSetChanged();					
				}				
			}
				break;
				
			case MESSAGE_GET_DEVICES_DONE:
				hideProgressBar();
				break;
							
			default:
				break;
			}		
			
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_management_activity);
		
		findViews();
		setEvents();
		
		mAdapter = new DeviceListAdapter(this);
		mDeviceListView.setAdapter(mAdapter);
		
		// Without an account, the add-account flow starts first. With a null handler, the callback
		// runs on the main thread. On success the devices are fetched; on cancel or error the
		// screen closes.
		if (!hasTSAccount()) {
			final AccountManager accountManager = AccountManager.get(this);
			
			accountManager.addAccount("com.galdador.accounts.ACERCLOUD", null, null, null, this,
					new AccountManagerCallback<Bundle>() {
						public void run(AccountManagerFuture<Bundle> future) {
							try {
								Log.i(TAG, "result.getResult() = " + future.getResult().toString()); 
								startGetDevices();
								return;
							} catch (OperationCanceledException e1) {
								e1.printStackTrace();
							} catch (AuthenticatorException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							
							// Reached only when getResult threw.
							finish(); 
						}
						
					}, null);
		} else {
			startGetDevices();
		}
		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	/**
	 * The dialog is not cancelable, so it stays up until hideProgressBar. dismissDialog throws if
	 * this id was never shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
			
		Dialog dialog = null;
		switch (id) {
		
		case DIALOG_SHOW_PROGRESS:
			dialog = new ProgressDialog(this);			
			((ProgressDialog)dialog).setTitle("Get devices info");									
			((ProgressDialog)dialog).setMessage("Please wait a moment");		
			((ProgressDialog)dialog).setCancelable(false);
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog; 
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		 
		Log.i(TAG, "onActivityResult");
		
		// The account may have been removed on the settings screen. If none remains, this screen
		// closes.
		if(requestCode == ACTIVITY_RESULT_SYNCSETTINGS) {
			boolean result = hasTSAccount();
			
			Log.i(TAG, "result = " + result);
			if (!result) {
				finish();				
			}
		}
	}
	
	/**
	 * The progress dialog is shown before the thread starts, so the done message always finds it
	 * showing. Each call starts a new thread, and mThread keeps only the latest one.
	 */
	private void startGetDevices() {
		showProgressBar();	
		
		mThread = new GetDeviceInfoThread();
		mThread.start();				
	}
	
	private boolean hasTSAccount() {
		boolean ret = false;

		final AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.galdador.accounts.ACERCLOUD");
		
		if (accounts.length != 0) {
			ret = true;
		}		
		return ret;
	}	
		
	/**
	 * Returns the first account of the type, or null when there is none.
	 */
	private Account getTSAccount() {
		Account acc = null;

		final AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.galdador.accounts.ACERCLOUD");
		
		if (accounts.length != 0) {
			acc = accounts[0];
		}		
		return acc;
	}
	
	private void showProgressBar() {
		showDialog(DIALOG_SHOW_PROGRESS);
	}
	
	private void hideProgressBar() {
    	dismissDialog(DIALOG_SHOW_PROGRESS);
    }
	
	private void findViews() {
	
		mDeviceListView = (ListView)findViewById(R.id.devce_mg_list_device); 	
		mButtonSettings = (Button)findViewById(R.id.device_mg_button_settings);
	}
	
	private void setEvents() {
		mButtonSettings.setOnClickListener(mSettingsClickListener);
	}	
}
