/*
 * Lock-screen push-to-talk screen for the MobileRadio session whose id arrived in the launching
 * intent. A main-thread loop redraws the status every 250 ms and rebuilds one hold-to-talk button
 * per net. Touching a button down calls radio.begin with a fresh owner token. Lifting, cancelling,
 * pausing or losing focus calls endOwner with that same token. The screen closes itself once the
 * radio session changes or is no longer wanted.
 */
package se.symevio.heimdall.mobile49;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioControlsActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private MobileRadio radio; private String session; private LinearLayout nets; private TextView status;
    /**
     * Only one press can be active at a time; these fields record the button, the pointer id and
     * the owner token of that press.
     */
    private String signature = ""; private boolean held; private int pointer = -1; private Button heldButton;
    private String heldOwner = "";
    /**
     * Reposts itself every 250 ms. onResume starts the loop and onPause removes it, so it runs
     * only while the screen is in front.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() { render(); main.postDelayed(this, 250); } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        radio = MobileRadio.get(this); session = getIntent().getStringExtra("session");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(28, 40, 28, 24); root.setBackgroundColor(Color.rgb(15, 23, 42));
        TextView title = new TextView(this); title.setText("Vidvyn 49 radio"); title.setTextColor(Color.WHITE); title.setTextSize(24); root.addView(title);
        status = new TextView(this); status.setTextColor(Color.LTGRAY); status.setTextSize(17); root.addView(status);
        nets = new LinearLayout(this); nets.setOrientation(LinearLayout.VERTICAL); root.addView(nets);
        // Closes the radio only if this screen still belongs to the current session, so a stale
        // screen cannot close a newer one.
        Button close = new Button(this); close.setText("Stäng radio"); close.setOnClickListener(v -> { if (current()) radio.close(); finish(); }); root.addView(close);
        Button done = new Button(this); done.setText("Tillbaka"); done.setOnClickListener(v -> finish()); root.addView(done);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
    }
    private boolean current() { return session != null && !session.isEmpty() && session.equals(radio.session()) && radio.wanted(); }
    private void render() {
        if (!current()) { finish(); return; }
        // Status messages in priority order: lock-screen radio off, audio interrupted,
        // disconnected, a transmit pending (granted > 0 means sending), then idle.
        status.setText(!radio.gate.backgroundRadio ? "Aktivera låsskärmsradio och mikrofon i appen före sändning."
            : radio.gate.interrupted ? "Ljudet är avbrutet. Öppna appen igen." : !radio.gate.connected ? "Återansluter – sändning är stoppad."
            : !radio.gate.pending.isEmpty() ? (radio.gate.granted > 0 ? "Sänder – släpp knappen för att stoppa" : "Väntar – släpp för att avbryta")
            : "Håll inne ett näts knapp för att tala. Släpp för att lyssna.");
        // Rebuild the buttons only when the net list or radio state changed and nothing is held
        JSONArray list = radio.networks(); String next = list + "" + radio.gate.connected + radio.gate.microphoneReady + radio.gate.backgroundRadio + radio.gate.interrupted;
        // Skipping the rebuild while a button is held keeps the held Button object alive. Without
        // this, releaseHeld's identity check against heldButton would lose the press.
        if (held || signature.equals(next)) return; signature = next; nets.removeAllViews();
        // A malformed net entry is skipped on its own and does not abort the rest of the list.
        for (int i = 0; i < list.length(); i++) try {
            JSONObject item = list.getJSONObject(i); String id = item.getString("net_id");
            Button talk = new Button(this); talk.setText(item.optString("name", id) + "\nHåll inne för att tala"); talk.setMinHeight(120);
            // Mirrors RadioGate.press's own checks, so a disabled button means press would refuse.
            talk.setEnabled(radio.gate.backgroundRadio && radio.gate.connected && radio.gate.microphoneReady && !radio.gate.interrupted && radio.gate.talk.contains(id));
            talk.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // A second press while one is held is ignored. Returning true consumes every
                    // event, so no click is raised.
                    if (held || !current() || !talk.isEnabled() || !radio.gate.backgroundRadio) return true;
                    // A fresh random owner token per press means endOwner ends only this press. If
                    // begin throws, held stays false and nothing needs releasing.
                    try { heldOwner = "lock:" + UUID.randomUUID(); radio.begin(id, heldOwner); held = true; heldButton = talk; pointer = event.getPointerId(0); talk.setPressed(true); } catch (Exception ignored) { }
                    return true;
                }
                // Releases on up, on cancel, or when the tracked pointer lifts during multi-touch.
                // The heldButton check ignores releases on other buttons.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL ||
                    (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer)) {
                    if (heldButton == talk) releaseHeld();
                    return true;
                }
                return true;
            });
            nets.addView(talk);
        } catch (Exception ignored) { }
    }
    /**
     * Does nothing when no press is held, so repeated calls are harmless.
     */
    private void releaseHeld() { if (held) { held = false; radio.endOwner(heldOwner); if (heldButton != null) heldButton.setPressed(false); heldButton = null; pointer = -1; heldOwner = ""; } }
    @Override protected void onResume() { super.onResume(); main.post(refresh); }
    @Override protected void onPause() { main.removeCallbacks(refresh); releaseHeld(); super.onPause(); }
    /**
     * Losing window focus ends the transmission just as lifting the finger would.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (!focus) releaseHeld(); }
}
