/*
 * Runs a location-presence session that sends device fixes and navigation changes to an ingest
 * server, gated by a recent token verification. A token must pass verify, then configure, then
 * start before fixes flow. After that, accept and update feed pump, which sends one request at a
 * time and picks up the next step when each reply settles. HTTP replies are posted to the main
 * Handler. The generation and identityEpoch counters let pause make late start, verify and
 * recovery callbacks drop out.
 */
package se.symevio.heimdall.mobile49;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

final class MobilePresence {
    private static final String INGEST_ORIGIN = MobileHTTPPolicy.BASE;
    private static final String VERIFY_URL = MobileHTTPPolicy.BASE + "/client/me";

    /**
     * Shared instance created lazily by get; the constructor taking an HTTP client builds an
     * instance outside it.
     */
    private static MobilePresence instance;

    final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final MobileHTTPClient http;
    private final PresenceResume resume;
    /**
     * Replaced on configure and clear, so delivery counters and pending fixes never carry over
     * between sessions.
     */
    private PresenceQueue queue = new PresenceQueue();
    private String token = "";
    private String verifiedDigest = "";
    private String session = "";
    private boolean active;
    private boolean starting;
    private boolean busy;
    private boolean foreground = true;
    private boolean userStopped;
    private boolean issue;
    private boolean journeySet;
    /**
     * Bumped by start and pause; a start or recovery callback compares its captured value to tell
     * whether a pause happened meanwhile.
     */
    private int generation;
    /**
     * Bumped by every verify, pause and clear, so only the reply to the latest verification is
     * accepted.
     */
    private int identityEpoch;
    private long verifiedUntil;
    private PresenceJourney journey;
    private JSObject identity;
    private Runnable wake;
    private Runnable recovery;
    /**
     * Navigation changes waiting for pump, capped at 16 by update; each callback gets exactly one
     * result, false if a pause drains the queue.
     */
    private final ArrayDeque<Change> changes = new ArrayDeque<>();
    /**
     * Callbacks from pause calls made while a request was in flight; settle runs them with that
     * request's outcome.
     */
    private final ArrayList<Consumer<Boolean>> draining = new ArrayList<>();

    private interface Reply { void done(int status, byte[] body, Map<String, String> headers); }
    private static final class Change {
        final PresenceJourney journey; final Consumer<Boolean> done;
        Change(PresenceJourney value, Consumer<Boolean> callback) { journey = value; done = callback; }
    }

    static synchronized MobilePresence get(Context value) {
        // Stores the application context rather than the caller's, so the single instance does not
        // hold a shorter-lived context.
        if (instance == null) instance = new MobilePresence(value.getApplicationContext());
        return instance;
    }
    MobilePresence(Context value, MobileHTTPClient client) { context = value; http = client; resume = new PresenceResume(value); userStopped = resume.stopped(); }
    private MobilePresence(Context value) { this(value, new MobileHTTPClient()); }
    boolean active() { return active || starting; }
    String session() { return session; }
    void foreground(boolean value) { foreground = value; }

