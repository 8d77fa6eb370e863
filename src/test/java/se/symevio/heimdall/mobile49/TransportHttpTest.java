/*
 * Checks MobileTransport's credential store and its HTTP bridge against the test instance at
 * mobile.example. It covers saving a verified token, proxying requests with base64 bodies,
 * cancelling one in flight, and streaming server events to a listener. Answers and events arrive
 * only while the host turns the looper.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class TransportHttpTest extends HostedTest {
    private static final String NOTE = "https://mobile.example/api/notes/1";

    private String loaded() throws Exception {
        // loadCredential answers with an empty token when nothing is stored.
        return data(transport("loadCredential", "{}")).getString("token");
    }

    @Test
    public void savesOnlyAVerifiedCredential() throws Exception {
        assertEquals("", loaded());
        saveCredential(ALFA);
        assertEquals(ALFA, loaded());
        // Each refused token leaves ALFA in place; saving an empty token afterwards clears it.
        for (String refused : new String[]{UNKNOWN, NOROLE, "too short"}) {
            assertFalse(refused, ok(transport("saveCredential", "{token:'" + refused + "'}")));
            assertEquals(ALFA, loaded());
        }
        saveCredential("");
        assertEquals("", loaded());
    }

    private JSONObject request(String id, String method, String url, String headers, String body) throws Exception {
        // The body is sent as base64 without line wraps and left out when null. headers is spliced
        // in as relaxed JSON text.
        return transport("request", "{id:'" + id + "',method:'" + method + "',url:'" + url + "',headers:" + headers
            + (body == null ? "" : ",body:'" + Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "'") + "}");
    }

    @Test
    public void requestsWorkOnTheInstanceStore() throws Exception {
        String auth = "{Authorization:'Bearer " + ALFA + "','Content-Type':'text/plain'}";
        // PUT creates the note (201). GET returns the base64 body with lower-cased header names
        // and no set-cookie. DELETE gives 204, a later GET 404, and a request without
        // Authorization 401.
        assertEquals(201, data(request("put", "PUT", NOTE, auth, "hej på dig")).getInt("status"));
        JSONObject got = data(request("get", "GET", NOTE, auth, null));
        assertEquals(200, got.getInt("status"));
        assertEquals("hej på dig", new String(Base64.decode(got.getString("body"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("text/plain", got.getJSONObject("headers").getString("content-type"));
        assertFalse(got.getJSONObject("headers").has("set-cookie"));
        assertEquals(204, data(request("delete", "DELETE", NOTE, auth, null)).getInt("status"));
        assertEquals(404, data(request("gone", "GET", NOTE, auth, null)).getInt("status"));
        assertEquals(401, data(request("anonymous", "GET", NOTE, "{}", null)).getInt("status"));

        // A Cookie header, another host and TRACE are refused by the transport itself, without any
        // HTTP status.
        assertFalse(ok(request("cookie", "GET", NOTE, "{Cookie:'a=b'}", null)));
        assertFalse(ok(request("host", "GET", "https://other.example/api/notes/1", "{}", null)));
        assertFalse(ok(request("trace", "TRACE", NOTE, "{}", null)));
    }

    @Test
    public void cancelRejectsARunningRequest() throws Exception {
        // The request and its cancel are both posted before settling; cancel succeeds and the
        // request answers with a failure.
        String id = host.send("MobileTransport", "request", new JSONObject("{id:'slow',url:'" + NOTE + "'}"));
        String cancel = host.send("MobileTransport", "cancel", new JSONObject("{id:'slow'}"));
        host.settle();
        assertTrue(ok(host.answer(cancel)));
        assertFalse(ok(host.answer(id)));
    }

    @Test
    public void streamsCarryChangesUntilPausedOrBackgrounded() throws Exception {
        String listener = host.listen("MobileTransport", "httpStream");
        String stream = "{id:'events',url:'https://mobile.example/events/stream',headers:{Authorization:'Bearer " + ALFA + "'}}";
        // Once the stream is open, a PUT produces a data event whose decoded body mentions notes.
        // pauseStreams then ends the stream with a final error event.
        data(transport("stream", stream));
        host.run(200);
        data(request("put", "PUT", NOTE, "{Authorization:'Bearer " + ALFA + "'}", "x"));
        host.run(300);
        List<JSONObject> events = events(listener);
        assertEquals("open", events.get(0).getString("kind"));
        assertEquals("data", events.get(1).getString("kind"));
        assertTrue(new String(Base64.decode(events.get(1).getString("data"), Base64.NO_WRAP), StandardCharsets.UTF_8).contains("notes"));
        data(transport("pauseStreams", "{}"));
        host.run(200);
        assertEquals("error", events(listener).get(events(listener).size() - 1).getString("kind"));

        data(transport("stream", stream));
        host.run(200);
        int before = events(listener).size();
        // Sending the app to the background likewise ends a reopened stream, with an error as the
        // latest event.
        host.background();
        host.run(200);
        assertEquals("error", events(listener).get(events(listener).size() - 1).getString("kind"));
        assertTrue(events(listener).size() > before);
    }
}
