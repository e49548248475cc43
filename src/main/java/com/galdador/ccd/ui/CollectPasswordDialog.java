/*
 * Shows a borderless, modal password prompt that displays the account id and has a single confirm
 * button, which is enabled only while the password field is non-empty. A click copies the entered
 * text into the public password field, then calls the listener set through
 * setOnRegisterButtonClickListener, then dismisses the dialog. Because of that order, the external
 * listener can read password.
 */
package com.galdador.ccd.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.ccd.R;
import com.galdador.ccd.util.Utility;

public class CollectPasswordDialog extends Dialog {
    /**
     * Caller-supplied click handler. It stays null until setOnRegisterButtonClickListener is
     * called, and in that case a click only stores the password and dismisses.
     */
    private View.OnClickListener mRegisterBtnClickListener;
    private Button mButtonLogin;
    private EditText mEditPassword;
    /**
     * Stays null until the confirm button is clicked, and then holds the text typed at that
     * moment.
     */
    public String password = null;

    public TextWatcher mEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher is attached before mButtonLogin is assigned in the constructor, so a
            // text change in that window must not dereference a null button.
            if (mButtonLogin != null) {
                mButtonLogin.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected View.OnClickListener mThisRegisterBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Captured before the external listener runs so that the listener sees the current
            // value.
            password = mEditPassword.getText().toString();
            if (mRegisterBtnClickListener != null)
                mRegisterBtnClickListener.onClick(v);
            // Dismisses after every click, whether or not an external listener was set.
            dismiss();
        }
    };

    public void setOnRegisterButtonClickListener(View.OnClickListener listener) {
        mRegisterBtnClickListener = listener;
    }

    /**
     * The constructor is protected, so only subclasses or classes in this package can create the
     * dialog.
     */
    protected CollectPasswordDialog(Context context) {
        super(context, R.style.dialog_noborder);

        // Only the confirm button can close the dialog.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.aop_relogin_activity);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mEditPassword.addTextChangedListener(mEditTextWatcher);
        mButtonLogin = (Button) findViewById(R.id.button_login);
        mButtonLogin.setText(R.string.button_register);
        mButtonLogin.setOnClickListener(mThisRegisterBtnListener);
        // Starts disabled because the field starts empty and the watcher reacts only to later
        // edits.
        mButtonLogin.setEnabled(false);
        TextView textAcerId = (TextView) findViewById(R.id.text_email);
        textAcerId.setText(Utility.getAccountId(context));
        TextView textHint = (TextView) findViewById(R.id.relogin_title);
        textHint.setText(R.string.signup_hint_confirm_password);

        // The shared layout's sign-out text, cancel button and divider are hidden so only the
        // confirm action remains.
        TextView textSignOut = (TextView) findViewById(R.id.text_signout);
        textSignOut.setVisibility(View.INVISIBLE);

        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setVisibility(View.GONE);

        View gap = findViewById(R.id.gap_line);
        gap.setVisibility(View.GONE);
    }
}
