/*
 * The person at another radio (not app code): a second member of the stand-in voice server,
 * connected with another account's token. It prints every message it gets and every frame it
 * hears, and talks on a net for a number of frames of a 220 Hz tone at real-time pace.
 */
package se.symevio.heimdall.stubs;

import com.getcapacitor.JSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public final class RadioMember implements AutoCloseable {
    private final WebSocket socket;
    private final BlockingQueue<JSONObject> texts = new LinkedBlockingQueue<>();
    private long generation;
    /** Frames heard, for whoever wants to count them. */
    public volatile int heard;

    public RadioMember(String token, Consumer<JSONObject> out) {
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://radio.example/voice/socket").build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                webSocket.send(new JSObject().put("type", "auth").put("token", token).toString());
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    texts.add(message);
                    out.accept(new JSObject().put("member", message));
                } catch (Exception ignored) { }
            }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                int length = (bytes.getByte(0) & 255) | ((bytes.getByte(1) & 255) << 8);
                heard++;
                out.accept(new JSObject().put("member", new JSObject().put("heard", bytes.substring(2, 2 + length).utf8())
                    .put("bytes", bytes.size() - 2 - length)));
            }
        });
    }

    /** Waits for the next message of this type, or returns null after the timeout. */
    public JSONObject await(String type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (JSONObject message; (message = texts.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (type.equals(message.optString("type"))) return message;
        }
        return null;
    }

    /** Talks on a net for frames of 20 ms in a thread of its own; the host keeps the app running meanwhile. */
    public Thread talk(String net, int frames) {
        Thread talker = new Thread(() -> {
            try {
                long ticket = ++generation;
                texts.clear();
                socket.send(new JSObject().put("type", "start").put("net", net).put("generation", ticket).toString());
                if (await("started", 2000) == null) return;
                long start = System.nanoTime();
                for (int frame = 0; frame < frames; frame++) {
                    ByteBuffer packet = ByteBuffer.allocate(644).order(ByteOrder.LITTLE_ENDIAN).putInt((int) ticket);
                    for (int i = 0; i < 320; i++) packet.putShort((short) (6000 * Math.sin(2 * Math.PI * 220 * (frame * 320 + i) / 16000.0)));
                    socket.send(ByteString.of(packet.array()));
                    if (frame % 10 == 0) socket.send(new JSObject().put("type", "keepalive").put("generation", ticket).toString());
                    long wait = start + (frame + 1) * 20_000_000L - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
                socket.send(new JSObject().put("type", "stop").put("generation", ticket).toString());
            } catch (InterruptedException ignored) { }
        }, "radio-member");
        talker.start();
        return talker;
    }

    @Override public void close() { socket.close(1000, null); }
}
