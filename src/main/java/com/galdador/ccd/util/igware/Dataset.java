package com.galdador.ccd.util.igware;

/**
 * A dataset (cloud folder) the signed-in user owns, as CcdiClient.listOwnedDataSets lists it.
 * Subscribing it syncs it into its absolute device root on this device.
 */
public class Dataset {
    private final String mName;
    private String mAbsoluteDeviceRoot;

    public Dataset(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getAbsoluteDeviceRoot() {
        return mAbsoluteDeviceRoot;
    }

    public void setAbsoluteDeviceRoot(String absoluteDeviceRoot) {
        mAbsoluteDeviceRoot = absoluteDeviceRoot;
    }
}
