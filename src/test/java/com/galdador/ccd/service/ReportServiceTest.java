/*
 * Drives ReportService the way a boot start does, then checks two things: the JSON record it keeps
 * in a hidden file on external storage, and the events it appends to the event log. Each test
 * starts the service through run(), which returns once the service has stopped itself, and then
 * reads the record and the log back. Setting dateTried in the record two hours back lets a second
 * run pass the service's waiting time without sleeping. The manufacturer string set before the run
 * decides whether the device is reported at all.
 */
package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static com.galdador.ccd.BgTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.galdador.aop.serviceclient.DataAccessService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The record the service reads and rewrites on each run; it is the only state carried from one
     * run to the next.
     */
    private final File fub = new File(Environment.getExternalStorageDirectory(), ".fub_data");
    /**
     * Read by sent(); it holds one JSON event per line, as the event name checks below expect.
     */
    private final File events = new File(app.getFilesDir(), DataAccessService.EVENTS_FILE);

    @Before
    public void onTheMakersDevice() {
        // Runs before every test so that reporting is on by default;
        // otherMakersDevicesAreNotReported overrides it after this has run.
        ShadowBuild.setManufacturer("galdador");
    }

    /** Started as TSReceiver starts it at boot. */
    private void run(boolean provisioned) throws Exception {
        Intent intent = new Intent("com.galdador.ccd.REPORT_SERVICE").setClass(app, ReportService.class)
                .putExtra("com.galdador.ccd.extras.DEVICE_PROVISIONED", provisioned);
        // Start id 1 with no flags; runUntilStopped waits until the service stops itself, so the
        // assertions see its finished output and not a half-written file.
        runUntilStopped(Robolectric.buildService(ReportService.class, intent).create().startCommand(0, 1));
    }

    private JSONObject record() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(fub.toPath()), "UTF-8"));
    }

    private String sent() throws Exception {
        // A log that was never created means nothing was sent, and it reads as "" so that
        // assertEquals("", sent()) can test it.
        return events.exists() ? new String(Files.readAllBytes(events.toPath()), "UTF-8") : "";
    }

    @Test
    public void firstBootIsRecordedThenReportedAnHourLater() throws Exception {
        run(false);

        JSONObject record = record();
        assertEquals("OOBE", record.getString("reportReason"));
        assertEquals("none", record.getString("status"));
        assertEquals("", sent());

        // In epoch seconds: now minus 7200 s is two hours ago, more than the hour in the test
        // name, so the next run finds the first attempt due for sending.
        long twoHoursAgo = System.currentTimeMillis() / 1000 - 7200;
        write(fub, record.put("dateTried", twoHoursAgo).toString());
        run(false);

        record = record();
        assertEquals("sent", record.getString("status"));
        assertEquals("galdador", record.getJSONObject("sysInfo").getString("manufacturer"));
        assertTrue(sent().contains("\"event\":\"firstBoot\""));
        assertTrue(sent().contains("\"event\":\"sysInfo\""));
    }

    @Test
    public void aSentRecordIsReportedAgainOnlyWhenTheSystemChanged() throws Exception {
        long twoHoursAgo = System.currentTimeMillis() / 1000 - 7200;
        JSONObject sysInfo = new JSONObject().put("manufacturer", "galdador").put("model", "old model");
        write(fub, new JSONObject().put("status", "sent").put("reportReason", "OOBE").put("eventTime", twoHoursAgo)
                .put("dateTried", twoHoursAgo).put("sysInfo", sysInfo).toString());

        run(true);
        assertTrue(sent().contains("\"event\":\"sysInfo\""));
        assertFalse(sent().contains("firstBoot"));

        // The log is emptied so that the second run's output is judged on its own.
        events.delete();
        // The record now holds the sysInfo the first run collected, so only the time has moved; an
        // empty log afterwards shows that an unchanged system is not sent again.
        write(fub, record().put("dateTried", twoHoursAgo).toString());
        run(true);
        assertEquals("", sent());
    }

    @Test
    public void otherMakersDevicesAreNotReported() throws Exception {
        ShadowBuild.setManufacturer("other");
        run(false);
        // For another maker the service writes no record at all, not even a pending one.
        assertFalse(fub.exists());
    }
}
