/*
 * Stand-in for the Heimdall instance (not app code): https://mobile.example and
 * wss://radio.example on 127.0.0.1:443, reached through stubs/hosts and the build's trust store.
 * It knows the accounts in stubs/resources/accounts.json and does the instance's real work for
 * them: the identity lookup, a small in-memory document store under /api/, the presence feed and
 * the event streams that report each change; /voice/socket is handed to RadioServer. HTTPS,
 * HTTP/2 and WebSocket plumbing is okhttp's mockwebserver.
 */
package se.symevio.heimdall.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.getcapacitor.JSObject;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InstanceServer implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    private final JSONArray accounts;
    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    /** Kept presence entries by client id, and the answers kept by client and idempotency key. */
    private final Map<String, JSONObject> presence = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> idempotent = new ConcurrentHashMap<>();
    private final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
    public final RadioServer radio;

    private static final class Document {
        final byte[] body;
        final String type;
        Document(byte[] body, String type) { this.body = body; this.type = type; }
    }

    public InstanceServer() throws Exception {
        try (InputStream input = InstanceServer.class.getResourceAsStream("/accounts.json");
             Scanner scanner = new Scanner(input, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            accounts = new JSONObject(scanner.next()).getJSONArray("accounts");
        }
        radio = new RadioServer(this);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(input, "heimdall".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "heimdall".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    return InstanceServer.this.dispatch(request);
                } catch (Exception error) {
                    return reply(400, null);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** The presence entry kept for a client, or null. */
    public JSONObject presence(String client) { return presence.get(client); }

    /** The account whose token the Authorization header carries, or null. */
    JSONObject account(String authorization) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (("Bearer " + account.getString("token")).equals(authorization)) return account;
        }
        return null;
    }

    private MockResponse dispatch(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if (path.equals("/voice/socket")) return radio.upgrade();
        JSONObject account = account(request.getHeader("Authorization"));
        if (account == null) return reply(401, new JSObject().put("error", "unauthorized"));
        String client = account.getString("client_id");
        if (path.equals("/client/me") && method.equals("GET")) {
            JSONObject identity = new JSObject();
            for (String key : new String[]{"client_id", "role", "callsign", "unit_id"}) if (account.has(key)) identity.put(key, account.getString(key));
            return reply(200, identity);
        }
        if ((path.equals("/events/stream") || path.equals("/overlay/stream")) && method.equals("GET")) return stream();
        if (path.startsWith("/presence") && method.equals("POST")) return presence(path, client, request);
        if (path.startsWith("/api/")) return document(path, method, request);
        return notFound();
    }

    private MockResponse document(String path, String method, RecordedRequest request) throws Exception {
        Document kept = documents.get(path);
        switch (method) {
            case "GET":
            case "HEAD":
                if (kept == null) return notFound();
                MockResponse found = cookie(new MockResponse().setResponseCode(200)).setHeader("Content-Type", kept.type);
                return method.equals("GET") ? found.setBody(new Buffer().write(kept.body)) : found.setHeader("Content-Length", kept.body.length);
            case "PUT":
            case "POST":
                String type = request.getHeader("Content-Type");
                documents.put(path, new Document(request.getBody().readByteArray(), type == null ? "application/octet-stream" : type));
                publish("document", new JSObject().put("path", path).put("method", method));
                return reply(kept == null ? 201 : 200, new JSObject().put("path", path));
            case "DELETE":
                if (documents.remove(path) == null) return notFound();
                publish("document", new JSObject().put("path", path).put("method", method));
                return cookie(new MockResponse().setResponseCode(204));
            case "OPTIONS":
                return cookie(new MockResponse().setResponseCode(204)).setHeader("Allow", "GET, HEAD, PUT, POST, DELETE, OPTIONS");
            default:
                return reply(405, new JSObject().put("error", "method not allowed"));
        }
    }

    private MockResponse presence(String path, String client, RecordedRequest request) throws Exception {
        if (path.equals("/presence/withdraw")) {
            presence.remove(client);
            JSONObject withdrawn = new JSObject().put("client_id", client).put("withdrawn", true);
            publish("presence", withdrawn);
            return reply(200, withdrawn);
        }
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        if (path.equals("/presence/navigation")) {
            if (!body.has("navigation") || !body.isNull("navigation")) return reply(400, new JSObject().put("error", "navigation"));
            JSONObject entry = presence.get(client);
            JSONObject cleared = new JSObject().put("client_id", client).put("navigation", JSONObject.NULL);
            if (entry != null) entry.put("navigation", JSONObject.NULL);
            publish("presence", entry != null ? entry : cleared);
            return reply(200, cleared);
        }
        if (!path.equals("/presence")) return notFound();
        String key = client + " " + request.getHeader("Idempotency-Key");
        JSONObject already = idempotent.get(key);
        if (already != null) return reply(201, already);
        Object lat = body.opt("lat"), lon = body.opt("lon"), accuracy = body.opt("accuracy_m"), heading = body.opt("heading");
        Object navigation = body.has("navigation") ? body.get("navigation") : JSONObject.NULL;
        if (!(lat instanceof Number) || Math.abs(((Number) lat).doubleValue()) > 90
            || !(lon instanceof Number) || Math.abs(((Number) lon).doubleValue()) > 180
            || !(accuracy instanceof Number) || ((Number) accuracy).doubleValue() < 0
            || !(body.opt("client_ts") instanceof String)
            || !(heading instanceof Number || JSONObject.NULL.equals(heading))
            || !(navigation instanceof JSONObject || JSONObject.NULL.equals(navigation))
            || request.getHeader("Idempotency-Key") == null) return reply(400, new JSObject().put("error", "malformed presence"));
        JSONObject entry = new JSObject().put("client_id", client).put("lat", lat).put("lon", lon)
            .put("accuracy_m", accuracy).put("client_ts", body.getString("client_ts")).put("heading", heading)
            .put("navigation", navigation).put("phase", String.valueOf(request.getHeader("X-Heimdall-App-Phase")));
        JSONObject answer = new JSObject().put("schema", "maps.presence.v2").put("entry", entry);
        presence.put(client, entry);
        idempotent.put(key, answer);
        publish("presence", entry);
        return reply(201, answer);
    }

    /** An event stream: every change from now on, until the client goes. */
    private MockResponse stream() {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        streams.add(queue);
        return cookie(new MockResponse().setResponseCode(200)).setHeader("Content-Type", "text/event-stream")
            .removeHeader("Content-Length").setBody((request, stream) -> {
                try (BufferedSink sink = Okio.buffer(stream.getSink())) {
                    while (stream.isOpen()) {
                        String event = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (event == null) continue;
                        sink.writeUtf8(event);
                        sink.flush();
                    }
                } catch (Exception ignored) {
                    // The client went away.
                } finally {
                    streams.remove(queue);
                }
            });
    }

    private void publish(String event, JSONObject data) {
        for (BlockingQueue<String> queue : streams) queue.add("event: " + event + "\ndata: " + data + "\n\n");
    }

    private static MockResponse notFound() { return reply(404, new JSObject().put("error", "not found")); }

    private static MockResponse reply(int status, JSONObject body) {
        MockResponse response = cookie(new MockResponse().setResponseCode(status));
        return body == null ? response : response.setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** Every reply sets a cookie, which the app must drop. */
    private static MockResponse cookie(MockResponse response) {
        return response.addHeader("Set-Cookie", "heimdall_session=stand-in; Secure; HttpOnly");
    }

    @Override public void close() throws Exception {
        radio.close();
        server.shutdown();
    }
}
