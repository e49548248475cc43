package com.galdador.ccd.ui.cmp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.galdador.ccd.R;
import com.galdador.ccd.service.SubmitLogService;
import com.galdador.ccd.util.InternalDefines;

/**
 * Cancel only dismisses. Report dismisses and then asks SubmitLogService to upload the log,
 * sending the email and description as extras.
 */
public class ReportDialog extends Dialog {
	private static final String TAG = "ReportDialog";
    private Context mContext = null;
    
    private String mEmail = "";
    private String mDescription = "";
    
    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReportDialog.this.dismiss();
        }
    };
    
    private View.OnClickListener mReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReportDialog.this.dismiss();
            // With a null or empty email nothing is submitted and the case is only logged. Since
            // mEmail starts as "", setEmail must be called before Report does anything.
            if (mEmail != null && mEmail.length() > 0) {
                // submit log to server
                Intent service = new Intent(mContext, SubmitLogService.class);
                service.putExtra("setAppType", InternalDefines.APP_TYPE_PORTAL);
                service.putExtra("email", mEmail);
                service.putExtra("description", mDescription);
                service.putExtra("command", "uploadCcdLog");
                mContext.startService(service);
            } else {
                Log.e(TAG, "Email is empty while click report.");
            }
        }
    };
    
    public ReportDialog(Context context) {
        super(context, R.style.dialog_noborder);
        setContentView(R.layout.report_dialog);
        mContext = context;
        Button button = (Button) findViewById(R.id.report_dialog_button_cancel);
        button.setOnClickListener(mCancelListener);
        button = (Button) findViewById(R.id.report_dialog_button_report);
        button.setOnClickListener(mReportListener);
    }

    public ReportDialog setEmail(String email) {
        mEmail = email;
        return this;
    }
    
    public ReportDialog setErrorDescription(int errorCode) {
        // The code is wrapped in brackets: 42 becomes "[42]". Without this call the description
        // stays "".
        mDescription = String.format("[%d]", errorCode);
        return this;
    }
}
