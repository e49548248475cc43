/*
 * Entry activity that secures five runtime permissions, then decides which screen to start and
 * finishes itself. onCreate checks the permissions; missing ones are requested together under
 * REQUEST_GET_PERMISSIONS, and the answer arrives in onRequestPermissionsResult. Only a denied
 * WRITE_EXTERNAL_STORAGE blocks startup, in which case Utility.showPermissionAlertDialog is shown.
 * startupApp routes by whether an account exists, whether the launch targeted the settings
 * entrance component, device registration, Utils.isUsePortal and the login state. It finishes the
 * activity in every case.
 */
package com.galdador.ccd.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.ccd.debug.L;
import com.galdador.aop.util.ProductUtils;
import com.galdador.ccd.util.igware.Utils;
import com.galdador.ccd.util.Utility;

import java.util.ArrayList;

/**
 * Activity to check and launch other activity and then finish itself.
 */
public class MainEntranceActivity extends Activity {
    private final String TAG = MainEntranceActivity.class.getSimpleName();

    private final int REQUEST_GET_PERMISSIONS = 1;
    /**
     * All five are requested in one batch, but only the WRITE_EXTERNAL_STORAGE answer decides
     * whether startup continues.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            String versionString = packageInfo.versionName;
            L.i(TAG, "Portal Version: " + versionString);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When permissions are missing, nothing starts here; startupApp runs later from
        // onRequestPermissionsResult if WRITE_EXTERNAL_STORAGE is granted.
        if (ensurePermissions()) {
            startupApp();
        }
    }

    /**
     * Returns true only when every entry in PERMISSIONS is already granted. For example, with only
     * READ_PHONE_STATE missing, a one-element request is sent and false is returned.
     */
    private boolean ensurePermissions() {
        boolean isPass = false;
        ArrayList<String> requestPermissionList = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            L.i(TAG, "check " + permission + ", result is " + result);
            if (result != PackageManager.PERMISSION_GRANTED) {
                requestPermissionList.add(permission);
            }
        }

        // An exact-size target makes toArray return a non-null array, which is empty when nothing
        // is missing.
        String requestPermissions[] = new String[requestPermissionList.size()];
        String[] request = requestPermissionList.toArray(requestPermissions);

        if (request != null && request.length > 0) {
            ActivityCompat.requestPermissions(this, request,
                    REQUEST_GET_PERMISSIONS);
        } else {
            isPass = true;
            L.i(TAG, "ensurePermissions pass");
        }
        return isPass;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        L.i(TAG, "onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            case REQUEST_GET_PERMISSIONS:
                // Empty arrays signal an interrupted request; they fall through to break and
                // neither the alert nor startupApp runs.
                if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                    boolean deny = false;
                    for (int i = 0; i < permissions.length; i++) {
                        L.i(TAG, permissions[i] + " requested result is " + grantResults[i]);
                        // Other denials are ignored. With READ_CONTACTS denied and WRITE granted,
                        // deny stays false and startupApp runs.
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                deny = true;
                            }
                        }
                    }

                    if (deny) {
                        // The alert receives REQUEST_GET_PERMISSIONS. startupApp is not called on
                        // this path, so the activity stays open.
                        Utility.showPermissionAlertDialog(this, REQUEST_GET_PERMISSIONS);
                        L.i(TAG, "Permissions WRITE_EXTERNAL_STORAGE not granted.");
                    } else {
                        L.i(TAG, "Request permissions complete");
                        startupApp();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void startupApp() {
        Intent activityIntent = getIntent();
        // True only when the launch targeted the component com.galdador.ccd.SettingsEntranceActivity.
        boolean isFromSystemSetting = activityIntent != null
                && "com.galdador.ccd.SettingsEntranceActivity".equals(activityIntent.getComponent().getClassName());
        try {
            // Used only in the non-settings branch, to check the login state.
            final AccountApi accountApi = new AccountApi(this);
            Account acerCloudAccount = Utility.getAcerCloudAccount(this);
            // Without an account, WelcomeActivity starts regardless of how the activity was
            // launched.
            if (acerCloudAccount == null) {
                L.i(TAG, "account not found, start WelcomeActivity normally");
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
            } else {
                // For a settings launch, device registration alone chooses between the finish
                // screen and the registration screen.
                if (isFromSystemSetting) {
                    L.i(TAG, "launch by system setting Registration");
                    if (ProductUtils.isDeviceRegistered(getApplicationContext())) {
                        Intent intent = new Intent(this, RegisterFinishActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, RegisterDeviceActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // The isUsePortal flag is checked before the login state. Both a true flag and
                    // a logged-in account lead to EntryDashboardActivity.
                    if (Utils.isUsePortal(this)) {
                        L.i(TAG, "isUsePortal is true, launch EntryDashBoard");
                        Intent intent = new Intent(this, EntryDashboardActivity.class);
                        startActivity(intent);
                    } else if (!accountApi.isLoggedIn()) {
                        L.i(TAG, "isUsePortal is false, isLoggedIn is false, perform SSO flow");
                        Intent intent = new Intent(this, WelcomeActivity.class);
                        // Setting this extra to true is the only difference from the no-account
                        // launch of WelcomeActivity.
                        intent.putExtra("com.galdador.ccd.extra.EXTRA_PERFORM_SSO", true);
                        startActivity(intent);
                    } else {
                        L.i(TAG, "isUsePortal is false, isLoggedIn is true, launch EntryDashBoard");
                        Intent intent = new Intent(this, EntryDashboardActivity.class);
                        startActivity(intent);
                    }
                }
            }
        } finally {
            // Runs on every route, and also when an exception leaves the try block, so this
            // activity never stays on screen after routing; such an exception still propagates
            // after finish.
            finish();
        }
    }
}
