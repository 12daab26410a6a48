/*
 * Keeps JSON strings in one private SharedPreferences file: cached API responses under
 * "api:"-prefixed keys, plus a single outbox string. Writes use apply, so they are saved
 * asynchronously. Null input or any exception makes a method return without acting, or return a
 * fallback: null for the cache and "[]" for the outbox.
 */
package ru.brinevio.app;

import android.content.Context;

public class OfflineApiVault {
    public static final String VAULT_PREFS = "brinevio_api_vault_v1";

    public static void putCachedJson(Context context, String key, String json) {
        if (context == null || key == null || json == null) return;
        // Payloads longer than 350000 characters are dropped, so any value already stored under
        // that key is kept.
        if (json.length() > 350000) return;
        try {
            context.getSharedPreferences(VAULT_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("api:" + key, json)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    public static String getCachedJson(Context context, String key) {
        if (context == null || key == null) return null;
        try {
            return context.getSharedPreferences(VAULT_PREFS, Context.MODE_PRIVATE)
                    .getString("api:" + key, null);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static synchronized void saveOutboxJson(Context context, String json) {
        if (context == null || json == null) return;
        try {
            context.getSharedPreferences(VAULT_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("offline_outbox_json", json)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    public static String getOutboxJson(Context context) {
        try {
            // A null context, an outbox that was never saved and a read error all yield the empty
            // JSON array string.
            return context == null
                    ? "[]"
                    : context.getSharedPreferences(VAULT_PREFS, Context.MODE_PRIVATE)
                    .getString("offline_outbox_json", "[]");
        } catch (Exception ignored) {
            return "[]";
        }
    }
}
