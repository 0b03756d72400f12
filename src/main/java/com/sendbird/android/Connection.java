/*
 * Keeps process-wide connection settings taken from the login response: onLogin replaces the whole
 * ConnectionConfig and the changelog base timestamp, and also saves that timestamp in
 * LocalCachePrefs. Before any login, readers see the defaults: last connection 0, back sync delay
 * 0, back sync call count 2 and base timestamp Long.MAX_VALUE.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

final class Connection {
    private static volatile ConnectionConfig connectionConfig = new ConnectionConfig(new JsonObject());
    private static volatile long changelogBaseTs = Long.MAX_VALUE;

    private Connection() {}

    static ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    static long getChangelogBaseTs() {
        return changelogBaseTs;
    }

    static void onLogin(JsonObject logi) {
        // Each login builds a fresh immutable config, so a reader holding the old reference keeps
        // a consistent set of all three values.
        connectionConfig = new ConnectionConfig(logi);
        changelogBaseTs = getLong(logi, "changelog_base_ts", Long.MAX_VALUE);
        LocalCachePrefs.putLong("KEY_CHANGELOG_BASE_TS", changelogBaseTs);
    }

    /**
     * A missing key, or a non-primitive value such as JSON null or an object, yields the default.
     */
    private static long getLong(JsonObject obj, String key, long defaultValue) {
        JsonElement value = obj.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsLong() : defaultValue;
    }

    static final class ConnectionConfig {
        private final long lastConnectedAt;
        private final long backSyncApiDelayMs;
        private final int backSyncApiCallCount;

        private ConnectionConfig(JsonObject logi) {
            lastConnectedAt = getLong(logi, "last_connected_at", 0L);
            backSyncApiDelayMs = getLong(logi, "back_sync_api_delay_ms", 0L);
            backSyncApiCallCount = (int) getLong(logi, "back_sync_api_call_count", 2L);
        }

        long getLastConnectedAt() {
            return lastConnectedAt;
        }

        long getBackSyncApiDelayMs() {
            return backSyncApiDelayMs;
        }

        int getBackSyncApiCallCount() {
            return backSyncApiCallCount;
        }
    }
}