    private static String digest(String value) throws Exception {
        // Only this Base64 SHA-256 of the token is kept as the verification marker; configure and
        // start recompute it to check they got the verified token.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
    void verify(String origin, String savedToken, Consumer<JSObject> callback) {
        // Invalidating the previous verification first means a rejected or failed call leaves
        // configure and start locked until a later verify succeeds.
        final int epoch = ++identityEpoch; verifiedDigest = ""; verifiedUntil = 0;
        if (!MobileHTTPPolicy.token(savedToken) || !VERIFY_URL.equals(origin)) { callback.accept(null); return; }
        try {
            Map<String, String> headers = new LinkedHashMap<>(); headers.put("Authorization", "Bearer " + savedToken); headers.put("Accept", "application/json");
            http.start(UUID.randomUUID().toString(), origin, "GET", headers, null, new MobileHTTPClient.Result() {
                public void success(int status, Map<String, String> replyHeaders, byte[] body) { main.post(() -> {
                    try {
                        // A newer verification or a pause supersedes this reply.
                        if (epoch != identityEpoch || status != 200 || body.length > 65536) throw MobileHTTPPolicy.failure();
                        JSONObject value = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        Object rawClient = value.get("client_id"), rawRole = value.get("role");
                        if (!(rawClient instanceof String) || !(rawRole instanceof String)) throw MobileHTTPPolicy.failure();
                        String clientId = (String) rawClient, role = (String) rawRole;
                        // A reply is refused if either field is empty or too long, if
                        // auth_disabled is true, or if the role is one of the four listed roles.
                        if (clientId.isEmpty() || clientId.length() > 256 || role.isEmpty() || role.length() > 128 || value.optBoolean("auth_disabled") || Arrays.asList("rpas", "usv", "ugv", "sensor").contains(role)) throw MobileHTTPPolicy.failure();
                        JSObject result = new JSObject().put("client_id", clientId).put("role", role).put("auth_disabled", false);
                        for (String key : Arrays.asList("callsign", "unit_id")) if (value.opt(key) instanceof String) result.put(key, value.getString(key));
                        // Verification holds for 60 seconds of elapsed realtime, which ignores
                        // wall-clock changes; configure and start must run inside that window.
                        identity = result; verifiedDigest = digest(savedToken); verifiedUntil = SystemClock.elapsedRealtime() + 60000; callback.accept(result);
                    } catch (Exception ex) { callback.accept(null); }
                }); }
                public void failure() { main.post(() -> callback.accept(null)); }
            }, null);
        } catch (Exception ex) { callback.accept(null); }
    }

    void configure(String origin, String value) throws Exception {
        // Only when idle, for the ingest origin, inside the verification window, and with the same
        // token that was verified.
        if (active || starting || busy || !INGEST_ORIGIN.equals(origin) ||
                verifiedUntil < SystemClock.elapsedRealtime() || !digest(value).equals(verifiedDigest) ||
                identity == null) throw MobileHTTPPolicy.failure();
        // Each configure starts a fresh session id and clears any navigation state and the
        // user-stopped flag.
        token = value; queue = new PresenceQueue(); userStopped = false; issue = false; journey = null; journeySet = false; session = UUID.randomUUID().toString();
    }
    void start(Consumer<Boolean> callback) {
        try {
            if (token.isEmpty() || busy || active || starting || verifiedUntil < SystemClock.elapsedRealtime() || !digest(token).equals(verifiedDigest)) throw MobileHTTPPolicy.failure();
            starting = true; int start = ++generation;
            String startingSession = session;
            PresenceService.ensure(context, ok -> {
                // A pause bumps generation and clears starting, so this late result is rejected;
                // the service is stopped only if no new session has begun since.
                if (start != generation || !starting) {
                    if (session.equals(startingSession)) context.stopService(new Intent(context, PresenceService.class));
                    callback.accept(false); return;
                }
                starting = false; active = ok; issue = !ok;
                // If saving resume data fails, the running service is torn down through stop and
                // the caller sees false.
                if (ok) try { resume.enable(token, identity.getString("client_id")); } catch (Exception ex) { stop(stopped -> callback.accept(false)); return; }
                callback.accept(ok);
            });
        } catch (Exception ex) { callback.accept(false); }
    }
    void stop(Consumer<Boolean> callback) {
        // The resume record is cleared before pausing; if that throws the pause still happens but
        // the caller is told false.
        try { resume.clear(userStopped); } catch (Exception ex) { pause(stopped -> callback.accept(false)); return; }
        pause(callback);
    }
    void prepare(Consumer<Boolean> callback) { pause(callback); }
    private void pause(Consumer<Boolean> callback) {
        // Clearing the verification forces a new verify before any later configure or start.
        active = false; starting = false; generation++; identityEpoch++; verifiedDigest = ""; verifiedUntil = 0;
        if (recovery != null) main.removeCallbacks(recovery); recovery = null; if (wake != null) main.removeCallbacks(wake); wake = null;
        // Queued navigation changes are failed rather than kept, so each waiting caller is
        // answered.
        queue.stop(); while (!changes.isEmpty()) changes.remove().done.accept(false); context.stopService(new Intent(context, PresenceService.class));
        // An in-flight request finishes first; the callback runs once it settles.
        if (busy) draining.add(callback); else callback.accept(true);
    }
    void clear() {
        // Throws while running or while a request is in flight; stop first.
        if (active || starting || busy) throw MobileHTTPPolicy.failure();
        resume.clear(userStopped);
        token = ""; verifiedDigest = ""; verifiedUntil = 0; identity = null; identityEpoch++; journey = null; journeySet = false;
        queue = new PresenceQueue(); session = "";
    }

    void accept(Location location) {
        if (!active) return; try {
            // Age in milliseconds from the monotonic clock; a fix taken 2,500,000,000 ns ago gives
            // 2500, and its wall-clock time becomes now minus 2500 ms.
            long age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000;
            // Drops fixes that are over 30 seconds old, dated after now, or missing an accuracy
            // value.
            if (age < 0 || age > 30000 || !location.hasAccuracy()) return;
            queue.offer(new PresenceQueue.Fix(location.getLatitude(), location.getLongitude(), location.getAccuracy(), System.currentTimeMillis() - age, location.hasBearing() ? Double.valueOf(location.getBearing()) : null)); pump();
        } catch (Exception ex) {}
    }
    /**
     * The queue is marked blocked before pausing, and issue stays set for state to report.
     */
    void failed() { active = false; starting = false; issue = true; queue.blocked = true; pause(ok -> {}); }

    boolean beginRecovery() {
        try {
            String saved = new MobileCredentials(context).read(); if (!resume.permitted(saved)) return false;
            // Marks the session as starting in the background with a new session id; recover must
            // follow while starting is still true.
            starting = true; foreground = false; session = UUID.randomUUID().toString(); return true;
        } catch (Exception ex) { return false; }
    }
    void recover(Consumer<Boolean> callback) {
        final int epoch = generation; try {
            final String saved = new MobileCredentials(context).read();
            if (!starting || !resume.permitted(saved)) { callback.accept(false); return; }
            verify(VERIFY_URL, saved, value -> {
                // A pause between these calls changes generation or clears starting, and the
                // callback is then dropped without an answer.
                if (epoch != generation || !starting) return;
                try {
                    // Permission is checked again because the stored credential can change while
                    // verification is pending.
                    if (!resume.permitted(new MobileCredentials(context).read())) { callback.accept(false); return; }
                    // Verification failed: retry later.
                    if (value == null) { issue = true; recovery = () -> recover(callback); main.postDelayed(recovery, 30000); return; }
                    if (!resume.matches(saved, value.getString("client_id"))) { resume.clear(false); callback.accept(false); return; }
                    // configure refuses while starting and replaces the session id, so starting is
                    // cleared before it and the id from beginRecovery is put back so notification
                    // stops still match.
                    starting = false; String recoveredSession = session; configure(INGEST_ORIGIN, saved); session = recoveredSession;
                    active = true; callback.accept(true);
                } catch (Exception ex) { callback.accept(false); }
            });
        } catch (Exception ex) { callback.accept(false); }
    }
    void update(JSONObject value, Consumer<Boolean> callback) {
        // A null value asks pump to clear navigation on the server.
        if (!active || changes.size() >= 16) { callback.accept(false); return; }
        try { changes.add(new Change(value == null ? null : new PresenceJourney(value), callback)); pump(); }
        catch (Exception ex) { callback.accept(false); }
    }
    private Map<String, String> headers() { Map<String, String> headers = new LinkedHashMap<>(); headers.put("Authorization", "Bearer " + token); headers.put("Content-Type", "application/json"); return headers; }
    private void pump() {
        if (!active || busy || token.isEmpty()) return;
        if (!changes.isEmpty()) {
            // Changes go before fixes; a non-null journey is only stored and sent with later
            // fixes, so it succeeds at once.
            Change change = changes.remove(); journey = change.journey; journeySet = true;
            if (journey != null) { change.done.accept(true); pump(); return; }
            send(INGEST_ORIGIN + "/presence/navigation", new JSObject().put("navigation", JSONObject.NULL), headers(), (status, body, replyHeaders) -> {
                boolean ok = status >= 200 && status < 300; change.done.accept(ok); settle(ok);
            }); return;
        }
        // With nothing due, schedule arms a timer for the next attempt instead.
        long now = System.currentTimeMillis(); PresenceQueue.Pending pending = queue.due(now); if (pending == null) { schedule(); return; }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String clientTime = format.format(new Date(pending.fix.at));
            JSObject payload = new JSObject().put("lat", pending.fix.lat).put("lon", pending.fix.lon).put("accuracy_m", pending.fix.accuracy)
                    .put("client_ts", clientTime).put("heading", pending.fix.heading == null ? JSONObject.NULL : pending.fix.heading);
            // navigation is left out until a change has been applied; after a clearing change it
            // is sent as explicit null.
            if (journeySet) payload.put("navigation", journey == null ? JSONObject.NULL : journey.payload(pending.fix, now));
            // The phase is captured at send time, so the acknowledgement counts the phase the fix
            // was sent in.
            boolean background = !foreground;
            Map<String, String> headers = headers(); headers.put("Idempotency-Key", pending.id); headers.put("X-Heimdall-App-Phase", background ? "background" : "foreground");
            send(INGEST_ORIGIN + "/presence", payload, headers, (status, body, replyHeaders) -> {
                boolean acknowledged = PresenceReceipt.matches(pending, clientTime, status, body);
                if (acknowledged) queue.acknowledge(pending, System.currentTimeMillis(), background);
                else { double retry = 0; for (Map.Entry<String, String> value : replyHeaders.entrySet()) if (value.getKey().equalsIgnoreCase("Retry-After")) try { retry = Double.parseDouble(value.getValue()); } catch (Exception ex) {} queue.fail(pending, System.currentTimeMillis(), status != 0 && status != 409 && status != 429 && status < 500, status == 409, retry); }
                settle(acknowledged);
            });
        } catch (Exception ex) { issue = true; queue.blocked = true; }
    }
    private void send(String url, JSONObject body, Map<String, String> headers, Reply reply) {
        // busy blocks pump and configure until the reply is posted back; it is cleared before
        // reply runs so the reply can start the next request.
        busy = true; try {
            http.start(UUID.randomUUID().toString(), url, "POST", headers, body.toString().getBytes(StandardCharsets.UTF_8), new MobileHTTPClient.Result() {
                public void success(int status, Map<String, String> replyHeaders, byte[] accepted) { main.post(() -> { busy = false; reply.done(status, accepted, replyHeaders); }); }
                public void failure() { main.post(() -> { busy = false; reply.done(0, new byte[0], Collections.emptyMap()); }); }
            }, null);
        } catch (Exception ex) { busy = false; reply.done(0, new byte[0], Collections.emptyMap()); }
    }
    /**
     * The pending callbacks are copied and cleared before any runs, so a callback that pauses
     * again queues for the next settle instead of this one.
     */
    private void settle(boolean result) { ArrayList<Consumer<Boolean>> callbacks = new ArrayList<>(draining); draining.clear(); for (Consumer<Boolean> callback : callbacks) callback.accept(result); pump(); }
    /**
     * The delay is never below 100 ms; a next attempt 40 ms away still waits 100 ms.
     */
    private void schedule() { if (wake != null) main.removeCallbacks(wake); wake = null; if (active && queue.pending != null && !queue.blocked) { wake = this::pump; main.postDelayed(wake, Math.max(100, queue.nextAttempt - System.currentTimeMillis())); } }

