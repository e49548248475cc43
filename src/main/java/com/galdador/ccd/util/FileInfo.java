/*
 * Holds the description of one file or folder as a mutable bean, pairing where the item lives in
 * the cloud and on the device with a sync status. Its accessors store and return fields exactly as
 * given, with no validation and no defaults.
 */
package com.galdador.ccd.util;

public class FileInfo {
    public enum Type {
        Folder,
        File
    }

    /**
     * Status values are only stored and returned; nothing here checks or orders moves from one
     * value to another.
     */
    public enum Status {
        ServerOnly,
        Synced,
        Syncing,
        WaitForSyncing,
        Conflict
    }

    private String mFileId;

    private String mFileName;

    private Type mFileType;

    private String mDeviceId;

    private String mDeviceName;

    private String mCloudPath;

    private String mLocalPath;

    /**
     * Stays 0 until setFileSize is called, so a zero size cannot be told apart from one that was
     * never set.
     */
    private long mFileSize;

    /**
     * Kept as text exactly as given; this class parses no date format.
     */
    private String mModifiedTime;

    private String mFileUri;

    private String mThumbnailUri;

    /**
     * Like the other object fields, this is null until its setter is called, and its getter
     * returns null rather than a default.
     */
    private Status mFileStatus;

    private String mMime;

    public void setFileId(String id) {
        mFileId = id;
    }

    /**
     * The getter is spelled getFiledId, not getFileId, and it returns the value stored by
     * setFileId.
     */
    public String getFiledId() {
        return mFileId;
    }

    public void setFileName(String name) {
        mFileName = name;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileType(Type type) {
        mFileType = type;
    }

    public Type getFileType() {
        return mFileType;
    }

    public void setDeviceId(String id) {
        mDeviceId = id;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setCloudPath(String path) {
        mCloudPath = path;
    }

    public String getCloudPath() {
        return mCloudPath;
    }

    public void setLocalPath(String path) {
        mLocalPath = path;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setFileSize(long size) {
        mFileSize = size;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setModifyTime(String time) {
        mModifiedTime = time;
    }

    public String getModifyTime() {
        return mModifiedTime;
    }

    public void setFileUri(String uri) {
        mFileUri = uri;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setThumbnailUri(String uri) {
        mThumbnailUri = uri;
    }

    public String getThumbnailUri() {
        return mThumbnailUri;
    }

    public void setMime(String mime) {
        mMime = mime;
    }

    public String getMime() {
        return mMime;
    }

    public void setFileStatus(Status status) {
        mFileStatus = status;
    }

    public Status getFileStatus() {
        return mFileStatus;
    }
}
