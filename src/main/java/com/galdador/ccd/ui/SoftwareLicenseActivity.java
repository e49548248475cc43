/*
 * Shows license text from a raw resource and lets the user agree or decline. Agreeing forwards the
 * intent that started this activity to SoftwareSetupActivity and waits for it to return. When it
 * does, this activity reports RESULT_OK to its own caller and closes. Declining just finishes,
 * leaving the default canceled result.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.ccd.R;

import java.io.IOException;
import java.io.InputStream;

public class SoftwareLicenseActivity extends Activity {

    private static final int REQUEST_CODE_LICENSE = 1;

    private Button mAgreeButton = null;
    private Button mDeclineButton = null;
    
    private View.OnClickListener mAgreeOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reusing getIntent() keeps any extras the launcher passed; only the target class
            // changes.
            Intent intent = getIntent();
            intent.setClass(SoftwareLicenseActivity.this, SoftwareSetupActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LICENSE);
        }
    };
    
    private View.OnClickListener mDeclineOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Reads the resource into a buffer sized by available(), decodes it with the platform default
     * charset, and turns web URLs into tappable links.
     */
    private void displayEULA () {
        InputStream input = getResources().openRawResource(R.raw.eula);
        
        TextView eulaText = (TextView) findViewById(R.id.update_eula);
        byte[] inFile = null;
        try {
            inFile = new byte[input.available()];
            input.read(inFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        eulaText.setText(new String(inFile));
        Linkify.addLinks(eulaText, Linkify.WEB_URLS);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the setup screen counts as success here, because only the request
        // code is checked.
        if (REQUEST_CODE_LICENSE == requestCode) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.software_license_activity);
        mAgreeButton = (Button) findViewById(R.id.buttonAgree);
        mAgreeButton.setOnClickListener(mAgreeOnClickListener);
        mDeclineButton = (Button) findViewById(R.id.buttonDecline);
        mDeclineButton.setOnClickListener(mDeclineOnClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart rather than onCreate means the text is read again each time the
        // activity becomes visible.
        displayEULA();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
