/*
 * Runs HTTP calls on OkHttp for the web side, after checking each one with MobileHTTPPolicy. Calls
 * are tracked by caller id in entries, with at most 32 live at once. An id is removed exactly
 * once, so each call reports one outcome only. Plain calls collect the reply up to MAX_REPLY and
 * hand it to Result. Streams forward "open", then "data" chunks, then "end" or "error" to Events.
 * Redirects, cookies, caching and connection retries are turned off on the shared client.
 */
package se.symevio.heimdall.mobile49;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class MobileHTTPClient {
    interface Result {
        void success(int status, Map<String, String> headers, byte[] body);
        void failure();
    }

    interface Events {
        void send(String event, byte[] text);
    }

    /**
     * Keeps the stream flag so cancelStreams can cancel event streams and leave plain requests
     * running.
     */
    private static final class Entry {
        final Call call;
        final boolean stream;
        Entry(Call call, boolean stream) {
            this.call = call;
            this.stream = stream;
        }
    }

    private final OkHttpClient http;
    /**
     * Written by start and removed from OkHttp callback threads, which is why it is a concurrent
     * map.
     */
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    MobileHTTPClient(OkHttpClient.Builder builder) {
        http = builder
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .cache(null)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();
    }

    MobileHTTPClient() { this(new OkHttpClient.Builder()); }

    /**
     * Synchronized so the size check, the duplicate-id check and the put cannot interleave with
     * another start. Policy failures and a 33rd or duplicate id throw to the caller before
     * anything is sent.
     */
    synchronized void start(
        String id,
        String url,
        String method,
        Map<String, String> headers,
        byte[] body,
        Result result,
        Events events
    ) {
        boolean stream = events != null;
        URI checked = MobileHTTPPolicy.url(url, stream);
        MobileHTTPPolicy.request(id, method, headers, body, stream, checked);
        // The request uses the string form of the checked URI, so what was validated is what gets
        // sent.
        url = checked.toString();
        if (entries.size() >= 32 || entries.containsKey(id)) {
            throw MobileHTTPPolicy.failure();
        }
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        RequestBody payload = body == null
            ? null
            : RequestBody.create(body, null);
        // OkHttp refuses these methods without a body, so a missing body becomes an empty one.
        if (
            payload == null &&
            Arrays.asList("POST", "PUT", "PATCH").contains(method)
        ) {
            payload = RequestBody.create(new byte[0], null);
        }
        builder.method(method, payload);
        // For example, GET /api/external-events returns 80, which gives an 80-second limit on the
        // whole call and raises the read timeout from 60 to 75 seconds. Other plain calls get 20
        // seconds; streams get 0, meaning no limit on the whole call.
        int totalTimeout = MobileHTTPPolicy.totalTimeout(checked, method, stream);
        OkHttpClient client = totalTimeout == 80
            ? http.newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
            : http;
        Call call = client.newCall(builder.build());
        if (totalTimeout > 0) call.timeout().timeout(totalTimeout, TimeUnit.SECONDS);
        Entry entry = new Entry(call, stream);
        entries.put(id, entry);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call ignored, IOException error) { finish(false); }
            @Override public void onResponse(Call ignored, Response response) {
                try (Response ignoredResponse = response) {
                    // A call cancelled through cancel or close is sent to the error path, even
                    // when a response has already arrived.
                    if (call.isCanceled()) throw new IOException();
                    ResponseBody responseBody = response.body();
                    if (stream) {
                        // A stream counts as opened only on status 200 with a text/event-stream
                        // content type; anything else reports "error" and never sends "open".
                        String type = response.header("Content-Type", "")
                            .toLowerCase(Locale.ROOT);
                        if (
                            response.code() != 200 ||
                            !type.startsWith("text/event-stream") ||
                            responseBody == null
                        ) throw new IOException();
                        events.send("open", null);
                        try (InputStream input = responseBody.byteStream()) {
                            byte[] buffer = new byte[32 * 1024];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                if (call.isCanceled()) throw new IOException();
                                // Each chunk is copied because the 32 KiB buffer is reused on the
                                // next read.
                                events.send(
                                    "data", Arrays.copyOf(buffer, count)
                                );
                            }
                        }
                        finish(true);
                        return;
                    }
                    // A declared length over the limit fails at once. An unknown length of -1
                    // passes here and is limited while reading below.
                    if (
                        responseBody != null &&
                        responseBody.contentLength() > MobileHTTPPolicy.MAX_REPLY
                    ) throw new IOException();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (responseBody != null) {
                        try (InputStream input = responseBody.byteStream()) {
                            byte[] buffer = new byte[32 * 1024];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                if (
                                    call.isCanceled() ||
                                    bytes.size() + count > MobileHTTPPolicy.MAX_REPLY
                                ) throw new IOException();
                                bytes.write(buffer, 0, count);
                            }
                        }
                    }
                    // Set-Cookie and Set-Cookie2 are dropped, and only one value is kept for each
                    // header name.
                    Map<String, String> responseHeaders = new LinkedHashMap<>();
                    for (String name : response.headers().names()) {
                        if (
                            !name.equalsIgnoreCase("set-cookie") &&
                            !name.equalsIgnoreCase("set-cookie2")
                        ) responseHeaders.put(name, response.header(name));
                    }
                    // Only the first caller to remove the entry reports. If a cancel or failure
                    // has already removed it, the response is thrown away.
                    if (entries.remove(id, entry)) {
                        result.success(
                            response.code(), responseHeaders, bytes.toByteArray()
                        );
                    }
                } catch (Exception error) {
                    finish(false);
                }
            }
            // Reports a stream's end or error, or a plain call's failure, once; a later call for
            // the same entry does nothing.
            private void finish(boolean ended) {
                if (!entries.remove(id, entry)) return;
                if (events != null) events.send(ended ? "end" : "error", null);
                else result.failure();
            }
        });
    }

    /**
     * Cancelling only triggers OkHttp's failure or isCanceled paths, which then remove the entry;
     * an unknown id does nothing.
     */
    void cancel(String id) {
        Entry entry = entries.get(id);
        if (entry != null) entry.call.cancel();
    }

    void cancelStreams() {
        entries.forEach((id, entry) -> {
            if (entry.stream) entry.call.cancel();
        });
    }

    void close() {
        entries.values().forEach(entry -> entry.call.cancel());
    }
}
