/*
 * Stand-in for the cloud behind the SDK (sign-in service, device links, per-device sync state):
 * one shared state in the app's private SharedPreferences file "ccd_standin", so every
 * CcdiClient, AccountApi, ProductUtils, SDK screen and service of the app sees the same signed-in
 * user, this device, settings and datasets. No real authentication. The keys are listed in
 * README.md ("Stand-ins (stubs/)").
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.galdador.aop.service.callback.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CloudStore {
    public static final String PREFS_NAME = "ccd_standin";

    /** JSON object: lower-case e-mail address -> account (see README). */
    public static final String KEY_ACCOUNTS = "accounts";
    public static final String KEY_NEXT_USER_ID = "next_user_id";
    /** User id of the signed-in account, absent when nobody is signed in. */
    public static final String KEY_SESSION_USER_ID = "session_user_id";
    /** This device's id, assigned at its first sign-in. */
    public static final String KEY_DEVICE_ID = "device_id";
    /** Setting: new accounts wait for the activation mail (emailStatus 1) while it is true. */
    public static final String KEY_EMAIL_VALIDATION_REQUIRED = "email_validation_required";
    public static final String KEY_POWER_MODE = "power_mode";

    public static final String ACTION_LOGOUT_START = "com.galdador.aop.action.LOGOUT_START";
    public static final String ACTION_LOGOUT_FINISH = "com.galdador.aop.action.LOGOUT_FINISH";
    public static final String EXTRA_LOGOUT_REASON_CODE = "com.galdador.aop.extra.LOGOUT_REASON_CODE";
    public static final String EXTRA_LOGOUT_PACKAGE_NAME = "com.galdador.aop.extra.LOGOUT_PACKAGE_NAME";
    /** LOGOUT_START reason of a sign-out the user asked for; the app keeps its account then. */
    public static final int LOGOUT_REASON_USER = 1;

    /** Every compound read-modify-write of the state holds this lock. */
    static final Object LOCK = new Object();

    private CloudStore() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    private static JSONObject accounts(Context context) {
        try {
            return new JSONObject(prefs(context).getString(KEY_ACCOUNTS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String emailKey(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    public static JSONObject findAccount(Context context, String email) {
        return accounts(context).optJSONObject(emailKey(email));
    }

    public static JSONObject findAccountById(Context context, long userId) {
        JSONObject all = accounts(context);
        JSONArray names = all.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject account = all.optJSONObject(names.optString(i));
            if (account != null && account.optLong("userId") == userId) {
                return account;
            }
        }
        return null;
    }

    public static void saveAccount(Context context, JSONObject account) {
        synchronized (LOCK) {
            JSONObject all = accounts(context);
            try {
                all.put(emailKey(account.optString("email")), account);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            prefs(context).edit().putString(KEY_ACCOUNTS, all.toString()).apply();
        }
    }

    /** Stored instead of the password itself. */
    static String passwordHash(String email, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((emailKey(email) + ":" + password).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPassword(JSONObject account, String password) {
        return password != null && account.optString("password").equals(
                passwordHash(account.optString("email"), password));
    }

    /**
     * A pending account counts as activated once the "email validation required" setting is off
     * (the stand-in for following the activation mail's link).
     */
    static boolean isActivated(Context context, JSONObject account) {
        return account.optBoolean("activated")
                || !prefs(context).getBoolean(KEY_EMAIL_VALIDATION_REQUIRED, false);
    }

    /** Creates an account; returns 0, or the statusCode the sign-up service answers. */
    static int createAccount(Context context, String firstName, String lastName, String email,
            String password, String region, String language) {
        if (emailKey(email).length() == 0 || password == null || password.length() == 0) {
            return CcdiClient.ERROR_BAD_SIGN_UP_DATA;
        }
        synchronized (LOCK) {
            if (findAccount(context, email) != null) {
                return CcdiClient.ERROR_ACCOUNT_EXISTS;
            }
            SharedPreferences prefs = prefs(context);
            long userId = prefs.getLong(KEY_NEXT_USER_ID, 1);
            prefs.edit().putLong(KEY_NEXT_USER_ID, userId + 1).apply();
            JSONObject account = new JSONObject();
            try {
                account.put("userId", userId);
                account.put("email", email.trim());
                account.put("firstName", firstName);
                account.put("lastName", lastName);
                account.put("region", region);
                account.put("language", language);
                account.put("password", passwordHash(email, password));
                account.put("activated", !prefs.getBoolean(KEY_EMAIL_VALIDATION_REQUIRED, false));
                account.put("eulaAgreed", false);
                // the dataset every new account owns
                account.put("datasets", new JSONArray().put("clear.fi"));
                account.put("devices", new JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            saveAccount(context, account);
            return 0;
        }
    }

    /** Sign-in with address and password; see CcdiClient.login for the codes. */
    static int login(Context context, String email, String password, boolean eulaAgreed) {
        synchronized (LOCK) {
            JSONObject account = findAccount(context, email);
            if (account == null) {
                return CcdiClient.ERROR_ACCOUNT_NOT_EXIST;
            }
            if (!checkPassword(account, password)) {
                return CcdiClient.ERROR_WRONG_PASSWORD;
            }
            int result = checkActivatedAndEula(context, account, eulaAgreed);
            if (result == 0) {
                signIn(context, account);
            }
            return result;
        }
    }

    /** Single sign-on: the stored user on this device, still linked to it. */
    public static int ssoLogin(Context context, long userId, long deviceId) {
        synchronized (LOCK) {
            JSONObject account = findAccountById(context, userId);
            if (account == null) {
                return CcdiClient.ERROR_ACCOUNT_NOT_EXIST;
            }
            if (deviceId != getDeviceId(context)
                    || indexOfDevice(account.optJSONArray("devices"), deviceId) < 0) {
                return CcdiClient.ERROR_DEVICE_NOT_FOUND;
            }
            int result = checkActivatedAndEula(context, account, false);
            if (result == 0) {
                signIn(context, account);
            }
            return result;
        }
    }

    private static int checkActivatedAndEula(Context context, JSONObject account,
            boolean eulaAgreed) {
        if (!isActivated(context, account)) {
            return CcdiClient.ERROR_NOT_ACTIVATED;
        }
        if (!account.optBoolean("eulaAgreed") && !eulaAgreed) {
            return CcdiClient.ERROR_EULA_NOT_AGREED;
        }
        return 0;
    }

    /** Stores the session and makes this device a linked device of the account. */
    private static void signIn(Context context, JSONObject account) {
        SharedPreferences prefs = prefs(context);
        long deviceId = prefs.getLong(KEY_DEVICE_ID, 0);
        if (deviceId == 0) {
            SecureRandom random = new SecureRandom();
            while (deviceId <= 0) {
                deviceId = random.nextLong() >>> 1;
            }
            prefs.edit().putLong(KEY_DEVICE_ID, deviceId).apply();
        }
        try {
            account.put("activated", true);
            account.put("eulaAgreed", true);
            JSONArray devices = account.optJSONArray("devices");
            if (devices == null) {
                devices = new JSONArray();
                account.put("devices", devices);
            }
            if (indexOfDevice(devices, deviceId) < 0) {
                devices.put(new JSONObject()
                        .put("deviceId", deviceId)
                        .put("deviceName", Build.MODEL)
                        .put("mediaServer", false)
                        .put("personalCloudState", 2));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        saveAccount(context, account);
        prefs.edit().putLong(KEY_SESSION_USER_ID, account.optLong("userId")).apply();
    }

    static int indexOfDevice(JSONArray devices, long deviceId) {
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && device.optLong("deviceId") == deviceId) {
                return i;
            }
        }
        return -1;
    }

    public static long getDeviceId(Context context) {
        return prefs(context).getLong(KEY_DEVICE_ID, 0);
    }

    /**
     * The signed-in account, or null. A session whose account is gone or no longer lists this
     * device (an unlink of this device) ends here with reason 3.
     */
    public static JSONObject sessionAccount(Context context) {
        JSONObject account;
        synchronized (LOCK) {
            long userId = prefs(context).getLong(KEY_SESSION_USER_ID, 0);
            if (userId == 0) {
                return null;
            }
            account = findAccountById(context, userId);
            if (account != null && indexOfDevice(account.optJSONArray("devices"),
                    getDeviceId(context)) >= 0) {
                return account;
            }
            // Still under the lock, so that only the first check to find the session gone ends it.
            signOut(context, UserSession.REASON_DEVICE_UNLINKED);
            CcdiClient.postUserSessionChange(UserSession.REASON_DEVICE_UNLINKED);
        }
        return null;
    }

    /** Removes this device from the signed-in user's devices; false when nobody is signed in. */
    static boolean unlinkThisDevice(Context context) {
        synchronized (LOCK) {
            JSONObject account = sessionAccount(context);
            if (account == null) {
                return false;
            }
            JSONArray devices = account.optJSONArray("devices");
            devices.remove(indexOfDevice(devices, getDeviceId(context)));
            saveAccount(context, account);
            return true;
        }
    }

    /**
     * Ends the session. LOGOUT_START (with the reason) goes out only when a session ended;
     * LOGOUT_FINISH, naming this package, always.
     */
    public static void signOut(Context context, int reason) {
        boolean signedIn;
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            signedIn = prefs.contains(KEY_SESSION_USER_ID);
            prefs.edit().remove(KEY_SESSION_USER_ID).apply();
        }
        if (signedIn) {
            Intent start = new Intent(ACTION_LOGOUT_START);
            start.setPackage(context.getPackageName());
            start.putExtra(EXTRA_LOGOUT_REASON_CODE, reason);
            context.sendBroadcast(start);
        }
        Intent finish = new Intent(ACTION_LOGOUT_FINISH);
        finish.putExtra(EXTRA_LOGOUT_PACKAGE_NAME, context.getPackageName());
        context.sendBroadcast(finish);
    }

    static List<String> getList(Context context, String key) {
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return list;
    }

    static void putList(Context context, String key, List<String> list) {
        prefs(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }
}
