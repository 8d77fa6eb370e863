/*
 * Stand-in for the voice radio server (not app code): wss://radio.example/voice/socket, served by
 * InstanceServer. It speaks the protocol that MobileRadio shows and does a radio server's work for
 * every member connected: auth against the accounts file, one talker per net at a time (start,
 * keepalive, stop, released after a second without keepalive), activity to the other members
 * monitoring the net, and the talker's 640-byte PCM frames relayed to them.
 */
package se.symevio.heimdall.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import com.getcapacitor.JSObject;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RadioServer implements AutoCloseable {
    private final InstanceServer instance;
    private final Set<Member> members = ConcurrentHashMap.newKeySet();
    /** The member talking on each net. */
    private final Map<String, Member> talkers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();

    RadioServer(InstanceServer instance) {
        this.instance = instance;
        watchdog.scheduleAtFixedRate(this::expire, 100, 100, TimeUnit.MILLISECONDS);
    }

    MockResponse upgrade() { return new MockResponse().withWebSocketUpgrade(new Member()); }

    /** Drops every member's socket, as a restarting server would. */
    public void drop() { for (Member member : members) member.socket.close(1001, "restart"); }

    private final class Member extends WebSocketListener {
        WebSocket socket;
        JSONObject account;
        final Set<String> monitor = ConcurrentHashMap.newKeySet();
        final Set<String> talk = ConcurrentHashMap.newKeySet();
        /** The net this member talks on, the granted generation and its last keepalive. */
        volatile String net;
        volatile long generation;
        volatile long keepalive;

        @Override public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            members.add(this);
        }

        @Override public synchronized void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                if (account == null) {
                    account = type.equals("auth") ? instance.account("Bearer " + message.optString("token")) : null;
                    if (account == null) {
                        send(this, new JSObject().put("type", "error").put("message", "unauthorized"));
                        webSocket.close(1008, "unauthorized");
                        return;
                    }
                    JSONArray nets = account.getJSONArray("nets");
                    for (int i = 0; i < nets.length(); i++) {
                        JSONArray rights = nets.getJSONObject(i).getJSONArray("permissions");
                        for (int j = 0; j < rights.length(); j++) {
                            if (rights.getString(j).equals("monitor")) monitor.add(nets.getJSONObject(i).getString("net_id"));
                            if (rights.getString(j).equals("talk")) talk.add(nets.getJSONObject(i).getString("net_id"));
                        }
                    }
                    send(this, new JSObject().put("type", "ready").put("sampleRate", 16000).put("nets", nets));
                } else if (type.equals("start")) {
                    String requested = message.getString("net");
                    long ticket = message.getLong("generation");
                    if (net == null && talk.contains(requested) && talkers.putIfAbsent(requested, this) == null) {
                        net = requested;
                        generation = ticket;
                        keepalive = System.currentTimeMillis();
                        send(this, new JSObject().put("type", "started").put("net", requested).put("generation", ticket));
                        activity(this, requested, true);
                    } else {
                        send(this, new JSObject().put("type", "denied").put("generation", ticket));
                    }
                } else if (type.equals("keepalive")) {
                    if (net != null && message.optLong("generation") == generation) keepalive = System.currentTimeMillis();
                } else if (type.equals("stop")) {
                    if (net != null && message.optLong("generation") == generation) release(this);
                }
            } catch (Exception error) {
                webSocket.close(1003, "malformed");
            }
        }

        /** A frame from the talker: 4-byte little-endian generation, then 640 bytes of PCM. */
        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
            String talking = net;
            if (talking == null || bytes.size() != 644) return;
            byte[] packet = bytes.toByteArray();
            if ((ByteBuffer.wrap(packet, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFF_FFFFL) != generation) return;
            byte[] header = new JSObject().put("net", talking).toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(2 + header.length + 640).order(ByteOrder.LITTLE_ENDIAN);
            frame.putShort((short) header.length).put(header).put(packet, 4, 640);
            for (Member member : members) {
                if (member != this && member.monitor.contains(talking)) member.socket.send(ByteString.of(frame.array()));
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, null); gone(); }
        @Override public void onClosed(WebSocket webSocket, int code, String reason) { gone(); }
        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) { gone(); }

        private void gone() {
            members.remove(this);
            release(this);
        }
    }

    private synchronized void release(Member member) {
        String net = member.net;
        if (net == null) return;
        member.net = null;
        talkers.remove(net, member);
        send(member, new JSObject().put("type", "stopped").put("generation", member.generation));
        activity(member, net, false);
    }

    private void activity(Member talker, String net, boolean active) {
        for (Member member : members) {
            if (member != talker && member.monitor.contains(net)) {
                send(member, new JSObject().put("type", "activity").put("net", net).put("active", active));
            }
        }
    }

    /** A talker without a keepalive for a second is released. */
    private void expire() {
        for (Member member : talkers.values()) {
            if (System.currentTimeMillis() - member.keepalive > 1000) release(member);
        }
    }

    private static void send(Member member, JSONObject message) {
        member.socket.send(message.toString());
    }

    @Override public void close() {
        watchdog.shutdownNow();
        for (Member member : members) member.socket.close(1001, "shutdown");
    }
}
