package tech.velsavex.throttlerun;

import android.content.Context;

/**
 * Holds values the app keeps out of the web layer, such as the paired device record, in
 * app-private preferences. The pairing flow that writes the record is outside this code.
 */
final class RideSecureStorage {
    private static final String PREFS = "throttlerun_secure_storage";

    private RideSecureStorage() {}

    /** Returns the stored value, or null when nothing is stored under the key. */
    static String get(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
