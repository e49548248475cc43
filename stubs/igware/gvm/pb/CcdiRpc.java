/*
 * Stand-in for the sync daemon's RPC messages: only the linked-device record that
 * CcdiClient.getMediaServers returns.
 */
package igware.gvm.pb;

public final class CcdiRpc {

    private CcdiRpc() {
    }

    public static final class LinkedDeviceInfo {
        private final long mDeviceId;
        private final String mDeviceName;
        private final String mProtocolVersion;

        public LinkedDeviceInfo(long deviceId, String deviceName, String protocolVersion) {
            mDeviceId = deviceId;
            mDeviceName = deviceName;
            mProtocolVersion = protocolVersion;
        }

        public long getDeviceId() {
            return mDeviceId;
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        /** Null when the device reports none. */
        public String getProtocolVersion() {
            return mProtocolVersion;
        }
    }
}
