/*
 * Stand-in for the SDK's preference cache: keeps the values in the stand-in's shared state
 * (CloudStore's SharedPreferences).
 */
package com.galdador.aop.cache;

import android.content.Context;

import com.galdador.aop.serviceclient.CloudStore;

public final class PreferencesManager {

    private PreferencesManager() {
    }

    public static void putBoolean(Context context, String key, boolean value) {
        CloudStore.prefs(context).edit().putBoolean(key, value).apply();
    }
}
