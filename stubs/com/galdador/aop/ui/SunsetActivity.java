/*
 * Stand-in for the SDK's page about the end of the service (the FAQ link of the sunset dialog):
 * shows the notice.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.ccd.R;

public class SunsetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.sunset_dialog_title);
        page.addView(title);
        TextView text = new TextView(this);
        text.setText("The service behind " + getString(R.string.app_name) + " ends.");
        page.addView(text);
        setContentView(page);
    }
}
