/*
 * Stand-in for the SDK's account API on top of the sign-in stand-in (CloudStore): whether a user
 * is signed in, single sign-on of the stored user on this device, sign-out; and the banner items
 * the SDK's welcome page takes.
 */
package com.galdador.aop.accounts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudStore;

import java.io.Serializable;

public class AccountApi {

    private final Context mContext;
    private final CcdiClient mClient;

    public interface OnLogInListener {
        /** 0: signed in; otherwise one of CcdiClient's sign-in errors. */
        void onResult(int result);
    }

    /** One banner of the welcome page: itemType 0 a logo (icon_id), 1 a title and description. */
    public static class BannerItem implements Serializable {
        private static final long serialVersionUID = 1L;
        public int itemType;
        public int icon_id;
        public int title_string_id;
        public int description_string_id;
    }

    public AccountApi(Context context) {
        mContext = context.getApplicationContext();
        mClient = new CcdiClient(mContext);
    }

    public boolean isLoggedIn() {
        return mClient.isLoggedIn();
    }

    /**
     * Signs in the stored account of userId again, on this device (deviceId must be this linked
     * device); the result reaches the listener on the main thread: 0, or
     * ERROR_ACCOUNT_NOT_EXIST, ERROR_DEVICE_NOT_FOUND, ERROR_NOT_ACTIVATED, ERROR_EULA_NOT_AGREED.
     */
    public void login(long userId, long deviceId, final OnLogInListener listener) {
        if (listener == null || userId <= 0) {
            throw new AcerCloudIllegalArgumentException("no listener or no user id");
        }
        final int result = CloudStore.ssoLogin(mContext, userId, deviceId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    public int logout() {
        return mClient.doLogout();
    }
}
