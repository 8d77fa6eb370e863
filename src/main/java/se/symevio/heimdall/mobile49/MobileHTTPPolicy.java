/*
 * Holds the static rules that every request must pass: scheme, host and port, URL shape, method,
 * body size, header names and values, and timeouts. Each check throws failure(), which carries one
 * fixed message. MobileHTTPClient and MobileDocumentPolicy call url and request before doing
 * anything with a target. token is the shared format check for credentials.
 */
package se.symevio.heimdall.mobile49;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class MobileHTTPPolicy {
    static final String BASE = "https://mobile.example";
    static final String CREDENTIAL_BINDING = "https://binding.example:7443";
    static final int MAX_BODY = 8 * 1024 * 1024;
    static final int MAX_REPLY = 16 * 1024 * 1024;

    /**
     * Header names are compared in lowercase; anything not in this set is refused unless the
     * operation-history exception below applies.
     */
    private static final Set<String> HEADERS = set(
        "authorization", "x-api-key", "content-type", "accept", "idempotency-key",
        "if-match", "if-none-match", "range", "last-event-id",
        "x-heimdall-operation", "x-heimdall-map-read-profile",
        "x-heimdall-map-counties", "x-heimdall-document-client",
        "x-http-method-override",
        "x-heimdall-app-phase"
    );

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Needs https on the fixed host and port 443, written out or left implicit. User info,
     * fragments, and encoded slashes or backslashes are refused. The path must already be
     * normalized, so "/a/../b" fails because it normalizes to "/b". Streams are further limited to
     * two paths. Any parse error or other exception also ends in failure().
     */
    static URI url(String value, boolean stream) {
        try {
            URI url = new URI(value);
            String path = url.getRawPath().toLowerCase(Locale.ROOT);
            if (
                !"https".equals(url.getScheme()) ||
                !"mobile.example".equals(url.getHost()) ||
                (url.getPort() != -1 && url.getPort() != 443) ||
                url.getRawUserInfo() != null ||
                url.getRawFragment() != null ||
                path.contains("%2f") ||
                path.contains("%5c") ||
                !url.normalize().equals(url) ||
                (stream && !set("/overlay/stream", "/events/stream").contains(url.getPath()))
            ) throw new IllegalArgumentException();
            return url;
        } catch (Exception ignored) {
            throw failure();
        }
    }

    static void request(
        String id,
        String method,
        Map<String, String> headers,
        byte[] body,
        boolean stream
    ) {
        request(id, method, headers, body, stream, null);
    }

    /**
     * The id must be 1 to 128 characters. Bodies are capped at MAX_BODY, and GET, HEAD and stream
     * requests may not have a body. Streams must use GET. Each header value must be non-null, at
     * most 2048 characters and free of CR or LF.
     */
    static void request(
        String id,
        String method,
        Map<String, String> headers,
        byte[] body,
        boolean stream,
        URI target
    ) {
        if (
            id == null ||
            id.isEmpty() ||
            id.length() > 128 ||
            !set("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS").contains(method) ||
            (body != null && body.length > MAX_BODY) ||
            (stream && (!"GET".equals(method) || body != null)) ||
            (set("GET", "HEAD").contains(method) && body != null)
        ) throw failure();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String value = header.getValue();
            // The workspace user header is only allowed on plain GET reads of a single operation history entry.
            boolean history = header.getKey().equalsIgnoreCase("x-workspace-user") &&
                "GET".equals(method) &&
                !stream &&
                target != null &&
                target.getRawPath().matches("/api/operation-history/[^/%]+") &&
                target.getPath().equals(target.getRawPath());
            if (
                (
                    !HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT)) &&
                    !history
                ) ||
                value == null ||
                value.length() > 2048 ||
                value.contains("\r") ||
                value.contains("\n")
            ) throw failure();
        }
    }

    /**
     * Returns seconds for the whole call: 0 for streams, meaning no limit, 80 for GET
     * /api/external-events and 20 otherwise. MobileHTTPClient uses 80 as the signal to raise the
     * read timeout.
     */
    static int totalTimeout(URI url, String method, boolean stream) {
        if (stream) return 0;
        return "GET".equals(method) && "/api/external-events".equals(url.getPath()) ? 80 : 20;
    }

    /**
     * Accepts 32 to 512 printable ASCII characters with no spaces; null or any control or
     * non-ASCII character fails.
     */
    static boolean token(String value) {
        return value != null && value.matches("[\\x21-\\x7e]{32,512}");
    }

    static IllegalArgumentException failure() {
        return new IllegalArgumentException("Anropet till vald Heimdall-instans kunde inte slutföras.");
    }
}
