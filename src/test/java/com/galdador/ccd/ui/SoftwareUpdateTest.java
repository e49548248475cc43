/*
 * Drives the software update screens for this app's package, from the check through the license,
 * setup, download and installer intent to the result page. Before each test a catalogue entry
 * (properties naming version 2.0 plus a package body) is written under the app's files directory
 * and external storage is marked mounted. Each test sets free space with ShadowStatFs before
 * checkForUpdates waits for the install button to enable. In the main flow every screen is
 * launched from the intent the previous one started, so the steps only work in this order. The
 * last test checks that rows found by the screen's worker threads reach its ListView through the
 * main looper.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.launch;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static com.galdador.ccd.ui.UiTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.ccd.BgTestSupport;
import com.galdador.ccd.R;
import com.galdador.ccd.service.UpdateService;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.ccd.util.ClearfiAppInfo;
import com.galdador.ccd.util.SoftwareUpdateDefine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** Software update, from the check to the result page, on the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {

    @Before
    public void publishAnUpdateOfThisApp() throws Exception {
        BgTestSupport.cloudRoot();
        File catalogue = new File(app().getFilesDir(), "update_catalogue");
        // The list assertions later look for this version string, 2.0, among the rows.
        BgTestSupport.write(new File(catalogue, "<CCD_APP_GUID>.properties"), "version=2.0\ncritical=false\n");
        BgTestSupport.write(new File(catalogue, "<CCD_APP_GUID>.apk"), "the new package");
        // The missing-storage warning test switches this state to removed to get its second
        // dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static SoftwareUpdateActivity checkForUpdates() {
        // The install button is enabled only once the check has finished, so waiting on it means
        // the update list is filled.
        SoftwareUpdateActivity update = launch(new Intent(app(), SoftwareUpdateActivity.class)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.galdador.ccd"));
        final Button install = update.findViewById(R.id.update_left_button);
        UiTestSupport.waitUntil(install::isEnabled);
        return update;
    }

    @Test
    public void updateIsCheckedAgreedDownloadedInstalledAndReported() throws Exception {
        // Total, free and available blocks are all 10000, so the room check passes and the
        // download goes ahead.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        SoftwareUpdateActivity update = checkForUpdates();
        assertTrue(texts(update.findViewById(R.id.update_item_list)).contains("2.0"));
        update.findViewById(R.id.update_left_button).performClick();

        // The started intent is the license screen; its text must not be empty before Agree is
        // pressed.
        Activity license = launch(nextStarted(update));
        assertTrue(((TextView) license.findViewById(R.id.update_eula)).getText().length() > 0);
        license.findViewById(R.id.buttonAgree).performClick();
        // Kept as a controller so the setup screen can later be paused and resumed to notice the
        // install.
        ActivityController<SoftwareSetupActivity> setup =
                Robolectric.buildActivity(SoftwareSetupActivity.class, nextStarted(license)).setup();

        Intent download = UiTestSupport.nextService(UpdateService.class);
        // The download is started with action code 102; the default of 0 makes a missing extra
        // fail too.
        assertEquals(102, download.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", 0));
        // The service reuses one Intent for its broadcasts; Android copies each one as it is sent,
        // Robolectric hands the object itself to the receivers, so the copy is made here.
        UpdateService service = new UpdateService() {
            @Override
            public void sendBroadcast(Intent intent) {
                super.sendBroadcast(new Intent(intent));
            }
        };
        // The service is created and given start id 1, then BgTestSupport.runUntilStopped drives
        // it before the setup screen's installer intent is read.
        BgTestSupport.runUntilStopped(ServiceController.of(service, download).create().startCommand(0, 1));
        Intent installer = nextStarted(setup.get());
        // The started intent carries the MIME type Android uses for installable packages.
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // another app installed meanwhile is not the update: its downloaded package stays
        File apk = new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + "<CCD_APP_GUID>_20.apk");
        // Idling the main looper delivers this broadcast, and the package stays because the added
        // package is not this app.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.galdador.c5photo")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(apk.exists());

        // the package installer has put the new version in place
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.galdador.ccd")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once this app's own package is reported as added, the downloaded file is removed.
        assertFalse(apk.exists());
        // Pausing and resuming is what makes the setup screen go on to start the result page.
        setup.pause().resume();
        Intent result = nextStarted(setup.get());
        assertEquals("com.galdador.ccd", result.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME"));
        Activity page = launch(result);
        assertTrue(texts(page.getWindow().getDecorView()).contains(app().getString(R.string.update_result_message)));
        page.findViewById(R.id.update_result_finish).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void installWithoutRoomOrStorageWarnsInsteadOfDownloading() {
        // Free and available blocks are 0, so install shows the no-room warning and starts
        // nothing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 0, 0);
        SoftwareUpdateActivity update = checkForUpdates();
        update.findViewById(R.id.update_left_button).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_message);
        assertEquals(app().getString(R.string.update_warning_msg_2), message.getText().toString());

        // Even though room is still missing, a removed storage is expected to produce the first
        // warning message instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        update.findViewById(R.id.update_left_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_message);
        assertEquals(app().getString(R.string.update_warning_msg_1), message.getText().toString());
        // Null here means neither click started the license screen.
        assertEquals(null, shadowOf(update).getNextStartedActivity());
    }

    /** Lets the screen's worker finish, then checks that the list heard of every change to its rows. */
    private static void listHearsOfTheFoundUpdates(Intent intent, String worker) throws Exception {
        // Only create and start: the screen is not resumed, so its worker runs while queued
        // main-looper tasks stay pending.
        ActivityController<SoftwareUpdateActivity> controller =
                Robolectric.buildActivity(SoftwareUpdateActivity.class, intent).create().start();
        SoftwareUpdateActivity update = controller.get();
        ListView list = update.findViewById(R.id.update_item_list);
        // the screen's thread handles the start of the worker, and nothing after it
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one main-looper task at a time for up to 500 rounds, sleeping 20 ms when the queue
        // is empty, and stops as soon as the worker field is set, leaving every later posted task
        // unrun.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(update, worker) == null; i++) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        ((Thread) ReflectionHelpers.getField(update, worker)).join();
        // a ListView whose adapter changed without telling it throws at its next layout
        assertEquals(list.getCount(), list.getAdapter().getCount());

        // Resuming lets the queued results run; the list then ends with exactly one row, the 2.0
        // update.
        controller.resume().visible();
        UiTestSupport.waitUntil(update.findViewById(R.id.update_left_button)::isEnabled);
        assertEquals(1, list.getCount());
        assertTrue(texts(list).contains("2.0"));
    }

    @Test
    public void foundUpdatesReachTheListThroughTheScreensThread() throws Exception {
        // The first case checks one package by name and follows the check worker.
        listHearsOfTheFoundUpdates(new Intent(app(), SoftwareUpdateActivity.class)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.galdador.ccd"), "mCheckThread");

        BgTestSupport.write(new File(app().getFilesDir(), "update_catalogue/<PHOTO_APP_GUID>.properties"),
                "version=2.0\ncritical=false\n");
        ClearfiAppInfo photo = new ClearfiAppInfo();
        photo.appGuid = "<PHOTO_APP_GUID>";
        photo.appPackage = "com.galdador.c5photo";
        photo.appName = "Photo";
        photo.versionName = "0.0.0.0";
        ArrayList<ClearfiAppInfo> apps = new ArrayList<ClearfiAppInfo>();
        apps.add(photo);
        listHearsOfTheFoundUpdates(new Intent(app(), SoftwareUpdateActivity.class)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "PACKAGENAME_FROM_LIST")
                .putExtra("com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST", apps), "mInstallThread");
    }
}
