/*
 * Exercises UpdateService against an update catalogue kept under the app's files directory.
 * publish() writes a properties file per guid holding a version and a critical flag, and an apk
 * file beside it serves as the package to download. Each request is an intent carrying an action
 * code in UPDATE_ACTION; the service answers with SW_UPDATE broadcasts whose action code and
 * extras the tests read. A finished download leaves guid_version.apk under the update path. The
 * last two tests send a second request just as the first request's worker is ending, and check
 * that the late request is still carried out.
 */
package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.broadcast;
import static com.galdador.ccd.BgTestSupport.cloudRoot;
import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static com.galdador.ccd.BgTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.galdador.aop.serviceclient.UpdateCatalogue;
import com.galdador.ccd.util.SoftwareUpdateDefine;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private static final String ACTION = "com.galdador.ccd.extra.UPDATE_ACTION";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory read as the server's catalogue; publish() and the apk writes put files here.
     */
    private final File catalogue = new File(app.getFilesDir(), "update_catalogue");

    private void publish(String guid, String version, boolean critical) throws Exception {
        // For example, publish("g1", "2.0", false) writes g1.properties containing version=2.0 and
        // critical=false.
        write(new File(catalogue, guid + ".properties"), "version=" + version + "\ncritical=" + critical + "\n");
    }

    private Intent request(Intent extras) {
        return new Intent("com.galdador.ccd.UpdateService").setClass(app, UpdateService.class).putExtras(extras);
    }

    private void run(Intent extras) throws Exception {
        runUntilStopped(Robolectric.buildService(UpdateService.class, request(extras)).create().startCommand(0, 1));
    }

    private static Intent checkRequest() {
        // 301 is the check request that check() names; the package extra names the app being
        // checked.
        return new Intent().putExtra(ACTION, 301).putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.galdador.ccd");
    }

    private static Intent downloadRequest(String guid, String version) {
        // guid and version travel as parallel one-element lists, so entry i of one belongs with
        // entry i of the other.
        return new Intent().putExtra(ACTION, 102)
                .putStringArrayListExtra("com.galdador.ccd.extra.UPDATE_GUID", new ArrayList<String>(Arrays.asList(guid)))
                .putStringArrayListExtra("com.galdador.ccd.extra.UPDATE_VERSION", new ArrayList<String>(Arrays.asList(version)));
    }

    /** The update bit of the check that UpdateCheckUtils asks for (301), from its broadcast 401. */
    private int check() throws Exception {
        // Cleared first so that the broadcasts left to read come from this run only.
        shadowOf(app).clearBroadcastIntents();
        run(checkRequest());
        Intent result = broadcast(app, "com.galdador.ccd.ACTION.SW_UPDATE");
        assertEquals(401, result.getIntExtra(ACTION, 0));
        // -1 when the extra is missing, which no expected result here uses.
        return result.getIntExtra("com.galdador.ccd.extra.UPDATE_BIT", -1);
    }

    private Intent download(String guid, String version) throws Exception {
        shadowOf(app).clearBroadcastIntents();
        run(downloadRequest(guid, version));
        return broadcast(app, "com.galdador.ccd.ACTION.SW_UPDATE");
    }

    @Test
    public void checkFindsTheOptionalUpdateAndTheDownloadStoresIt() throws Exception {
        cloudRoot();
        publish("<CCD_APP_GUID>", "2.0", false);
        // An optional, non-critical newer entry gives 2, and its version is carried in the same
        // broadcast.
        assertEquals(2, check());
        assertEquals("2.0", broadcast(app, "com.galdador.ccd.ACTION.SW_UPDATE")
                .getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION"));

        publish("g1", "2.0", false);
        write(new File(catalogue, "g1.apk"), "package bytes");
        Intent last = download("g1", "2.0");

        assertEquals(204, last.getIntExtra(ACTION, 0));
        // For guid g1 and version "2.0", the stored name is g1_20.apk, with the dot dropped.
        File apk = new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + "g1_20.apk");
        assertEquals("package bytes", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void checkResultFollowsTheServersMaskAndVersion() throws Exception {
        publish("<CCD_APP_GUID>", "3.0", true);
        // A critical entry with a newer version gives 1.
        assertEquals(1, check());
        // a critical entry that is not newer than the installed 1.0 counts as no update
        publish("<CCD_APP_GUID>", "1.0", true);
        assertEquals(0, check());
        // and so does one whose version has a part that is not a number
        publish("<CCD_APP_GUID>", "1.1-beta", true);
        assertEquals(0, check());
        // an app the server does not list (-14325) is no update either
        new File(catalogue, "<CCD_APP_GUID>.properties").delete();
        assertEquals(0, check());
    }

    @Test
    public void aPackageTheServerCannotServeEndsTheDownloadAsFailed() throws Exception {
        cloudRoot();
        publish("g2", "2.0", false);
        // No g2.apk is written, so the catalogue lists the package but cannot serve it, and the
        // download ends with 203.
        assertEquals(203, download("g2", "2.0").getIntExtra(ACTION, 0));
    }

    @Test
    public void aDownloadAskedForAsTheCheckEndsIsStillDone() throws Exception {
        cloudRoot();
        publish("<CCD_APP_GUID>", "2.0", false);
        publish("g1", "2.0", false);
        write(new File(catalogue, "g1.apk"), "package bytes");
        ServiceController<UpdateService> service =
                Robolectric.buildService(UpdateService.class, request(checkRequest())).create().startCommand(0, 1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 150 ms of main looper time lets the service begin its check.
        main.idleFor(Duration.ofMillis(150));
        // the check thread runs, and posts its result
        long end = System.currentTimeMillis() + 10000;
        // Polls in real time, for up to 10 s, until the check thread has posted its result to the
        // main looper, which shows as a non-zero next task time.
        while (main.getNextScheduledTaskTime().isZero() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Start id 2 arrives before the posted check result has run on the main looper.
        service.withIntent(request(downloadRequest("g1", "2.0"))).startCommand(0, 2);
        main.idleFor(Duration.ofMillis(50));
        // Fails if the service stopped itself when the check ended, ignoring start id 2.
        assertFalse("stopped with the download still asked for", shadowOf(service.get()).isStoppedBySelf());

        runUntilStopped(service);
        // In broadcast order, the first is the check's 401 and the last is the download's 204.
        assertEquals(401, shadowOf(app).getBroadcastIntents().get(0).getIntExtra(ACTION, 0));
        assertEquals(204, broadcast(app, "com.galdador.ccd.ACTION.SW_UPDATE").getIntExtra(ACTION, 0));
        assertTrue(new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + "g1_20.apk").isFile());
    }

    /** Waits until the thread of the class waits to enter a monitor in a method of frameClass. */
    private static void waitUntilBlockedIn(String threadClass, String frameClass) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Frame 0 is the top of each stack, so a match means the thread is blocked on a
            // monitor inside a method of frameClass.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey().getClass().getName().equals(threadClass)
                        && thread.getKey().getState() == Thread.State.BLOCKED
                        && thread.getValue().length > 0 && thread.getValue()[0].getClassName().equals(frameClass)) {
                    return;
                }
            }
            Thread.sleep(5);
        }
        // Reached only after 10 s of polling every 5 ms without a match.
        fail(threadClass + " never waited in " + frameClass);
    }

    @Test
    public void pairsAddedAsTheDownloadThreadEndsAreStillDownloaded() throws Exception {
        cloudRoot();
        publish("g1", "2.0", false);
        write(new File(catalogue, "g1.apk"), "package bytes");
        publish("g2", "3.0", false);
        write(new File(catalogue, "g2.apk"), "package bytes");
        ServiceController<UpdateService> service =
                Robolectric.buildService(UpdateService.class, request(downloadRequest("g1", "2.0"))).create();
        // The nested class name in the form getClass().getName() reports it.
        String downloadThread = UpdateService.class.getName() + "$DownloadThread";

        // the server's download table is held by a thread of its own (for 10 s at most): the
        // download thread waits at the start of g1
        Field table = UpdateCatalogue.class.getDeclaredField("sDownloads");
        table.setAccessible(true);
        final Object downloads = table.get(null);
        // held tells the test that the server thread owns the lock; release lets it go.
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Thread server = new Thread() {
            @Override
            public void run() {
                synchronized (downloads) {
                    held.countDown();
                    try {
                        // The wait times out after 10 s, so the lock is freed even if the test
                        // fails before counting down.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // released
                    }
                }
            }
        };
        server.start();
        held.await();
        // Started only after held.await, so the download thread is sure to meet the held lock.
        service.startCommand(0, 1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(150));
        waitUntilBlockedIn(downloadThread, UpdateCatalogue.class.getName());

        // with the service's resources held, g1 downloads, and the thread stops at the text of its
        // last notification, after it found the queue empty
        synchronized (service.get().getAssets()) {
            release.countDown();
            // Joining ensures the table lock is free before waiting for the thread's next block.
            server.join();
            waitUntilBlockedIn(downloadThread, AssetManager.class.getName());
            // The g2 request arrives while the thread is pinned after finding its queue empty.
            service.withIntent(request(downloadRequest("g2", "3.0"))).startCommand(0, 2);
            main.idleFor(Duration.ofMillis(50));
        }
        // Leaving the synchronized block frees the thread, which must now pick up g2 before the
        // service stops.
        runUntilStopped(service);

        assertTrue(new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + "g1_20.apk").isFile());
        // Both apk files exist only if g2 was not dropped after the queue looked empty.
        assertTrue(new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + "g2_30.apk").isFile());
    }
}
