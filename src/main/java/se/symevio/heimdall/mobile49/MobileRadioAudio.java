/*
 * Handles the Android audio side of the radio: audio focus, playback of received PCM and
 * microphone capture, all as 16 kHz mono 16-bit. Received frames go into a RadioMixer under
 * playbackLock, and a single-thread scheduler drains it every 20 ms into a lazily built
 * AudioTrack. playbackEpoch lets flushPlayback discard mixes already in flight. Capture runs a
 * reader thread that fills 640-byte frames into a bounded queue, and a main-thread tick hands one
 * frame every 20 ms to the Frame callback; captureEpoch stops both. Focus loss and audio failures
 * post the lost runnable to the main handler.
 */
package se.symevio.heimdall.mobile49;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class MobileRadioAudio {
    interface Frame { void send(byte[] pcm); }

    /**
     * The capture time lets the sender drop frames that waited too long.
     */
    private static final class Sample {
        final byte[] pcm;
        final long at;

        Sample(byte[] pcm) {
            this.pcm = pcm;
            this.at = SystemClock.elapsedRealtime();
        }
    }

    private final AudioManager manager;
    private final Handler main;
    private final Runnable lost;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focus;
    /**
     * Incremented to invalidate in-flight playback writes and running capture loops respectively.
     */
    private final AtomicInteger playbackEpoch = new AtomicInteger();
    private final AtomicInteger captureEpoch = new AtomicInteger();
    private final ScheduledExecutorService playback = Executors.newSingleThreadScheduledExecutor();
    private final Object playbackLock = new Object();
    private final RadioMixer mixer = new RadioMixer();
    /**
     * True while a mix task is scheduled, so receive never starts a second drain loop.
     */
    private boolean mixing;
    private AudioTrack track;
    private AudioRecord recorder;
    private AutomaticGainControl agc;
    /**
     * Filled by the microphone thread and drained on the main thread, always under its own
     * monitor.
     */
    private final ArrayDeque<Sample> frames = new ArrayDeque<>();
    private boolean recordingRoute;
    /**
     * Route before capture, restored by stopCapture only when recordingRoute is set.
     */
    private int previousMode;
    private boolean previousSpeaker;

    MobileRadioAudio(Context context, Handler main, Runnable lost) {
        this.manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.main = main;
        this.lost = lost;
        focusListener = change -> {
            // Negative focus changes are losses, including transient ones, and each one reports
            // lost on the main thread.
            if (change < 0) main.post(lost);
        };
    }

    boolean focus() {
        if (Build.VERSION.SDK_INT >= 26) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(focusListener, main)
                .setWillPauseWhenDucked(true)
                .build();
            // Focus is granted only on a synchronous grant; a delayed grant counts as refused.
            return manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return manager.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void receive(String net, byte[] pcm) {
        synchronized (playbackLock) {
            mixer.offer(net, pcm, SystemClock.elapsedRealtime());
            if (!mixing) {
                mixing = true;
                playback.schedule(this::mix, 20, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * The epoch is read before mixing, so a flush during mixing makes this batch be discarded
     * rather than written.
     */
    private void mix() {
        int epoch = playbackEpoch.get();
        byte[] mixed;
        synchronized (playbackLock) {
            mixed = mixer.mix(SystemClock.elapsedRealtime());
            // An empty mixer ends the loop; the next receive restarts it.
            if (mixed == null) {
                mixing = false;
                return;
            }
        }
        // Rescheduled before writing, so the 20 ms cadence holds even when this batch is
        // discarded.
        playback.schedule(this::mix, 20, TimeUnit.MILLISECONDS);
        if (epoch != playbackEpoch.get()) return;
        try {
            // Created, written and released only on the playback thread, so flushPlayback can
            // release it there without racing a write.
            if (track == null) {
                track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(16000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(Math.max(
                        2560,
                        AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    ))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
                track.play();
            }
            if (epoch == playbackEpoch.get()) track.write(mixed, 0, mixed.length);
        } catch (Exception ignored) {
            // A playback failure reports lost, as focus loss does.
            main.post(lost);
        }
    }

    void flushPlayback() {
        // Bumped first, so any mix already holding data skips its write.
        playbackEpoch.incrementAndGet();
        synchronized (playbackLock) { mixer.clear(); }
        playback.execute(() -> {
            if (track == null) return;
            try {
                track.pause();
                track.flush();
                track.release();
            } catch (Exception ignored) {}
            track = null;
        });
    }

    void capture(Frame frame) {
        // Any earlier capture is stopped and playback flushed before recording starts.
        stopCapture();
        flushPlayback();
        int ticket = captureEpoch.incrementAndGet();
        previousMode = manager.getMode();
        previousSpeaker = manager.isSpeakerphoneOn();
        recordingRoute = true;
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Falls back to the speaker only when neither a wired headset nor Bluetooth SCO is active.
        if (!manager.isWiredHeadsetOn() && !manager.isBluetoothScoOn()) manager.setSpeakerphoneOn(true);
        int size = Math.max(
            2560,
            AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        );
        recorder = new AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            size
        );
        // A recorder that fails to initialize is released and torn down, which restores the audio
        // route, before the failure is thrown.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            stopCapture();
            throw MobileHTTPPolicy.failure();
        }
        if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(recorder.getAudioSessionId());
            if (agc != null) agc.setEnabled(true);
        }
        AudioRecord input = recorder;
        input.startRecording();
        new Thread(() -> {
            // 640 bytes of 16-bit mono at 16 kHz is 320 samples, which is 20 ms per frame.
            byte[] pcm = new byte[640];
            int used = 0;
            try {
                while (captureEpoch.get() == ticket) {
                    // Short reads are accumulated until a full frame is ready.
                    int read = input.read(pcm, used, pcm.length - used);
                    if (read <= 0) throw MobileHTTPPolicy.failure();
                    used += read;
                    if (used == pcm.length) {
                        used = 0;
                        synchronized (frames) {
                            // With 8 frames (160 ms) queued, new frames are discarded.
                            if (frames.size() < 8) frames.add(new Sample(Arrays.copyOf(pcm, pcm.length)));
                        }
                    }
                }
            } catch (Exception ignored) {
                // Only a still-current capture reports lost, so the read failure caused by
                // stopCapture stays silent.
                if (captureEpoch.get() == ticket) main.post(lost);
            } finally { try { input.release(); } catch (Exception ignored) {} }
        }, "mobile-radio-mic").start();
        // Runs on the main thread every 20 ms and sends at most one frame per tick, keeping the
        // send rate equal to the capture rate. Each tick is due 20 ms after the previous one was
        // due, not after it ran, so a late main thread does not slow the sending down.
        Runnable tick = new Runnable() {
            private long due = SystemClock.uptimeMillis() + 20;
            @Override public void run() {
                if (captureEpoch.get() != ticket) return;
                Sample sample = null;
                long cutoff = SystemClock.elapsedRealtime();
                synchronized (frames) {
                    // Frames older than 200 ms are dropped rather than sent late.
                    while (!frames.isEmpty() && cutoff - frames.peek().at >= 200) frames.remove();
                    if (!frames.isEmpty()) sample = frames.remove();
                }
                if (sample != null) frame.send(sample.pcm);
                main.postAtTime(this, due += 20);
            }
        };
        main.postDelayed(tick, 20);
    }

    void stopCapture() {
        // The ticket change ends both the reader thread and the tick loop; the reader thread
        // releases the recorder itself.
        captureEpoch.incrementAndGet();
        synchronized (frames) {
            frames.clear();
        }
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder = null;
            if (agc != null) {
                agc.release();
                agc = null;
            }
        }
        if (recordingRoute) {
            recordingRoute = false;
            manager.setMode(previousMode);
            manager.setSpeakerphoneOn(previousSpeaker);
        }
    }

    void pause() {
        stopCapture();
        flushPlayback();
    }

    /**
     * Stops capture and playback, then gives up focus through whichever API focus used on this SDK
     * level.
     */
    void close() {
        pause();
        if (Build.VERSION.SDK_INT >= 26 && focus != null) manager.abandonAudioFocusRequest(focus);
        else manager.abandonAudioFocus(focusListener);
    }
}
