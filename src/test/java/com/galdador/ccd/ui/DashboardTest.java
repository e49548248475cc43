/*
 * Opens EntryDashboardActivity in different account, catalogue and device states, and checks which
 * dialogs and activities follow. expiredNotice() takes the latest dialog and requires it to be the
 * showing notice. Later dialogs come from background work, so they are awaited with waitUntil.
 * dashboardOfferingAnUpdate publishes a new version of the app in the update catalogue, runs the
 * check the dashboard asks UpdateService for, and returns the activity for the update dialog
 * tests.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudStore;
import com.galdador.aop.ui.AcerStyleDialog;
import com.galdador.ccd.BgTestSupport;
import com.galdador.ccd.R;
import com.galdador.ccd.service.UpdateService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The dashboard. Its end-of-service date (2018/9/30) has passed on this machine, so
 * every start shows the expired notice first.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static AcerStyleDialog expiredNotice() {
        // The latest dialog is the notice only while nothing else has opened after it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AcerStyleDialog);
        assertTrue(dialog.isShowing());
        return (AcerStyleDialog) dialog;
    }

    @Test
    public void dashboardShowsTheExpiredNoticeAndCancellingItClosesTheDashboard() {
        UiTestSupport.signedIn();
        EntryDashboardActivity activity = Robolectric.setupActivity(EntryDashboardActivity.class);
        AcerStyleDialog notice = expiredNotice();
        // The notice's OK button is hidden; the test leaves the notice with Back instead.
        assertEquals(View.INVISIBLE, notice.findViewById(R.id.dialog_body_button_ok).getVisibility());
        String description = ((TextView) activity.findViewById(R.id.sunset_description)).getText().toString();
        assertTrue(description, description.contains("2018/9/30"));

        // Back on the notice cancels it and finishes the dashboard, which can happen after this
        // call returns, hence waitUntil.
        notice.onBackPressed();
        UiTestSupport.waitUntil(activity::isFinishing);
    }

    @Test
    public void dashboardWithoutAnAccountOpensWelcomeBehindTheNotice() {
        UiTestSupport.grantPermissions();
        EntryDashboardActivity activity = Robolectric.setupActivity(EntryDashboardActivity.class);
        expiredNotice();
        // With permissions granted but no account, the dashboard starts WelcomeActivity and
        // finishes itself.
        assertEquals(WelcomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Signs in, publishes version 2.0 of this app and opens the dashboard, whose update check then runs. */
    private static EntryDashboardActivity dashboardOfferingAnUpdate(boolean critical) throws Exception {
        UiTestSupport.signedIn();
        // Same catalogue format as UpdateServiceTest writes; the critical flag chooses which
        // dialog the dashboard shows.
        BgTestSupport.write(new File(app().getFilesDir(), "update_catalogue/<CCD_APP_GUID>.properties"),
                "version=2.0\ncritical=" + critical + "\n");
        EntryDashboardActivity activity = Robolectric.setupActivity(EntryDashboardActivity.class);
        // The dashboard's start of UpdateService is only recorded, so the test runs the 301 check
        // itself with that intent.
        Intent check = UiTestSupport.nextService(UpdateService.class);
        assertEquals(301, check.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", 0));
        BgTestSupport.runUntilStopped(Robolectric.buildService(UpdateService.class, check).create().startCommand(0, 1));
        return activity;
    }

    @Test
    public void dashboardReportsItsLaunchChecksForUpdatesAndOpensTheUnlinkDialog() throws Exception {
        EntryDashboardActivity activity = dashboardOfferingAnUpdate(false);
        // The event log the dashboard writes its launch event to.
        File events = new File(app().getFilesDir(), "standin_events.log");
        UiTestSupport.waitUntil(() -> events.exists()
                && new String(Files.readAllBytes(events.toPath()), "UTF-8").contains("launch_ap"));
        // A non-critical update brings up CheckBoxDialog, whose OK opens the update page.
        UiTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CheckBoxDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(SoftwareUpdateActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Unlinking the device through the client makes the dashboard start
        // UnlinkDialogLikeActivity; the loop drains started activities until that one appears.
        new CcdiClient(app()).unlinkDevice();
        UiTestSupport.waitUntil(() -> {
            Intent started = shadowOf(app()).getNextStartedActivity();
            return started != null && UnlinkDialogLikeActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void dashboardAsksForACriticalUpdateWhoseUpdateButtonOpensTheUpdatePage() throws Exception {
        EntryDashboardActivity activity = dashboardOfferingAnUpdate(true);
        // A critical update brings up QuestionDialog instead, with the first update subtitle as
        // its message.
        UiTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QuestionDialog);
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.update_dialog_subtitle_1),
                ((TextView) question.findViewById(R.id.dialog_text_message)).getText().toString());
        question.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(SoftwareUpdateActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // back from the update page, Back on the question still shown closes it and the dashboard
        question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(question.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashboardRemindsOfAnOldMediaServer() throws Exception {
        UiTestSupport.signedIn();
        JSONObject account = CloudStore.findAccount(app(), UiTestSupport.EMAIL);
        // A device marked as a media server with protocolVersion "1" is the case this test treats
        // as old; it is saved before the dashboard opens so the dashboard sees it on start.
        account.getJSONArray("devices").put(new JSONObject().put("deviceId", 42).put("deviceName", "Home PC")
                .put("mediaServer", true).put("protocolVersion", "1"));
        CloudStore.saveAccount(app(), account);
        Robolectric.setupActivity(EntryDashboardActivity.class);
        UiTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof com.galdador.ccd.ui.cmp.MessageDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_message);
        assertEquals(app().getString(R.string.new_version_reminder_msg), message.getText().toString());
    }
}
