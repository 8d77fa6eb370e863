/*
 * Drives location sharing end to end through the hosted app. The helpers build on each other:
 * configure verifies a token at the instance and configures delivery, and start also grants
 * location, posts the start call and answers the notification prompt that call opens. Tests then
 * feed fixes through the host and check two things: what getState reports and what the server
 * holds for bat49-alfa. Fixes and deliveries only move while host.run turns the main looper on the
 * real clock, so each check follows such a wait.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PresenceTest extends HostedTest {
    /**
     * AppHost keys running services by class name, so host.service(SERVICE) gives null once the
     * service has been destroyed or was never started.
     */
    private static final String SERVICE = PresenceService.class.getName();
    /**
     * Relaxed JSON that org.json accepts: keys are unquoted and strings use single quotes.
     * Coordinates run lon then lat, ending at the destination 59.34/18.07. It differs from the
     * journey refused in navigationRidesAlongWithFixes only in its label and its nonzero speed.
     */
    private static final String JOURNEY = "{destination:{label:'Mål',lat:59.34,lon:18.07},speed_mps:10,coordinates:[[18.06,59.33],[18.07,59.34]]}";

    /**
     * The options are built by string concatenation, so url and token must not contain a single
     * quote.
     */
    private JSONObject verify(String url, String token) throws Exception {
        return probe("verifyIdentity", "{url:'" + url + "',token:'" + token + "'}");
    }

    /** Verifies the person and configures delivery to the instance. */
    private void configure() throws Exception {
        data(verify("https://mobile.example/client/me", ALFA));
        data(probe("configureDelivery", "{address:'https://mobile.example',token:'" + ALFA + "'}"));
    }

    /** Verifies, configures and starts sharing, answering the notification prompt. */
    private JSONObject start() throws Exception {
        host.permissions(true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        configure();
        // The call is sent without waiting because it stops on a permission prompt; settle returns
        // once that prompt is open. Granting POST_NOTIFICATIONS answers the prompt and settles
        // again, and only then does answer(id) hold the reply.
        String id = host.send("HeimdallLocationProbe", "start", new JSONObject());
        host.settle();
        host.permissions(true, Manifest.permission.POST_NOTIFICATIONS);
        return host.answer(id);
    }

    private JSONObject delivery() throws Exception {
        // Reads the delivery object of the getState answer, which holds the acknowledgement
        // counters and timestamps the tests check.
        return data(probe("getState", "{}")).getJSONObject("delivery");
    }

    @Test
    public void verifiesOnlyKnownPeopleAtTheInstance() throws Exception {
        JSONObject identity = data(verify("https://mobile.example/client/me", ALFA));
        assertEquals("bat49-alfa", identity.getString("client_id"));
        assertEquals("ALFA 11", identity.getString("callsign"));
        // The sensor token, an unknown token, a too-short token and a path other than /client/me
        // are each refused; only ALFA at /client/me yields an identity.
        assertFalse(ok(verify("https://mobile.example/client/me", SENSOR)));
        assertFalse(ok(verify("https://mobile.example/client/me", UNKNOWN)));
        assertFalse(ok(verify("https://mobile.example/client/me", "short")));
        assertFalse(ok(verify("https://mobile.example/other", ALFA)));
    }

    @Test
    public void sharesFixesUntilStoppedFromTheNotification() throws Exception {
        assertTrue(data(start()).getBoolean("active"));
        assertNotNull(host.service(SERVICE));
        assertEquals("Vidvyn delar din position", host.notifications().getJSONObject(0).getString("title"));
        // The host posts a GPS fix with 8 m accuracy, stamped now. The 300 ms run that follows
        // gives the delivery time to reach the server and be acknowledged.
        host.location(59.33, 18.06, 8);
        host.run(300);
        assertEquals(1, delivery().getInt("acknowledged"));
        assertFalse(delivery().isNull("lastAcknowledgedAt"));
        assertEquals(59.33, server.presence("bat49-alfa").getDouble("lat"), 0);
        assertEquals("foreground", server.presence("bat49-alfa").getString("phase"));

        // Sends the PendingIntent of the notification action with this title. Stopping must end
        // the service and also remove the presence held on the server.
        host.tap("Stoppa delning");
        host.run(300);
        assertFalse(data(probe("getState", "{}")).getBoolean("active"));
        assertNull(host.service(SERVICE));
        assertNull(server.presence("bat49-alfa"));
    }

    @Test
    public void startWithoutLocationPermissionIsRefused() throws Exception {
        // Only notifications are granted, so start is refused and no service is created.
        host.permissions(true, Manifest.permission.POST_NOTIFICATIONS);
        configure();
        assertFalse(ok(probe("start", "{}")));
        assertNull(host.service(SERVICE));
    }

    @Test
    public void startsOnlyInFrontAndCountsBackgroundFixes() throws Exception {
        host.permissions(true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        configure();
        // Start is refused while the app is in the background. A fix taken after a start in front
        // and a move to the background is counted under backgroundAcknowledged and tagged
        // background at the server.
        host.background();
        assertFalse(ok(probe("start", "{}")));
        host.foreground();
        data(probe("start", "{}"));
        host.background();
        host.location(59.33, 18.06, 8);
        host.run(300);
        assertEquals(1, delivery().getInt("backgroundAcknowledged"));
        assertEquals("background", server.presence("bat49-alfa").getString("phase"));
    }

    @Test
    public void navigationRidesAlongWithFixes() throws Exception {
        data(start());
        // A string instead of a journey is refused, and so is a journey with speed 0 and label x,
        // before the valid JOURNEY is accepted.
        assertFalse(ok(probe("updateNavigation", "{navigation:'home'}")));
        assertFalse(ok(probe("updateNavigation", "{navigation:{destination:{label:'x',lat:59.34,lon:18.07},speed_mps:0,coordinates:[[18.06,59.33],[18.07,59.34]]}}")));
        data(probe("updateNavigation", "{navigation:" + JOURNEY + "}"));
        host.location(59.33, 18.06, 8);
        host.run(300);
        JSONObject navigation = server.presence("bat49-alfa").getJSONObject("navigation");
        assertEquals("en_route", navigation.getString("status"));
        // From the fix 59.33/18.06 to 59.34/18.07, the distance is about 1.11 km north and 0.57 km
        // east, roughly 1.25 km in all, hence more than 1000 m.
        assertTrue(navigation.getLong("remaining_m") > 1000);
        // No new fix is given, yet within 300 ms the server's presence shows navigation as null.
        data(probe("updateNavigation", "{navigation:null}"));
        host.run(300);
        assertTrue(server.presence("bat49-alfa").isNull("navigation"));
    }

    @Test
    public void stopEndsTheSessionAndItsService() throws Exception {
        data(start());
        // clearLog is refused while sharing is active and accepted after stopAndDrain.
        assertFalse(ok(probe("clearLog", "{}")));
        assertFalse(data(probe("stopAndDrain", "{}")).getBoolean("active"));
        assertNull(host.service(SERVICE));
        data(probe("clearLog", "{}"));
        data(probe("clearDelivery", "{}"));
        // After a stop, start is refused until configure verifies again, which data(start()) does.
        assertFalse(data(probe("prepareSession", "{}")).getBoolean("active"));
        // A new start needs a fresh verification.
        assertFalse(ok(probe("start", "{}")));
        data(start());
        assertFalse(data(probe("stop", "{}")).getBoolean("active"));
    }

    @Test
    public void recoversAfterTheSystemRestartsTheService() throws Exception {
        // host.restart nulls the process-wide statics and drops the host's services and screens.
        // It then starts the service with a null intent and relaunches the app. With ALFA stored,
        // the session resumes and a new fix is acknowledged.
        saveCredential(ALFA);
        data(start());
        host.restart(SERVICE);
        host.run(300);
        assertTrue(data(probe("getState", "{}")).getBoolean("active"));
        host.location(59.33, 18.06, 8);
        host.run(300);
        assertEquals(1, delivery().getInt("acknowledged"));

        // A stored credential that no longer matches ends the session instead.
        new MobileCredentials(RuntimeEnvironment.getApplication()).save(BRAVO);
        host.restart(SERVICE);
        host.run(300);
        assertFalse(data(probe("getState", "{}")).getBoolean("active"));
        assertNull(host.service(SERVICE));
    }
}
