/*
 * Bridges Capacitor calls from JavaScript to native HTTP requests, PDF viewing, a push-to-talk
 * voice radio, compass heading and stored credentials. Each call is settled by resolving or
 * rejecting it, and voiceSocket, deviceHeading and httpStream events are pushed to listeners. Most
 * methods hop to the UI thread through ui(), which turns any thrown exception into the same
 * generic rejection. Two counters guard work that finishes later: radioEpoch is stamped into a
 * call by tag() and checked by currentEpoch() after permission prompts and service start, and
 * credentialGeneration is checked after PDF verification and identity lookups. Bumping either
 * counter makes stale continuations reject instead of acting.
 */
package se.symevio.heimdall.mobile49;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "MobileTransport",
    permissions = {
        @Permission(alias = "microphone", strings = "android.permission.RECORD_AUDIO"),
        @Permission(alias = "notifications", strings = "android.permission.POST_NOTIFICATIONS")
    }
)
public class MobileTransport extends Plugin {
    // One client serves request, stream, cancel and the credential check; work in it is keyed by
    // id, which is how cancel(id) and credentialRequest address a running request.
    private final MobileHTTPClient client = new MobileHTTPClient();
    private MobileCredentials credentials;
    private MobileRadio radio;
    private MobileHeading heading;
    private String credentialRequest;
    // Volatile because openPDF reads it on a bridge thread and the identity callback reads it
    // under the plugin lock; saveCredential, saveCredentialAfterStop and handleOnDestroy all
    // increment it so earlier work can tell it is outdated.
    private volatile int credentialGeneration;
    // Incremented by closeVoice when the id matches, releaseVoiceAudio, saveCredential and
    // handleOnDestroy; it starts at 0 and is only incremented.
    private int radioEpoch;

    // The snapshot is written into the call's own data so it travels with the same PluginCall into
    // the permission and service-ready callbacks.
    private void tag(PluginCall call) {
        call.getData().put("nativeRadioEpoch", radioEpoch);
    }

    // A call that was never tagged reads -1, which cannot equal an epoch that starts at 0 and only
    // grows, so an untagged call always fails here.
    private void currentEpoch(PluginCall call) {
        if (call.getInt("nativeRadioEpoch", -1) != radioEpoch) {
            throw MobileHTTPPolicy.failure();
        }
    }

    @Override
    public void load() {
        credentials = new MobileCredentials(getContext());
        radio = MobileRadio.get(getContext());
        // The voice event hook is assigned on the radio's main handler, the same thread on which
        // handleOnDestroy later clears it.
        radio.main.post(() -> radio.event = event -> notifyListeners("voiceSocket", event));
        heading = new MobileHeading(getContext(), event -> notifyListeners("deviceHeading", event));
        // Removes PDF exports left by an earlier run; listFiles returns null when the directory
        // does not exist yet, hence the null check.
        File[] leftovers = new File(getContext().getCacheDir(), "verified-pdf").listFiles();
        if (leftovers != null) {
            for (File leftover : leftovers) {
                leftover.delete();
            }
        }
    }

