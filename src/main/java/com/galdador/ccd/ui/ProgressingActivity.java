/*
 * Shows a full-screen waiting screen while one account operation (sign-up, sign-in or resend of an
 * activation mail) runs on a worker thread, then closes with the outcome as the activity result.
 * onCreate reads the operation type and its inputs from the launch intent into fields. onResume
 * starts a ProgressingThread once; it reads those fields, calls CcdiClient or IdManager, and posts
 * the integer outcome to mResultHandler. The handler runs on the main thread, turns the message
 * into the result code and finishes. Each lifecycle callback is also forwarded to the CcdiClient.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.ccd.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.util.IdManager;
import com.galdador.ccd.util.InternalDefines;
import com.galdador.ccd.util.Utility;

import org.json.JSONObject;

public class ProgressingActivity extends Activity {

	  /**
	   * Message codes that tell the handler which operation produced the outcome; the outcome
	   * itself travels in arg1.
	   */
	  private static final int MSG_PROCESS_SIGNIN_RESULT = 1;
	  private static final int MSG_PROCESS_SIGNUP_RESULT = 2;
	  private static final int MSG_PROCESS_RESEND_RESULT = 3;
	  private static final String TAG = "ProgressingActivity";

	  // Views
	  private ImageView mLoading;
	  private TextView mTextMessage;

	  // Communication with other components

	  protected CcdiClient mBoundService;
	  // Thread
	  private ProgressingThread mThread = null;	
	  //Context
	  private Context mContext = null;

	  // LaunchBundle
	  private int mProgressType;
	  /**
	   * Inputs copied from the launch intent; which ones are filled depends on mProgressType, and
	   * the others stay null.
	   */
	  private String mFirstname;
	  private String mLastname;
	  private String mEmail;
	  private String mPassword;
	  private String mRegion;
	  private String mLanguage;  
	  /**
	   * Reset to false in getBundleExtra and read from the intent only for sign-in.
	   */
	  private boolean mRelogin = false;
	  private boolean mEulaAgree = false;


	  // Override
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

			// Sets a default result first, so a finish before the handler calls setResult (such as
			// an invalid type) still returns 65.
			setResult(65);
	        
	        // title must be declared before set content view
	        requestWindowFeature(Window.FEATURE_NO_TITLE);

	        setContentView(R.layout.progressing_activity);

	        findViews();
	        setEvents();

	        // Each lifecycle callback below forwards to this client right after the matching super
	        // call.
	        mBoundService = new CcdiClient(this);
	        mBoundService.onCreate();
	        // Application context used by the worker thread for the Utility.isPhone check.
	        mContext = this.getApplicationContext();

	        // Must run after findViews because it writes to mTextMessage; calling it earlier would
	        // hit a null view.
	        getBundleExtra();
	    }


	  private void getBundleExtra() {
		  mProgressType = getIntent().getIntExtra("bundle_process_type", InternalDefines.PROCESSING_TYPE_INVALID);
	        // Finishing inside onCreate sends the activity straight to onDestroy, so onResume
	        // never starts a worker thread for an invalid type.
	        if(mProgressType == InternalDefines.PROCESSING_TYPE_INVALID) { // if process type is not defined, close this activity
	        	finish();
	        } else {
	        	mRelogin = false;
		        if(mProgressType == InternalDefines.PROCESSING_TYPE_SIGNUP) {
		        	mTextMessage.setText(R.string.processing_label_processing_signup);  
			        mFirstname = getIntent().getStringExtra("account_bundle_firstname");
			        mLastname = getIntent().getStringExtra("account_bundle_lastname");
			        mEmail = getIntent().getStringExtra("account_bundle_email");
			        mPassword = getIntent().getStringExtra("account_bundle_password");
			        mRegion = getIntent().getStringExtra("account_bundle_region");
			        mLanguage = getIntent().getStringExtra("account_bundle_language");                     
		        } else if(mProgressType == InternalDefines.PROCESSING_TYPE_SIGNIN) {
		        	mTextMessage.setText(R.string.processing_label_processing_signin);  
		        	mEmail = getIntent().getStringExtra("account_bundle_email");
					mPassword = getIntent().getStringExtra("account_bundle_password");
					// Both flags default to false when the extras are absent.
					mRelogin = getIntent().getBooleanExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", false); 
		            mEulaAgree = getIntent().getBooleanExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
		        } else if(mProgressType == InternalDefines.PROCESSING_TYPE_RESEND_EMAIL) {
		        	mTextMessage.setText(R.string.processing_label_processing_resend);
		        	mEmail = getIntent().getStringExtra("account_bundle_email");
		        }
	        }
	  }
	  
	    @Override
	    public void onStart() {
	        super.onStart();
	        
	        mBoundService.onStart();

	        // start the loading animation once the view is attached
	        mLoading.post(new Runnable() {
	            @Override
	            public void run() {

	                // The cast requires the progressBar1 image in the layout to be a frame
	                // animation; any other drawable throws ClassCastException on the main thread.
	                AnimationDrawable frameAnimation = (AnimationDrawable) mLoading.getDrawable();
	                // Start the animation
	                frameAnimation.start();
	            }
	        });
	        
	    }
	    
	    @Override
	    public void onResume() {
	        super.onResume();
	        
	        mBoundService.onResume();
	        
	        // create the thread and start it once; a resume after a pause keeps the call that runs
	        if (mThread == null) {
	        	// The thread copies mRelogin by value when it is constructed.
	        	mThread = new ProgressingThread(mRelogin);
	        	mThread.start();
	        }
	    }
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	        mBoundService.onPause();
	    }
	    
	    @Override
	    public void onStop() {
	        super.onStop();
	        mBoundService.onStop();
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        mBoundService.onDestroy();
	        destroyThread();
	    }
	    
	    @Override
	    public void onBackPressed() {
	        // Ignoring the back key keeps the screen up until the handler finishes it.
	        return;
	    }

	    @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        // Returning true without calling super consumes every touch, so no view on this screen
	        // receives input.
	        return true;
	    }                                               

	    // Methods
	    private void setEvents() {
	        
	    }
	    
	    private void findViews() {
	    	mTextMessage = (TextView) findViewById(R.id.progressing_label_message);
	    	mLoading =(ImageView) findViewById(R.id.progressBar1);         
	    }
	    
	   /**
	    * interrupt only sets a flag; the do* methods check it once, before their call, so a call
	    * already running still completes and posts its message.
	    */
	   private void destroyThread() {
		   if(mThread != null) {
			   mThread.interrupt();
			   mThread = null;
		   }
	   }
	   
	   /**
	    * A Handler built without a Looper binds to the thread that creates the activity, the main
	    * thread, so handleMessage may call setResult and finish.
	    */
	   Handler mResultHandler = new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
			int result = 0;
		    switch(msg.what) {
		    
		    case MSG_PROCESS_SIGNIN_RESULT:
		    	result = msg.arg1;
		    	switch(result) {

		    	// user canceled: just close
				case 65:						
					finish();
					return;

				// sign-up still requires email validation
				case 67: 
			    	if(mProgressType == InternalDefines.PROCESSING_TYPE_SIGNUP) {
						Intent intent = new Intent(ProgressingActivity.this, ActivationActivity.class);
						startActivity(intent);
						return;
					} else {
						setResult(result);
						finish();
						return;
					}

				// Any other sign-in outcome, including success, becomes the activity result
				// unchanged.
				default:
					setResult(result);
					finish();
					return;
		    	}

		    // Sign-up and resend outcomes pass straight through; for sign-up this can be a server
		    // statusCode, the email-validation code, -1 or -10000 minus the HTTP code.
		    case MSG_PROCESS_SIGNUP_RESULT:
		    case MSG_PROCESS_RESEND_RESULT:
		    	result = msg.arg1;
		    	setResult(result);
		    	finish();
		    	return;
		    }
			  // Reached only for an unknown msg.what; the activity then closes with whatever
			  // result was last set.
			  finish();
		    }
	   };
	   
	   /**
	    * Runs the one operation chosen by mProgressType and posts one message; if the type matches
	    * none of the three, nothing is posted.
	    */
	   private class ProgressingThread extends Thread {
		   /**
		    * Shadows the activity's field; doSignIn passes this copy taken at construction.
		    */
		   private boolean mRelogin = false;
		   public ProgressingThread(boolean relogin) {
			   mRelogin = relogin;
		   }
		  @Override
		  public void run() { 
			  Log.i(TAG, "mProgressType = "+mProgressType);
			  int processResult = 0;
			  Message msg = null;
			  if(mProgressType == InternalDefines.PROCESSING_TYPE_SIGNUP) {
				  processResult = doSignUp();
				  msg = mResultHandler.obtainMessage(MSG_PROCESS_SIGNUP_RESULT, processResult, 0);
			  } else if(mProgressType == InternalDefines.PROCESSING_TYPE_SIGNIN) {
				  processResult = doSignIn(false);
				  msg = mResultHandler.obtainMessage(MSG_PROCESS_SIGNIN_RESULT, processResult, 0);
			  } else if(mProgressType == InternalDefines.PROCESSING_TYPE_RESEND_EMAIL) {
				  processResult = doResend();
				  msg = mResultHandler.obtainMessage(MSG_PROCESS_RESEND_RESULT, processResult, 0);
			  }
			  if(msg != null) {
				  mResultHandler.sendMessage(msg);
			  }
		  }
		  
		  private int doResend() { 
			  // 65 is returned when the thread was already interrupted and no call is made.
			  int result = 65;
			  if(!isInterrupted()) {			
				// call resend command
				result = mBoundService.resendActivationMail(mEmail);
				Log.i(TAG, "doResend result = "+result);
		  	  }
			  return result;
		  }
		  
		  private int doSignUp() {
			  int result = 65;
			  if(!isInterrupted()) {
				// call signup command
				CcdiClient.HttpBaseResponse resp = mBoundService.createAccountAutoActivation(
						mFirstname, mLastname, mEmail, mPassword, mRegion, mLanguage);
				// A missing response is reported as -1.
				if(resp == null)  {
				    Log.e(TAG, "doSignUp() null HttpBaseResponse returned from createAccountAutoActivation()! Set result to -1");
				    result = -1;
				} else {
					Log.i(TAG, "doSignUp() after createAccountAutoActivation: "+
							"errCode = " + resp.errCode + ", httpResponseCode = " + resp.httpResponseCode);
					result = resp.errCode;
					// The body is parsed only when errCode is non-negative and the body is not
					// blank; otherwise the result stays errCode.
					if(resp.errCode >= 0 
							&& resp.httpResponse != null 
							&& resp.httpResponse.trim().length()>0) {
						try {
							Log.i(TAG, "doSignUp() httpResponse = " + resp.httpResponse);
							// Cuts the body down to the span from the first '{' to the last '}',
							// e.g. xx{"statusCode":0}\n becomes {"statusCode":0}; with no '{',
							// indexOf gives -1, substring throws, and the catch below handles it.
							resp.httpResponse =  
									resp.httpResponse.substring(resp.httpResponse.indexOf("{"));
							resp.httpResponse = resp.httpResponse.substring(0, 
									resp.httpResponse.lastIndexOf("}")+1);
							JSONObject obj = new JSONObject(resp.httpResponse);
							if(obj != null && obj.has("statusCode")) {
								// statusCode replaces errCode as the result; 0 with emailStatus 1
								// is turned into the need-validation code.
								int statusCode = obj.optInt("statusCode");
								result = statusCode;	
								if(statusCode == 0 
										&& obj.has("emailStatus") 
										&& obj.optInt("emailStatus") == 1) {
									// Still need to manually validate email address
									Log.i(TAG, "doSignUp() email could not be successfully auto-validated");
									result = InternalDefines.AppAccountErrorCodes.APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION;
								}
							}
						} catch(Exception e) {
						   Log.e(TAG, 
								   "doSignUp() Error when parsing http JSON response, assign back http error code back to application. msg = "
								   + e.getMessage() );
						   // if error occurs during JSON response parsing, pass the http status code back to the application
						   result = -10000 - resp.httpResponseCode;
						}
						
						// Auto-validation success, continue to run sign-in with forceEulaAgree = true flag in background
						if(result == 0) {
							Log.i(TAG, "doSignUp() auto-validation pass, continue to signin in background with forcing eula-agreement!");
							// The sign-up result is replaced by the sign-in outcome, which is
							// still reported under the sign-up message code.
							result = doSignIn(true);
						}
					}
					Log.i(TAG, "doSignUp() finish! errCode = " + resp.errCode + ", result = " + result );
				}
			  }
			  return result;
		  }
		  
		  private int doSignIn(boolean forceEulaAgree) {
			  IdManager idmgr = new IdManager();
			  // The device class string is passed to the login call.
			  String deviceClass = Utility.isPhone(mContext) 
					  								? "Phone" 
					  										: "Tablet";
			  // When called from sign-up the EULA flag is forced true; otherwise the intent's
			  // value is used.
			  return idmgr.doBackgroundLogin(mEmail, 
					  mPassword, 
					  mBoundService,
					  ProgressingActivity.this, 
					  (forceEulaAgree ? true : mEulaAgree), 
					  mRelogin, deviceClass);
		  }
	  }
}
