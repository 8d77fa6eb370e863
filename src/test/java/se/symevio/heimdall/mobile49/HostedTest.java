/*
 * Base class for the tests that drive the whole app. Before each test it creates an InstanceServer
 * and an AppHost whose printed output goes into printed, and after each test it closes the server.
 * The helpers wrap host.call for the two plugins, judge answers and pick events out of
 * host.events, so a subclass writes each call as a method name and a JSON options text.
 */
package se.symevio.heimdall.mobile49;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.symevio.heimdall.stubs.AppHost;
import se.symevio.heimdall.stubs.InstanceServer;

/** Hosts the app with the stand-in instance, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    /**
     * Fixed credential tokens for the subclasses; saveCredential sends one through the plugin's
     * saveCredential method.
     */
    static final String ALFA = "alfa-49-0123456789abcdef0123456789abcdef";
    static final String BRAVO = "bravo-49-0123456789abcdef0123456789abcdef";
    static final String SENSOR = "sensor-49-0123456789abcdef0123456789abcdef";
    static final String NOROLE = "norole-49-0123456789abcdef0123456789abcdef";
    static final String UNKNOWN = "unknown-49-0123456789abcdef0123456789abcdef";

    InstanceServer server;
    AppHost host;
    /** What the host printed beside answers and events: speaker writes, screens, prompts. */
    final List<JSONObject> printed = Collections.synchronizedList(new ArrayList<>());

    @Before public void host() throws Exception {
        server = new InstanceServer();
        host = new AppHost(printed::add);
    }

    int count(String key) {
        // A synchronizedList guards single calls but not iteration, so the loop holds the list's
        // lock itself while it counts lines that have the key.
        synchronized (printed) {
            int found = 0;
            for (JSONObject line : printed) if (line.has(key)) found++;
            return found;
        }
    }

    @After public void shutdown() throws Exception { server.close(); }

    JSONObject transport(String method, String options) throws Exception {
        return host.call("MobileTransport", method, new JSONObject(options));
    }

    JSONObject probe(String method, String options) throws Exception {
        return host.call("HeimdallLocationProbe", method, new JSONObject(options));
    }

    static boolean ok(JSONObject answer) throws Exception {
        // A null answer counts as not ok, so a call that gave no answer reads as a refusal.
        return answer != null && answer.getBoolean("success");
    }

    static JSONObject data(JSONObject answer) throws Exception {
        // Fails the test with the whole answer in the message when it was refused; otherwise
        // returns its data, or null when the answer has none.
        if (!ok(answer)) throw new AssertionError("rejected: " + answer);
        return answer.optJSONObject("data");
    }

    /** The data of every event that reached this listener so far. */
    List<JSONObject> events(String listener) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Events are matched on the callbackId that host.listen returned; getString throws if an
        // event has no callbackId.
        for (JSONObject event : host.events) if (event.getString("callbackId").equals(listener)) found.add(event.getJSONObject("data"));
        return found;
    }

    void saveCredential(String token) throws Exception {
        data(transport("saveCredential", "{token:'" + token + "'}"));
    }
}
