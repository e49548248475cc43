/*
 * Stand-in for the SDK's user-session event: what CcdiClient's event queue hands to
 * OnEventCallbackListener.onUserSessionChange. Reason 3: this device was unlinked.
 */
package com.galdador.aop.service.callback;

public class UserSession {
    public static final int REASON_DEVICE_UNLINKED = 3;

    private final int mReason;

    public UserSession(int reason) {
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }
}
