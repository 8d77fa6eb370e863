/*
 * Checks a route, destination and travel speed supplied as JSON. For each location fix it snaps
 * the fix onto the route and turns the distance left into a payload with a status, remaining
 * metres and an ETA. The constructor throws MobileHTTPPolicy.failure() for anything out of range.
 * payload() remembers the last snapped position in progress, so one instance should be fed
 * successive fixes from the same journey.
 */
package se.symevio.heimdall.mobile49;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live ETA along a fixed route towards a destination.
 */
final class PresenceJourney {
    private static final double EARTH_RADIUS_METRES = 6_371_000.0;
    private static final double RELIABLE_SNAPPED_METRES = 40.0;
    private static final double MAXIMUM_REMAINING_METRES = 20_000_000.0;
    private static final double ARRIVAL_METRES = 40.0;
    private static final double MAXIMUM_SPEED_METRES_PER_SECOND = 100.0;
    private static final double MAXIMUM_ETA_SECONDS = 604_800.0;
    private static final double NOISE_METRES = 5.0;
    private static final long FIX_MAXIMUM_AGE_MS = 15_000L;
    private static final long FIX_MAXIMUM_FUTURE_MS = 2_000L;
    private static final double FIX_MAXIMUM_ACCURACY_METRES = 50.0;
    private static final double DESTINATION_MAXIMUM_GAP_METRES = 500.0;

    private final JSONObject destination;
    /**
     * Holds [lat, lon] pairs in route order; the last pair is the arrival point used by payload.
     */
    private final double[][] points;
    private final double speed;
    private final boolean paused;
    /**
     * Route distance in metres of the previous snap; it is null until the first payload call.
     */
    private Double progress;

    PresenceJourney(JSONObject value) throws Exception {
        JSONObject requestedDestination = value.getJSONObject("destination");
        String label = requestedDestination.getString("label");
        double destinationLatitude = requestedDestination.getDouble("lat");
        double destinationLongitude = requestedDestination.getDouble("lon");
        point(destinationLatitude, destinationLongitude);
        if (label.length() > 80) throw MobileHTTPPolicy.failure();
        this.destination = new JSObject()
            .put("lat", destinationLatitude)
            .put("lon", destinationLongitude)
            .put("label", label);
        speed = value.getDouble("speed_mps");
        // Must be positive and at most 100 m/s, which also keeps the remainingDistance / speed
        // divisions in payload away from zero.
        if (!Double.isFinite(speed)
            || speed <= 0
            || speed > MAXIMUM_SPEED_METRES_PER_SECOND) {
            throw MobileHTTPPolicy.failure();
        }
        paused = value.optBoolean("paused", false);
        JSONArray coordinates = value.getJSONArray("coordinates");
        // At least two points are needed to form one segment to snap onto; more than 12_000 are
        // refused.
        if (coordinates.length() < 2 || coordinates.length() > 12_000) {
            throw MobileHTTPPolicy.failure();
        }
        points = new double[coordinates.length()][2];
        for (int index = 0; index < coordinates.length(); index++) {
            JSONArray pair = coordinates.getJSONArray(index);
            if (pair.length() != 2) throw MobileHTTPPolicy.failure();
            // Coordinates arrive as [lon, lat]; points hold [lat, lon].
            points[index][0] = pair.getDouble(1);
            points[index][1] = pair.getDouble(0);
            point(points[index][0], points[index][1]);
        }
        // The route must end less than 500 m from the stated destination.
        if (distance(
            destinationLatitude,
            destinationLongitude,
            points[points.length - 1][0],
            points[points.length - 1][1]
        ) >= DESTINATION_MAXIMUM_GAP_METRES) {
            throw MobileHTTPPolicy.failure();
        }
    }

    private static void point(double latitude, double longitude) {
        if (!Double.isFinite(latitude)
            || !Double.isFinite(longitude)
            || Math.abs(latitude) > 90
            || Math.abs(longitude) > 180) {
            throw MobileHTTPPolicy.failure();
        }
    }

    private static double wrap(double value) {
        // Maps a longitude difference into [-180, 180): 350 gives (890 % 360 + 360) % 360 - 180 =
        // -10, and -350 gives 10. The inner + 360 handles the negative remainders that Java's %
        // can return.
        return (((value + 540) % 360) + 360) % 360 - 180;
    }

