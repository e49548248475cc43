package com.galdador.ccd.ui;

import android.app.Activity;

/**
 * Device manager activity for smart device
 * 
 */
public class DeviceManagementActivityTablet extends Activity {
	  
 
		
	
}
