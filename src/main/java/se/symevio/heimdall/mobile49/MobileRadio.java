/*
 * Keeps one process-wide voice radio connection over an OkHttp WebSocket and runs push-to-talk on
 * top of it. open starts a session, and connect and lost reconnect with backoff. Every socket
 * callback is reposted to the main handler and dropped unless its epoch and socket are still
 * current, so state is only changed on the main thread. Text frames update the net list, activity
 * and transmit grants in the shared RadioGate, binary frames pass received PCM to
 * MobileRadioAudio, and begin and end send start, keepalive and stop control messages. Each change
 * ends in publish, which sends a snapshot to the event consumer and refreshes RadioService.
 */
package se.symevio.heimdall.mobile49;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileRadio {
    /**
     * Lazily created by get and shared for the whole process.
     */
    private static MobileRadio instance;

    final Handler main = new Handler(Looper.getMainLooper());
    final RadioGate gate = new RadioGate();
    /**
     * Optional listener for state, text and closed events; every use checks for null first.
     */
    Consumer<JSObject> event;

    private final Context context;
    private final MobileRadioAudio audio;
    /**
     * Redirects are off and no cookies are kept. There is a 10 second connect timeout, and
     * WebSocket pings go out every 20 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build();
    private WebSocket socket;
    private String id = "";
    private String token = "";
    private String selected = "";
    private String session = "";
    private JSONArray nets = new JSONArray();
    /**
     * Nets the server reports as active; cleared on every reconnect and pruned to the monitored
     * set when the net list changes.
     */
    private final Set<String> activity = new HashSet<>();
    /**
     * Set by a successful open and cleared only by close; reconnects and socket callbacks are
     * ignored while it is false.
     */
    private boolean wanted;
    private int retries;
    /**
     * Bumped by connect, lost and close; callbacks and delayed tasks capture it and do nothing
     * once it has moved on.
     */
    private int connectionEpoch;

    /**
     * Holds the application context, so the singleton keeps no Activity alive.
     */
    static synchronized MobileRadio get(Context context) {
        if (instance == null) instance = new MobileRadio(context.getApplicationContext());
        return instance;
    }

    private MobileRadio(Context context) {
        this.context = context;
        // The audio layer calls interrupt on focus loss or audio failure.
        this.audio = new MobileRadioAudio(context, main, this::interrupt);
    }

    boolean wanted() { return wanted; }
    String session() { return session; }
    String selected() { return selected; }

    /**
     * Round-trips through toString so callers get an independent copy; a parse failure yields an
     * empty array.
     */
    JSONArray networks() {
        try { return new JSONArray(nets.toString()); } catch (Exception e) { return new JSONArray(); }
    }

    void prepare() {
        // Throws when audio focus is refused; otherwise resumes.
        if (!audio.focus()) throw MobileHTTPPolicy.failure();
        resume();
    }

    void microphoneReady() {
        gate.microphoneReady = true;
        resume();
    }

    /**
     * Clears the interrupted flag, which would block connect and lost from reconnecting, and
     * reconnects a socket lost while it was set.
     */
    private void resume() {
        boolean interrupted = gate.interrupted;
        gate.interrupted = false;
        publish();
        if (interrupted && socket == null) connect();
    }

    void open(String nextId, String url, String nextToken) {
        if (
            !"wss://radio.example/voice/socket".equals(url)
            || nextId == null
            || nextId.isEmpty()
            || nextId.length() > 128
            || !MobileHTTPPolicy.token(nextToken)
        ) throw MobileHTTPPolicy.failure();
        // A second open during a live session may only rename the id and must carry the same
        // token; a different token throws and the session is unchanged.
        if (wanted) {
            if (!token.equals(nextToken)) throw MobileHTTPPolicy.failure();
            id = nextId;
            publish();
            return;
        }
        id = nextId;
        token = nextToken;
        // A fresh session id and a zero retry count for each new session.
        session = UUID.randomUUID().toString();
        wanted = true;
        retries = 0;
        connect();
    }

    private void connect() {
        // Also reached from delayed retries, so it rechecks that the session is still wanted and
        // not interrupted.
        if (!wanted || gate.interrupted) return;
        int epoch = ++connectionEpoch;
        // Resets connection state before the new socket exists, so a stale grant or activity never
        // survives a reconnect.
        gate.disconnected();
        audio.pause();
        activity.clear();
        publish();
        Request request = new Request.Builder()
            .url("wss://radio.example/voice/socket")
            .header("Origin", "https://radio.example")
            .build();
        socket = http.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                main.post(() -> {
                    // The first message on a new socket is auth with the stored token; a socket
                    // that is no longer current is cancelled instead.
                    if (current(epoch, ws)) control(new JSObject().put("type", "auth").put("token", token));
                    else ws.cancel();
                });
            }
            @Override public void onMessage(WebSocket ws, String text) {
                main.post(() -> { if (current(epoch, ws)) receive(text); });
            }
            @Override public void onMessage(WebSocket ws, ByteString bytes) {
                // 1154 equals the largest well-formed binary message (a 512-byte header plus 642).
                // The check runs on the socket thread before copying, and anything larger
                // interrupts the session.
                if (bytes.size() > 1154) {
                    main.post(() -> { if (current(epoch, ws)) interrupt(); });
                    return;
                }
                byte[] data = bytes.toByteArray();
                main.post(() -> { if (current(epoch, ws)) receive(data); });
            }
            @Override public void onFailure(WebSocket ws, Throwable error, Response response) {
                main.post(() -> {
                    if (!current(epoch, ws)) return;
                    // 401 or 403 ends the session for good; any other failure goes through lost
                    // and is retried.
                    if (response != null && (response.code() == 401 || response.code() == 403)) close();
                    else lost();
                });
            }
            // Answers the server close handshake; onClosed then triggers a reconnect if the socket
            // is still current.
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                main.post(() -> { if (current(epoch, ws)) lost(); });
            }
        });
        // Watchdog: if no ready message has set connected within 10 seconds, the attempt is
        // treated as lost.
        main.postDelayed(() -> { if (wanted && epoch == connectionEpoch && !gate.connected) lost(); }, 10000);
    }

    /**
     * True only for callbacks from the socket of the latest attempt in a wanted session.
     */
    private boolean current(int epoch, WebSocket ws) { return wanted && epoch == connectionEpoch && socket == ws; }

    private void lost() {
        // The epoch bump cancels pending retries, keepalives and grant timers tied to the old
        // socket.
        connectionEpoch++;
        if (socket != null) socket.cancel();
        socket = null;
        gate.disconnected();
        audio.pause();
        activity.clear();
        publish();
        if (!wanted || gate.interrupted) return;
        int epoch = connectionEpoch;
        // Exponential backoff: retries 0, 1, 2 give 1, 2 and 4 seconds; from retries 5 on, 1000 <<
        // 5 = 32000 is capped to 30000 ms.
        long wait = Math.min(30000, 1000L << Math.min(retries++, 5));
        // Skipped if close or another lost changes the epoch first.
        main.postDelayed(() -> { if (epoch == connectionEpoch) connect(); }, wait);
    }

    private void receive(String text) {
        try {
            // Every failure in this method, including malformed JSON or a missing field, ends in
            // interrupt.
            if (text.length() > 65536) throw MobileHTTPPolicy.failure();
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            // ready and nets both replace the whole net table. ready must not announce a sample
            // rate other than 16000 when it gives one, and it marks the connection live.
            if (type.equals("ready") || type.equals("nets")) {
                if (type.equals("ready")
                    && message.optInt("sampleRate", 16000) != 16000
                ) throw MobileHTTPPolicy.failure();
                JSONArray rows = message.getJSONArray("nets");
                if (rows.length() > 128) throw MobileHTTPPolicy.failure();
                JSONArray next = new JSONArray();
                Set<String> monitor = new HashSet<>();
                Set<String> talk = new HashSet<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String net = row.getString("net_id");
                    JSONArray rights = row.getJSONArray("permissions");
                    // Nets with an empty id or more than 128 UTF-8 bytes are skipped silently.
                    if (net.isEmpty() || net.getBytes(StandardCharsets.UTF_8).length > 128) continue;
                    boolean send = false;
                    boolean listen = false;
                    for (int j = 0; j < rights.length(); j++) {
                        send |= rights.getString(j).equals("talk");
                        listen |= rights.getString(j).equals("monitor");
                    }
                    // Rows with neither right are dropped. Any listed net is monitorable, and talk
                    // rights are reported as monitor plus talk.
                    if (!send && !listen) continue;
                    monitor.add(net);
                    if (send) talk.add(net);
                    next.put(new JSObject().put("net_id", net).put("name", row.optString("name", net)).put(
                        "permissions",
                        new JSONArray(send
                            ? Arrays.asList("monitor", "talk")
                            : Collections.singletonList("monitor"))
                    ));
                }
                gate.monitor.clear();
                gate.monitor.addAll(monitor);
                gate.talk.clear();
                gate.talk.addAll(talk);
                nets = next;
                // Keeps activity and mute state only for nets still monitored.
                activity.retainAll(monitor);
                gate.muted.retainAll(monitor);
                audio.flushPlayback();
                // A pending or running transmission on a net that lost talk rights is ended.
                if (!gate.pending.isEmpty() && !talk.contains(gate.pending)) end();
                // If the selection lost talk rights, it falls back to whichever talk net the
                // HashSet yields first, or empty when none remain.
                if (!talk.contains(selected)) selected = talk.isEmpty() ? "" : talk.iterator().next();
                if (type.equals("ready")) {
                    gate.connected = true;
                    // Backoff restarts only after a full ready, not when a socket merely opens.
                    retries = 0;
                }
            } else if (type.equals("activity")) {
                String net = message.getString("net");
                // Activity for nets outside the monitored set is ignored.
                if (gate.monitor.contains(net)) {
                    if (message.optBoolean("active")) activity.add(net);
                    else activity.remove(net);
                }
            } else if (type.equals("started")) {
                long grant = message.getLong("generation");
                String net = message.getString("net");
                // A repeated grant for the running transmission is ignored entirely.
                if (gate.granted == grant && gate.pending.equals(net)) return;
                // When the gate refuses the grant, a stop for that generation is sent back to the
                // server.
                if (gate.grant(net, grant)) {
                    try {
                        audio.capture(pcm -> {
                            byte[] packet = gate.packet(pcm, grant);
                            // Frames are dropped when the gate returns no packet, the socket is
                            // gone or more than 5152 bytes are already queued.
                            if (packet != null && socket != null && socket.queueSize() <= 5152) {
                                socket.send(ByteString.of(packet));
                            }
                        });
                    } catch (Exception e) {
                        // A microphone that cannot start interrupts the whole session.
                        interrupt();
                        return;
                    }
                    // Hard cap of 55 seconds per granted transmission, cancelled by a reconnect or
                    // a new grant.
                    int epoch = connectionEpoch;
                    main.postDelayed(() -> {
                        if (epoch == connectionEpoch && gate.granted == grant) end();
                    }, 55000);
                } else {
                    control(new JSObject().put("type", "stop").put("generation", grant));
                }
            } else if (type.equals("stopped") || type.equals("denied")) {
                // Without a generation field the current one is assumed, so a bare stopped or
                // denied always ends the local transmission.
                if (message.optLong("generation", gate.generation) == gate.generation) end();
            } else if (type.equals("push_prepare")) {
                // Only acted on for nets the gate allows receiving on.
                if (gate.canReceive(message.optString("net"))) prepare();
            } else if (type.equals("error")) {
                close();
                // close has already published state and sent the closed event, so the final
                // publish and text event are skipped.
                return;
            }
            publish();
            if (event == null) return;
            // Each accepted text message is forwarded raw after the state update.
            event.accept(new JSObject().put("id", id).put("kind", "text").put("data", text));
        } catch (Exception e) {
            interrupt();
        }
    }

    /**
     * Malformed binary messages are dropped silently, without interrupting.
     */
    private void receive(byte[] bytes) {
        try {
            if (bytes.length < 644) return;
            // Two-byte little-endian header length, a JSON header, then 640 bytes of PCM.
            int length = (bytes[0] & 255) | ((bytes[1] & 255) << 8);
            // Example: a header length of 100 requires a message of exactly 742 bytes: 2 length
            // bytes, 100 header bytes and 640 PCM bytes.
            if (
                length <= 0
                || length > 512
                || bytes.length != length + 642
            ) return;
            JSONObject metadata = new JSONObject(new String(bytes, 2, length, StandardCharsets.UTF_8));
            String net = metadata.getString("net");
            // Playback gets only the PCM slice after the header.
            if (gate.canReceive(net)) audio.receive(net, Arrays.copyOfRange(bytes, length + 2, bytes.length));
        } catch (Exception ignored) {
        }
    }

    void begin(String net, String owner) {
        // gate.press returns the generation that ties start, keepalive and stop together.
        long generation = gate.press(net, owner);
        if (gate.backgroundRadio) selected = net;
        audio.flushPlayback();
        control(new JSObject().put("type", "start").put("net", net).put("generation", generation));
        publish();
        int epoch = connectionEpoch;
        // Repeats every 200 ms until the generation changes or the connection is replaced.
        Runnable keepalive = new Runnable() {
            @Override public void run() {
                if (epoch != connectionEpoch || gate.generation != generation) return;
                control(new JSObject().put("type", "keepalive").put("generation", generation));
                main.postDelayed(this, 200);
            }
        };
        main.postDelayed(keepalive, 200);
        // If no started grant arrives within 3 seconds, the request is abandoned through end.
        main.postDelayed(() -> { if (epoch == connectionEpoch && gate.generation == generation && gate.granted == 0) end(); }, 3000);
    }

    void end() {
        // Releases the gate first; a positive result means there was a generation to tell the
        // server about.
        long ended = gate.release();
        audio.stopCapture();
        if (ended > 0) control(new JSObject().put("type", "stop").put("generation", ended));
        publish();
    }

    void endOwner(String owner) { if (gate.ownedBy(owner)) end(); }

    /**
     * Losing the foreground always ends any transmission.
     */
    void setForeground(boolean value) {
        gate.foreground = value;
        if (!value) end();
        publish();
    }

    void join(String net) {
        // Joining needs a ready connection, a ready microphone, talk rights on the net and the
        // foreground.
        if (!gate.connected || !gate.microphoneReady || !gate.talk.contains(net) || !gate.foreground) throw MobileHTTPPolicy.failure();
        selected = net;
        gate.backgroundRadio = true;
        publish();
    }

    void leave() { end(); gate.backgroundRadio = false; publish(); }

    void select(String net) {
        // The selection cannot change while a transmission is pending or running.
        if (!gate.pending.isEmpty() || !gate.talk.contains(net)) throw MobileHTTPPolicy.failure();
        selected = net;
        publish();
    }

    void muted(JSONArray values) {
        // Replaces the whole mute set; unmonitored nets are ignored and playback is flushed so the
        // change takes effect at once.
        gate.muted.clear();
        for (int i = 0; i < values.length(); i++) {
            String net = values.optString(i);
            if (gate.monitor.contains(net)) gate.muted.add(net);
        }
        audio.flushPlayback();
        publish();
    }

    void interrupt() {
        // Without a wanted session only audio stops. Otherwise interrupted is set, which blocks
        // reconnects until prepare or microphoneReady clears it and reconnects.
        if (!wanted) {
            audio.pause();
            return;
        }
        end();
        gate.interrupted = true;
        gate.microphoneReady = false;
        audio.pause();
        publish();
    }

    void close() {
        // The id is kept for the closed event and cleared only after it, so publish still reports
        // it.
        String old = id;
        end();
        wanted = false;
        // The epoch bump stops all pending callbacks, retries and timers before the socket is
        // cancelled.
        connectionEpoch++;
        if (socket != null) socket.cancel();
        socket = null;
        token = "";
        gate.disconnected();
        gate.backgroundRadio = false;
        gate.microphoneReady = false;
        gate.interrupted = false;
        gate.muted.clear();
        audio.close();
        nets = new JSONArray();
        activity.clear();
        session = "";
        publish();
        context.stopService(new Intent(context, RadioService.class));
        if (event != null) event.accept(new JSObject().put("id", old).put("kind", "closed").put("clean", true));
        id = "";
    }

    /**
     * A wanted session is fully closed when the service goes away; otherwise only the microphone
     * state and audio are reset.
     */
    void serviceGone() {
        if (!wanted) {
            gate.microphoneReady = false;
            audio.close();
            publish();
        } else close();
    }

    /**
     * Control messages are dropped silently when no socket exists.
     */
    private void control(JSObject value) { if (socket != null) socket.send(value.toString()); }

    /**
     * A pending net is reported as transmitting once a grant is held, and as pending before that.
     */
    JSObject snapshot() {
        return new JSObject()
            .put("id", id)
            .put("connected", gate.connected)
            .put("wanted", wanted)
            .put("paused", false)
            .put("interrupted", gate.interrupted)
            .put("nativeManaged", gate.backgroundRadio)
            .put("microphoneReady", gate.microphoneReady)
            .put("nets", networks())
            .put("muted", new JSONArray(gate.muted))
            .put("activity", new JSONArray(activity))
            .put("transmittingNet", gate.granted > 0 ? gate.pending : "")
            .put("pendingNet", gate.granted == 0 ? gate.pending : "")
            .put("awaitingPush", false)
            .put("pushSupported", false)
            .put("ptt", new JSObject()
                .put("available", true)
                .put("joined", gate.backgroundRadio)
                .put("selectedNet", selected)
                .put("joining", false)
                .put("message", "Använd radionotisen för att öppna håll-in-knappar med låst skärm. Ingen pushväckning efter avslutad process ingår."));
    }

    /**
     * Also refreshes RadioService, so every state change reaches its notification.
     */
    void publish() {
        if (event != null) event.accept(new JSObject().put("id", id).put("kind", "state").put("state", snapshot()));
        RadioService.refresh(context);
    }
}
