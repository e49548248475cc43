/*
 * Drives CcdBackgroundService's playlist work under Robolectric. Process type 2 syncs XML files
 * from the signed-in user's playlist folder into the DBManager cache, 25 writes a cached playlist
 * back to its XML, and 32 deletes it by playlist id. Each run builds a fresh service for one
 * intent and waits until it stops itself. The tests then check the cache and the broadcasts found
 * by BgTestSupport.broadcast. The second test covers which files the sync accepts and how a file's
 * modification time decides whether its cache row is kept or replaced.
 */
package com.galdador.ccd.service;

import static com.galdador.ccd.BgTestSupport.broadcast;
import static com.galdador.ccd.BgTestSupport.runUntilStopped;
import static com.galdador.ccd.BgTestSupport.signIn;
import static com.galdador.ccd.BgTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.galdador.ccd.cache.DBManager;
import com.galdador.ccd.cache.data.PlayList;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CcdBackgroundServicePlaylistTest {
    /**
     * One playlist p1 with one item. The &amp; in the name and the &lt; &gt; in the title check
     * that parsing unescapes them and that saving escapes them again.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlayList><Ver>1.0</Ver><ID>p1</ID>"
            + "<Name>Road &amp; Trip</Name><SystemPreserved>0</SystemPreserved><Source>1</Source>"
            + "<MediaType>0</MediaType><Count>1</Count><PlayListItem><ID>d1</ID><ContentID>g1</ContentID>"
            + "<ContentSource>2</ContentSource><ContentSourceUDN>udn1</ContentSourceUDN><Source>c1</Source>"
            + "<TrackNumber>3</TrackNumber><Title>Song &lt;1&gt;</Title><Album>Al</Album><Artist>Ar</Artist>"
            + "<Genre>Ge</Genre><Duration>180</Duration><Location>/m/s.mp3</Location><URL>http://h/s</URL>"
            + "<ThumbnailUri>t</ThumbnailUri><Date>2012</Date><DeviceID>dev</DeviceID><Size>1000</Size>"
            + "</PlayListItem></PlayList>\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same cache the service writes, so the assertions see rows right after each run.
     */
    private final DBManager db = new DBManager(app);
    private File folder;

    @Before
    public void signInAndFindThePlaylistFolder() {
        signIn(app);
        folder = new File(PlayList.getCloudFolderPath(app));
    }

    private void run(int type, Intent extras) throws Exception {
        // The process type is put after the merged extras, so it overrides any bundle_process_type
        // the extras carry.
        Intent intent = new Intent("com.galdador.ccd.backgroundservice").setClass(app, CcdBackgroundService.class)
                .putExtras(extras).putExtra("bundle_process_type", type);
        // Start id 1 for a fresh service; runUntilStopped returns once the service has stopped
        // itself.
        runUntilStopped(Robolectric.buildService(CcdBackgroundService.class, intent).create().startCommand(0, 1));
    }

    @Test
    public void playlistXmlIsSyncedIntoTheCacheThenSavedAndDeleted() throws Exception {
        File xml = write(new File(folder, "p1.xml"), XML);

        run(2, new Intent());

        assertEquals(1, db.getPlaylists().size());
        long id = db.getPlaylists().get(0);
        PlayList stored = db.getPlaylist(id);
        assertEquals("Road & Trip", stored.Name);
        assertEquals("Song <1>", stored.GetSongs().get(0).getTitle());
        // The ADD_PLAYLIST_TO_CACHE broadcast carries the database id of the new row. The default
        // of -2 makes a missing extra fail.
        assertEquals(id, broadcast(app, "com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE")
                .getLongExtra("com.galdador.ccd.extra.PLAYLIST_DBID", -2));
        assertNotNull(broadcast(app, "com.galdador.ccd.action.PLAYLIST_SYNC_COMPLETE"));

        stored.SetName("Renamed");
        // The XML is deleted before saving, so the file read afterwards can only come from the
        // save. The rename made on the loaded copy is expected to appear in it.
        xml.delete();
        // HANDLE_MSG 7 is passed in so the test can check that the completion broadcast echoes it
        // back.
        run(25, new Intent().putExtra("com.galdador.ccd.extra.PLAYLIST_DBID", id)
                .putExtra("com.galdador.ccd.extra.HANDLE_MSG", 7));

        Intent saved = broadcast(app, "com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE");
        assertTrue(saved.getBooleanExtra("com.galdador.ccd.extra.SAVE_PLAYLIST_COMPLETE", false));
        assertEquals(7, saved.getIntExtra("com.galdador.ccd.extra.HANDLE_MSG", 0));
        String content = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(content.contains("<ID>p1</ID>"));
        assertTrue(content.contains("<Name>Renamed</Name>"));
        // The title is written escaped again, matching the input XML.
        assertTrue(content.contains("<Title>Song &lt;1&gt;</Title>"));

        // Deletion is keyed by the playlist's XML id "p1", not by its database id.
        run(32, new Intent().putExtra("com.galdador.ccd.extra.PLAYLIST_ID", "p1"));

        assertFalse(xml.exists());
        assertTrue(broadcast(app, "com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE")
                .getBooleanExtra("com.galdador.ccd.extra.SAVE_PLAYLIST_COMPLETE", false));
    }

    @Test
    public void theXmlFolderDecidesWhatTheCacheHolds() throws Exception {
        File xml = write(new File(folder, "p1.xml"), XML);
        // Not well-formed XML, so only p1 and the two incomplete files below get parsed, and the
        // incomplete ones are rejected too.
        write(new File(folder, "broken.xml"), "<PlayList><Ver>1.0</Ver>");
        // well-formed but incomplete: a playlist without its count, one whose item lacks its title
        write(new File(folder, "nocount.xml"), XML.replace("<ID>p1</ID>", "<ID>p2</ID>").replace("<Count>1</Count>", ""));
        write(new File(folder, "notitle.xml"), XML.replace("<ID>p1</ID>", "<ID>p3</ID>").replace("<Title>Song &lt;1&gt;</Title>", ""));
        run(2, new Intent());
        // Of the four files only p1 makes a row.
        assertEquals(1, db.getPlaylists().size());
        long first = db.getPlaylists().get(0);

        // within 3 s of the stored time the file counts as unchanged and keeps its row
        xml.setLastModified(xml.lastModified() + 2000);
        run(2, new Intent());
        // The same database id shows the row was kept, not deleted and re-inserted.
        assertEquals(first, (long) db.getPlaylists().get(0));

        // The file is now 12 s past the stored time, well beyond 3 s, so the sync replaces the
        // row: still one playlist, but under a new id.
        xml.setLastModified(xml.lastModified() + 10000);
        run(2, new Intent());
        assertEquals(1, db.getPlaylists().size());
        assertNotEquals(first, (long) db.getPlaylists().get(0));

        xml.delete();
        // With its file gone, the playlist leaves the cache and a REMOVE_PLAYLIST_FROM_CACHE
        // broadcast is sent.
        run(2, new Intent());
        assertTrue(db.getPlaylists().isEmpty());
        assertNotNull(broadcast(app, "com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE"));
    }
}
