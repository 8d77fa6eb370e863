/*
 * Stand-in for the device (not app code): hosts the app under Robolectric the way Android, the web
 * page and the person holding the phone would. It launches MainActivity with the real Capacitor
 * bridge, posts calls to the bridge's androidBridge interface as the page's JavaScript does and
 * reads back every window.Capacitor.fromNative(...) payload; it creates and starts the services
 * and activities that the app asks Android for, runs the main looper on the real clock, and plays
 * the person's part: permission answers, app pause and resume, location fixes, rotation samples,
 * notification taps, button presses and screenshots. The start and the tests share it.
 */
package se.symevio.heimdall.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.symevio.heimdall.mobile49.MainActivity;

public final class AppHost {
    /** How long a call may stay unanswered before the host gives up on it. */
    private static final long ANSWER_TIMEOUT = 10_000;

    private final Consumer<JSONObject> out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> pending = new HashSet<>();
    private final Map<String, JSONObject> answers = new HashMap<>();
    /** Every event, in order, for whoever wants to look at them. */
    public final List<JSONObject> events = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private ActivityController<MainActivity> main;
    private WebView webView;
    private MessageHandler bridge;
    private long clock = System.nanoTime();
    private int callbacks;
    private int starts;

    public AppHost(Consumer<JSONObject> out) throws Exception {
        this.out = out;
        // The device has a current WebView (Capacitor checks its version), a rotation-vector
        // sensor, a microphone that hears a tone and a speaker whose writes are reported.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "133.0.6943.137";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        ShadowAudioRecord.setSource(new Tone());
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
            print(new JSObject().put("speaker", data.length)));
        newProcess();
        launch();
    }

    /** A new process: the app's process-wide state starts empty. */
    private static void newProcess() throws Exception {
        for (String[] field : new String[][]{{"MobileRadio", "instance"}, {"MobilePresence", "instance"}, {"RadioService", "running"}}) {
            Field state = Class.forName("se.symevio.heimdall.mobile49." + field[0]).getDeclaredField(field[1]);
            state.setAccessible(true);
            state.set(null, null);
        }
    }

    /** The person opens the app. */
    private void launch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.push(main);
        webView = main.get().getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        settle();
    }

    /**
     * The system kills the app's process and restarts a sticky service in a new one with a start
     * without an intent; then the person opens the app again.
     */
    @SuppressWarnings("unchecked")
    public void restart(String name) throws Exception {
        services.clear();
        screens.clear();
        newProcess();
        ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        services.put(name, service);
        service.get().onStartCommand(null, 0, ++starts);
        run(20);
        launch();
    }

    public MainActivity activity() { return main.get(); }

    public Activity top() { return screens.peek().get(); }

    /** Posts a plug-in call as the page does and returns the answer, or null when none came. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = send(plugin, method, options);
        settle();
        return answer(id);
    }

    /** Posts a plug-in call without waiting; settle, then answer(id), read what came back. */
    public String send(String plugin, String method, JSONObject options) throws Exception {
        String id = post(plugin, method, options);
        pending.add(id);
        return id;
    }

    public JSONObject answer(String id) { return answers.remove(id); }

    /** Adds a listener for an event; each event then arrives with the returned callback id. */
    public String listen(String plugin, String event) throws Exception {
        String id = post(plugin, "addListener", new JSObject().put("eventName", event));
        settle();
        return id;
    }

    private String post(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbacks);
        bridge.postMessage(new JSObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        return id;
    }

    /**
     * Runs the app until every call has an answer or waits on the person (a permission prompt),
     * for at most ANSWER_TIMEOUT; a call still unanswered then is reported and dropped.
     */
    public void settle() throws Exception {
        long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
        run(20);
        while (!pending.isEmpty() && prompt() == null && System.currentTimeMillis() < end) run(10);
        if (prompt() == null) {
            for (String id : pending) print(new JSObject().put("callbackId", id).put("unanswered", true));
            pending.clear();
        }
    }

    /** Lets time pass on the device: the main looper runs on the real clock for millis. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            try { Thread.sleep(2); } catch (InterruptedException ignored) { }
            long now = System.nanoTime();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idleFor(Duration.ofNanos(now - clock));
            clock = now;
            android();
            for (String script : ((RecordingWebView) shadowOf(webView)).take()) evaluated(script);
        } while (System.currentTimeMillis() < end);
    }

    private void evaluated(String script) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return;
        JSONObject payload = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        String id = payload.optString("callbackId");
        if (pending.remove(id)) answers.put(id, payload);
        else events.add(payload);
        print(payload);
    }

    void print(JSONObject line) {
        synchronized (out) { out.accept(line); }
    }

    /** Android's part: starts and stops what the app asked for, and closes finished screens. */
    private void android() throws Exception {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) startService(intent);
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(AppHost::stoppedItself);
        while ((intent = shadowApp.getNextStartedActivity()) != null) startActivity(intent);
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null || stoppedItself(service)) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++starts);
        // Every start here is one for the foreground: Android ends an app whose service stops
        // before it entered the foreground.
        if (shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).getLastForegroundNotification() == null) {
            throw new IllegalStateException("Context.startForegroundService() did not then call Service.startForeground()");
        }
    }

    /** Destroys a service that called stopSelf, as Android does, and says whether it did. */
    private static boolean stoppedItself(ServiceController<? extends Service> service) {
        if (!shadowOf(service.get()).isStoppedBySelf()) return false;
        service.destroy();
        return true;
    }

    public Service service(String name) {
        ServiceController<? extends Service> service = services.get(name);
        return service == null ? null : service.get();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            ShadowActivity.PermissionsRequest request = prompt();
            if (request != null) print(new JSObject().put("prompt", new JSONArray(request.requestedPermissions)));
            return;
        }
        if (intent.getComponent() == null) {
            print(new JSObject().put("browser", intent.getDataString())
                .put("browsable", intent.hasCategory(Intent.CATEGORY_BROWSABLE)));
            return;
        }
        screens.peek().pause().stop();
        screens.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        print(new JSObject().put("screen", intent.getComponent().getShortClassName()));
    }

    /** The app goes to the background (paused and stopped) or comes back to the front. */
    public void background() throws Exception { screens.peek().pause().stop(); run(20); }

    public void foreground() throws Exception { screens.peek().restart().resume(); run(20); }

    private ShadowActivity.PermissionsRequest prompt() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        return request == null || answered.contains(request) ? null : request;
    }

    /** Sets permissions as granted or denied and answers the prompt that is open, if any. */
    public void permissions(boolean grant, String... names) throws Exception {
        if (grant) shadowApp.grantPermissions(names); else shadowApp.denyPermissions(names);
        ShadowActivity.PermissionsRequest request = prompt();
        if (request != null) {
            answered.add(request);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
            }
            // The system's permission screen returns its result to the activity.
            Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, top(), "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result),
                ClassParameter.from(String.class, "permissions"));
        }
        settle();
    }

    /** A location fix taken now. */
    public void location(double lat, double lon, float accuracy) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        run(20);
    }

    /** A rotation-vector sample taken age milliseconds ago. */
    public void rotation(float[] values, int accuracy, long age) throws Exception {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setValues(values).setAccuracy(accuracy)
                .setTimestamp(SystemClock.elapsedRealtimeNanos() - age * 1_000_000).build());
        run(20);
    }

    /** Taps a notification action with this title, or else the notification with this title. */
    public void tap(String title) throws Exception {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : all) {
            if (notification.actions == null) continue;
            for (Notification.Action action : notification.actions) {
                if (title.equals(String.valueOf(action.title))) { action.actionIntent.send(); run(20); return; }
            }
        }
        for (Notification notification : all) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                notification.contentIntent.send();
                run(20);
                return;
            }
        }
        throw new IllegalArgumentException("no notification " + title);
    }

    /** The texts of the notifications that are showing. */
    public JSONArray notifications() throws Exception {
        JSONArray shown = new JSONArray();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.put(new JSObject().put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))));
        }
        return shown;
    }

    /** Finds the button on the top screen whose text starts with label. */
    public Button button(String label) {
        Button found = find(top().getWindow().getDecorView(), label);
        if (found == null) throw new IllegalArgumentException("no button " + label);
        return found;
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void click(String label) throws Exception { button(label).performClick(); run(20); }

    /** Holds a button down (true) or lifts the finger (false). */
    public void touch(String label, boolean down) throws Exception {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
            down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0);
        button(label).dispatchTouchEvent(event);
        event.recycle();
        run(20);
    }

    /** Saves what the top screen shows as a PNG. */
    public void screenshot(String file) throws Exception {
        View view = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        print(new JSObject().put("screenshot", file).put("width", bitmap.getWidth()).put("height", bitmap.getHeight()));
    }

    /** The microphone hears a 440 Hz tone, delivered at real-time pace: 640 bytes each 20 ms. */
    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        private long delivered;
        private long started;

        @Override public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            if (started == 0) started = System.nanoTime();
            long due = started + delivered * 1_000_000_000L / 32_000;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException ignored) { return 0; }
            }
            int count = Math.min(size, 640) & ~1;
            for (int i = 0; i < count; i += 2) {
                long sample = (delivered + i) / 2;
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                data[offset + i] = (byte) value;
                data[offset + i + 1] = (byte) (value >> 8);
            }
            delivered += count;
            return count;
        }
    }
}
