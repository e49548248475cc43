/*
 * Checks CloudDocsFileObserver by calling onEvent directly with FileObserver masks and paths
 * inside a temporary tree, after startWatching. The first test reads each service start the
 * observer makes for a changed file; the second follows getMonitorPath as watched folders are
 * deleted.
 */
package com.galdador.ccd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.FileObserver;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudDocsFileObserverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void officeFileClosedOrMovedInTheTreeStartsTheUploadService() throws Exception {
        File root = tmp.newFolder("docs");
        new File(root, "sub").mkdirs();
        CloudDocsFileObserver observer = new CloudDocsFileObserver(root.getAbsolutePath(), app);
        observer.startWatching();

        // The extension is upper case and the file is in a subfolder, so both are expected to be
        // matched.
        String written = root + "/sub/Report.DOCX";
        observer.onEvent(FileObserver.CLOSE_WRITE, written);
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals("com.docSaveNGo.UploadService", upload.getComponent().getClassName());
        assertEquals(CloudDocsFileObserver.ACTION_DOCS_FILE_CHANGED, upload.getAction());
        assertEquals("CLOSE_WRITE", upload.getStringExtra(CloudDocsFileObserver.EXTRA_DOCS_FILE_CHANGED_TYPE));
        assertEquals(written, upload.getStringExtra(CloudDocsFileObserver.EXTRA_DOCS_FILE_CHANGED_PATH));

        // When both bits are set, the reported change type is MOVED_TO.
        observer.onEvent(FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO, root + "/sheet.xls");
        assertEquals("MOVED_TO", shadowOf(app).getNextStartedService()
                .getStringExtra(CloudDocsFileObserver.EXTRA_DOCS_FILE_CHANGED_TYPE));

        // A text file is not an office file, so no service is started at all.
        observer.onEvent(FileObserver.CLOSE_WRITE, root + "/notes.txt");
        assertNull(shadowOf(app).getNextStartedService());
        observer.stopWatching();
    }

    @Test
    public void deletingEveryWatchedFolderResetsTheMonitorPath() throws Exception {
        File root = tmp.newFolder("tree");
        File sub = new File(root, "sub");
        sub.mkdirs();
        CloudDocsFileObserver observer = new CloudDocsFileObserver(root.getAbsolutePath(), app);
        observer.startWatching();

        // Deleting the subfolder leaves the root as the monitor path.
        observer.onEvent(FileObserver.DELETE_SELF, sub.getPath());
        assertEquals(root.getAbsolutePath(), observer.getMonitorPath());
        observer.onEvent(FileObserver.DELETE_SELF, root.getAbsolutePath());
        // With the root gone too, nothing is watched and the path becomes empty.
        assertEquals("", observer.getMonitorPath());

        // events still queued once nothing is watched change nothing
        observer.onEvent(FileObserver.CREATE, tmp.newFolder("late").getPath());
        observer.onEvent(FileObserver.DELETE_SELF, sub.getPath());
        assertEquals("", observer.getMonitorPath());
    }
}
