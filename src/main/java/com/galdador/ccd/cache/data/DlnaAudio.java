/*
 * Plain holder with one field and one getter and setter pair per song column, with no checks or
 * conversions. DBManager fills one object per row in getPlaylistMusic and reads one in
 * addMusicToPlaylist, writing the new row id back through setDbId. deleteMusicFromPlaylist finds
 * the row again by that id alone.
 */
package com.galdador.ccd.cache.data;

/**
 * One song of a playlist, as a media server (DLNA) describes it. dbId is its row in the cache
 * database, or -1 before it is stored.
 */
public class DlnaAudio {
    /**
     * Same value as DBManager.INVALID_DBID; deleting a song that is still at -1 matches no row.
     */
    private long mDbId = -1;
    private String mDescription;
    private String mGUID;
    /**
     * Written to the source column that playlist rows also use.
     */
    private int mSource;
    /**
     * Compared with server UDNs by DBManager.getPlaylistMusicCount.
     */
    private String mSourceDMSId;
    private String mParentContainerId;
    /**
     * Track number, year and disc number are kept as text, matching their TEXT columns.
     */
    private String mTrackNo;
    private String mTitle;
    private String mAlbum;
    private String mAlbumArtist;
    private String mArtist;
    private String mGenre;
    private String mYear;
    private String mComposer;
    private String mDiscNumber;
    /**
     * Duration and file size are longs stored in INTEGER columns.
     */
    private long mDuration;
    private String mLocation;
    private String mUrl;
    private String mAlbumUrl;
    private String mDateTaken;
    private String mDeviceUuid;
    private long mFileSize;

    /**
     * Set by DBManager after an insert; callers keep the same object to address the row later.
     */
    public long getDbId() { return mDbId; }
    public void setDbId(long dbId) { mDbId = dbId; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public String getGUID() { return mGUID; }
    public void setGUID(String guid) { mGUID = guid; }
    public int getSource() { return mSource; }
    public void setSource(int source) { mSource = source; }
    public String getSourceDMSId() { return mSourceDMSId; }
    public void setSourceDMSId(String sourceDMSId) { mSourceDMSId = sourceDMSId; }
    public String getParentContainerId() { return mParentContainerId; }
    public void setParentContainerId(String parentContainerId) { mParentContainerId = parentContainerId; }
    public String getTrackNo() { return mTrackNo; }
    public void setTrackNo(String trackNo) { mTrackNo = trackNo; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getAlbum() { return mAlbum; }
    public void setAlbum(String album) { mAlbum = album; }
    public String getAlbumArtist() { return mAlbumArtist; }
    public void setAlbumArtist(String albumArtist) { mAlbumArtist = albumArtist; }
    public String getArtist() { return mArtist; }
    public void setArtist(String artist) { mArtist = artist; }
    public String getGenre() { return mGenre; }
    public void setGenre(String genre) { mGenre = genre; }
    public String getYear() { return mYear; }
    public void setYear(String year) { mYear = year; }
    public String getComposer() { return mComposer; }
    public void setComposer(String composer) { mComposer = composer; }
    public String getDiscNumber() { return mDiscNumber; }
    public void setDiscNumber(String discNumber) { mDiscNumber = discNumber; }
    public long getDuration() { return mDuration; }
    public void setDuration(long duration) { mDuration = duration; }
    public String getLocation() { return mLocation; }
    public void setLocation(String location) { mLocation = location; }
    public String getUrl() { return mUrl; }
    public void setUrl(String url) { mUrl = url; }
    public String getAlbumUrl() { return mAlbumUrl; }
    public void setAlbumUrl(String albumUrl) { mAlbumUrl = albumUrl; }
    public String getDateTaken() { return mDateTaken; }
    public void setDateTaken(String dateTaken) { mDateTaken = dateTaken; }
    public String getDeviceUuid() { return mDeviceUuid; }
    public void setDeviceUuid(String deviceUuid) { mDeviceUuid = deviceUuid; }
    public long getFileSize() { return mFileSize; }
    public void setFileSize(long fileSize) { mFileSize = fileSize; }
}
