/*
 * Persists, in a private preferences file, fingerprints of the credential and client source that
 * sharing was enabled with, plus a fixed instance value and a user-stopped flag. matches and
 * permitted let later code compare what it now holds against what was stored before resuming.
 * enable and clear rewrite the whole file with a synchronous commit and throw if the write fails.
 */
package se.symevio.heimdall.mobile49;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

final class PresenceResume {
    private final SharedPreferences preferences;
    PresenceResume(Context context) { preferences = context.getSharedPreferences("vidvyn-presence-consent", Context.MODE_PRIVATE); }
    /**
     * Only fingerprints are stored, never the raw credential or source.
     */
    private static String hash(String value) throws Exception { return MobileDocumentPolicy.fingerprint(value.getBytes(StandardCharsets.UTF_8)); }
    boolean stopped() { return preferences.getBoolean("userStopped", false); }
    /**
     * Requires both the credential and the client fingerprint to match. permitted below checks
     * only the credential. Both return false once the user has stopped sharing.
     */
    boolean matches(String credential, String source) throws Exception {
        return MobileHTTPPolicy.token(credential) && source != null && !source.isEmpty()
            && hash(credential).equals(preferences.getString("credential", ""))
            && hash(source).equals(preferences.getString("client", ""))
            && "https://instance.example".equals(preferences.getString("instance", "")) && !stopped();
    }
    boolean permitted(String credential) throws Exception {
        return MobileHTTPPolicy.token(credential)
            && hash(credential).equals(preferences.getString("credential", ""))
            && "https://instance.example".equals(preferences.getString("instance", "")) && !stopped();
    }
    void enable(String credential, String source) throws Exception {
        // clear() runs first, so old keys, including userStopped, are removed. Enabling therefore
        // also resets the stopped state.
        if (!MobileHTTPPolicy.token(credential) || source == null || source.isEmpty()
                || !preferences.edit().clear().putString("credential", hash(credential)).putString("client", hash(source))
                    .putString("instance", "https://instance.example").commit()) throw MobileHTTPPolicy.failure();
    }
    /**
     * Removes the fingerprints, so matches and permitted stay false until enable runs again. The
     * flag records whether the user chose to stop.
     */
    void clear(boolean stopped) {
        if (!preferences.edit().clear().putBoolean("userStopped", stopped).commit()) throw MobileHTTPPolicy.failure();
    }
}
