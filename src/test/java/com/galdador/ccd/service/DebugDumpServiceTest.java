/*
 * Tests DebugDumpService, which copies the app's data folder into the folder given by dump_path,
 * optionally only files that match the extensions in dump_exam_pattern. It then broadcasts its
 * status and stops itself. Each test writes files into the app data folder, runs one start command
 * to completion, and checks the copied tree and the first broadcast recorded.
 */
package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DebugDumpServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private void write(File file) throws Exception {
        // Creates missing parent folders so that nested paths such as databases/b.db can be
        // written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("data".getBytes("UTF-8"));
        out.close();
    }

    /** Starts the dump as a debug tool does and runs it until the service stops itself. */
    private ServiceController<DebugDumpService> dump(Intent intent) throws Exception {
        // Returns the controller so a test can check afterwards that the service stopped itself.
        ServiceController<DebugDumpService> controller =
                Robolectric.buildService(DebugDumpService.class, intent).create().startCommand(0, 1);
        runUntilStopped(controller);
        return controller;
    }

    @Test
    public void copiesTheAppDataFolderToDumpPathAndStops() throws Exception {
        // The parent of the files folder is the app's data root; copies keep their paths relative
        // to it, such as files/a.txt.
        File data = app.getFilesDir().getParentFile();
        write(new File(app.getFilesDir(), "a.txt"));
        write(new File(data, "databases/b.db"));
        File dest = tmp.newFolder("dump");

        Intent start = new Intent().putExtra("dump_path", dest.getAbsolutePath());
        ServiceController<DebugDumpService> controller = dump(start);

        assertTrue(new File(dest, "files/a.txt").isFile());
        assertTrue(new File(dest, "databases/b.db").isFile());
        // The first recorded broadcast is the dump status, whose dump_status is "Finish" once
        // copying is done.
        Intent status = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.galdador.debug.dumpstatus", status.getAction());
        assertEquals("Finish", status.getStringExtra("dump_status"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void extensionPatternCopiesOnlyMatchingFiles() throws Exception {
        write(new File(app.getFilesDir(), "keep.log"));
        write(new File(app.getFilesDir(), "skip.txt"));
        File dest = tmp.newFolder("dump");

        // Only names ending in .log match, so keep.log is copied and skip.txt is left out.
        dump(new Intent().putExtra("dump_path", dest.getAbsolutePath())
                .putExtra("dump_exam_pattern", new String[] {".log"}));

        assertTrue(new File(dest, "files/keep.log").isFile());
        assertFalse(new File(dest, "files/skip.txt").exists());
    }

    @Test
    public void aFileThatCannotBeCopiedIsNotCountedAsCopied() throws Exception {
        File data = app.getFilesDir().getParentFile();
        write(new File(data, "ok.txt"));
        write(new File(data, "bad.txt"));
        File dest = tmp.newFolder("dump");
        // a folder of the file's name stands where the copy goes
        new File(dest, "bad.txt").mkdir();

        dump(new Intent().putExtra("dump_path", dest.getAbsolutePath()));

        // the last folder reported is the data folder itself, with the files copied into it
        Intent status = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(data.getName(), status.getStringExtra("dump_current_folder"));
        // The count is taken from the data folder's top-level files when the check runs, including
        // ok.txt and bad.txt. With 2 such files, for example, the reported count must be 1.
        int files = data.listFiles(File::isFile).length;
        assertEquals(files - 1, status.getIntExtra("dump_file_count", -1));
    }
}
