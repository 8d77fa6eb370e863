/*
 * Checks that a 2xx upload response echoes the sent fix: the schema tag, the client timestamp and
 * both coordinates must match.
 */
package se.symevio.heimdall.mobile49;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PresenceReceipt {
    static boolean matches(PresenceQueue.Pending p, String ts, int status, byte[] body) {
        // Bodies over 64 KiB are refused before parsing. A malformed body or a missing "entry"
        // object reaches the catch and returns false.
        if (status < 200 || status >= 300 || body.length > 65536) return false;
        try {
            JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject e = root.getJSONObject("entry");
            Object lat = e.opt("lat"), lon = e.opt("lon");
            // The coordinates are compared with exact double equality, so the server must return
            // the same values that were sent.
            return lat instanceof Number && lon instanceof Number && root.optString("schema").equals("maps.presence.v2") && ts.equals(e.opt("client_ts"))
                    && ((Number) lat).doubleValue() == p.fix.lat && ((Number) lon).doubleValue() == p.fix.lon;
        } catch (Exception ignored) { return false; }
    }
}
