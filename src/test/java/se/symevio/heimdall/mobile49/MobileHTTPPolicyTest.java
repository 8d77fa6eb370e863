/*
 * Checks MobileHTTPPolicy: which URLs may be fetched, which requests may be sent, and how timeouts
 * and tokens are judged. Both refused helpers catch only IllegalArgumentException, so a different
 * exception makes the test error instead of pass. Valid requests use the five-argument request,
 * and refusals go through the six-argument form with an optional target URI.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class MobileHTTPPolicyTest {
    private static void refusedURL(String url, boolean stream) {
        try {
            MobileHTTPPolicy.url(url, stream);
            fail(url);
        } catch (IllegalArgumentException expected) { }
    }

    private static void refused(String method, Map<String, String> headers, byte[] body, boolean stream, String target) {
        try {
            // The target URI is null unless a case depends on it, as the workspace user header
            // does.
            MobileHTTPPolicy.request("id", method, headers, body, stream, target == null ? null : URI.create(target));
            fail(method + " " + headers);
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void urlsMustBeTheInstanceOverHttps() {
        // Accepted: the instance host over https, with or without the explicit default port 443
        // and a query, and a stream URL only when stream is set.
        MobileHTTPPolicy.url("https://mobile.example/api/a", false);
        MobileHTTPPolicy.url("https://mobile.example:443/api/a?x=1", false);
        MobileHTTPPolicy.url("https://mobile.example/events/stream", true);
        // Refused in turn: plain http, another host, another port, user info, a fragment, an
        // encoded slash, an encoded backslash, a dot-dot segment, and text that is no URL.
        for (String url : new String[]{
            "http://mobile.example/api/a", "https://other.example/api/a", "https://mobile.example:8443/api/a",
            "https://user@mobile.example/api/a", "https://mobile.example/api/a#x", "https://mobile.example/api/a%2Fb",
            "https://mobile.example/api/a%5cb", "https://mobile.example/api/../b", "not a url"}) refusedURL(url, false);
        // The same API URL that passes as a plain request is refused as a stream, so stream mode
        // does not accept every URL that plain mode does.
        refusedURL("https://mobile.example/api/a", true);
    }

    @Test
    public void requestsKeepToMethodsHeadersAndSizes() {
        Map<String, String> none = Collections.emptyMap();
        // A PUT body of exactly MAX_BODY bytes passes, and one byte more is refused.
        MobileHTTPPolicy.request("id", "PUT", Collections.singletonMap("Content-Type", "text/plain"), new byte[MobileHTTPPolicy.MAX_BODY], false);
        refused("PUT", none, new byte[MobileHTTPPolicy.MAX_BODY + 1], false, null);
        // Also refused: a GET with a body, a streamed POST, the TRACE method, a Cookie header, a
        // header value containing CR LF, and a value of 2049 characters.
        refused("GET", none, new byte[1], false, null);
        refused("POST", none, null, true, null);
        refused("TRACE", none, null, false, null);
        refused("GET", Collections.singletonMap("Cookie", "a"), null, false, null);
        refused("GET", Collections.singletonMap("Accept", "a\r\nX: y"), null, false, null);
        refused("GET", Collections.singletonMap("Accept", new String(new char[2049]).replace('\0', 'a')), null, false, null);
        try {
            // An empty id is refused as well.
            MobileHTTPPolicy.request("", "GET", none, null, false);
            fail();
        } catch (IllegalArgumentException expected) { }
        // The workspace user header is only for a plain read of one operation-history entry.
        Map<String, String> user = Collections.singletonMap("X-Workspace-User", "u");
        MobileHTTPPolicy.request("id", "GET", user, null, false, URI.create("https://mobile.example/api/operation-history/7"));
        refused("GET", user, null, false, "https://mobile.example/api/operation-history");
        refused("DELETE", user, null, false, "https://mobile.example/api/operation-history/7");
    }

    @Test
    public void timeoutsAndTokens() {
        URI events = URI.create("https://mobile.example/api/external-events");
        // The totals are pinned for the external-events URL: 80 for a GET, 20 for a POST and 0 for
        // a streamed GET.
        assertEquals(80, MobileHTTPPolicy.totalTimeout(events, "GET", false));
        assertEquals(20, MobileHTTPPolicy.totalTimeout(events, "POST", false));
        assertEquals(0, MobileHTTPPolicy.totalTimeout(events, "GET", true));
        String thirtyTwo = "abcdefghijklmnopqrstuvwxyz012345";
        // Tokens of 32 to 512 characters pass, and both ends are included; 31 characters, 513
        // characters or a space inside fail.
        assertTrue(MobileHTTPPolicy.token(thirtyTwo));
        assertFalse(MobileHTTPPolicy.token(thirtyTwo.substring(1)));
        assertFalse(MobileHTTPPolicy.token(thirtyTwo + " x"));
        assertTrue(MobileHTTPPolicy.token(new String(new char[512]).replace('\0', 'a')));
        assertFalse(MobileHTTPPolicy.token(new String(new char[513]).replace('\0', 'a')));
    }
}
