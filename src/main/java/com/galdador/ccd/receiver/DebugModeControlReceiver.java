/*
 * Forwards an int command flag and a boolean value from a broadcast's extras to
 * Utility.switchDebugMode, then logs them.
 */
package com.galdador.ccd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.ccd.util.Utility;

public class DebugModeControlReceiver extends BroadcastReceiver {

    private static final String TAG = "DebugModeControlReceiver";

    private final String INTENT_DEBUG_COMMAND = "debug_command";
    private final String INTENT_DEBUG_COMMAND_VALUE = "debug_command_value";
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // Missing extras default to flag 0 and value false, and these defaults are passed on
        // unchanged.
        int flag = intent.getIntExtra(INTENT_DEBUG_COMMAND, 0);
        boolean value = intent.getBooleanExtra(INTENT_DEBUG_COMMAND_VALUE, false);
        Utility.switchDebugMode(flag, value);
        
        Log.d(TAG, "set debug mode of " + flag + " as " + value);

    }
}
