/*
 * Stand-in for the SDK's "sign in later" dialog of the first-start setup: tells the user that
 * signing in stays possible later, and reports the skip through the event-report service.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.serviceclient.DataAccessService;

public class SkipOobeDialog extends Dialog {

    public SkipOobeDialog(Activity activity, final DataAccessService das) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(activity);
        message.setText("You can sign in later from Settings.");
        body.addView(message);
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (das != null) {
                    das.reportEvent("appEventTracking", "skip_oobe", null);
                }
                dismiss();
            }
        });
        body.addView(ok);
        setContentView(body);
    }
}
