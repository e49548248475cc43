/*
 * Stand-in for the SDK's sign-in page: address, password and an EULA box; Sign in calls the
 * sign-in stand-in (CcdiClient.login) and ends with RESULT_OK once signed in, or shows the error.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;

public class CCMWelcomeActivity extends Activity {

    private EditText mEmail;
    private EditText mPassword;
    private CheckBox mEulaAgree;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);

        mEmail = new EditText(this);
        mEmail.setHint("E-mail address");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        page.addView(mEmail);

        mPassword = new EditText(this);
        mPassword.setHint("Password");
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.addView(mPassword);

        mEulaAgree = new CheckBox(this);
        mEulaAgree.setText("I agree to the end-user licence agreement");
        page.addView(mEulaAgree);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        page.addView(signIn);

        mMessage = new TextView(this);
        page.addView(mMessage);
        setContentView(page);
    }

    private void signIn() {
        int result = new CcdiClient(this).login(mEmail.getText().toString(),
                mPassword.getText().toString(), mEulaAgree.isChecked());
        if (result == 0) {
            setResult(RESULT_OK);
            finish();
        } else if (result == CcdiClient.ERROR_EULA_NOT_AGREED) {
            mMessage.setText("Please agree to the end-user licence agreement.");
        } else {
            mMessage.setText("Sign-in failed (" + result + ").");
        }
    }
}
