/*
 * Turns rotation-vector sensor samples into heading events for the consumer given at construction.
 * Each event carries a magnetic heading, a coarse accuracy in degrees, and a true heading whenever
 * a magnetic declination could be derived from a recent last-known location. start, stop and
 * foreground only set flags and then call update, which registers or unregisters the listener so
 * that the sensor runs only while both wanted and foreground hold. Each accepted sample refreshes
 * the cached declination at most once per second, and every foreground change clears that cache.
 */
package se.symevio.heimdall.mobile49;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.function.Consumer;

final class MobileHeading implements SensorEventListener {
    private final Context context;
    private final SensorManager sensors;
    private final Consumer<JSObject> event;
    /**
     * Set by start and stop; together with foreground, decides whether update keeps the listener
     * registered.
     */
    private boolean wanted;
    private boolean foreground = true;
    /**
     * True only after registerListener succeeded, and false again once the listener is
     * unregistered.
     */
    private boolean running;
    /**
     * Null means no true heading is reported; it holds degrees east as returned by
     * GeomagneticField.
     */
    private Double declination;
    /**
     * elapsedRealtime in milliseconds of the last location check; 0 lets the next sample check at
     * once.
     */
    private long checkedLocation;

    MobileHeading(Context context, Consumer<JSObject> event) {
        this.context = context;
        this.sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.event = event;
    }

    void start() {
        wanted = true;
        update();
    }

    void stop() {
        wanted = false;
        update();
    }

    void foreground(boolean value) {
        foreground = value;
        // Clearing both fields makes the next sample re-read the location, so a declination from
        // before the change is not reused.
        declination = null;
        checkedLocation = 0;
        update();
    }

    private void update() {
        // Unregistering is done first so that a stop and a background change both take effect
        // before any registration is considered.
        if (running && (!wanted || !foreground)) {
            sensors.unregisterListener(this);
            running = false;
        }
        if (wanted && foreground && !running) {
            Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation != null) {
                // A missing sensor or a failed registration leaves running false, so a later
                // update call retries.
                running = sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent sample) {
        // Samples already queued can still arrive after unregistering, so the flags are checked
        // again here.
        if (!running || !foreground || sample.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }
        // The sample timestamp is compared against elapsedRealtimeNanos and converted to
        // milliseconds; a sample 1.5 s old gives age 1500 and is kept, while one 2.5 s old or
        // dated in the future is dropped.
        long age = (SystemClock.elapsedRealtimeNanos() - sample.timestamp) / 1_000_000L;
        if (age < 0 || age > 2_000) {
            return;
        }

        float[] matrix = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, sample.values);
        SensorManager.getOrientation(matrix, orientation);

        // getOrientation gives the azimuth in radians from -π to π; -90° becomes (-90 + 360) % 360
        // = 270.
        double magnetic = (Math.toDegrees(orientation[0]) + 360) % 360;
        // Maps sensor accuracy to an error estimate in degrees: high 10, medium 25, anything else
        // (low) 45.
        double accuracy = sample.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ? 10 :
            sample.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ? 25 : 45;
        updateDeclination();

        JSObject coords = new JSObject().put("magneticHeading", magnetic).put("headingAccuracy", accuracy);
        if (declination != null) {
            // The sum is wrapped into 0–360: magnetic 350 with declination 15 gives 725 % 360 = 5,
            // and magnetic 5 with declination -10 gives 355.
            coords.put("trueHeading", (magnetic + declination + 360) % 360);
        }
        // The wall-clock timestamp is moved back by the sample's age so that it refers to when the
        // sample was measured.
        event.accept(new JSObject().put("timestamp", System.currentTimeMillis() - age).put("coords", coords));
    }

    private void updateDeclination() {
        long now = SystemClock.elapsedRealtime();
        // Throttles location lookups to one per second, whatever the sensor rate.
        if (now - checkedLocation < 1_000) {
            return;
        }
        checkedLocation = now;
        // Cleared before any check, so every early return below leaves the event without a true
        // heading.
        declination = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // Keeps whichever GPS or network fix is newest by elapsed realtime.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location candidate = locations.getLastKnownLocation(provider);
                if (candidate != null && (location == null ||
                    candidate.getElapsedRealtimeNanos() > location.getElapsedRealtimeNanos())) {
                    location = candidate;
                }
            }
            if (location == null) {
                return;
            }
            long age = now - location.getElapsedRealtimeNanos() / 1_000_000L;
            // Rejects fixes older than 30 s, fixes without an accuracy, and fixes less accurate
            // than 5000 m.
            if (age < 0 || age > 30_000 || !location.hasAccuracy() || location.getAccuracy() > 5_000) {
                return;
            }
            // Altitude falls back to 0 when the fix has none, and the field model is evaluated at
            // the current time.
            float value = new GeomagneticField(
                (float)location.getLatitude(),
                (float)location.getLongitude(),
                location.hasAltitude() ? (float)location.getAltitude() : 0,
                System.currentTimeMillis()
            ).getDeclination();
            // A non-finite result leaves declination null.
            if (Float.isFinite(value)) {
                declination = (double)value;
            }
        } catch (Exception ignored) {}
    }
}
