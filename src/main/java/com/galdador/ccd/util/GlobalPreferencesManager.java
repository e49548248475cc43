/*
 * Reads and writes typed settings as text rows through the ContentResolver at CONTENT_URI. Every
 * getter goes through query, which reads the value column of the first row whose key matches.
 * Every putter goes through put, which updates the row for the key, or inserts one when no row was
 * updated. The typed getters convert the text back and return the default when the key is missing
 * or the text does not parse.
 */
package com.galdador.ccd.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Settings shared by every component of the app, kept as key/value rows in the table of
 * provider.GlobalPreferencesProvider. Every value is stored as text; a boolean is "1" or "0", the
 * form the provider itself writes.
 */
public class GlobalPreferencesManager {
    /**
     * Every query, update, insert and delete in this class goes to this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.galdador.ccd.provider.globalpreferences");

    private static final String KEY = "key";
    private static final String VALUE = "value";
    /**
     * The key is passed in a one-element selection-args array, so it is bound as an argument and
     * not pasted into the selection text.
     */
    private static final String SELECTION_KEY = "key=?";

    /**
     * Returns the stored rows for key: null when there is none, otherwise a one-element array
     * holding the value, which may itself be null.
     */
    private static String[] query(Context context, String key) {
        String[] result = null;
        // Only the value column is requested, so getString(0) reads it.
        Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] { VALUE },
                SELECTION_KEY, new String[] { key }, null);
        if (c != null) {
            try {
                // Only the first matching row counts. Wrapping the value in an array tells a
                // stored null apart from a missing row.
                if (c.moveToFirst()) {
                    result = new String[] { c.getString(0) };
                }
            } finally {
                // The cursor is closed in finally, so it is released even when reading it throws.
                c.close();
            }
        }
        return result;
    }

    private static void put(Context context, String key, String value) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(VALUE, value);
        // update returns the number of rows it changed. Zero means the key is new, so the key
        // column is added and a row is inserted.
        if (resolver.update(CONTENT_URI, values, SELECTION_KEY, new String[] { key }) == 0) {
            values.put(KEY, key);
            resolver.insert(CONTENT_URI, values);
        }
    }

    public static boolean hasKey(Context context, String key) {
        return query(context, key) != null;
    }

    public static String getString(Context context, String key, String defValue) {
        String[] stored = query(context, key);
        // A key stored with a null value returns null, not defValue.
        return stored == null ? defValue : stored[0];
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        String value = getString(context, key, null);
        // Any text other than "1" reads as false. For example, "true" gives false.
        return value == null ? defValue : "1".equals(value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value ? "1" : "0");
    }

    public static int getInt(Context context, String key, int defValue) {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException, so
            // defValue is returned. The same happens for text such as "abc" or a number beyond the
            // int range.
            return Integer.parseInt(getString(context, key, null));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void putInt(Context context, String key, int value) {
        put(context, key, String.valueOf(value));
    }

    public static long getLong(Context context, String key, long defValue) {
        try {
            // Missing keys and text that does not parse as a long give defValue, the same way as
            // getInt.
            return Long.parseLong(getString(context, key, null));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void putLong(Context context, String key, long value) {
        put(context, key, String.valueOf(value));
    }

    public static void removeAllPreferences(Context context) {
        // A null selection and null arguments ask the provider to delete all of its rows at this
        // URI.
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }
}
