package com.galdador.ccd.cache.data;

import static com.galdador.ccd.BgTestSupport.signIn;
import static com.galdador.ccd.BgTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdador.ccd.cache.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlayList><Ver>1.0</Ver><ID>p1</ID>"
            + "<Name>Road &amp; Trip</Name><SystemPreserved>0</SystemPreserved><Source>1</Source>"
            + "<MediaType>0</MediaType><Count>1</Count>" + item("Song &lt;1&gt;") + "</PlayList>\n";

    static String item(String title) {
        return "<PlayListItem><ID>d1</ID><ContentID>g1</ContentID><ContentSource>2</ContentSource>"
                + "<ContentSourceUDN>udn1</ContentSourceUDN><Source>c1</Source><TrackNumber>3</TrackNumber>"
                + "<Title>" + title + "</Title><Album>Al</Album><Artist>Ar</Artist><Genre>Ge</Genre>"
                + "<Duration>180</Duration><Location>/m/s.mp3</Location><URL>http://h/s</URL>"
                + "<ThumbnailUri>t</ThumbnailUri><Date>2012</Date><DeviceID>dev</DeviceID><Size>1000</Size></PlayListItem>";
    }

    private PlayList parse(String name, String xml) throws Exception {
        PlayList list = new PlayList(app, PlayList.INVALID_UID);
        assertTrue(list.ParseFromXML(write(new File(app.getCacheDir(), name), xml)));
        return list;
    }

    @Test
    public void xmlSurvivesTheDatabaseAndIsWrittenBackWithItsEscapes() throws Exception {
        signIn(app);
        PlayList parsed = parse("p1.xml", XML);
        assertTrue(parsed.SaveToDB());

        PlayList stored = new DBManager(app).getPlaylist(parsed.SavedDBId);
        assertTrue(stored.SaveToXML());
        PlayList again = parse("again.xml", new String(java.nio.file.Files.readAllBytes(
                new File(PlayList.getCloudFolderPath(app), "p1.xml").toPath()), "UTF-8"));

        assertEquals("Road & Trip", again.Name);
        assertEquals("p1.xml", again.SavedXMLFileName);
        DlnaAudio song = again.GetSongs().get(0);
        assertEquals("Song <1>", song.getTitle());
        assertEquals(2, song.getSource());
        assertEquals(180L, song.getDuration());
        assertEquals("udn1", song.getSourceDMSId());
    }

    @Test
    public void songsKeepTheirOrderInTheDatabaseWhenAddedAndMoved() throws Exception {
        PlayList list = parse("p.xml", XML.replace(item("Song &lt;1&gt;"), item("A") + item("B")));
        list.SaveToDB();
        ArrayList<DlnaAudio> more = new ArrayList<DlnaAudio>();
        for (String title : new String[] {"C", "D"}) {
            DlnaAudio song = new DlnaAudio();
            song.setTitle(title);
            more.add(song);
        }
        assertTrue(list.AddSongsToDB(more));

        list.MoveSongsInDB(1, 3);
        assertEquals(Arrays.asList("A", "C", "D", "B"), titles(list.SavedDBId));
        list.MoveSongsInDB(3, 1);
        assertEquals(Arrays.asList("A", "B", "C", "D"), titles(list.SavedDBId));
        assertEquals(2, list.GetSongCount(new String[] {"udn1"}));
    }

    private ArrayList<String> titles(long id) {
        ArrayList<String> titles = new ArrayList<String>();
        for (DlnaAudio song : new DBManager(app).getPlaylist(id).GetSongs()) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