    void stopFromNotification(String value) {
        // Only the current session's notification can stop it; userStopped is set before stop so
        // the resume record is cleared with that flag.
        if (!session.equals(value) || !active()) return; userStopped = true;
        stop(ok -> {
            if (!ok) { issue = true; return; }
            // The withdraw call posts the verified identity object as its body and runs only if
            // credentials are still present after the pause.
            if (!token.isEmpty() && identity != null) send(INGEST_ORIGIN + "/presence/withdraw", identity, headers(), (status, body, replyHeaders) -> {
                issue = status < 200 || status >= 300; settle(!issue);
                // Credentials are erased only if settle did not start another request.
                if (!busy) { token = ""; verifiedDigest = ""; verifiedUntil = 0; identity = null; journey = null; session = ""; identityEpoch++; }
                userStopped = true;
            });
        });
    }
    JSObject state() {
        // The delivery issue flag merges the queue's own flag with the session's;
        // lastAcknowledgedAt is null until the first acknowledgement.
        return new JSObject().put("active", active).put("starting", starting).put("userStopped", userStopped).put("issue", issue)
            .put("delivery", new JSObject().put("acknowledged", queue.acknowledged).put("backgroundAcknowledged", queue.backgroundAcknowledged)
                .put("pending", queue.pending != null).put("blocked", queue.blocked).put("issue", queue.issue || issue)
                .put("failures", queue.failures).put("lastAcknowledgedAt", queue.lastAcknowledgedAt > 0 ? queue.lastAcknowledgedAt : JSONObject.NULL));
    }
}
