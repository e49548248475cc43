/*
 * Makes sure external storage write and read permissions are granted and reports the outcome to
 * the caller as the activity result. onCreate checks both permissions and requests any that are
 * missing; if none are missing, it finishes at once with RESULT_OK. onRequestPermissionsResult
 * treats only a WRITE_EXTERNAL_STORAGE denial as failure. In that case it shows a dialog whose OK
 * button either asks again or, when the system will no longer show a rationale, opens the app's
 * settings page. Returning from settings lands in onActivityResult, which repeats the check. The
 * negative button and cancelling the dialog finish with RESULT_CANCELED.
 */
package com.galdador.ccd.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.R;

import java.util.ArrayList;

public class GrantStoragePermissionActivity extends Activity {
    private final String TAG = GrantStoragePermissionActivity.class.getSimpleName();
    /**
     * URI passed as the data of the app-details settings intent, naming a fixed package.
     */
    private final String PACKAGE_NAME_CCD = "package:com.galdador.ccd";

    /**
     * Request code for the settings screen, kept apart from the code 1 used for permission
     * requests, so onActivityResult can recognise the return.
     */
    private final int PERMISSION_SETTING_REQUEST = 0;
    private final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The version lookup only feeds a log line; a NameNotFoundException is printed and the
        // flow continues.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            String versionString = packageInfo.versionName;
            L.i(TAG, "Portal Version: " + versionString + "try to grant storage permission");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A false result means a permission request is in flight, so the activity stays open until
        // onRequestPermissionsResult decides the result.
        if (ensurePermissions()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Collects every permission in PERMISSIONS that is not granted and requests them all with code
     * 1. It returns true only when nothing is missing. For example, with WRITE granted and READ
     * denied, the list becomes [READ], a request is sent, and the method returns false.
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

        // Because the array has the list's exact size, toArray fills and returns that same array,
        // so request is non-null and is empty when nothing is missing.
        String requestPermissions[] = new String[requestPermissionList.size()];
        String[] request = requestPermissionList.toArray(requestPermissions);

        if (request != null && request.length > 0) {
            ActivityCompat.requestPermissions(this, request, 1);
        } else {
            isPass = true;
            L.i(TAG, "ensurePermissions pass");
        }
        return isPass;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PERMISSION_SETTING_REQUEST: {
                // After the settings screen closes, a still-missing permission triggers a new
                // request with code 1, which leads back to onRequestPermissionsResult.
                if (ensurePermissions()) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        L.i(TAG, "onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            case 1:
                // Android delivers empty arrays when the request is interrupted. That case falls
                // through to break, leaving the activity open with no result chosen.
                if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                    boolean deny = false;
                    // Only the WRITE_EXTERNAL_STORAGE entry is checked. With WRITE granted and
                    // READ denied, deny stays false and the activity finishes with RESULT_OK.
                    for (int i = 0; i < permissions.length; i++) {
                        L.i(TAG, permissions[i] + " requested result is " + grantResults[i]);
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                deny = true;
                            }
                        }
                    }

                    if (deny) {
                        // Set before the dialog appears, so any exit before a later success
                        // reports RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                        // Wraps this activity in the light device-default dialog theme so the
                        // alert uses that style.
                        Context context = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setMessage(getString(R.string.need_permission_storage, getString(R.string.app_name)));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After a denial, a false rationale flag means the system
                                        // will not show the prompt again, so only the settings
                                        // screen can grant the permission.
                                        if (!ActivityCompat.shouldShowRequestPermissionRationale(GrantStoragePermissionActivity.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse(PACKAGE_NAME_CCD));
                                            startActivityForResult(intent, PERMISSION_SETTING_REQUEST);
                                        } else {
                                            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                            // Asks only for WRITE again, using the same code 1, so
                                            // the answer is handled by this method once more.
                                            ActivityCompat.requestPermissions(GrantStoragePermissionActivity.this,
                                                    permission, 1);
                                        }
                                    }
                                });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.update_dialog_button_2),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                });
                        // Back or touch cancellation is treated the same as the negative button.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                        dialog.show();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

}
