/*
 * Stand-in for the SDK's client of the sync daemon and the cloud behind it. It binds to nothing:
 * accounts, the session, this device, sync settings, camera-roll dirs and datasets live in the
 * shared state of CloudStore; the software-update server is UpdateCatalogue; events go to the
 * listeners registered with createEventQueue, on the main thread.
 *
 * Sign-in results (login, AccountApi.login): 0 signed in; ERROR_ACCOUNT_NOT_EXIST (-32239)
 * unknown address; ERROR_WRONG_PASSWORD (-32237) wrong password; ERROR_NOT_ACTIVATED (-30918)
 * account waiting for its activation mail; ERROR_EULA_NOT_AGREED (-30440) EULA not yet agreed.
 */
package com.galdador.aop.serviceclient;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.ccd.ui.HelpFragment;
import com.galdador.ccd.util.igware.Dataset;

import igware.gvm.pb.CcdiRpc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CcdiClient {
    private static final String TAG = "CcdiClient";

    public static final int ERROR_NO_STORAGE_PERMISSION = -8;
    public static final int ERROR_EULA_NOT_AGREED = -30440;
    public static final int ERROR_NOT_ACTIVATED = -30918;
    public static final int ERROR_ACCOUNT_NOT_EXIST = -32239;
    /** Sign-in with a known address and another password. */
    public static final int ERROR_WRONG_PASSWORD = -32237;
    /** Sign-up statusCode: the address already has an account. */
    public static final int ERROR_ACCOUNT_EXISTS = -32236;
    /** Sign-up statusCode: no address or no password. */
    public static final int ERROR_BAD_SIGN_UP_DATA = -32235;
    public static final int ERROR_NOT_SIGNED_IN = -32238;
    /** SSO for a device that is not this linked device; a device id the user does not own. */
    public static final int ERROR_DEVICE_NOT_FOUND = -32240;

    private static final String KEY_CR_UPLOAD_ENABLED = "cr_upload_enabled";
    private static final String KEY_CR_UPLOAD_DIRS = "cr_upload_dirs";
    private static final String KEY_CR_LOWRES_DIRS = "cr_lowres_dirs";
    private static final String KEY_CR_LOWRES_MAX = "cr_lowres_max";
    private static final String KEY_CR_FULLRES_DIRS = "cr_fullres_dirs";
    private static final String KEY_SYNC_BACKGROUND_DATA = "sync_background_data";
    private static final String KEY_SYNC_AUTO = "sync_auto";
    private static final String KEY_SYNC_MOBILE_NETWORK = "sync_mobile_network";
    private static final String KEY_ON_MOBILE_NETWORK = "on_mobile_network";
    private static final String KEY_USE_MOBILE_NETWORK = "use_mobile_network";
    private static final String KEY_DIFFERENT_NETWORK_REPORTS = "different_network_reports";
    private static final String KEY_MM_SYNC_LOCATION = "mm_sync_location";
    private static final String KEY_DATASET_SUBSCRIPTIONS = "dataset_subscriptions";

    private static final List<OnEventCallbackListener> sListeners =
            new ArrayList<OnEventCallbackListener>();

    private final Context mContext;
    private volatile boolean mBound = false;
    private final JSONObject mPendingSubscriptions = new JSONObject();

    public interface OnSDKInitListener {
        void onResult(int result);
    }

    public interface OnEventCallbackListener {
        void onUserSessionChange(UserSession userSession) throws RemoteException;

        void onDeviceConnectionChange(long guid, int connectionReason, int reason)
                throws RemoteException;

        void onDeviceStatusChange(long guid, int changeReason) throws RemoteException;

        void onCloudFilesContentChange() throws RemoteException;

        void onDriveConnectionChange(long guid, int connectionReason, int reason)
                throws RemoteException;

        void onDriveStatusChange(long guid, int changeReason) throws RemoteException;

        void onDriveContentChange(long dirID) throws RemoteException;

        void onSyncStatusChange(int action, int result) throws RemoteException;

        void onFindSdkUpdate(int newVersion) throws RemoteException;

        void onAppUpgradeStatusChange(String titleID) throws RemoteException;

        void onSsoFailed(int statusCode) throws RemoteException;

        void onReceiveEndpointMessage(String message) throws RemoteException;

        void onRouteTypeChange(long guid, int routeType) throws RemoteException;
    }

    /** Answer of the sign-up service: httpResponse is its JSON body. */
    public static class HttpBaseResponse {
        public int errCode;
        public int httpResponseCode;
        public String httpResponse;
    }

    public CcdiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return CloudStore.prefs(mContext);
    }

    // ---- lifecycle ----

    public void onCreate() {
    }

    public void onStart() {
        mBound = true;
    }

    public void onStart(boolean foreground) {
        mBound = true;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mBound = false;
    }

    public void onDestroy() {
        mBound = false;
    }

    public boolean isBound() {
        return mBound;
    }

    /** Reports 0, or -8 when the app may not write external storage, on the main thread. */
    public void initSDK(final OnSDKInitListener listener, boolean foreground) {
        final int result = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ? 0 : ERROR_NO_STORAGE_PERMISSION;
        mBound = (result == 0);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
    }

    public void deInitSDK() {
        mBound = false;
    }

    // ---- events ----

    public void createEventQueue(OnEventCallbackListener listener) {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("listener is null");
        }
        if (!mBound) {
            throw new AcerCloudIllegalStateException("SDK is not initialised");
        }
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public void destroyEvevtQueue(OnEventCallbackListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    private interface Event {
        void deliver(OnEventCallbackListener listener) throws RemoteException;
    }

    /** Hands the event to every registered listener on the main thread. */
    private static void post(final Event event) {
        final List<OnEventCallbackListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<OnEventCallbackListener>(sListeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnEventCallbackListener listener : listeners) {
                    try {
                        event.deliver(listener);
                    } catch (RemoteException e) {
                        Log.w(TAG, "event listener failed: " + e);
                    }
                }
            }
        });
    }

    static void postUserSessionChange(final int reason) {
        post(new Event() {
            @Override
            public void deliver(OnEventCallbackListener listener) throws RemoteException {
                listener.onUserSessionChange(new UserSession(reason));
            }
        });
    }

    // ---- account ----

    /**
     * Signs in with address and password (see the codes at the top of this file). On 0 the
     * user id, the address and this device's id are stored, and this device becomes a linked
     * device of the user. eulaAgreed true records the user's agreement with the account.
     */
    public int login(String email, String password, boolean eulaAgreed) {
        return CloudStore.login(mContext, email, password, eulaAgreed);
    }

    public boolean isLoggedIn() {
        return CloudStore.sessionAccount(mContext) != null;
    }

    /** 0 when nobody is signed in. */
    public long getUserId() {
        JSONObject account = CloudStore.sessionAccount(mContext);
        return account == null ? 0 : account.optLong("userId");
    }

    /** The signed-in address, or null. */
    public String getUserName() {
        JSONObject account = CloudStore.sessionAccount(mContext);
        return account == null ? null : account.optString("email");
    }

    /** This device's id; 0 until its first sign-in. */
    public long getDeviceId() {
        return CloudStore.getDeviceId(mContext);
    }

    public int doLogout() {
        CloudStore.signOut(mContext, CloudStore.LOGOUT_REASON_USER);
        return 0;
    }

    /** Unlinks this device from the signed-in user and signs out; listeners get reason 3. */
    public int unlinkDevice() {
        synchronized (CloudStore.LOCK) {
            if (!CloudStore.unlinkThisDevice(mContext)) {
                return ERROR_NOT_SIGNED_IN;
            }
            CloudStore.signOut(mContext, UserSession.REASON_DEVICE_UNLINKED);
            postUserSessionChange(UserSession.REASON_DEVICE_UNLINKED);
        }
        return 0;
    }

    /**
     * Sign-up: the answer carries statusCode 0 and emailStatus 0 (activated) or 1 (waiting for
     * the activation mail, while the "email validation required" setting is on), or a negative
     * statusCode (ERROR_ACCOUNT_EXISTS, ERROR_BAD_SIGN_UP_DATA).
     */
    public HttpBaseResponse createAccountAutoActivation(String firstName, String lastName,
            String email, String password, String region, String language) {
        int statusCode = CloudStore.createAccount(mContext, firstName, lastName, email, password,
                region, language);
        HttpBaseResponse response = new HttpBaseResponse();
        response.errCode = 0;
        response.httpResponseCode = 200;
        JSONObject body = new JSONObject();
        try {
            body.put("statusCode", statusCode);
            if (statusCode == 0) {
                JSONObject account = CloudStore.findAccount(mContext, email);
                body.put("emailStatus", CloudStore.isActivated(mContext, account) ? 0 : 1);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        response.httpResponse = body.toString();
        return response;
    }

    /** 0 for an existing account, ERROR_ACCOUNT_NOT_EXIST otherwise. */
    public int resendActivationMail(String email) {
        return CloudStore.findAccount(mContext, email) == null ? ERROR_ACCOUNT_NOT_EXIST : 0;
    }

    // ---- devices ----

    /** The given user's linked devices that are media servers (empty for an unknown user). */
    public List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean refresh) {
        List<CcdiRpc.LinkedDeviceInfo> servers = new ArrayList<CcdiRpc.LinkedDeviceInfo>();
        JSONObject account = CloudStore.findAccountById(mContext, userId);
        JSONArray devices = account == null ? null : account.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && device.optBoolean("mediaServer")) {
                servers.add(new CcdiRpc.LinkedDeviceInfo(device.optLong("deviceId"),
                        device.optString("deviceName"),
                        device.has("protocolVersion") ? device.optString("protocolVersion")
                                : null));
            }
        }
        return servers;
    }

    /** The device's personal-cloud state (2 or 3: supported), or a negative error. */
    public int getPersonalCloudState(long deviceId) {
        JSONObject account = CloudStore.sessionAccount(mContext);
        if (account == null) {
            return ERROR_NOT_SIGNED_IN;
        }
        JSONArray devices = account.optJSONArray("devices");
        int index = CloudStore.indexOfDevice(devices, deviceId);
        return index < 0 ? ERROR_DEVICE_NOT_FOUND
                : devices.optJSONObject(index).optInt("personalCloudState", 2);
    }

    // ---- datasets ----

    /** The signed-in user's datasets; empty when nobody is signed in. */
    public Dataset[] listOwnedDataSets() {
        JSONObject account = CloudStore.sessionAccount(mContext);
        JSONArray names = account == null ? null : account.optJSONArray("datasets");
        Dataset[] datasets = new Dataset[names == null ? 0 : names.length()];
        for (int i = 0; i < datasets.length; i++) {
            datasets[i] = new Dataset(names.optString(i));
        }
        return datasets;
    }

    /** Subscribes the dataset at its absolute device root once savechange() is called. */
    public int subscribeDataset(Dataset dataset) {
        synchronized (mPendingSubscriptions) {
            try {
                mPendingSubscriptions.put(dataset.getName(), dataset.getAbsoluteDeviceRoot());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return 0;
    }

    public int savechange() {
        synchronized (CloudStore.LOCK) {
            JSONObject subscriptions;
            try {
                subscriptions = new JSONObject(prefs().getString(KEY_DATASET_SUBSCRIPTIONS, "{}"));
                synchronized (mPendingSubscriptions) {
                    JSONArray names = mPendingSubscriptions.names();
                    for (int i = 0; names != null && i < names.length(); i++) {
                        String name = names.getString(i);
                        subscriptions.put(name, mPendingSubscriptions.get(name));
                        mPendingSubscriptions.remove(name);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            prefs().edit().putString(KEY_DATASET_SUBSCRIPTIONS, subscriptions.toString()).apply();
        }
        return 0;
    }

    // ---- camera roll ----

    public boolean isCameraRollUploadEnabled() {
        return prefs().getBoolean(KEY_CR_UPLOAD_ENABLED, false);
    }

    public int setCameraRollUpload(boolean enable) {
        prefs().edit().putBoolean(KEY_CR_UPLOAD_ENABLED, enable).apply();
        return 0;
    }

    public List<String> getCameraRollUploadDirs() {
        return CloudStore.getList(mContext, KEY_CR_UPLOAD_DIRS);
    }

    /** Adds this device's camera folder (DCIM/Camera) to the upload dirs. */
    public int addCameraRollUploadDirs() {
        String camera = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").getAbsolutePath();
        return addToList(KEY_CR_UPLOAD_DIRS, camera);
    }

    public int removeCameraRollUploadDirs(List<String> dirs) {
        synchronized (CloudStore.LOCK) {
            List<String> list = CloudStore.getList(mContext, KEY_CR_UPLOAD_DIRS);
            list.removeAll(dirs);
            CloudStore.putList(mContext, KEY_CR_UPLOAD_DIRS, list);
        }
        return 0;
    }

    public List<String> getCameraRollLowResDownloadDirs() {
        return CloudStore.getList(mContext, KEY_CR_LOWRES_DIRS);
    }

    /** maxPhotos: how many low-resolution photos the dir keeps. */
    public int addCameraRollDownloadLowResDir(String dir, int maxPhotos) {
        prefs().edit().putInt(KEY_CR_LOWRES_MAX, maxPhotos).apply();
        return addToList(KEY_CR_LOWRES_DIRS, dir);
    }

    public int removeCameraRollDownloadLowResDir(String dir) {
        return removeFromList(KEY_CR_LOWRES_DIRS, dir);
    }

    public List<String> getCameraRollFullResDownloadDirs() {
        return CloudStore.getList(mContext, KEY_CR_FULLRES_DIRS);
    }

    public int removeCameraRollDownloadFullResDir(String dir) {
        return removeFromList(KEY_CR_FULLRES_DIRS, dir);
    }

    private int addToList(String key, String value) {
        synchronized (CloudStore.LOCK) {
            List<String> list = CloudStore.getList(mContext, key);
            if (!list.contains(value)) {
                list.add(value);
                CloudStore.putList(mContext, key, list);
            }
        }
        return 0;
    }

    private int removeFromList(String key, String value) {
        synchronized (CloudStore.LOCK) {
            List<String> list = CloudStore.getList(mContext, key);
            list.remove(value);
            CloudStore.putList(mContext, key, list);
        }
        return 0;
    }

    // ---- sync settings ----

    public int updateAllSyncSettings(boolean backgroundData, boolean autoSync,
            boolean mobileNetworkSync) {
        prefs().edit().putBoolean(KEY_SYNC_BACKGROUND_DATA, backgroundData)
                .putBoolean(KEY_SYNC_AUTO, autoSync)
                .putBoolean(KEY_SYNC_MOBILE_NETWORK, mobileNetworkSync).apply();
        return 0;
    }

    public int updateBackgroudDataSyncSettings(boolean backgroundData) {
        prefs().edit().putBoolean(KEY_SYNC_BACKGROUND_DATA, backgroundData).apply();
        return 0;
    }

    public int updateAutoSyncSettings(boolean autoSync) {
        prefs().edit().putBoolean(KEY_SYNC_AUTO, autoSync).apply();
        return 0;
    }

    public int updateMobileNetworkSyncSettings(boolean mobileNetworkSync) {
        prefs().edit().putBoolean(KEY_SYNC_MOBILE_NETWORK, mobileNetworkSync).apply();
        return 0;
    }

    /** Whether the active connection is a mobile one. */
    public int updateMobileNetworkState(boolean onMobileNetwork) {
        prefs().edit().putBoolean(KEY_ON_MOBILE_NETWORK, onMobileNetwork).apply();
        return 0;
    }

    public int updateUseMobileNetwork(boolean useMobileNetwork) {
        prefs().edit().putBoolean(KEY_USE_MOBILE_NETWORK, useMobileNetwork).apply();
        return 0;
    }

    /** Counts the reports that the device moved to another network. */
    public int reportDifferentNetwork() {
        synchronized (CloudStore.LOCK) {
            prefs().edit().putInt(KEY_DIFFERENT_NETWORK_REPORTS,
                    prefs().getInt(KEY_DIFFERENT_NETWORK_REPORTS, 0) + 1).apply();
        }
        return 0;
    }

    /** path null: the default (internal) location. */
    public int changeMmSyncLocation(String path, boolean moveData) {
        if (path == null) {
            prefs().edit().remove(KEY_MM_SYNC_LOCATION).apply();
        } else {
            prefs().edit().putString(KEY_MM_SYNC_LOCATION, path).apply();
        }
        return 0;
    }

    /** 1: no sync; the setting "power_mode", 2 when unset. */
    public int getPowerMode() {
        return prefs().getInt(CloudStore.KEY_POWER_MODE, 2);
    }

    // ---- reports, software update ----

    public DataAccessService getDataAccessService() {
        return new DataAccessService(mContext);
    }

    /** The help (FAQ) page: the app's own HelpFragment. */
    public Fragment getHelpFragment() {
        return new HelpFragment();
    }

    /** Records the CCD version the update server is told about; 0. */
    public int swUpdateSetCcdVersion(String guid, String version) {
        prefs().edit().putString(UpdateCatalogue.KEY_CCD_GUID, guid)
                .putString(UpdateCatalogue.KEY_CCD_VERSION, version).apply();
        return 0;
    }

    /**
     * Looks the guid up in the update catalogue. 0 with UpdateMask (0 none, 1 optional, 2
     * critical), LatestAppVersion and AppSize in out; UpdateCatalogue.ERROR_NOT_FOUND (-14325)
     * when the catalogue lists no package for the guid.
     */
    public int swUpdateCheck(String guid, String version, boolean clearCache, JSONObject out) {
        return UpdateCatalogue.check(mContext, guid, version, out);
    }

    /** A positive download handle, or a negative error. */
    public long swUpdateBeginDownload(String guid, String version) {
        return UpdateCatalogue.beginDownload(mContext, guid, version);
    }

    public int swUpdateGetDownloadProgress(long handle, JSONObject out) {
        return UpdateCatalogue.getDownloadProgress(handle, out);
    }

    public int swUpdateCancelDownload(long handle) {
        return UpdateCatalogue.cancelDownload(handle);
    }

    /** Closes the handle; a finished download is first copied to destPath unless it is empty. */
    public int swUpdateEndDownload(long handle, String destPath) {
        return UpdateCatalogue.endDownload(handle, destPath);
    }

    /**
     * Checks the catalogue entry of the activity's own package; returns its update mask (0 when
     * there is none), and with notify, tells the event listeners of an update
     * (onAppUpgradeStatusChange with the entry's guid).
     */
    public int checkAppUpdate(Activity activity, boolean notify) {
        final String guid = UpdateCatalogue.findGuid(mContext, activity.getPackageName());
        if (guid == null) {
            return 0;
        }
        JSONObject out = new JSONObject();
        int mask = 0;
        try {
            String installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            if (swUpdateCheck(guid, installed, false, out) == 0) {
                mask = out.getInt("UpdateMask");
            }
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.w(TAG, "checkAppUpdate: " + e);
        }
        if (mask != 0 && notify) {
            post(new Event() {
                @Override
                public void deliver(OnEventCallbackListener listener) throws RemoteException {
                    listener.onAppUpgradeStatusChange(guid);
                }
            });
        }
        return mask;
    }
}
