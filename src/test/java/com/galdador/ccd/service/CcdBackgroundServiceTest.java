/*
 * Tests CcdBackgroundService's other requests, each chosen by the integer bundle_process_type
 * extra. They cover logout, post-login and relogin, sync settings, network reports, dataset
 * subscription, camera roll folders, moving PicStream storage and cleaning up cloud data. Most
 * tests build a fresh service for one intent and wait until it stops itself. They then check
 * daemon state through CcdiClient, the values in CloudStore's shared preferences, files under the
 * cloud root and broadcasts. Some requests come from Utility helpers, which start the service
 * themselves; the test takes that started intent and runs it.
 */
package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.broadcast;
import static com.galdador.ccd.BgTestSupport.cloudRoot;
import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static com.galdador.ccd.BgTestSupport.signIn;
import static com.galdador.ccd.BgTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudStore;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.Utility;
import com.galdador.ccd.util.igware.Constants;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CcdBackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The daemon's stored settings, which the assertions read back after each run.
     */
    private final SharedPreferences cloud = CloudStore.prefs(app);

    private static Intent request(int type) {
        // The same action, explicit class and process type extra that the service's own callers
        // send.
        return new Intent("com.galdador.ccd.backgroundservice")
                .setClass(RuntimeEnvironment.getApplication(), CcdBackgroundService.class)
                .putExtra("bundle_process_type", type);
    }

    private void run(Intent intent) throws Exception {
        // Start id 1 on a fresh service; waits until the service stops itself.
        runUntilStopped(Robolectric.buildService(CcdBackgroundService.class, intent).create().startCommand(0, 1));
    }

    @Test
    public void logoutUnlinksSignsOutAndClearsTheAppState() throws Exception {
        CcdiClient client = signIn(app);
        // Stores a key so the test can see whether logout clears the app preferences.
        GlobalPreferencesManager.putBoolean(app, "preference_sync_cameraroll", true);

        // Process type 162 is the logout request.
        run(request(162));

        Intent removed = broadcast(app, "com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT");
        // The removed-account broadcast reports both the logout and the unlink as successful.
        assertTrue(removed.getBooleanExtra("com.galdador.ccd.extra.EXTRA_LOGOUT_STATUS", false));
        assertTrue(removed.getBooleanExtra("com.galdador.ccd.extra.EXTRA_UNLINK_STATUS", false));
        assertFalse(client.isLoggedIn());
        assertFalse(GlobalPreferencesManager.hasKey(app, "preference_sync_cameraroll"));
        // the unlink's LOGOUT_START reached TSReceiver, which removed the account
        assertNull(Utility.getAcerCloudAccount(app));
    }

    @Test
    public void postLoginAddsTheAccountAndPushesEverySyncSetting() throws Exception {
        // Sets the user's mobile network value to true so the test can see it pushed to the
        // daemon.
        Utility.setMobileNetworkSyncing(app, true);

        // Process type 177 with a user id adds the account for that name and pushes every sync
        // setting.
        run(request(177).putExtra("com.galdador.ccd.extra.EXTRA_USER_ID", "new@example.com"));

        assertEquals("new@example.com", Utility.getAcerCloudAccount(app).name);
        assertTrue(cloud.getBoolean("sync_mobile_network", false));
        // Background data and auto-sync are only checked for presence, since their values are not
        // set up here.
        assertTrue(cloud.contains("sync_background_data"));
        assertTrue(cloud.contains("sync_auto"));
        assertNotNull(broadcast(app, "com.galdador.ccd.action.ACTION_RETRIEVE_PSN_INFO"));
    }

    @Test
    public void reloginRestartsPicStreamOnlyWhenCameraRollSyncIsOn() throws Exception {
        // the relogin path starts no worker, so the service does not stop itself here
        Intent relogin = request(177).putExtra("com.galdador.ccd.extra.EXTRA_IS_RELOGIN", true);
        // Started without runUntilStopped. Idling 100 ms lets whatever the relogin posts run, and
        // then the started services are checked.
        Robolectric.buildService(CcdBackgroundService.class, relogin).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With the camera roll switch off, relogin starts no other service.
        assertNull(shadowOf(app).getNextStartedService());

        Utility.setCameraRollSwitch(app, true);
        // A second fresh service with the same relogin intent, now with the switch on.
        Robolectric.buildService(CcdBackgroundService.class, relogin).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.galdador.ccd.PicStreamControlService", started.getAction());
        // PicStreamControlService is started by its action name with WHAT_ACTION 2.
        assertEquals(2, started.getIntExtra("com.galdador.ccd.extra.WHAT_ACTION", 0));
        // Unlike the post-login path, relogin adds no account.
        assertNull(Utility.getAcerCloudAccount(app));
    }

    @Test
    public void mobileSyncSwitchReachesTheDaemon() throws Exception {
        // The helper starts the service itself; its started intent is taken back and run. If it
        // started nothing, the null intent fails the run.
        Utility.doSetupMobileNetworkSyncValueViaService(app, true);
        run(shadowOf(app).getNextStartedService());
        assertTrue(cloud.getBoolean("sync_mobile_network", false));
    }

    @Test
    public void syncSettingsMaskUpdatesOnlyTheFlaggedSettings() throws Exception {
        Utility.setMobileNetworkSyncing(app, true);
        // 5 = background data (1) | mobile network (4): no auto-sync, and the mobile value is the user's
        Utility.updateNetworkAndSyncSettings(app, 5);
        run(shadowOf(app).getNextStartedService());

        assertTrue(cloud.contains("sync_background_data"));
        // A setting whose bit is clear in the mask is not written at all, so presence, not value,
        // is what shows it was skipped.
        assertFalse(cloud.contains("sync_auto"));
        assertTrue(cloud.contains("sync_mobile_network"));
        assertTrue(cloud.getBoolean("sync_mobile_network", false));
    }

    @Test
    public void networkStateAndNetworkChangeAreReportedForASignedInUser() throws Exception {
        signIn(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected mobile network as active, so the network state is
        // reported as mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        run(request(161));
        // Process type 161 records the network state, then 169 reports the change once, so the
        // counter reads exactly 1.
        run(request(169));

        assertTrue(cloud.getBoolean("on_mobile_network", false));
        assertTrue(cloud.getBoolean("sync_background_data", false));
        assertEquals(1, cloud.getInt("different_network_reports", 0));
    }

    @Test
    public void datasetSubscribeSyncsClearFiIntoTheUsersFolder() throws Exception {
        CcdiClient client = signIn(app);

        run(request(164));

        JSONObject subscriptions = new JSONObject(cloud.getString("dataset_subscriptions", "{}"));
        // The folder is the default path plus clear.fi/ and the user id as 16 uppercase hex digits
        // with leading zeros; for example, user id 255 gives 00000000000000FF.
        assertEquals(Constants.DEFAULT_FOLDER_PATH + "clear.fi/" + String.format("%016X", client.getUserId()),
                subscriptions.getString("clear.fi"));
    }

    @Test
    public void cameraRollDirsAreRebuiltWhileUploadIsOn() throws Exception {
        File root = cloudRoot();
        CcdiClient client = new CcdiClient(app);
        client.setCameraRollUpload(true);
        client.addCameraRollDownloadLowResDir("/gone/", 10);
        // Old download and upload folders are stored first, so the rebuild has to replace them
        // rather than add to them.
        cloud.edit().putString("cr_upload_dirs", "[\"/old/dir\"]").commit();

        // Process type 166 rebuilds the camera roll folders while upload is on.
        run(request(166));

        assertTrue(client.isCameraRollUploadEnabled());
        assertEquals(1, client.getCameraRollUploadDirs().size());
        // One upload folder remains, ending in /Camera.
        assertTrue(client.getCameraRollUploadDirs().get(0).endsWith("/Camera"));
        // The .nomedia file tells Android's media scanner to skip the CameraRoll folder.
        assertTrue(new File(root, "CameraRoll/.nomedia").isFile());
    }

    @Test
    public void mmLocationGoesBackToTheDefaultWithoutExternalStorage() throws Exception {
        // Puts the media sync location on the /sd mount point that is ejected below.
        new CcdiClient(app).changeMmSyncLocation("/sd/AcerCloud/cache/users", true);

        run(request(171).putExtra("com.galdador.ccd.extra.EXTRA_MEDIA_EJECT", true)
                .putExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT", "/sd"));

        // Ejecting that mount point removes the stored location, which sends the daemon back to
        // its default.
        assertFalse(cloud.contains("mm_sync_location"));
    }

    @Test
    public void picStreamMovesToTheSdCardAndBack() throws Exception {
        File root = cloudRoot();
        // A folder under the app cache acts as the SD card mount point.
        File sd = new File(app.getCacheDir(), "sd");
        String internal = Constants.DEFAULT_FOLDER_PATH + "CameraRoll/";
        // A photo in the internal CameraRoll folder, so the move has something to copy.
        write(new File(internal, "a.jpg"), "photo");
        CcdiClient client = new CcdiClient(app);
        client.addCameraRollDownloadLowResDir(internal, 1000);

        // Process type 172 moves PicStream to the given mount point, to mount point plus
        // /AcerCloud/CameraRoll/.
        run(request(172).putExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT", sd.getAbsolutePath()));

        String external = sd.getAbsolutePath() + "/AcerCloud/CameraRoll/";
        assertEquals(Collections.singletonList(external), client.getCameraRollLowResDownloadDirs());
        assertEquals("photo", read(new File(external, "a.jpg")));
        assertEquals(external, Utility.readPicStreamDownloadPath(app));
        // the internal folder lies on the primary storage, so the moved photos are removed there
        assertFalse(new File(internal, "a.jpg").exists());
        assertNotNull(broadcast(app, "com.galdador.ccd.action.ACTION_CAMERAROLL_SYNC_COMPLETE"));

        write(new File(external, "b.jpg"), "second");
        // Process type 173 moves PicStream back with copying on, so the new b.jpg lands in the
        // internal CameraRoll folder.
        run(request(173).putExtra("com.galdador.ccd.extra.PICSTREAM_NEED_COPY_FILE", true));

        assertEquals(Collections.singletonList(internal), client.getCameraRollLowResDownloadDirs());
        assertEquals("second", read(new File(root, "CameraRoll/b.jpg")));
        // The stored download path follows each move, first to external and then back to internal.
        assertEquals(internal, Utility.readPicStreamDownloadPath(app));
    }

    @Test
    public void ejectWithoutExternalStorageSetsPicStreamBackToInternal() throws Exception {
        File root = cloudRoot();
        CcdiClient client = new CcdiClient(app);
        client.setCameraRollUpload(true);
        // The only download folder lies on the mount point that is ejected next.
        client.addCameraRollDownloadLowResDir("/storage/sd1/AcerCloud/CameraRoll/", 1000);

        // Process type 170 with the eject flag replaces that folder with the internal default and
        // recreates .nomedia.
        run(request(170).putExtra("com.galdador.ccd.extra.EXTRA_MEDIA_EJECT", true)
                .putExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT", "/storage/sd1"));

        assertEquals(Arrays.asList(Constants.DEFAULT_FOLDER_PATH + "CameraRoll/"),
                client.getCameraRollLowResDownloadDirs());
        assertTrue(new File(root, "CameraRoll/.nomedia").isFile());
    }

    @Test
    public void deleteCloudDataRemovesOnlyTheFoldersRenamedForCleanUp() throws Exception {
        File root = cloudRoot();
        // Folders with a Temp_ suffix are the ones marked for clean-up; CameraRoll/keep must
        // survive.
        write(new File(root, "cacheTemp_1/x"), "x");
        write(new File(root, "CameraRollTemp_2/y/z"), "z");
        write(new File(root, "CameraRoll/keep"), "k");
        // Registers the recording provider under the media authority so the clean-up's media
        // delete lands there and its selection can be checked.
        MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");

        // Process type 178 deletes the marked cloud data.
        run(request(178));

        // The media delete matches every _data path under root/cache/.
        assertTrue(media.deletes.contains("_data LIKE '%" + root.getPath() + "/cache/%'"));
        assertFalse(new File(root, "cacheTemp_1").exists());
        assertFalse(new File(root, "CameraRollTemp_2").exists());
        assertTrue(new File(root, "CameraRoll/keep").exists());
    }

    /** The system's media store, which the clean-up asks to forget the cached images. */
    public static class MediaProviderStandIn extends ContentProvider {
        /**
         * Every selection passed to delete, in call order.
         */
        final List<String> deletes = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        /**
         * The other provider operations do nothing and return null or 0; only delete is recorded.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deletes.add(selection);
            return 0;
        }
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, matching how write stores the text.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
