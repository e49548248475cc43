/*
 * Starts SubmitLogService with the extras its two callers put in, then checks the single feedback
 * event it writes to the event log. submit() runs the service until it stops, requires the log to
 * hold exactly one line, and parses that line. The tests then compare the event's action and data
 * fields with the extras sent. When the upload command is given, they also open the zipped log it
 * names.
 */
package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import com.galdador.aop.serviceclient.DataAccessService;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubmitLogServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The one event the report service received. */
    private JSONObject submit(Intent intent) throws Exception {
        // The service must have stopped before the log is read, or the file may not hold the event
        // yet.
        runUntilStopped(Robolectric.buildService(SubmitLogService.class, intent).create().startCommand(0, 1));
        String events = new String(Files.readAllBytes(
                new File(app.getFilesDir(), DataAccessService.EVENTS_FILE).toPath()), "UTF-8");
        // trim drops the trailing newline, so one event gives a length of 1; a second event from
        // the same run fails here.
        assertEquals(1, events.trim().split("\n").length);
        // The whole text is parsed as one object, which holds only because the line count was
        // checked first.
        return new JSONObject(events);
    }

    @Test
    public void reportWithLogUploadSendsTheZippedLog() throws Exception {
        // as ReportDialog's Report button starts it
        JSONObject event = submit(new Intent(app, SubmitLogService.class).putExtra("setAppType", 5)
                .putExtra("email", "me@example.com").putExtra("description", "[-1]")
                .putExtra("command", "uploadCcdLog"));

        assertEquals("feedback", event.getString("event"));
        assertEquals("uploadCcdLog", event.getString("action"));
        JSONObject data = event.getJSONObject("data");
        // The int extra 5 comes back as the string "5" in the event data.
        assertEquals("5", data.getString("appType"));
        assertEquals("me@example.com", data.getString("email"));
        assertEquals("[-1]", data.getString("description"));
        // logFile is a path on disk; ZipFile throws if that file is missing or not a zip, so
        // opening it is itself part of the check.
        ZipFile zip = new ZipFile(data.getString("logFile"));
        assertNotNull(zip.getEntry("info.txt"));
        zip.close();
    }

    @Test
    public void reportWithoutTheLogCommandSendsOnlyTheText() throws Exception {
        // as the Help page's report starts it
        JSONObject event = submit(new Intent(app, SubmitLogService.class).putExtra("setAppType", 5)
                .putExtra("email", "").putExtra("description", "The Help system is busy now."));

        // Without the command extra, action is present as an empty string, not absent, while
        // logFile is left out of data.
        assertEquals("", event.getString("action"));
        assertEquals("The Help system is busy now.", event.getJSONObject("data").getString("description"));
        assertFalse(event.getJSONObject("data").has("logFile"));
    }
}
