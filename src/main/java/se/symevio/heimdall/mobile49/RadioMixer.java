/*
 * Buffers incoming 640-byte PCM frames per net and mixes them into one averaged frame. Each mix
 * call takes at most one fresh frame from every net.
 */
package se.symevio.heimdall.mobile49;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

final class RadioMixer {
    private static final class Frame { final byte[] pcm; final long at; Frame(byte[] p, long t) { pcm = p; at = t; } }
    private final Map<String, ArrayDeque<Frame>> nets = new HashMap<>();
    void offer(String net, byte[] pcm, long now) {
        // Frames of the wrong size are dropped silently.
        if (pcm.length != 640) return;
        ArrayDeque<Frame> queue = nets.get(net);
        if (queue == null) {
            // At most 128 nets are tracked; frames from further nets are dropped. Empty queues
            // keep their slot until clear.
            if (nets.size() >= 128) return;
            queue = new ArrayDeque<>(); nets.put(net, queue);
        }
        // Once a net holds 8 frames, the newest frame is dropped. The copy lets the caller reuse
        // its buffer.
        if (queue.size() < 8) queue.add(new Frame(pcm.clone(), now));
    }
    byte[] mix(long now) {
        int[] total = new int[320]; int active = 0;
        for (ArrayDeque<Frame> queue : nets.values()) {
            // Drop frames older than 200 ms or stamped in the future
            while (!queue.isEmpty() && (now - queue.peek().at >= 200 || queue.peek().at > now)) queue.remove();
            if (queue.isEmpty()) continue;
            byte[] pcm = queue.remove().pcm; active++;
            // 16-bit little-endian samples
            for (int i = 0; i < 320; i++) total[i] += (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
        }
        if (active == 0) return null;
        byte[] out = new byte[640];
        // Divides by the number of nets that supplied a frame, so the result always fits in 16
        // bits. For example, 20000 and 10000 give 15000, and integer division truncates toward
        // zero.
        for (int i = 0; i < 320; i++) { int value = total[i] / active; out[i * 2] = (byte) value; out[i * 2 + 1] = (byte) (value >> 8); }
        return out;
    }
    void clear() { nets.clear(); }
}