    @PluginMethod
    public void openTrustedWeb(PluginCall call) {
        ui(call, () -> {
            if (!foreground()) throw MobileHTTPPolicy.failure();
            // Only a URL accepted by MobileDocumentPolicy.webURL reaches the intent, in its ASCII
            // form, and CATEGORY_BROWSABLE limits handlers to activities that accept browsable
            // links.
            URI url = MobileDocumentPolicy.webURL(call.getString("url"));
            getActivity().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url.toASCIIString()))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
            );
            call.resolve();
        });
    }

    @PluginMethod
    public void openVerifiedPDF(PluginCall call) {
        openPDF(call, false);
    }

    @PluginMethod
    public void openLibraryPDF(PluginCall call) {
        openPDF(call, true);
    }

    // Decoding and verification run on the bridge executor; writing the file and launching the
    // viewer run on the UI thread. The generation is captured before any work starts, so a
    // credential save or destroy in between makes the UI step reject instead of showing the
    // document.
    private void openPDF(PluginCall call, boolean library) {
        int generation = credentialGeneration;
        getBridge().execute(() -> {
            try {
                String encoded = call.getString("data", "");
                int limit = library ? MobileDocumentPolicy.MAX_LIBRARY_BYTES : MobileDocumentPolicy.MAX_BYTES;
                // Rejects before decoding when the Base64 text is longer than the padded encoding
                // of limit bytes. For the 5_242_880-byte limit this is ((5_242_880 + 2) / 3) * 4 =
                // 6_990_508 characters, computed in long.
                if (encoded.length() > (((long) limit + 2) / 3) * 4) throw MobileHTTPPolicy.failure();
                byte[] pdf = Base64.decode(encoded, Base64.NO_WRAP);
                // Only library documents honour a requested page; verified documents always open
                // at page 1. The same page value is checked by libraryPDF and then passed to the
                // viewer.
                int page = library ? call.getInt("page", 1) : 1;
                if (library) {
                    MobileDocumentPolicy.libraryPDF(
                        pdf,
                        call.getString("sha256"),
                        call.getString("sourceURL"),
                        page
                    );
                } else {
                    MobileDocumentPolicy.pdf(pdf, call.getString("sha256"));
                }
                ui(call, () -> {
                    File export = null;
                    try {
                        // Checked again here because the activity may have paused, or the
                        // credential may have changed, while verification ran on the background
                        // thread.
                        if (!foreground() || generation != credentialGeneration)
                            throw MobileHTTPPolicy.failure();
                        String owner = call.getString("credentialFingerprint");
                        // The fingerprint given to the viewer is the same one just matched against
                        // the currently stored credential.
                        MobileDocumentPolicy.owner(credentials.read(), owner);
                        File directory = new File(getContext().getCacheDir(), "verified-pdf");
                        if (!directory.isDirectory() && !directory.mkdirs()) {
                            throw MobileHTTPPolicy.failure();
                        }
                        // A random name keeps concurrent exports apart; only the bare file name,
                        // not the path, is put into the intent.
                        export = new File(directory, UUID.randomUUID() + ".pdf");
                        try (FileOutputStream output = new FileOutputStream(export)) {
                            output.write(pdf);
                        }
                        // The title is cut to at most 120 UTF-16 units, so a 200-character title
                        // arrives as its first 120.
                        String title = call.getString("title", "Insatsunderlag");
                        getActivity().startActivity(
                            new Intent(getContext(), MobilePDFActivity.class)
                                .putExtra("file", export.getName())
                                .putExtra("owner", owner)
                                .putExtra("library", library)
                                .putExtra("page", page)
                                .putExtra(
                                    "title",
                                    title.substring(0, Math.min(120, title.length()))
                                )
                        );
                        call.resolve();
                    } catch (Exception error) {
                        // Removes the export when writing it or starting the viewer fails; a
                        // successful export stays until load() empties the directory on a later
                        // start.
                        if (export != null) export.delete();
                        reject(call);
                    }
                });
            } catch (Exception error) {
                // Catches malformed Base64 and policy rejections from the background step;
                // failures in the UI step are settled in their own catch.
                reject(call);
            }
        });
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Reports fixed values that do not depend on device state or on granted permissions.
        call.resolve(new JSObject()
            .put("api", 2)
            .put("presence", true)
            .put("voice", true)
            .put("nativeVoice", true)
            .put("heading", true)
            .put("backgroundRadio", true));
    }

    // Any exception from the operation, including MobileHTTPPolicy.failure(), becomes the same
    // generic rejection, so the caller never sees the underlying error.
    private void ui(PluginCall call, Runnable operation) {
        getActivity().runOnUiThread(() -> {
            try {
                operation.run();
            } catch (Exception error) {
                reject(call);
            }
        });
    }

    private boolean foreground() {
        // True only while the activity is RESUMED, so a paused or stopped app cannot start
        // browsers, viewers, voice preparation or permission prompts.
        return getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @PluginMethod
    public void prepareVoiceAudio(PluginCall call) {
        ui(call, () -> {
            tag(call);
            if (!foreground()) throw MobileHTTPPolicy.failure();
            // Notification permission is a runtime permission only from API 33 on, and here it is
            // asked for only while in the PROMPT state; if it was already denied, preparation goes
            // ahead without it.
            if (Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") == PermissionState.PROMPT) {
                requestPermissionForAlias("notifications", call, "radioNotificationPermission");
            } else {
                prepareRadio(call);
            }
        });
    }

    @PermissionCallback
    private void radioNotificationPermission(PluginCall call) {
        // The prompt's answer is not checked, so audio preparation continues whether or not
        // notifications were granted.
        ui(call, () -> prepareRadio(call));
    }

    private void prepareRadio(PluginCall call) {
        currentEpoch(call);
        if (!foreground()) throw MobileHTTPPolicy.failure();
        radio.setForeground(true);
        // Readiness is reported asynchronously, so the epoch is checked again inside the callback
        // in case the radio was released while the service was starting.
        RadioService.ensure(getContext(), false, ok -> {
            try {
                currentEpoch(call);
                if (!ok) throw MobileHTTPPolicy.failure();
                radio.prepare();
                call.resolve();
            } catch (Exception error) {
                // Release a just-started generation, not the newer app lifetime
                // it was replaced by before this service-ready continuation ran.
                if (call.getInt("nativeRadioEpoch", -1) == radioEpoch) {
                    radio.close();
                }
                reject(call);
            }
        });
    }

    @PluginMethod
    public void prepareVoiceMicrophone(PluginCall call) {
        ui(call, () -> {
            tag(call);
            if (!foreground()) throw MobileHTTPPolicy.failure();
            // The microphone is requested whenever it is not granted, even after an earlier
            // denial, unlike notifications in prepareVoiceAudio.
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                requestPermissionForAlias("microphone", call, "radioMicrophonePermission");
            } else {
                readyMicrophone(call);
            }
        });
    }

    @PermissionCallback
    private void radioMicrophonePermission(PluginCall call) {
        ui(call, () -> readyMicrophone(call));
    }

    private void readyMicrophone(PluginCall call) {
        currentEpoch(call);
        // The permission callback runs whatever the user answered, so the grant is checked again
        // here along with the epoch and foreground state.
        if (!foreground() || getPermissionState("microphone") != PermissionState.GRANTED) {
            throw MobileHTTPPolicy.failure();
        }
        RadioService.ensure(getContext(), true, ok -> {
            try {
                currentEpoch(call);
                if (!ok) throw MobileHTTPPolicy.failure();
                radio.microphoneReady();
                call.resolve();
            } catch (Exception error) {
                reject(call);
            }
        });
    }

    @PluginMethod
    public void openVoice(PluginCall call) {
        ui(call, () -> {
            if (!foreground()) throw MobileHTTPPolicy.failure();
            radio.open(
                call.getString("id"),
                call.getString("url"),
                call.getString("token")
            );
            call.resolve();
        });
    }

    @PluginMethod
    public void closeVoice(PluginCall call) {
        ui(call, () -> {
            // Only the session whose id matches the radio's current snapshot is closed and the
            // epoch bumped. A stale or missing id still resolves but leaves the radio untouched.
            if (radio.snapshot().optString("id").equals(call.getString("id"))) {
                radioEpoch += 1;
                radio.close();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void releaseVoiceAudio(PluginCall call) {
        ui(call, () -> {
            // Bumping the epoch invalidates prepares still waiting on a
            // permission or service callback.
            radioEpoch += 1;
            radio.close();
            call.resolve();
        });
    }

    @PluginMethod
    public void getVoiceState(PluginCall call) {
        ui(call, () -> call.resolve(radio.snapshot()));
    }

    @PluginMethod
    public void setVoiceMuted(PluginCall call) {
        ui(call, () -> {
            // A missing muted array reaches the radio as an empty JSArray.
            radio.muted(call.getArray("muted", new JSArray()));
            call.resolve();
        });
    }

    @PluginMethod
    public void sendVoice(PluginCall call) {
        ui(call, () -> {
            // Accepts only text messages for the session currently in the snapshot; binary frames
            // and mismatched ids are rejected.
            if (!radio.snapshot().optString("id").equals(call.getString("id"))
                || call.getBoolean("binary", false)) {
                throw MobileHTTPPolicy.failure();
            }
            String data = call.getString("data", "");
            // The 4096 limit counts characters of the raw string and is checked before any JSON
            // parsing.
            if (data.length() > 4096) throw MobileHTTPPolicy.failure();
            try {
                JSONObject message = new JSONObject(data);
                String type = message.optString("type");
                // A stop ends the transmission only when its generation equals
                // radio.gate.generation, so a stop for an earlier transmission resolves with no
                // effect. A keepalive is accepted and does nothing, and every other type,
                // including a missing one, is rejected.
                if (type.equals("stop")) {
                    if (message.optLong("generation") == radio.gate.generation) {
                        radio.end();
                    }
                } else if (!type.equals("keepalive")) {
                    throw MobileHTTPPolicy.failure();
                }
                call.resolve();
            } catch (Exception error) {
                reject(call);
            }
        });
    }

    @PluginMethod
    public void beginPTT(PluginCall call) {
        ui(call, () -> {
            String request = call.getString("request", "");
            // The request must be 1 to 64 characters. endPTT builds the same "app:"-prefixed owner
            // from its own request value, so the two calls pair up by request; an endPTT with no
            // request yields "app:", which beginPTT never produces.
            if (!foreground() || request.isEmpty() || request.length() > 64) {
                throw MobileHTTPPolicy.failure();
            }
            radio.begin(call.getString("net"), "app:" + request);
            call.resolve();
        });
    }

    @PluginMethod
    public void endPTT(PluginCall call) {
        ui(call, () -> {
            radio.endOwner("app:" + call.getString("request", ""));
            call.resolve();
        });
    }

    @PluginMethod
    public void joinPTT(PluginCall call) {
        ui(call, () -> {
            tag(call);
            if (!foreground()) throw MobileHTTPPolicy.failure();
            // Unlike prepareVoiceAudio, notifications are required here. A notification permission
            // that was denied earlier is requested again, and the join fails in the callback if it
            // is still not granted.
            if (Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "joinRadioNotificationPermission");
            } else if (getPermissionState("microphone") != PermissionState.GRANTED) {
                requestPermissionForAlias("microphone", call, "joinRadioMicrophonePermission");
            } else {
                joinRadio(call);
            }
        });
    }

    @PermissionCallback
    private void joinRadioNotificationPermission(PluginCall call) {
        ui(call, () -> {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                throw MobileHTTPPolicy.failure();
            }
            // The microphone request is chained after the notification prompt, so the two
            // permissions are asked for one at a time.
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                requestPermissionForAlias("microphone", call, "joinRadioMicrophonePermission");
            } else {
                joinRadio(call);
            }
        });
    }

    @PermissionCallback
    private void joinRadioMicrophonePermission(PluginCall call) {
        ui(call, () -> joinRadio(call));
    }

    private void joinRadio(PluginCall call) {
        // The epoch, foreground state and microphone grant are checked again because the prompt
        // may have been denied, or the radio released, while it was open.
        currentEpoch(call);
        if (!foreground() || getPermissionState("microphone") != PermissionState.GRANTED) {
            throw MobileHTTPPolicy.failure();
        }
        RadioService.ensure(getContext(), true, ok -> {
            try {
                currentEpoch(call);
                if (!ok) throw MobileHTTPPolicy.failure();
                // Once the service is ready, the radio is marked foreground and microphone-ready
                // before it joins the requested net.
                radio.setForeground(true);
                radio.microphoneReady();
                radio.join(call.getString("net"));
                call.resolve();
            } catch (Exception error) {
                reject(call);
            }
        });
    }

    @PluginMethod
    public void leavePTT(PluginCall call) {
        ui(call, () -> {
            radio.leave();
            call.resolve();
        });
    }

    @PluginMethod
    public void selectPTT(PluginCall call) {
        ui(call, () -> {
            radio.select(call.getString("net"));
            call.resolve();
        });
    }

    @PluginMethod
    public void startHeading(PluginCall call) {
        ui(call, () -> {
            heading.start();
            call.resolve();
        });
    }

    @PluginMethod
    public void stopHeading(PluginCall call) {
        ui(call, () -> {
            heading.stop();
            call.resolve();
        });
    }

    // Copies header names and values in the order the keys iterate. A value that is not a string,
    // such as a number, boolean, null or object, rejects the whole call instead of being
    // converted.
    private Map<String, String> headers(PluginCall call) throws Exception {
        JSObject raw = call.getObject("headers", new JSObject());
        Map<String, String> result = new LinkedHashMap<>();
        Iterator<String> keys = raw.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Object value = raw.get(name);
            if (!(value instanceof String)) throw MobileHTTPPolicy.failure();
            result.put(name, (String) value);
        }
        return result;
    }

    @PluginMethod
    public void request(PluginCall call) {
        // Runs without ui(), so the call is settled only by the Result callbacks or by the catch
        // below.
        try {
            String encoded = call.getString("body");
            // 11_184_812 equals ((8_388_608 + 2) / 3) * 4, the same Base64 bound openPDF uses for
            // library PDFs, and it is checked before decoding; a missing body stays null rather
            // than empty.
            if (encoded != null
                && encoded.length() > 11_184_812L) {
                throw MobileHTTPPolicy.failure();
            }
            byte[] body = encoded == null ? null : Base64.decode(encoded, Base64.NO_WRAP);
            // client.start takes a one-shot Result and a stream listener as its last two
            // arguments; request passes only the Result, and stream passes only the listener.
            client.start(
                call.getString("id"),
                call.getString("url"),
                call.getString("method", "GET"),
                headers(call),
                body,
                new MobileHTTPClient.Result() {
                    @Override
                    public void success(int status, Map<String, String> headers, byte[] body) {
                        JSObject reply = new JSObject()
                            .put("status", status)
                            .put("body", Base64.encodeToString(body, Base64.NO_WRAP));
                        JSObject received = new JSObject();
                        headers.forEach(received::put);
                        call.resolve(reply.put("headers", received));
                    }

                    @Override
                    public void failure() {
                        MobileTransport.this.reject(call);
                    }
                },
                null
            );
        } catch (Exception error) {
            reject(call);
        }
    }

    @PluginMethod
    public void stream(PluginCall call) {
        // Resolves as soon as the stream starts; its content arrives later as httpStream events
        // carrying this id and a kind, with a data field only when bytes are present.
        String id = call.getString("id");
        try {
            client.start(
                id,
                call.getString("url"),
                "GET",
                headers(call),
                null,
                null,
                (kind, bytes) -> {
                    JSObject event = new JSObject().put("id", id).put("kind", kind);
                    if (bytes != null) {
                        event.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                    }
                    notifyListeners("httpStream", event);
                }
            );
            call.resolve();
        } catch (Exception error) {
            reject(call);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id");
        // A missing id is ignored, and the call still resolves.
        if (id != null) client.cancel(id);
        call.resolve();
    }

    @PluginMethod
    public void pauseStreams(PluginCall call) {
        client.cancelStreams();
        call.resolve();
    }

    // Synchronized with saveCredentialAfterStop and the identity callback, so a read cannot
    // interleave with a save on this plugin instance.
    @PluginMethod
    public synchronized void loadCredential(PluginCall call) {
        try {
            call.resolve(new JSObject().put("token", credentials.read()));
        } catch (Exception error) {
            call.reject("Den sparade inloggningen kunde inte läsas. Ta bort appens lagrade data och logga in igen.");
        }
    }

    @PluginMethod
    public void saveCredential(PluginCall call) {
        ui(call, () -> {
            // Invalidate pending callbacks and stop presence before the stored
            // key is replaced or removed.
            credentialGeneration += 1;
            radioEpoch += 1;
            radio.close();
            MobilePresence presence = MobilePresence.get(getContext());
            // The save continues only after presence confirms it has stopped. A failed stop
            // rejects and leaves the stored credential unchanged, even though the radio is already
            // closed and both counters have already moved.
            presence.stop(ok -> {
                if (!ok) {
                    reject(call);
                    return;
                }
                try {
                    presence.clear();
                    saveCredentialAfterStop(call);
                } catch (Exception error) {
                    reject(call);
                }
            });
        });
    }

    // Increments the generation a second time, so the identity lookup belongs to this save alone;
    // any later save or destroy changes the number. An empty token clears the stored credential
    // without any request, and a token rejected by MobileHTTPPolicy.token never reaches the
    // network.
    private synchronized void saveCredentialAfterStop(PluginCall call) {
        int generation = ++credentialGeneration;
        // Only one identity lookup is kept in flight; a new save cancels the previous lookup by
        // its id.
        if (credentialRequest != null) client.cancel(credentialRequest);
        String token = call.getString("token", "");
        if (token.isEmpty()) {
            try {
                credentials.save("");
                call.resolve();
            } catch (Exception error) {
                reject(call);
            }
            return;
        }
        if (!MobileHTTPPolicy.token(token)) {
            reject(call);
            return;
        }
        credentialRequest = "credential-" + UUID.randomUUID();
        try {
            Map<String, String> identityHeaders = new LinkedHashMap<>();
            identityHeaders.put("Authorization", "Bearer " + token);
            identityHeaders.put("Accept", "application/json");
            client.start(
                credentialRequest,
                MobileHTTPPolicy.BASE + "/client/me",
                "GET",
                identityHeaders,
                null,
                new MobileHTTPClient.Result() {
                    @Override
                    public void success(int status, Map<String, String> headers, byte[] body) {
                        // Checking the generation and saving under the plugin lock means a lookup
                        // that finishes after a newer save or destroy rejects instead of
                        // overwriting the newer state.
                        synchronized (MobileTransport.this) {
                            if (generation != credentialGeneration) {
                                MobileTransport.this.reject(call);
                                return;
                            }
                            try {
                                // The token is stored only for a 200 reply whose body is at most
                                // 65_536 bytes and holds a non-empty client_id (up to 256
                                // characters) and role (up to 128) without auth_disabled set to
                                // true; getString throws on a missing key, which lands in the
                                // catch.
                                if (status != 200 || body.length > 65_536) {
                                    throw MobileHTTPPolicy.failure();
                                }
                                JSONObject identity = new JSONObject(new String(body, StandardCharsets.UTF_8));
                                String id = identity.getString("client_id");
                                String role = identity.getString("role");
                                if (id.isEmpty() || id.length() > 256
                                    || role.isEmpty() || role.length() > 128
                                    || identity.optBoolean("auth_disabled", false)) {
                                    throw MobileHTTPPolicy.failure();
                                }
                                credentials.save(token);
                                call.resolve();
                            } catch (Exception error) {
                                call.reject("Nyckeln kunde inte verifieras och sparas för BAT 49.");
                            }
                        }
                    }

                    @Override
                    public void failure() {
                        MobileTransport.this.reject(call);
                    }
                },
                null
            );
        } catch (Exception error) {
            reject(call);
        }
    }

    private void reject(PluginCall call) {
        // Every rejection carries the policy failure's message, so all errors look the same to the
        // caller.
        call.reject(MobileHTTPPolicy.failure().getMessage());
    }

    @Override
    protected void handleOnResume() {
        // Posted to the same radio handler as handleOnPause, so resume and pause changes are
        // applied in the order they happened, behind any work already queued there.
        radio.main.post(() -> {
            radio.setForeground(true);
            heading.foreground(true);
        });
    }

    @Override
    protected void handleOnPause() {
        // Queued on the radio's main handler so it runs after any work already
        // posted there.
        radio.main.post(() -> {
            radio.setForeground(false);
            heading.foreground(false);
        });
    }

    @Override
    protected void handleOnStop() {
        // Open streams are cancelled whenever the activity stops, the same as pauseStreams.
        client.cancelStreams();
    }

    @Override
    protected synchronized void handleOnDestroy() {
        // Invalidate pending credential and radio callbacks, then release
        // network, heading and the voice event listener.
        credentialGeneration += 1;
        radioEpoch += 1;
        client.close();
        heading.stop();
        // The listener is cleared on the radio's handler, the thread where load() assigned it.
        radio.main.post(() -> radio.event = null);
    }
}
