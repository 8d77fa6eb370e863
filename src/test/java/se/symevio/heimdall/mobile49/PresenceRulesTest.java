/*
 * Tests the presence building blocks in isolation, with times given by hand in milliseconds. It
 * covers how PresenceQueue keeps, retries and expires fixes, how PresenceReceipt checks a server
 * answer, how PresenceJourney snaps a fix to a route and estimates arrival, and how PresenceResume
 * ties resuming to a credential. fix builds a Fix with null as its last argument, so each case
 * sets only position, accuracy and time.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresenceRulesTest {
    private static PresenceQueue.Fix fix(double lat, double lon, double accuracy, long at) {
        return new PresenceQueue.Fix(lat, lon, accuracy, at, null);
    }

    @Test
    public void queueKeepsTheNewestFixAndBacksOff() {
        PresenceQueue queue = new PresenceQueue();
        // An older fix offered after a newer one is dropped, so the pending fix stays at 1000.
        queue.offer(fix(59, 18, 5, 1_000));
        queue.offer(fix(59, 18, 5, 500));
        assertEquals(1_000, queue.pending.fix.at);
        // A newer fix replaces the pending one and is counted as superseded.
        queue.offer(fix(59, 18, 5, 2_000));
        assertEquals(1, queue.superseded);
        // After a send at 2000 fails, the fix is due again at 4000 and not one millisecond before,
        // a 2000 ms wait.
        PresenceQueue.Pending sent = queue.due(2_000);
        queue.fail(sent, 2_000, false, false, 0);
        assertNull(queue.due(3_999));
        assertSame(sent, queue.due(4_000));
        // The second failure at 4000 doubles the wait to 4000 ms, so the next attempt is at 8000;
        // a Retry-After of 120 instead moves it 120000 ms out, to 124000.
        queue.fail(sent, 4_000, false, false, 0);
        assertEquals(8_000, queue.nextAttempt);
        queue.fail(sent, 4_000, false, false, 120);
        assertEquals(124_000, queue.nextAttempt);
        // Acknowledging clears the pending fix and sets the next attempt 30000 ms later, at 35000,
        // and the true flag counts it as a background acknowledgement.
        queue.acknowledge(sent, 5_000, true);
        assertNull(queue.pending);
        assertEquals(35_000, queue.nextAttempt);
        assertEquals(1, queue.backgroundAcknowledged);

        // Old or future fixes expire; a permanent failure or a long Retry-After blocks.
        queue.offer(fix(59, 18, 5, 10_000));
        // At 40001 the fix from 10000 is 30001 ms old, so nothing is sent and it counts as
        // expired.
        assertNull(queue.due(40_001));
        assertEquals(1, queue.expired);
        queue.offer(fix(59, 18, 5, 100_000));
        // A fix stamped 100000 gives nothing at 97000, 3000 ms before it was taken.
        assertNull(queue.due(97_000));
        queue.offer(fix(59, 18, 5, 200_000));
        // A Retry-After of 3601 blocks the queue, where 120 only delayed it.
        queue.fail(queue.due(200_000), 200_000, false, false, 3_601);
        assertTrue(queue.blocked);
        try {
            // Latitude 91 is out of range, so the Fix constructor throws.
            fix(91, 18, 5, 0);
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void receiptMustEchoTheSentFix() throws Exception {
        PresenceQueue.Pending pending = new PresenceQueue.Pending(fix(59.33, 18.06, 5, 0));
        String ts = "2026-12-18T04:00:00.000Z";
        String entry = "{\"schema\":\"maps.presence.v2\",\"entry\":{\"lat\":59.33,\"lon\":18.06,\"client_ts\":\"" + ts + "\"}}";
        byte[] body = entry.getBytes(StandardCharsets.UTF_8);
        // A 201 answer whose body echoes the v2 schema, the sent coordinates and the same client
        // timestamp matches; a 409 status, another timestamp, a changed latitude, the v1 schema,
        // broken JSON and a 65537-byte body each fail.
        assertTrue(PresenceReceipt.matches(pending, ts, 201, body));
        assertFalse(PresenceReceipt.matches(pending, ts, 409, body));
        assertFalse(PresenceReceipt.matches(pending, "2026-12-18T04:00:01.000Z", 201, body));
        assertFalse(PresenceReceipt.matches(pending, ts, 201, entry.replace("59.33", "59.34").getBytes(StandardCharsets.UTF_8)));
        assertFalse(PresenceReceipt.matches(pending, ts, 201, entry.replace("v2", "v1").getBytes(StandardCharsets.UTF_8)));
        assertFalse(PresenceReceipt.matches(pending, ts, 201, "{".getBytes(StandardCharsets.UTF_8)));
        assertFalse(PresenceReceipt.matches(pending, ts, 201, new byte[65537]));
    }

    private static PresenceJourney journey(String coordinates, double speed) throws Exception {
        // Route coordinates are longitude, latitude pairs, while the destination gives lat and lon
        // by name.
        return new PresenceJourney(new JSONObject("{destination:{label:'Mål',lat:59.01,lon:18.0},speed_mps:" + speed + ",coordinates:" + coordinates + "}"));
    }

    @Test
    public void journeySnapsToTheRouteAndEstimatesArrival() throws Exception {
        // Refused: speed 0 or 101, a route of one point, a route ending at 59.1 instead of the
        // destination's 59.01, and a latitude of 95.
        for (String[] bad : new String[][]{{"[[18.0,59.0],[18.0,59.01]]", "0"}, {"[[18.0,59.0],[18.0,59.01]]", "101"},
                {"[[18.0,59.01]]", "10"}, {"[[18.0,59.0],[18.0,59.1]]", "10"}, {"[[18.0,59.0],[18.0,95]]", "10"}}) {
            try {
                journey(bad[0], Double.parseDouble(bad[1]));
                fail(bad[0]);
            } catch (Exception expected) { }
        }
        // A straight 1112 m route north; a fix 20 m east of its middle.
        PresenceJourney journey = journey("[[18.0,59.0],[18.0,59.01]]", 10);
        // Remaining is the 556 m left along the route plus the 20 m off it, 576 m; at 10 m/s that
        // is 57.6 s, rounded to 58 and added to the fix time of 1000000 ms, which is 1000 s.
        JSONObject middle = journey.payload(fix(59.005, 18.00035, 10, 1_000_000), 1_000_000);
        assertEquals("en_route", middle.getString("status"));
        assertEquals(576, middle.getLong("remaining_m"), 2);
        assertEquals(1_000 + 58, middle.getLong("eta"));
        // A fix 0.0001 degrees, about 11 m, short of the route's end counts as arrived.
        assertEquals("arrived", journey.payload(fix(59.0099, 18.0, 10, 1_000_000), 1_000_000).getString("status"));
        // Accuracy 60 pauses the estimate and leaves eta null, and so does a request 16000 ms
        // after an accurate fix.
        JSONObject inaccurate = journey.payload(fix(59.005, 18.0, 60, 1_000_000), 1_000_000);
        assertEquals("paused", inaccurate.getString("status"));
        assertTrue(inaccurate.isNull("eta"));
        assertEquals("paused", journey.payload(fix(59.005, 18.0, 10, 1_000_000), 1_016_000).getString("status"));

        // Out and back on the same road: the first fix takes the earliest of equally near legs.
        PresenceJourney loop = new PresenceJourney(new JSONObject(
            "{destination:{label:'Hem',lat:59.0,lon:18.0},speed_mps:10,coordinates:[[18.0,59.0],[18.0,59.01],[18.0,59.0]]}"));
        // On the 2224 m out-and-back route, a fix 556 m north is equally near both legs, snaps to
        // the first one, and leaves 2224 − 556 = 1668 m.
        assertEquals(2224 - 556, loop.payload(fix(59.005, 18.0, 5, 0), 0).getLong("remaining_m"), 3);
    }

    @Test
    public void resumeIsPermittedOnlyForTheSameCredential() throws Exception {
        String token = "alfa-49-0123456789abcdef0123456789abcdef";
        PresenceResume resume = new PresenceResume(RuntimeEnvironment.getApplication());
        // Resuming is permitted only for the token given to enable, and matches also compares the
        // second value; clear(true) marks it stopped and withdraws permission, and enabling again
        // clears stopped.
        assertFalse(resume.permitted(token));
        resume.enable(token, "bat49-alfa");
        assertTrue(resume.permitted(token));
        assertTrue(resume.matches(token, "bat49-alfa"));
        assertFalse(resume.matches(token, "bat49-bravo"));
        assertFalse(resume.permitted("bravo-49-0123456789abcdef0123456789abcdef"));
        resume.clear(true);
        assertTrue(resume.stopped());
        assertFalse(resume.permitted(token));
        resume.enable(token, "bat49-alfa");
        assertFalse(resume.stopped());
    }
}
