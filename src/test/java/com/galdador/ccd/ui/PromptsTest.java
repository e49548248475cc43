/*
 * Checks two small activities. UnlinkDialogLikeActivity shows one of two titled prompts, chosen by
 * an intent extra, and finishes on either button. GrantStoragePermissionActivity requests
 * permissions on start and reports RESULT_OK or RESULT_CANCELED to its caller. The storage tests
 * deny WRITE_EXTERNAL_STORAGE through deny, then follow the alert either to the app's system
 * settings page and back, or out through its negative button.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.galdador.ccd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The unlink / password-changed prompt, and granting the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /**
     * The cast throws if the id does not name a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unlinkPromptOffersSignInAgainOrClose() {
        // With no UNLINK_DIALOG_TYPE extra, the prompt shows the unlink title and a sign-in OK
        // button.
        UnlinkDialogLikeActivity unlink = Robolectric.setupActivity(UnlinkDialogLikeActivity.class);
        assertEquals(app().getString(R.string.dialog_unlink_title), text(unlink, R.id.dialog_text_title));
        assertEquals(app().getString(R.string.signin_button_signin), text(unlink, R.id.dialog_button_ok));
        unlink.findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(unlink.isFinishing());

        // Type 2 shows the password-changed title; cancel finishes the activity just as OK does.
        UnlinkDialogLikeActivity changed = Robolectric.buildActivity(UnlinkDialogLikeActivity.class,
                new Intent(app(), UnlinkDialogLikeActivity.class).putExtra("com.galdador.ccd.extra.UNLINK_DIALOG_TYPE", 2))
                .setup().get();
        assertEquals(app().getString(R.string.dialog_changepw_title), text(changed, R.id.dialog_text_title));
        changed.findViewById(R.id.dialog_button_cancel).performClick();
        assertTrue(changed.isFinishing());
    }

    /**
     * Answers the last request, denying only WRITE_EXTERNAL_STORAGE and granting every other
     * permission, however many were asked.
     */
    private static void deny(GrantStoragePermissionActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void deniedStoragePermissionLeadsToAppSettingsAndReturnsOkOnceGranted() {
        GrantStoragePermissionActivity activity = Robolectric.setupActivity(GrantStoragePermissionActivity.class);
        deny(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.need_permission_storage, app().getString(R.string.app_name)),
                shadowOf(alert).getMessage().toString());
        // Until a grant is seen, the result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // The positive button opens this package's details page in system settings, with the data
        // URI package: followed by the package name.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galdador.ccd", settings.getDataString());

        // The permissions are granted while the user is away, so on return the activity finishes
        // with RESULT_OK, even though settings answered RESULT_CANCELED.
        UiTestSupport.grantPermissions();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void exitingTheAlertCancelsAndAGrantedPermissionPassesAtOnce() {
        GrantStoragePermissionActivity activity = Robolectric.setupActivity(GrantStoragePermissionActivity.class);
        deny(activity);
        // The negative button ends the activity with RESULT_CANCELED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        UiTestSupport.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        UiTestSupport.grantPermissions();
        // With storage already granted, the activity finishes during setup with RESULT_OK and
        // never asks for permissions.
        GrantStoragePermissionActivity granted = Robolectric.setupActivity(GrantStoragePermissionActivity.class);
        assertTrue(granted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
