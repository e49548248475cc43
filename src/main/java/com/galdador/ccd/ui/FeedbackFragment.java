/*
 * Shows a feedback form where the user types a description, may give an email address and chooses
 * whether to upload a log, then hands all of it to SubmitLogService. onCreateView inflates a phone
 * or tablet layout, wires the controls through setupUI and pre-fills the email from a matching
 * device account. Every checkbox toggle and every edit of the description goes through
 * setSubmitButton, which enables submit only for a non-blank description. The click listener packs
 * the chosen values into one service intent and finishes the host activity.
 */
package com.galdador.ccd.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdador.ccd.R;
import com.galdador.ccd.service.SubmitLogService;
import com.galdador.ccd.util.InternalDefines;
import com.galdador.ccd.util.Utility;

public class FeedbackFragment extends Fragment {
    
	private static final String LOG_TAG = "FeedbackFragment";
	// UI elements
	private EditText mEmailAddr, mDescription;
    private ImageView mUploadCheckView, mEmailCheckView;
    private Button mSubmitButton;
    //status
    private boolean mCheckedUploadLog = true;
    /**
     * Both options start checked, so a fresh form shows the email field and asks for a log upload.
     */
    private boolean mCheckedEmail = true;
    
    /**
     * Sent unchanged as the setAppType extra with every submission.
     */
    private int mAppType = InternalDefines.APP_TYPE_PORTAL;
    /**
     * Only written to the debug log in onCreateView.
     */
    private String mAppPackage = "com.galdador.ccd.service";
    private Activity mAttachedActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// This must be assigned before setupUI, which casts it to SettingsDashboardActivity and
    	// uses it for the keyboard service.
    	mAttachedActivity = getActivity();
    	// The host is cast to SettingsDashboardActivity, so this fragment only works inside that
    	// activity; dual-panel mode selects the tablet layout.
    	boolean isTablet = ((SettingsDashboardActivity) mAttachedActivity).isUsingDualPanel();
    	View containerView = inflater.inflate( isTablet?R.layout.feedback_fragment_tablet:R.layout.feedback_fragment, container, false);
        setupUI(containerView, null, null);
        
