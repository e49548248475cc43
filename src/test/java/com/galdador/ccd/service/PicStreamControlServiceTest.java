/*
 * Tests PicStreamControlService, which takes the wanted action from the WHAT_ACTION extra and
 * answers with result broadcasts. The actions covered are enabling and disabling camera roll
 * upload and low-res download in the daemon, status and subscription queries, the upgrade path,
 * and overlapping requests while an enable is running. Results are checked through a CcdiClient on
 * the same daemon store, Utility's stored switch and path, and the Android automatic sync setting
 * for the camerarollstream authority.
 */
package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.broadcast;
import static com.galdador.ccd.BgTestSupport.cloudRoot;
import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static com.galdador.ccd.BgTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudStore;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.Utility;
import com.galdador.ccd.util.igware.Constants;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PicStreamControlServiceTest {
    /**
     * The sync authority whose automatic sync the enable turns on for the ACERCLOUD account and
     * the disable turns off.
     */
    private static final String AUTHORITY = "com.galdador.android.camerarollstream";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A client on the daemon state the service changes, used only to read and to set up that
     * state.
     */
    private final CcdiClient daemon = new CcdiClient(app);

    /** As TutorialActivity starts the service: the service action and the wanted action. */
    private static Intent request(int action) {
        // The intent carries no component; Robolectric.buildService hands it straight to the
        // service.
        return new Intent("com.galdador.ccd.PicStreamControlService")
                .putExtra("com.galdador.ccd.extra.WHAT_ACTION", action);
    }

    private void run(int action) throws Exception {
        // Fresh service with start id 1, run until it stops itself.
        runUntilStopped(Robolectric.buildService(PicStreamControlService.class, request(action)).create().startCommand(0, 1));
    }

    private Intent result(String action) {
        return broadcast(app, action);
    }

    @Test
    public void enableSetsUpUploadAndDownloadThenDisableUndoesIt() throws Exception {
        File root = cloudRoot();
        signIn(app);
        Account account = Utility.getAcerCloudAccount(app);

        run(PicStreamControlService.ACTION_START_ENABLE_PICSTREAM);

        assertTrue(daemon.isCameraRollUploadEnabled());
        assertEquals(1, daemon.getCameraRollUploadDirs().size());
        // With no stored path, the enable uses the internal CameraRoll folder under the default
        // cloud path.
        String internal = Constants.DEFAULT_FOLDER_PATH + "CameraRoll/";
        assertEquals(Collections.singletonList(internal), daemon.getCameraRollLowResDownloadDirs());
        assertEquals(internal, Utility.readPicStreamDownloadPath(app));
        assertTrue(new File(root, "CameraRoll/.nomedia").isFile());
        assertTrue(Utility.getCameraRollSwitch(app));
        // Checked on the signed-in account fetched before the enable.
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertTrue(result(PicStreamControlService.BROADCAST_RESULT_SUCCESSFUL)
                .getBooleanExtra(PicStreamControlService.EXTRA_ACTION_RESULT, false));

        run(PicStreamControlService.ACTION_START_DISABLE_PICSTREAM);

        assertFalse(daemon.isCameraRollUploadEnabled());
        assertTrue(daemon.getCameraRollUploadDirs().isEmpty());
        assertTrue(daemon.getCameraRollLowResDownloadDirs().isEmpty());
        assertFalse(Utility.getCameraRollSwitch(app));
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // The disable answers on the same successful broadcast with the result extra false. The
        // default of true makes a missing extra fail.
        assertFalse(result(PicStreamControlService.BROADCAST_RESULT_SUCCESSFUL)
                .getBooleanExtra(PicStreamControlService.EXTRA_ACTION_RESULT, true));
    }

    @Test
    public void aStoredDownloadPathWinsOverTheAutomaticChoice() throws Exception {
        cloudRoot();
        // A stored download path is used as it is instead of the internal folder.
        GlobalPreferencesManager.putString(app, "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH", "/mnt/chosen/");

        run(PicStreamControlService.ACTION_START_ENABLE_PICSTREAM);

        assertEquals(Collections.singletonList("/mnt/chosen/"), daemon.getCameraRollLowResDownloadDirs());
    }

    @Test
    public void statusSubscriptionAndUpgradeAnswerFromTheDaemon() throws Exception {
        // With nothing set up in the daemon, the status request answers with the idle broadcast.
        run(PicStreamControlService.ACTION_GET_STATUS);
        assertNotNull(result(PicStreamControlService.BROADCAST_STATE_IDLE));

        daemon.setCameraRollUpload(true);
        daemon.addCameraRollDownloadLowResDir("/old/low/", 10);
        // Upload on and a low-res folder present count as subscribed.
        run(PicStreamControlService.ACTION_GET_SUBSCRIBED);
        assertTrue(result(PicStreamControlService.BROADCAST_RESULT_SUBSCRIBED)
                .getBooleanExtra(PicStreamControlService.EXTRA_ACTION_RESULT, false));

        // The upgrade keeps upload on and replaces "/old/low/" with the internal default folder.
        run(PicStreamControlService.ACTION_CCD_SYNCSETTINGS_ONUPGRADE);
        assertTrue(daemon.isCameraRollUploadEnabled());
        assertEquals(Collections.singletonList(Constants.DEFAULT_FOLDER_PATH + "CameraRoll/"),
                daemon.getCameraRollLowResDownloadDirs());
    }

    @Test
    public void requestsWhileAnEnableRunsLeaveTheServiceToFinishIt() throws Exception {
        cloudRoot();
        signIn(app);
        ServiceController<PicStreamControlService> service = Robolectric.buildService(
                PicStreamControlService.class, request(PicStreamControlService.ACTION_START_ENABLE_PICSTREAM)).create();
        // while the daemon is busy, the enable worker waits at its first call to it
        Field busy = CloudStore.class.getDeclaredField("LOCK");
        // LOCK is not public, so reflection opens it. Holding its monitor keeps the enable worker
        // waiting for as long as this block runs.
        busy.setAccessible(true);
        synchronized (busy.get(null)) {
            service.startCommand(0, 1);
            // A second enable and a disable arrive while the first enable is still running.
            service.withIntent(request(PicStreamControlService.ACTION_START_ENABLE_PICSTREAM)).startCommand(0, 2);
            service.withIntent(request(PicStreamControlService.ACTION_START_DISABLE_PICSTREAM)).startCommand(0, 3);
            // The service answers with the running broadcast and does not stop while the enable is
            // still waiting.
            assertNotNull(result(PicStreamControlService.BROADCAST_RESULT_RUNNING));
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
        }
        // Leaving the block releases the lock, so the first enable finishes and the service stops
        // itself.
        runUntilStopped(service);

        // Upload is still enabled, so the disable sent during the run was not applied.
        assertTrue(daemon.isCameraRollUploadEnabled());
        assertTrue(result(PicStreamControlService.BROADCAST_RESULT_SUCCESSFUL)
                .getBooleanExtra(PicStreamControlService.EXTRA_ACTION_RESULT, false));
    }
}
