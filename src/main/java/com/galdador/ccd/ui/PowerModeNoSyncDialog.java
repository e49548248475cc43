/*
 * Adapts QuestionDialog for the no-sync power mode: the left button closes the dialog and the
 * right one opens the Wi-Fi settings screen, then closes it. The constructor also looks up a
 * middle button and its gap view in the dialog's layout and keeps them in fields.
 */
package com.galdador.ccd.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.galdador.ccd.R;

public class PowerModeNoSyncDialog extends QuestionDialog {
    
    private Button mButtonMiddle = null;
    private View   mButtonMiddleGap = null;
    
    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    
    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
            if (mContext != null) {
                Intent intent = new Intent( android.provider.Settings.ACTION_WIFI_SETTINGS);
                mContext.startActivity(intent);
                // Clearing mContext limits the Wi-Fi settings launch to one per dialog; later
                // right clicks only dismiss.
                mContext = null;
            }
            dismiss();
        }
    };

    public PowerModeNoSyncDialog(Context context)
    {
        super( context);
        
        // find the middle button
        mButtonMiddle = (Button)findViewById(R.id.dialog_button_middle);
        mButtonMiddleGap = findViewById(R.id.button_middle_gap);
        
        // setup listeners
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
    }

}
