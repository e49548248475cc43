/*
 * Holds the values of one device row: setters fill it and getters read it back. The title and name
 * start as empty strings, so they read back as "" until something else is set.
 */
package com.galdador.ccd.ui.cmp;

/**
 * One row of DeviceListAdapter: a device, or a section title when the item title is not empty.
 */
public class DeviceItem {
	/**
	 * It starts empty, so a new item counts as a device row until a title is set.
	 */
	private String mItemTitle = "";
	private int mDeviceId;
	private boolean mIsLink;
	private boolean mIsOnline;
	private String mDeviceName = "";
	private int mDeviceType;

	public String getItemTitle() {
		return mItemTitle;
	}

	public void setItemTitle(String itemTitle) {
		mItemTitle = itemTitle;
	}

	public int getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(int deviceId) {
		mDeviceId = deviceId;
	}

	public void setIsLink(boolean isLink) {
		mIsLink = isLink;
	}

	public boolean getIsOnline() {
		return mIsOnline;
	}

	public void setIsOnline(boolean isOnline) {
		mIsOnline = isOnline;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(int deviceType) {
		mDeviceType = deviceType;
	}

	/**
	 * This prints every field, including the link flag, which has no getter, so the item's full
	 * state shows up in logs.
	 */
	@Override
	public String toString() {
		return "DeviceItem{title=" + mItemTitle + ", id=" + mDeviceId + ", name=" + mDeviceName
				+ ", type=" + mDeviceType + ", online=" + mIsOnline + ", link=" + mIsLink + "}";
	}
}
