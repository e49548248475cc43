/*
 * Stores playlists and songs for the music screens and keeps each playlist's song order in the
 * position column. Adding and moving songs follow one pattern inside a transaction: getSongIds
 * reads the song ids in position order, the list is edited in memory with indexAfter choosing the
 * slot, and writePositions rewrites every position as its list index. Reads turn rows into
 * PlayList and DlnaAudio objects by fixed column index, and each cursor is closed before its
 * method returns. Deleting songs leaves gaps in position, which ordering tolerates and the next
 * add or move closes.
 */
package com.galdador.ccd.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdador.ccd.cache.data.DlnaAudio;
import com.galdador.ccd.cache.data.PlayList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The music cache: playlists and their songs in one SQLite table. A playlist row has playlist_id
 * 0; a song row carries the _id of its playlist and its place in it (position, from 0). Playlists
 * and songs share one id space, so a song is placed "after" the id of another song of the same
 * playlist, or after the playlist's own id to stand first.
 */
public class DBManager {
    /**
     * Returned when an insert fails, the same -1 that SQLiteDatabase.insert reports, and accepted
     * by addNewPlaylist to let the database choose the id.
     */
    public static final long INVALID_DBID = -1;

    private static final String DB_FILE_NAME = "music_cache.db";
    private static final int VERSION = 1;
    private static final String TABLE = "playlist";
    /**
     * Order matters: getPlaylistMusic reads these by index, 0 being _id and 21 file_size, so any
     * change here needs the same change there.
     */
    private static final String[] SONG_COLUMNS = { "_id", "description", "guid", "source", "source_dms_id",
            "parent_container_id", "track_no", "title", "album", "album_artist", "artist", "genre", "year",
            "composer", "disc_number", "duration", "location", "url", "album_url", "date_taken", "device_uuid",
            "file_size" };

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_FILE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One wide table serves both row kinds: playlist rows fill name through count, song
            // rows fill the song columns, and source serves both. A row inserted without
            // playlist_id defaults to 0 and so counts as a playlist. AUTOINCREMENT keeps the ids
            // of deleted rows from being reused.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "playlist_id INTEGER NOT NULL DEFAULT 0, position INTEGER, "
                    + "name TEXT, xml_file TEXT, last_modify INTEGER, ver TEXT, system_preserved TEXT, "
                    + "media_type TEXT, count TEXT, source INTEGER, "
                    + "description TEXT, guid TEXT, source_dms_id TEXT, parent_container_id TEXT, track_no TEXT, "
                    + "title TEXT, album TEXT, album_artist TEXT, artist TEXT, genre TEXT, year TEXT, composer TEXT, "
                    + "disc_number TEXT, duration INTEGER, location TEXT, url TEXT, album_url TEXT, date_taken TEXT, "
                    + "device_uuid TEXT, file_size INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DBManager(Context context) {
        mContext = context;
        mHelper = new DatabaseHelper(context);
    }

    /**
     * Selection arguments must be strings; args(5, 5) gives {"5", "5"} for "_id=? OR
     * playlist_id=?".
     */
    private static String[] args(long... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /** Ids of every playlist. */
    public ArrayList<Long> getPlaylists() {
        return readIds(mHelper.getReadableDatabase().query(TABLE, new String[] { "_id" }, "playlist_id=0",
                null, null, null, "_id"));
    }

    /**
     * The stored playlist, or null. Its songs are read from the database when first asked for.
     */
    public PlayList getPlaylist(long id) {
        // The playlist_id=0 test makes a song's id return null rather than a half-filled playlist;
        // the projection order fixes the indexes 0 to 7 read below.
        Cursor c = mHelper.getReadableDatabase().query(TABLE,
                new String[] { "xml_file", "name", "last_modify", "ver", "system_preserved", "source", "media_type", "count" },
                "_id=? AND playlist_id=0", args(id), null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            PlayList playList = new PlayList(mContext, null);
            playList.SavedXMLFileName = c.getString(0);
            playList.Name = c.getString(1);
            playList.LastModify = c.getLong(2);
            playList.Ver = c.getString(3);
            playList.SystemPreserved = c.getString(4);
            playList.Source = c.getInt(5);
            playList.MediaType = c.getString(6);
            playList.Count = c.getString(7);
            // The id is not among the columns read, so it is set from the argument, letting later
            // calls address this row.
            playList.SavedDBId = id;
            playList.SetSongs(null);
            return playList;
        } finally {
            c.close();
        }
    }

    /**
     * Stores playList as a new playlist row, with the id playListDbId, or a new id when it is
     * INVALID_DBID, and then the songs, when not null. Returns the id, or INVALID_DBID.
     */
    public long addNewPlaylist(PlayList playList, DlnaAudio[] songs, long playListDbId) {
        ContentValues values = new ContentValues();
        // With an explicit id that is already taken, the insert fails on the primary key and the
        // method returns INVALID_DBID without touching songs.
        if (playListDbId != INVALID_DBID) {
            values.put("_id", playListDbId);
        }
        values.put("playlist_id", 0);
        values.put("xml_file", playList.SavedXMLFileName);
        values.put("name", playList.Name);
        values.put("last_modify", playList.LastModify);
        values.put("ver", playList.Ver);
        values.put("system_preserved", playList.SystemPreserved);
        values.put("source", playList.Source);
        values.put("media_type", playList.MediaType);
        values.put("count", playList.Count);
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        if (id == -1) {
            return INVALID_DBID;
        }
        if (songs != null) {
            // The new id serves as both playlist and anchor, so indexAfter returns 0 and the songs
            // are stored from the first place.
            addMusicToPlaylist(id, id, songs);
        }
        return id;
    }

    public void setPlaylistInfo(long playListDbId, String name, long lastModify) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("last_modify", lastModify);
        // Only a playlist row matches; a song id or an unknown id updates nothing and reports no
        // error.
        mHelper.getWritableDatabase().update(TABLE, values, "_id=? AND playlist_id=0", args(playListDbId));
    }

    /** Removes the playlist and its songs. */
    public void deletePlaylist(long playListDbId) {
        // One statement removes the playlist row and every song pointing at it. Given a song's id
        // instead, it removes just that song, as no row has a song's id as its playlist_id.
        mHelper.getWritableDatabase().delete(TABLE, "_id=? OR playlist_id=?", args(playListDbId, playListDbId));
    }

    private ArrayList<Long> getSongIds(SQLiteDatabase db, long playListDbId) {
        // Sorted by position, so a list index is the song's place in the playlist.
        return readIds(db.query(TABLE, new String[] { "_id" }, "playlist_id=?", args(playListDbId), null, null, "position"));
    }

    /** The first column of every row, then closes the cursor. */
    private static ArrayList<Long> readIds(Cursor c) {
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** Index in order where a song placed after afterId goes, or -1 when afterId is unknown. */
    private static int indexAfter(ArrayList<Long> order, long playListDbId, long afterId) {
        // With songs 11, 12, 13 in playlist 10: afterId 10 gives 0, afterId 12 gives 2, afterId 99
        // gives -1.
        if (afterId == playListDbId) {
            return 0;
        }
        int pos = order.indexOf(afterId);
        return pos < 0 ? -1 : pos + 1;
    }

    private static void writePositions(SQLiteDatabase db, ArrayList<Long> order) {
        ContentValues values = new ContentValues();
        // One UPDATE per song; the shared ContentValues has its position overwritten each round.
        // Positions become exactly 0 to size-1, closing any gaps.
        for (int i = 0; i < order.size(); i++) {
            values.put("position", i);
            db.update(TABLE, values, "_id=?", args(order.get(i)));
        }
    }

    /**
     * Adds the songs, in their order, after the song afterId, or first when afterId is the
     * playlist's id. Each stored song gets its dbId. Returns how many were added.
     */
    public int addMusicToPlaylist(long playListDbId, long afterId, DlnaAudio[] songs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int added = 0;
        // Reading the order, inserting and renumbering form one unit; if anything throws,
        // endTransaction rolls back because setTransactionSuccessful was not reached.
        db.beginTransaction();
        try {
            ArrayList<Long> order = getSongIds(db, playListDbId);
            int index = indexAfter(order, playListDbId, afterId);
            // An unknown anchor adds nothing and returns 0 before any insert.
            if (index < 0) {
                return 0;
            }
            for (DlnaAudio song : songs) {
                ContentValues values = new ContentValues();
                values.put("playlist_id", playListDbId);
                values.put("description", song.getDescription());
                values.put("guid", song.getGUID());
                values.put("source", song.getSource());
                values.put("source_dms_id", song.getSourceDMSId());
                values.put("parent_container_id", song.getParentContainerId());
                values.put("track_no", song.getTrackNo());
                values.put("title", song.getTitle());
                values.put("album", song.getAlbum());
                values.put("album_artist", song.getAlbumArtist());
                values.put("artist", song.getArtist());
                values.put("genre", song.getGenre());
                values.put("year", song.getYear());
                values.put("composer", song.getComposer());
                values.put("disc_number", song.getDiscNumber());
                values.put("duration", song.getDuration());
                values.put("location", song.getLocation());
                values.put("url", song.getUrl());
                values.put("album_url", song.getAlbumUrl());
                values.put("date_taken", song.getDateTaken());
                values.put("device_uuid", song.getDeviceUuid());
                values.put("file_size", song.getFileSize());
                long id = db.insert(TABLE, null, values);
                // A failed insert is skipped and its song keeps its old dbId. Stored songs go at
                // index + added so they keep their array order: with songs 11, 12, 13, adding A
                // and B after 11 as ids 20 and 21 gives 11, 20, 21, 12, 13.
                if (id != -1) {
                    song.setDbId(id);
                    order.add(index + added, id);
                    added++;
                }
            }
            // Also renumbers the songs after the insertion point; in the example the positions
            // become 0 to 4.
            writePositions(db, order);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    public void deleteMusicFromPlaylist(long playListDbId, DlnaAudio[] songs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        for (DlnaAudio song : songs) {
            // The playlist_id test leaves other playlists' rows alone, and a song still at dbId -1
            // matches nothing. There is no transaction: each delete commits on its own, and
            // positions are not renumbered.
            db.delete(TABLE, "_id=? AND playlist_id=?", args(song.getDbId(), playListDbId));
        }
    }

    /** Moves the song movingId to stand after afterId (first when afterId is the playlist's id). */
    public void moveMusicInPlaylist(long playListDbId, long movingId, long afterId) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ArrayList<Long> order = getSongIds(db, playListDbId);
            // Long.valueOf selects remove(Object), so the song is removed by value, not by index.
            // An id not in the playlist changes nothing, and the transaction ends without
            // committing.
            if (order.remove(Long.valueOf(movingId))) {
                // The slot is taken from the shortened list: moving 11 after 13 in 11, 12, 13
                // leaves 12, 13, then puts 11 at index 2.
                int index = indexAfter(order, playListDbId, afterId);
                // Unlike adding, an unknown anchor puts the song last. So does an afterId equal to
                // movingId, which was just removed from the list.
                order.add(index < 0 ? order.size() : index, movingId);
                writePositions(db, order);
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    /** The songs of the playlists, each playlist's in its order. */
    public DlnaAudio[] getPlaylistMusic(long[] playListDbIds) {
        ArrayList<DlnaAudio> songs = new ArrayList<DlnaAudio>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Results follow the order of playListDbIds; an unknown id adds nothing and a repeated id
        // repeats its songs.
        for (long playListDbId : playListDbIds) {
            Cursor c = db.query(TABLE, SONG_COLUMNS, "playlist_id=?", args(playListDbId), null, null, "position");
            try {
                while (c.moveToNext()) {
                    DlnaAudio song = new DlnaAudio();
                    song.setDbId(c.getLong(0));
                    song.setDescription(c.getString(1));
                    song.setGUID(c.getString(2));
                    song.setSource(c.getInt(3));
                    song.setSourceDMSId(c.getString(4));
                    song.setParentContainerId(c.getString(5));
                    song.setTrackNo(c.getString(6));
                    song.setTitle(c.getString(7));
                    song.setAlbum(c.getString(8));
                    song.setAlbumArtist(c.getString(9));
                    song.setArtist(c.getString(10));
                    song.setGenre(c.getString(11));
                    song.setYear(c.getString(12));
                    song.setComposer(c.getString(13));
                    song.setDiscNumber(c.getString(14));
                    song.setDuration(c.getLong(15));
                    song.setLocation(c.getString(16));
                    song.setUrl(c.getString(17));
                    song.setAlbumUrl(c.getString(18));
                    song.setDateTaken(c.getString(19));
                    song.setDeviceUuid(c.getString(20));
                    song.setFileSize(c.getLong(21));
                    songs.add(song);
                }
            } finally {
                c.close();
            }
        }
        return songs.toArray(new DlnaAudio[0]);
    }

    /** How many songs of the playlist come from one of the media servers allDmsUDNs. */
    public int getPlaylistMusicCount(long playListDbId, String[] allDmsUDNs) {
        // One placeholder per server: two UDNs give "playlist_id=? AND source_dms_id IN (?,?)"
        // with the arguments id, udn1, udn2.
        StringBuilder selection = new StringBuilder("playlist_id=? AND source_dms_id IN (");
        // Copied into an ArrayList because the Arrays.asList view cannot grow.
        ArrayList<String> selectionArgs = new ArrayList<String>(Arrays.asList(args(playListDbId)));
        for (int i = 0; i < allDmsUDNs.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs.add(allDmsUDNs[i]);
        }
        selection.append(")");
        Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] { "COUNT(*)" }, selection.toString(),
                selectionArgs.toArray(new String[0]), null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
