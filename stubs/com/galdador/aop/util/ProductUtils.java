/*
 * Stand-in for the SDK's product-registration service: checks the account's password against
 * the sign-in stand-in (CloudStore) and keeps this device's registration in the shared state
 * ("product_registered", "product_register_retry", "product_registration",
 * "registration_app_installed").
 */
package com.galdador.aop.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galdador.aop.serviceclient.CloudStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductUtils {
    public static final int RESULT_OK = 0;
    /** The account is unknown to the sign-in service: register on the web instead. */
    public static final int RESULT_UNKNOWN_ACCOUNT = 1;
    public static final int RESULT_WRONG_PASSWORD = 3;
    public static final int RESULT_ALREADY_REGISTERED = 4;

    private static final String KEY_REGISTERED = "product_registered";
    private static final String KEY_REGISTER_RETRY = "product_register_retry";
    private static final String KEY_REGISTRATION = "product_registration";
    /** Setting: a separate registration app is on this device. */
    private static final String KEY_REGISTRATION_APP_INSTALLED = "registration_app_installed";

    private ProductUtils() {
    }

    public static boolean isDeviceRegistered(Context context) {
        return CloudStore.prefs(context).getBoolean(KEY_REGISTERED, false);
    }

    /** True after an attempt for an account the service could not check: it is to be done on the web. */
    public static boolean isDeviceRegisterRetry(Context context) {
        return CloudStore.prefs(context).getBoolean(KEY_REGISTER_RETRY, false);
    }

    public static boolean isAcerRegistrationExist(Context context) {
        return CloudStore.prefs(context).getBoolean(KEY_REGISTRATION_APP_INSTALLED, false);
    }

    /**
     * Registers this device to the account email. The owner's details and choices are kept with
     * the registration. Returns RESULT_OK, RESULT_WRONG_PASSWORD, RESULT_ALREADY_REGISTERED or
     * RESULT_UNKNOWN_ACCOUNT.
     */
    public static int registerDevice(Context context, String email, String password,
            String firstName, String lastName, String country, String phone,
            boolean agreePrivacyPolicy, boolean subscribeNews, boolean shareWithPartners) {
        SharedPreferences prefs = CloudStore.prefs(context);
        JSONObject account = CloudStore.findAccount(context, email);
        if (account == null) {
            prefs.edit().putBoolean(KEY_REGISTER_RETRY, true).apply();
            return RESULT_UNKNOWN_ACCOUNT;
        }
        if (!CloudStore.checkPassword(account, password)) {
            return RESULT_WRONG_PASSWORD;
        }
        if (isDeviceRegistered(context)) {
            return RESULT_ALREADY_REGISTERED;
        }
        JSONObject registration = new JSONObject();
        try {
            registration.put("email", account.optString("email"));
            registration.put("model", Build.MODEL);
            registration.put("firstName", firstName);
            registration.put("lastName", lastName);
            registration.put("country", country);
            registration.put("phone", phone);
            registration.put("agreePrivacyPolicy", agreePrivacyPolicy);
            registration.put("subscribeNews", subscribeNews);
            registration.put("shareWithPartners", shareWithPartners);
            registration.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putBoolean(KEY_REGISTERED, true).putBoolean(KEY_REGISTER_RETRY, false)
                .putString(KEY_REGISTRATION, registration.toString()).apply();
        return RESULT_OK;
    }
}
