/*
 * Holds at most one outgoing location fix waiting for upload and paces the retries. Callers offer
 * fixes, poll due(now) for the fix to send, then report acknowledge or fail with that same Pending
 * object. The counters record the outcomes, and all times are milliseconds on the caller's clock.
 */
package se.symevio.heimdall.mobile49;

import java.util.UUID;

final class PresenceQueue {
    static final class Fix {
        final double lat, lon, accuracy; final long at; final Double heading;
        Fix(double la, double lo, double acc, long ms, Double h) {
            // Rejects non-finite coordinates, coordinates outside ±90/±180, and negative or
            // non-finite accuracy. A bad heading is not rejected; it is stored as null instead.
            if (!Double.isFinite(la) || !Double.isFinite(lo) || Math.abs(la) > 90 || Math.abs(lo) > 180 || !Double.isFinite(acc) || acc < 0) throw MobileHTTPPolicy.failure();
            lat = la; lon = lo; accuracy = acc; at = ms; heading = h != null && Double.isFinite(h) && h >= 0 && h < 360 ? h : null;
        }
    }
    static final class Pending {
        /**
         * Each Pending gets one random id, so every retry of the same fix reuses the same id.
         */
        final String id = UUID.randomUUID().toString();
        final Fix fix; Pending(Fix f) { fix = f; }
    }
    Pending pending; long nextAttempt; int consecutive, acknowledged, backgroundAcknowledged, expired, superseded, failures;
    long lastAcknowledgedAt; boolean issue, blocked;
    /**
     * Only a strictly newer fix replaces the pending one, so a duplicate or out-of-order fix is
     * ignored. A replaced fix counts as superseded.
     */
    void offer(Fix f) { if (pending != null && pending.fix.at >= f.at) return; if (pending != null) superseded++; pending = new Pending(f); }
    Pending due(long now) {
        if (blocked || pending == null) return null;
        // Fixes older than 30 s or more than 2 s in the future are dropped
        if (now - pending.fix.at > 30_000 || pending.fix.at - now > 2_000) { pending = null; expired++; return null; }
        return now >= nextAttempt ? pending : null;
    }
    /**
     * Clears pending only if it is still the fix that was sent, so a newer fix offered during the
     * upload survives. After success the next send waits 30 s.
     */
    void acknowledge(Pending sent, long now, boolean background) { if (pending == sent) pending = null; acknowledged++; if (background) backgroundAcknowledged++; lastAcknowledgedAt = now; consecutive = 0; issue = false; nextAttempt = now + 30_000; }
    void fail(Pending sent, long now, boolean permanent, boolean expire, double seconds) {
        failures++; consecutive = Math.min(6, consecutive + 1); blocked = permanent; issue = true; if (expire && pending == sent) pending = null;
        if (Double.isFinite(seconds) && seconds >= 0) { if (seconds > 3600) blocked = true; }
        else seconds = 0;
        // Exponential backoff capped at 60 s, or the server's retry delay capped at one hour
        nextAttempt = now + (long) (Math.max(Math.min(1 << consecutive, 60), Math.min(seconds, 3600)) * 1000.0);
    }
    /**
     * Drops only the pending fix; the counters, the backoff and the blocked flag are kept.
     */
    void stop() { pending = null; }
}