        Log.d( LOG_TAG, "app package " + mAppPackage);
        // get login email of account
        AccountManager accountMgr = AccountManager.get(mAttachedActivity);
        Account[] accounts = accountMgr.getAccounts();
        // The first account whose type contains the string fills the email field and the loop
        // stops; with no match the field keeps whatever the layout gave it.
        for (Account acnt : accounts) {
           if(acnt.type.contains("com.galdador.accounts.ACERCLOUD")) {
               mEmailAddr.setText(acnt.name);
               break;
           }
        }
    	return containerView;
    }

    /**
     * Non-null preDescription or email pre-fill their fields; onCreateView passes null for both,
     * so nothing is pre-filled here.
     */
    private void setupUI(View containerView, String preDescription, String email) {
        mEmailAddr = (EditText)containerView.findViewById(R.id.feedback_email);
        mDescription = (EditText)containerView.findViewById(R.id.feedback_description);
        mDescription.addTextChangedListener(mTextWatcher);
        mSubmitButton = (Button)containerView.findViewById(R.id.feedback_right_button);
        mSubmitButton.setOnClickListener(mControlClickListener);
        // make submit disabled until the description box have input
        mSubmitButton.setEnabled(false);
        
        boolean isTablet = ((SettingsDashboardActivity) mAttachedActivity).isUsingDualPanel();
    	// Only the phone layout gets a back action listener; on tablets that view is never looked
    	// up.
    	if(!isTablet)
    	{
    		View v = containerView.findViewById(R.id.back_action);
    		v.setOnClickListener(mOnBackActionClick);
    	}
        // setup checkboxes
        mUploadCheckView = (ImageView)containerView.findViewById(R.id.feedback_log_upload_check);
        mUploadCheckView.setOnClickListener(mControlClickListener);
        setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
        mEmailCheckView = (ImageView)containerView.findViewById(R.id.feedback_email_check);
        mEmailCheckView.setOnClickListener(mControlClickListener);
        setCheckBoxes(mEmailCheckView, mCheckedEmail);
        // checkbox option area cab also change the checkbox
        View v = containerView.findViewById(R.id.feedback_upload_option);
        v.setOnClickListener(mControlClickListener);
        v = containerView.findViewById(R.id.feedback_email_option);
        v.setOnClickListener(mControlClickListener);
        
        if (preDescription != null)
            mDescription.setText(preDescription);
        if (email != null)
            mEmailAddr.setText(email);
    }
    
    /**
     * Draws the on or off icon; for the email box it also shows or hides the address field
     * (INVISIBLE keeps its space) and closes the soft keyboard, then re-checks the submit button.
     */
    private void setCheckBoxes(ImageView chkview, boolean checked) {
        chkview.setImageResource(checked? R.drawable.btn_check_on: R.drawable.btn_check_off);
        // email text and submit button are shown/hidden here because it dependes on the click of the checkboxes
        if (chkview.getId() == R.id.feedback_email_check) {
            if (mEmailAddr != null)
                mEmailAddr.setVisibility(checked? View.VISIBLE: View.INVISIBLE);
            // hide IME
            InputMethodManager imm = (InputMethodManager)mAttachedActivity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chkview.getWindowToken(), 0);
        }
        setSubmitButton();
    }
    
    /**
     * A description of only spaces counts as empty: "  " trims to length 0, so submit stays
     * disabled and gray.
     */
    private void setSubmitButton() {
        // if there is some text in description
        boolean enable = (mDescription.getText().toString().trim().length() > 0);
        
        mSubmitButton.setTextColor(enable? Color.WHITE: Color.GRAY);
        mSubmitButton.setEnabled(enable);
        Log.d(LOG_TAG, "setSubmitbutton enabled:" + enable); 
    }
    
    /**
     * Re-checks submit after every edit of the description; the other two callbacks do nothing.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
    	
        @Override
        public void afterTextChanged(Editable s) {
            Log.d(LOG_TAG, "new text:" + s.toString());
            setSubmitButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        }
    };
    
    private View.OnClickListener mControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            
            if(id == R.id.feedback_log_upload_check || id == R.id.feedback_upload_option) {
                mCheckedUploadLog = !mCheckedUploadLog;
                setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
            } else if(id == R.id.feedback_email_check || id == R.id.feedback_email_option) {
                mCheckedEmail = !mCheckedEmail;
                setCheckBoxes(mEmailCheckView, mCheckedEmail);
            } else if (id == R.id.feedback_right_button) 
            {
            	// Outside sync mode a submit click does nothing: no intent is sent and the screen
            	// stays open.
            	if(Utility.isSyncMode(mAttachedActivity)) {
                    boolean issueIntent = false;
                    Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
                    intent.putExtra("setAppType", mAppType);
                    if (mCheckedUploadLog) {
                        intent.putExtra("command", "uploadCcdLog");
                        issueIntent = true;
                    }
                    
                    // An unchecked email box or a blank address leaves the email extra out
                    // completely.
                    if (mCheckedEmail) {
                        String email = mEmailAddr.getText().toString().trim();
                        if (email.length() > 0)
                            intent.putExtra("email", email);
                    }
                    
                    String desc = mDescription.getText().toString().trim();
                    if (desc.length() > 0) {
                        intent.putExtra("description", desc);
                        issueIntent = true;
                    }
                    
                    // The intent is sent only if it carries the upload command or a description;
                    // for example, upload unchecked with description "crash" still sends it. The
                    // host activity is finished after sending.
                    if (issueIntent) {
                        mAttachedActivity.startService(intent);
                        mAttachedActivity.finish();
                    }
            	}
            } 
        }
    };
    
    private View.OnClickListener mOnBackActionClick = new View.OnClickListener() {
         
        @Override
        public void onClick(View v) 
        {
            // Closes the keyboard tied to the description field before going back.
            InputMethodManager inm = (InputMethodManager)mAttachedActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inm.hideSoftInputFromWindow(mDescription.getWindowToken(), 0);
            ((SettingsDashboardActivity) getActivity()).onBackPressed();
        }
    };
}
