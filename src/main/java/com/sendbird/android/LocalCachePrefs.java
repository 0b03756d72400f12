/*
 * Reads and writes a private SharedPreferences file, chat_local_cache. It looks the file up anew
 * on every call through the application context that SendBird.init stores, so init must run before
 * any call here. A missing key reads as the given default, which is false for booleans and 0 for
 * getLong(key).
 */
package com.sendbird.android;

import android.content.Context;
import android.content.SharedPreferences;

final class LocalCachePrefs {
    private static final String NAME = "chat_local_cache";

    private LocalCachePrefs() {}

    private static SharedPreferences prefs() {
        return SendBird.getInstance().getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    static String getString(String key) {
        return prefs().getString(key, "");
    }

    static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    static long getLong(String key) {
        return getLong(key, 0L);
    }

    static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    static void clearAll() {
        // Removes every key of this one preferences file; other preference files are untouched.
        prefs().edit().clear().apply();
    }
}
