/*
 * Stand-in for the SDK's styled dialog, as the sunset notice uses it: a title, a text and an OK
 * button (id R.id.dialog_body_button_ok), built in code.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.ccd.R;

public class AcerStyleDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mContent;

    /** name: what the dialog is for (kept as its window title); style: the SDK's dialog style. */
    public AcerStyleDialog(Context context, String name, int style) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(context);
        body.addView(mTitle);
        mContent = new TextView(context);
        body.addView(mContent);
        Button ok = new Button(context);
        ok.setId(R.id.dialog_body_button_ok);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        body.addView(ok);
        setContentView(body);
        setTitle(name);
    }

    /** An expired notice stays cancelable (the caller acts on its cancel). */
    public void setExpiredStatus(boolean expired) {
        if (expired) {
            setCancelable(true);
        }
    }

    public void setText(int titleId) {
        mTitle.setText(titleId);
    }

    public void setSunsetContent(String appName, String date) {
        mContent.setText(getContext().getString(R.string.sunset_dialog_content)
                .replace("%appname%", appName).replace("%date%", date)
                .replace("%FAQ%", getContext().getString(R.string.sunset_dialog_content_faq)));
    }
}
