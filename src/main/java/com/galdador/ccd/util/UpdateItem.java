/*
 * Serializable record of one update entry: its selection state, critical flag, download progress
 * counters, download handle and file path, identifiers and download state. Setters store values
 * without validation; strings start empty, numbers start at zero, and the download state starts at
 * 8.
 */
package com.galdador.ccd.util;

import java.io.Serializable;

public class UpdateItem implements Serializable {
    private static final String LOG_TAG = "UpdateItem";
    /**
     * Fixed so serialized instances stay readable by this class while its fields are unchanged.
     */
    private static final long serialVersionUID = -8106376113894737836L;
    /**
     * Toggled by invertCheck or set directly through setChecked.
     */
    private boolean mCheckSelected = false;
    private boolean mIsCritical = false;
    /**
     * Progress counters are ints, so they cannot hold byte counts above Integer.MAX_VALUE.
     */
    private int mByteTransferred = 0;
    private int mTotalTransferSize = 0;
    private int mUid = 0;
    private long mDownloadHandle = 0;
    private String mDownloadFilePath = "";
    private String mGuid = "";
    private String mPackageName = "";
    private String mProductName = "";
    private String mVersion = "";
    /**
     * Starts at 8 rather than 0 until setDownloadState replaces it.
     */
    private int mDownloadState = 8;

    /**
     * Flips the selection, so two calls restore the original state.
     */
    public void invertCheck() {
        mCheckSelected = !mCheckSelected;
    }

    public int getByteTransferred() {
        return mByteTransferred;
    }

    public String getDownloadFilePath() {
        return mDownloadFilePath;
    }

    public long getDownloadHandle() {
        return mDownloadHandle;
    }

    public int getDownloadState() {
        return mDownloadState;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getProductName() {
        return mProductName;
    }

    public int getTotalTransferSize() {
        return mTotalTransferSize;
    }

    public int getUid() {
        return mUid;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean isChecked() {
        return mCheckSelected;
    }

    public void setChecked(boolean check) {
        mCheckSelected = check;
    }

    public boolean isCritical() {
        return mIsCritical;
    }

    public void setByteTransferred(int bytes) {
        mByteTransferred = bytes;
    }

    public void setCritical(boolean value) {
        mIsCritical = value;
    }

    public void setDownloadFilePath(String filePath) {
        mDownloadFilePath = filePath;
    }

    public void setDownloadHandle(long handle) {
        mDownloadHandle = handle;
    }

    public void setDownloadState(int state) {
        mDownloadState = state;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setPackageName(String name) {
        mPackageName = name;
    }

    public void setProductName(String name) {
        mProductName = name;
    }

    public void setTotalTransferSize(int size) {
        mTotalTransferSize = size;
    }

    public void setUid(int uid) {
        mUid = uid;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
