/*
 * Exposes a Capacitor plugin that forwards web-side calls to one shared MobilePresence instance
 * and turns each callback outcome into a resolve or a single fixed rejection message. Every bridge
 * method posts its work to presence.main through ui, so presence is only touched from that
 * handler. Any exception thrown there, including the deliberate MobileHTTPPolicy.failure() guards,
 * becomes a rejection. Starting a session needs the activity to be resumed and, on API 33 and
 * later, may first show the notification permission prompt. Activity pause and resume are
 * forwarded to presence as foreground flags.
 */
package se.symevio.heimdall.mobile49;

import android.Manifest;
import android.os.Build;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "HeimdallLocationProbe",
    permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class HeimdallLocationProbe extends Plugin {
    // Set in load from MobilePresence.get, so every bridge method and lifecycle hook depends on
    // load having run first.
    private MobilePresence presence;

    @Override public void load() { presence = MobilePresence.get(getContext()); }

    // Posts command to presence.main and catches any exception it throws, so a guard that throws
    // inside a bridge method rejects the call instead of escaping the handler.
    private void ui(PluginCall call, Runnable command) {
        presence.main.post(() -> {
            try {
                command.run();
            } catch (Exception ignored) {
                fail(call);
            }
        });
    }

    // The single rejection used for every failure, so the web side cannot tell which step failed.
    private void fail(PluginCall call) {
        call.reject("Positionsdelningen kunde inte startas, stoppas eller kvitteras. Kontrollera platsbehörighet och anslutning.");
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Returns a constant feature map without consulting presence, so it resolves even before
        // any session exists.
        call.resolve(new JSObject()
            .put("presenceSession", 1)
            .put("stopAndDrain", true)
            .put("identityVerification", true)
            .put("backgroundPresenceResume", 1)
            .put("prepareSession", true)
            .put("navigationSession", 1)
        );
    }

    @PluginMethod
    public void prepareSession(PluginCall call) {
        // Resolves with presence.state() only when prepare reports success; a false result
        // rejects.
        ui(call, () -> presence.prepare(ok -> {
            if (ok) {
                call.resolve(presence.state());
            } else {
                fail(call);
            }
        }));
    }

    @PluginMethod
    public void verifyIdentity(PluginCall call) {
        // The url and token strings go through as read and may be null when absent; a null
        // identity from the callback rejects.
        ui(call, () -> presence.verify(
            call.getString("url"),
            call.getString("token"),
            identity -> {
                if (identity != null) {
                    call.resolve(identity);
                } else {
                    fail(call);
                }
            }
        ));
    }

    @PluginMethod
    public void configureDelivery(PluginCall call) {
        ui(call, () -> {
            try {
                // configure signals problems by throwing, and the inner catch rejects right away.
                presence.configure(call.getString("address"), call.getString("token"));
                call.resolve();
            } catch (Exception ignored) {
                fail(call);
            }
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        ui(call, () -> {
            // A start attempted while the activity is not RESUMED throws, and ui turns that into a
            // rejection.
            if (!getActivity().getLifecycle().getCurrentState().isAtLeast(
                Lifecycle.State.RESUMED
            )) {
                throw MobileHTTPPolicy.failure();
            }
            // The prompt appears only while the notification permission is still undecided; if it
            // was granted or denied earlier, start goes ahead without it.
            if (
                Build.VERSION.SDK_INT >= 33 &&
                getPermissionState("notifications") == PermissionState.PROMPT
            ) {
                requestPermissionForAlias("notifications", call, "notificationsPermission");
            } else {
                startAllowed(call);
            }
        });
    }

    @PermissionCallback
    private void notificationsPermission(PluginCall call) {
        // The permission result is not checked here, so start goes ahead whether notifications
        // were allowed or refused.
        ui(call, () -> startAllowed(call));
    }

    private void startAllowed(PluginCall call) {
        // The check is repeated because the permission prompt may have been on screen in between,
        // and the activity could have left RESUMED.
        if (!getActivity().getLifecycle().getCurrentState().isAtLeast(
            Lifecycle.State.RESUMED
        )) {
            throw MobileHTTPPolicy.failure();
        }
        presence.start(ok -> {
            if (ok) {
                call.resolve(presence.state());
            } else {
                fail(call);
            }
        });
    }

    @PluginMethod
    public void stopAndDrain(PluginCall call) {
        // Resolves with the state after the stop callback reports success.
        ui(call, () -> presence.stop(ok -> {
            if (ok) {
                call.resolve(presence.state());
            } else {
                fail(call);
            }
        }));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Same behaviour as stopAndDrain under a second bridge name.
        stopAndDrain(call);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        ui(call, () -> call.resolve(presence.state()));
    }

    @PluginMethod
    public void clearDelivery(PluginCall call) {
        ui(call, () -> {
            presence.clear();
            call.resolve();
        });
    }

    @PluginMethod
    public void clearLog(PluginCall call) {
        ui(call, () -> {
            // Rejects while presence reports an active session; otherwise it resolves with no
            // data.
            if (presence.active()) throw MobileHTTPPolicy.failure();
            call.resolve();
        });
    }

    @PluginMethod
    public void updateNavigation(PluginCall call) {
        ui(call, () -> {
            // A missing key and JSON null both count as "no navigation" and pass null on; any
            // other non-object value, such as a string, is rejected before presence is called.
            Object raw = call.getData().opt("navigation");
            if (raw != null && raw != JSONObject.NULL && !(raw instanceof JSONObject)) {
                throw MobileHTTPPolicy.failure();
            }
            presence.update(raw instanceof JSONObject ? (JSONObject) raw : null, ok -> {
                if (ok) {
                    call.resolve();
                } else {
                    fail(call);
                }
            });
        });
    }

    // Posting keeps foreground changes in the same handler order as the bridge calls.
    @Override protected void handleOnPause() { presence.main.post(() -> presence.foreground(false)); }
    @Override protected void handleOnResume() { presence.main.post(() -> presence.foreground(true)); }
}
