/*
 * Foreground service that keeps the voice radio alive while the app is in the background or the
 * screen is locked. ensure queues a readiness callback and starts the service; onStartCommand
 * posts the ongoing radio notification, enters the foreground with the microphone type once any
 * start asked for it (capture while locked) or media playback otherwise, and answers the queued
 * callbacks. refresh redraws the notification from MobileRadio's state while the service runs.
 * Tapping the notification opens RadioControlsActivity for the current radio session.
 */
package se.symevio.heimdall.mobile49;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.function.Consumer;

public class RadioService extends Service {
    private static final String CHANNEL = "vidvyn-radio";
    private static final int NOTIFICATION = 4903;
    /**
     * Static, so callbacks queued by ensure are answered by whichever instance handles the start.
     */
    private static final ArrayList<Consumer<Boolean>> waiting = new ArrayList<>();
    /**
     * The running instance, or null; refresh only redraws through it and never starts the service.
     */
    private static RadioService running;
    private boolean microphone;

    static void ensure(Context context, boolean microphone, Consumer<Boolean> ready) {
        // The callback is queued before the start request, so a start that throws still answers it.
        waiting.add(ready);
        Intent intent = new Intent(context, RadioService.class).putExtra("microphone", microphone);
        try { if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent); else context.startService(intent); }
        catch (Exception ignored) { finish(false); }
    }

    static void refresh(Context context) {
        if (running != null) running.getSystemService(NotificationManager.class).notify(NOTIFICATION, running.notification());
    }

    /**
     * Callbacks are copied and removed before any runs, so each fires once.
     */
    private static void finish(boolean ok) {
        ArrayList<Consumer<Boolean>> copy = new ArrayList<>(waiting);
        waiting.clear();
        for (Consumer<Boolean> callback : copy) callback.accept(ok);
    }

    @Override public void onCreate() { super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(CHANNEL, "Vidvyn radio", NotificationManager.IMPORTANCE_LOW)); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent keeps the type the service already had.
        microphone |= intent != null && intent.getBooleanExtra("microphone", false);
        try {
            if (Build.VERSION.SDK_INT >= 30) startForeground(NOTIFICATION, notification(), microphone
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIFICATION, notification());
            running = this;
            finish(true);
        } catch (Exception exception) { finish(false); stopSelf(); }
        return START_NOT_STICKY;
    }

    private Notification notification() {
        MobileRadio radio = MobileRadio.get(this);
        String net = radio.gate.pending.isEmpty() ? radio.selected() : radio.gate.pending;
        String text = !radio.gate.connected ? "Radion är inte ansluten."
            : radio.gate.granted > 0 ? "Sänder på " + net : net.isEmpty() ? "Ansluten" : "Ansluten – " + net;
        PendingIntent controls = PendingIntent.getActivity(this, 5,
            new Intent(this, RadioControlsActivity.class).putExtra("session", radio.session()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.heimdall_icon).setContentTitle("Vidvyn radio").setContentText(text)
            .setContentIntent(controls).setOngoing(true).setOnlyAlertOnce(true).build();
    }

    /**
     * Waiting callbacks are answered false, and the radio learns that its service is gone.
     */
    @Override public void onDestroy() { running = null; finish(false); MobileRadio.get(this).serviceGone(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
