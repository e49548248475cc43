package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.broadcast;
import static com.galdador.ccd.BgTestSupport.cloudRoot;
import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static com.galdador.ccd.BgTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galdador.ccd.util.SoftwareUpdateDefine;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private static final String ACTION = "com.galdador.ccd.extra.UPDATE_ACTION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File catalogue = new File(app.getFilesDir(), "update_catalogue");

    private void publish(String guid, String version, boolean critical) throws Exception {
        write(new File(catalogue, guid + ".properties"), "version=" + version + "\ncritical=" + critical + "\n");
    }

    private void run(Intent extras) throws Exception {
        Intent intent = new Intent("com.galdador.ccd.UpdateService").setClass(app, UpdateService.class).putExtras(extras);
        runUntilStopped(Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1));
    }

    /** The update bit of the check that UpdateCheckUtils asks for (301), from its broadcast 401. */
    private int check() throws Exception {
        shadowOf(app).clearBroadcastIntents();
        run(new Intent().putExtra(ACTION, 301).putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.galdador.ccd"));
        Intent result = broadcast(app, "com.galdador.ccd.ACTION.SW_UPDATE");
        assertEquals(401, result.getIntExtra(ACTION, 0));
        return result.getIntExtra("com.galdador.ccd.extra.UPDATE_BIT", -1);
    }

    private Intent download(String guid, String version) throws Exception {
        shadowOf(app).clearBroadcastIntents();
        run(new Intent().putExtra(ACTION, 102)
                .putStringArrayListExtra("com.galdador.ccd.extra.UPDATE_GUID", new ArrayList<String>(Arrays.asList(guid)))
                .putStringArrayListExtra("com.galdador.ccd.extra.UPDATE_VERSION", new ArrayList<String>(Arrays.asList(version))));
        return broadcast(app, "com.galdador.ccd.ACTION.SW_UPDATE");
    }

    @Test
    public void checkFindsTheOptionalUpdateAndTheDownloadStoresIt() throws Exception {
        cloudRoot();
        publish("<CCD_APP_GUID>", "2.0", false);
        assertEquals(2, check());
        assertEquals("2.0", broadcast(app, "com.galdador.ccd.ACTION.SW_UPDATE")
                .getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION"));

        publish("g1", "2.0", false);
        write(new File(catalogue, "g1.apk"), "package bytes");
        Intent last = download("g1", "2.0");

        assertEquals(204, last.getIntExtra(ACTION, 0));
        File apk = new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + "g1_20.apk");
        assertEquals("package bytes", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void checkResultFollowsTheServersMaskAndVersion() throws Exception {
        publish("<CCD_APP_GUID>", "3.0", true);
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
        assertEquals(203, download("g2", "2.0").getIntExtra(ACTION, 0));
    }
}
