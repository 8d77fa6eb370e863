/*
 * Foreground location service that feeds position updates into the shared MobilePresence state for
 * one session. ensure queues a callback keyed by session and starts the service. onStartCommand
 * checks the session, posts the ongoing notification, starts location updates and resolves the
 * queued callbacks through finish. When the system restarts it with a null intent, it asks the
 * state to recover before collecting. Every failure path marks the state failed and stops the
 * service, and onDestroy resolves any callbacks still waiting as false.
 */
package se.symevio.heimdall.mobile49;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.function.Consumer;

public class PresenceService extends Service implements LocationListener {
    private static final String CHANNEL = "vidvyn-presence";
    private static final int NOTIFICATION = 4902;
    private static final class Waiting { final String session; final Consumer<Boolean> callback;
        Waiting(String id, Consumer<Boolean> cb) { session = id; callback = cb; } }
    /**
     * Static, so callbacks queued by ensure are still found by whichever service instance handles
     * the start.
     */
    private static final ArrayList<Waiting> waiting = new ArrayList<>();
    private String ownedSession = ""; private LocationManager locations;

    static void ensure(Context context, Consumer<Boolean> result) {
        // The callback is queued before the start request, so a start that throws still reaches it
        // through finish(id, false).
        String id = MobilePresence.get(context).session(); waiting.add(new Waiting(id, result));
        Intent intent = new Intent(context, PresenceService.class).setAction("activate").putExtra("session", id);
        try { if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent); else context.startService(intent); }
        catch (Exception ignored) { finish(id, false); }
    }
    /**
     * Matching entries are copied and removed before any callback runs, so each callback fires
     * once. A callback that calls ensure again adds a fresh entry without disturbing this loop.
     */
    private static void finish(String id, boolean ok) {
        ArrayList<Waiting> copy = new ArrayList<>();
        for (Waiting value : waiting) if (value.session.equals(id)) copy.add(value);
        waiting.removeAll(copy);
        for (Waiting value : copy) value.callback.accept(ok);
    }

    @Override public void onCreate() { super.onCreate(); locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(CHANNEL, "Vidvyn positionsdelning", NotificationManager.IMPORTANCE_LOW)); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after it was killed
        MobilePresence state = MobilePresence.get(this); boolean redelivered = intent == null;
        // On a system restart, beginRecovery decides whether to resume. If it refuses, the service
        // stops without sticky, so the system does not restart it again.
        if (redelivered && !state.beginRecovery()) { stopSelf(); return START_NOT_STICKY; }
        // The stop action carries the session id from its notification. The service keeps running
        // only if the state is still active afterwards.
        if (!redelivered && "stop".equals(intent.getAction())) { state.stopFromNotification(intent.getStringExtra("session")); if (!state.active()) stopSelf(); return state.active() ? START_STICKY : START_NOT_STICKY; }
        // A start for a session that is no longer current resolves only that session's callbacks
        // as false and leaves the current session alone.
        if (!redelivered && !state.session().equals(intent.getStringExtra("session"))) {
            finish(intent.getStringExtra("session"), false); if (!state.active()) { promoteBeforeStop(); stopSelf(); } return state.active() ? START_STICKY : START_NOT_STICKY;
        }
        // Location and destroy callbacks later act only while this session is still the current
        // one.
        ownedSession = state.session();
        try {
            if (!state.active()) throw MobileHTTPPolicy.failure();
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) throw MobileHTTPPolicy.failure();
            // The per-session data URI makes each session's stop intent distinct, so a
            // notification action always delivers its own session id to stopFromNotification.
            Intent stopIntent = new Intent(this, PresenceService.class).setAction("stop").putExtra("session", state.session())
                .setData(Uri.parse("vidvyn-presence://session/" + state.session()));
            PendingIntent stop = PendingIntent.getService(this, 3, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent open = PendingIntent.getActivity(this, 4, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle(redelivered ? "Vidvyn återställer positionsdelning" : "Vidvyn delar din position")
                .setContentText(redelivered ? "Väntar på verifierad identitet före GPS-start." : "Stoppa delningen i appen eller här.").setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true)
                .addAction(0, "Stoppa delning", stop);
            // startForeground must follow startForegroundService promptly. From API 29 the
            // location service type is declared.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTIFICATION, builder.build());
            // After a restart, location updates start only after recover reports success. The
            // notification first shows a waiting text and switches to the normal text once collect
            // succeeds. Any failure marks the state failed and stops the service.
            if (redelivered) state.recover(ok -> {
                if (ok) {
                    try { collect();
                        getSystemService(NotificationManager.class).notify(NOTIFICATION,
                            builder.setContentTitle("Vidvyn delar din position").setContentText("Stoppa delningen i appen eller här.").build());
                    } catch (Exception ignored) { state.failed(); stopSelf(); }
                } else { state.failed(); stopSelf(); }
            });
            else { collect(); finish(ownedSession, true); }
        } catch (Exception exception) { finish(ownedSession, false); if (ownedSession.equals(state.session())) state.failed(); promoteBeforeStop(); stopSelf(); }
        // START_STICKY lets the system restart the service with a null intent, which is the
        // recovery path above.
        return state.active() ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * A start through startForegroundService must enter the foreground even when it stops at once,
     * or Android ends the app; an entry that Android refuses is left to the stop.
     */
    private void promoteBeforeStop() { try { startForeground(NOTIFICATION, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation).build()); } catch (Exception ignored) { } }
    private void collect() {
        boolean available = false;
        // Asks every enabled provider for updates every 5000 ms with no minimum distance,
        // delivered on the main looper. If none is enabled it throws, and that failure is handled
        // by the caller's catch.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) if (locations.isProviderEnabled(provider)) { locations.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper()); available = true; }
        if (!available) throw MobileHTTPPolicy.failure();
    }
    /**
     * Fixes that arrive after the session has changed are ignored.
     */
    @Override public void onLocationChanged(Location location) { MobilePresence state = MobilePresence.get(this); if (ownedSession.equals(state.session())) state.accept(location); }
    @Override public void onProviderEnabled(String provider) { }
    /**
     * Fails the session only when both GPS and network providers are off.
     */
    @Override public void onProviderDisabled(String provider) { if (ownedSession.equals(MobilePresence.get(this).session()) && !locations.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) MobilePresence.get(this).failed(); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    /**
     * Callbacks still waiting are resolved as false. If the service dies while its own session is
     * still active, that session is marked failed.
     */
    @Override public void onDestroy() { try { locations.removeUpdates(this); } catch (Exception ignored) { } finish(ownedSession, false); MobilePresence state = MobilePresence.get(this); if (ownedSession.equals(state.session()) && state.active()) state.failed(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
