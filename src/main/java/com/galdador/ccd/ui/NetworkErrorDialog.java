/*
 * Adapts QuestionDialog for network errors: the constructor replaces both button listeners, so the
 * left button just closes the dialog and the right one opens the system Settings screen, then
 * closes it.
 */
package com.galdador.ccd.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class NetworkErrorDialog extends QuestionDialog {
    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    
    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            
            if (mContext != null){
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                mContext.startActivity(intent);
                // Clearing mContext lets Settings open at most once per dialog; a later right
                // click only dismisses.
                mContext = null;
            }
            dismiss();
        }
    };
    
    public NetworkErrorDialog(Context context)
    {
        super(context);
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
    }

}