    private static double distance(
        double latitudeA,
        double longitudeA,
        double latitudeB,
        double longitudeB
    ) {
        double latitudeDelta = Math.toRadians(latitudeB - latitudeA);
        double longitudeDelta = Math.toRadians(longitudeB - longitudeA);
        // Haversine formula; the max and min clamps keep rounding error from pushing asin outside
        // [0, 1]. One degree of latitude comes to about 111_195 m.
        double haversine =
            Math.pow(Math.sin(latitudeDelta / 2), 2) +
            Math.cos(Math.toRadians(latitudeA))
                * Math.cos(Math.toRadians(latitudeB))
                * Math.pow(Math.sin(longitudeDelta / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(
            1,
            Math.sqrt(Math.max(0, haversine))
        ));
    }

    /**
     * Projects each segment onto a flat local plane centred on the fix, scaling east-west degrees
     * by cos(latitude), and clamps the foot of the perpendicular to the segment. snaps[i] holds
     * the fix's distance to segment i and the route distance from the start to that foot.
     */
    JSONObject payload(PresenceQueue.Fix fix, long generated) throws Exception {
        double latitudeRadians = Math.toRadians(fix.lat);
        double scaleX = EARTH_RADIUS_METRES * Math.cos(latitudeRadians) * Math.PI / 180;
        double scaleY = EARTH_RADIUS_METRES * Math.PI / 180;
        double traversed = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        double[][] snaps = new double[points.length - 1][2];
        for (int index = 0; index < points.length - 1; index++) {
            double[] from = points[index];
            double[] to = points[index + 1];
            double originX = scaleX * wrap(from[1] - fix.lon);
            double originY = scaleY * (from[0] - fix.lat);
            double directionX = scaleX * wrap(to[1] - from[1]);
            double directionY = scaleY * (to[0] - from[0]);
            double lengthSquared = directionX * directionX + directionY * directionY;
            // A zero-length segment, such as a repeated point, snaps to its start.
            double segmentFraction = lengthSquared > 0
                ? Math.max(
                    0,
                    Math.min(1, -(originX * directionX + originY * directionY) / lengthSquared)
                )
                : 0;
            double segmentLength = distance(from[0], from[1], to[0], to[1]);
            snaps[index][0] = Math.hypot(
                originX + segmentFraction * directionX,
                originY + segmentFraction * directionY
            );
            snaps[index][1] = traversed + segmentFraction * segmentLength;
            traversed += segmentLength;
            bestDistance = Math.min(bestDistance, snaps[index][0]);
        }

        double[] thisSnap = null;
        for (double[] snap : snaps) {
            // Snaps within 5 m of the closest one count as ties, and the negated test also skips
            // NaN distances. The first fix takes the earliest tie along the route; later fixes
            // take the tie nearest the previous progress.
            if (!(snap[0] <= bestDistance + NOISE_METRES)) continue;
            if (thisSnap == null) {
                thisSnap = snap;
            } else if (progress == null) {
                if (snap[1] < thisSnap[1]) thisSnap = snap;
            } else if (
                Math.abs(snap[1] - progress) < Math.abs(thisSnap[1] - progress)
            ) {
                thisSnap = snap;
            }
        }

        // Remember where on the route this fix landed so the next fix prefers
        // the nearby candidate among near-equal snaps.
        progress = thisSnap[1];
        // Remaining distance is the route left after the snap plus the gap back to the route; for
        // example, a 10_000 m route snapped at 7_500 m from 20 m away gives 2_520 m.
        double remainingDistance = Math.max(0, traversed - thisSnap[1]) + thisSnap[0];
        // A fix is reliable only if it is at most 15 s old and at most 2 s ahead of generated,
        // accurate to 50 m or better, and the journey is not paused. The snap must also lie within
        // max(40 m, twice the accuracy), with remaining distance and travel time inside their
        // caps.
        boolean reliable =
            generated - fix.at <= FIX_MAXIMUM_AGE_MS &&
            fix.at - generated <= FIX_MAXIMUM_FUTURE_MS &&
            fix.accuracy <= FIX_MAXIMUM_ACCURACY_METRES &&
            !paused &&
            thisSnap[0] <= Math.max(RELIABLE_SNAPPED_METRES, fix.accuracy * 2) &&
            remainingDistance <= MAXIMUM_REMAINING_METRES &&
            remainingDistance / speed <= MAXIMUM_ETA_SECONDS;
        double[] arrival = points[points.length - 1];
        // Arrival requires both the straight-line distance to the last route point and the
        // remaining route distance to be under 40 m.
        boolean arrived = reliable &&
            distance(fix.lat, fix.lon, arrival[0], arrival[1]) < ARRIVAL_METRES &&
            remainingDistance < ARRIVAL_METRES;
        // Unreliable fixes report paused with null eta and remaining_m. The eta is in seconds on
        // generated's clock, so generated 1_000_000 ms with 2_520 m left at 10 m/s gives 1_000 +
        // 252 = 1_252.
        return new JSObject()
            .put("destination", destination)
            .put("status", arrived ? "arrived" : reliable ? "en_route" : "paused")
            .put("eta", reliable && !arrived
                ? Math.round(generated / 1_000.0 + remainingDistance / speed)
                : JSONObject.NULL)
            .put("remaining_m", reliable ? Math.round(remainingDistance) : JSONObject.NULL);
    }
}
