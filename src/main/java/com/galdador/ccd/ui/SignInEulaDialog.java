/*
 * Builds a borderless end-user agreement dialog. Its body comes from one string resource, which is
 * split into a heading and three link-capable lines after placeholders are replaced with terms and
 * privacy URLs tagged with the device's country and language. The constructor inflates the layout
 * and fills in the default title, message and button labels. Callers may then override those texts
 * and register OK or cancel callbacks. Each button runs the caller's callback, if one is set, and
 * then dismisses the dialog; touches outside the dialog do not close it.
 */
package com.galdador.ccd.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.ccd.R;

import java.util.Locale;

public class SignInEulaDialog extends Dialog {
	
	private TextView mTitle;
	private TextView mMessage_title;			
	private TextView mMessage_line1;
	private TextView mMessage_line2;
	private TextView mMessage_line3;
    private Button mButtonOK;
    private Button mButtonCancel;
    
    /**
     * Kept so the text setters can resolve string resources after construction.
     */
    private Context mContext;
    /**
     * Callbacks supplied by the caller; when one is null, its button only dismisses the dialog.
     */
    private View.OnClickListener mOkClickListener;
    private View.OnClickListener mCancelClickListener;
    
    public final String URL_TERMS_OF_SERVICE = "https://www.portal.example/ops/showEula";
    public final String URL_PRIVACY_POLICY = "https://www.portal.example/ops/showPrivacy";
    // user's info
    private static final String COUNTRY_CODE = "userCountry";
    private static final String LANGUAGE_CODE = "userLanguage";
    
    public SignInEulaDialog(Context context) {
        super(context, R.style.dialog_noborder);
        mContext = context;
        setCanceledOnTouchOutside(false);
        initial();
    }
    
    protected void initial() {
    	// The layout must be set before any findViewById call, otherwise the lookups below return
    	// null and the setup calls that follow throw.
    	setContentView(R.layout.dialog_eula);

    	mButtonOK = (Button) findViewById(R.id.dialog_button_ok);
    	mButtonCancel = (Button) findViewById(R.id.dialog_button_cancel);
    	mTitle = (TextView) findViewById(R.id.dialog_text_title);
    	mMessage_title = (TextView) findViewById(R.id.dialog_text_message_title);
    	
    	mMessage_line1 = (TextView) findViewById(R.id.dialog_text_message_line1_content);
    	mMessage_line1.setClickable(true);
    	// LinkMovementMethod makes the anchor spans produced by Html.fromHtml in setDialogMessage
    	// respond to taps.
    	mMessage_line1.setMovementMethod(LinkMovementMethod.getInstance());
    	mMessage_line2 = (TextView) findViewById(R.id.dialog_text_message_line2_content);
    	mMessage_line2.setClickable(true);
    	mMessage_line2.setMovementMethod(LinkMovementMethod.getInstance());
    	mMessage_line3 = (TextView) findViewById(R.id.dialog_text_message_line3_content);
    	mMessage_line3.setClickable(true);
    	mMessage_line3.setMovementMethod(LinkMovementMethod.getInstance());
    	
        setDialogTitle(R.string.app_name);
        setDialogMessage(R.string.signin_dialog_eula);
        setDialogOkText(R.string.update_button_agree);
        setDialogCancelText(R.string.update_button_decline);

        // The internal listeners are attached once here, while the setters only swap the delegate
        // they call, so a callback registered later needs no rebinding.
        mButtonOK.setOnClickListener(mThisOkListener);
        mButtonCancel.setOnClickListener(mThisCancelListener);        
    }

    /**
     * The caller's callback runs first, then the dialog dismisses itself whether or not a callback
     * was set.
     */
    private View.OnClickListener mThisOkListener =  new View.OnClickListener() {
        public void onClick(View v) {
            if(mOkClickListener!=null) {
                mOkClickListener.onClick(v);
            }
            dismiss();
        }
    };
    private View.OnClickListener mThisCancelListener =  new View.OnClickListener() {
        public void onClick(View v) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(v);
            }
            dismiss();
        }
    };
    
    public void setOkClickListener(final View.OnClickListener listener) {
        this.mOkClickListener = listener;
    }
    
    public void setCancelListener(final View.OnClickListener listener) {
        this.mCancelClickListener = listener;
    }    
    
    /**
     * A null text from the context is shown as an empty title rather than passed to setText.
     */
    public void setDialogTitle(int titleResId) {
        CharSequence text = mContext.getText(titleResId);
        String message = "";
        if(text!=null) {
            message = text.toString();
        }
        mTitle.setText(message);
    }
    
    /**
     * Replaces _LINK1_ and _LINK2_ with the terms and privacy URLs plus a query such as
     * userCountry=US&userLanguage=en for an English United States locale, then splits the text on
     * the "<br />" tag. Only an exact four-part result is used: part 0 becomes the plain heading
     * and parts 1 to 3 are parsed as HTML into the link lines. Any other count leaves all four
     * views unchanged.
     */
    public void setDialogMessage(int MessageResId) {    
    	String msgString = mContext.getResources().getString(MessageResId);
    	
    	String urlPostFix = 
    			COUNTRY_CODE + "=" + Locale.getDefault().getCountry() 
    			+ "&" + LANGUAGE_CODE + "=" +  Locale.getDefault().getLanguage();
    	
    	String urlEula = URL_TERMS_OF_SERVICE + "?" + urlPostFix;
    	String urlPrivacy = URL_PRIVACY_POLICY + "?" + urlPostFix;
    	
    	msgString = msgString.replace("_LINK1_", urlEula);
    	msgString = msgString.replace("_LINK2_", urlPrivacy);
    	
    	String[] msgStringAry = msgString.split("<br />");
    	
    	if (msgStringAry.length == 4){
	        mMessage_title.setText(msgStringAry[0]);
			mMessage_line1.setText(Html.fromHtml(msgStringAry[1]));
			mMessage_line2.setText(Html.fromHtml(msgStringAry[2]));
			mMessage_line3.setText(Html.fromHtml(msgStringAry[3]));
    	}
    }
    
    public void setDialogOkText(int buttonOkResId) {
        // A zero id selects the platform's standard OK label; otherwise the resource text is used,
        // with null shown as empty.
        if(buttonOkResId==0) {
            mButtonOK.setText(android.R.string.ok);
        } else {
            CharSequence text = mContext.getText(buttonOkResId);
            String message = "";
            if(text!=null) {
                message = text.toString();
            }
            mButtonOK.setText(message);
        }
    }
    
    public void setDialogCancelText(int buttonCancelResId) {
        // Same rule as setDialogOkText: zero picks the platform's standard cancel label.
        if(buttonCancelResId==0) {
            mButtonCancel.setText(android.R.string.cancel);
        } else {
            CharSequence text = mContext.getText(buttonCancelResId);
            String message = "";
            if(text!=null) {
                message = text.toString();
            }
            mButtonCancel.setText(message);
        }
    }
}
