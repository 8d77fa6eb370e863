/*
 * Tracks whether the device may transmit on a net and numbers each transmission. press claims the
 * single transmit slot for a net and an owner and returns a new generation. grant confirms that
 * generation, and packet frames audio only while the generation is both current and granted.
 * release or disconnected frees the slot. Receiving is allowed only while no transmission is
 * pending.
 */
package se.symevio.heimdall.mobile49;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

final class RadioGate {
    final Set<String> monitor = new HashSet<>();
    final Set<String> talk = new HashSet<>();
    final Set<String> muted = new HashSet<>();
    /**
     * While false, transmitting also needs backgroundRadio.
     */
    boolean foreground = true;
    boolean connected;
    boolean interrupted;
    boolean microphoneReady;
    boolean backgroundRadio;
    String pending = "";
    private String owner = "";
    /**
     * Never reset, even by release, so every press gets a new number. press refuses at 0xFFFFFFFF
     * so tickets fit in 32 bits.
     */
    long sequence;
    long generation;
    long granted;

    long press(String net) { return press(net, "test"); }
    long press(String net, String held) {
        if (!connected || interrupted || !microphoneReady || (!foreground && !backgroundRadio) || !talk.contains(net)
            || !pending.isEmpty() || sequence >= 0xFFFF_FFFFL) throw MobileHTTPPolicy.failure();
        if (held == null || held.isEmpty()) throw MobileHTTPPolicy.failure();
        owner = held;
        pending = net; generation = ++sequence; granted = 0; return generation;
    }
    /**
     * Rejects stale grants. If press returned 5 and then a release and a new press returned 6, a
     * late grant for 5 returns false.
     */
    boolean grant(String net, long requested) {
        if (!connected || interrupted || (!foreground && !backgroundRadio) || !microphoneReady || !talk.contains(net)
            || !pending.equals(net) || generation != requested || requested <= 0) return false;
        granted = requested; return true;
    }
    boolean ownedBy(String held) { return !pending.isEmpty() && owner.equals(held); }
    /**
     * Returns the generation that just ended, or 0 if none was active.
     */
    long release() { long previous = generation; pending = ""; owner = ""; granted = 0; generation = 0; return previous; }
    /**
     * Losing the connection also drops the monitor and talk subscriptions.
     */
    void disconnected() { connected = false; release(); monitor.clear(); talk.clear(); }
    /**
     * Incoming audio is refused while this device has a transmission pending.
     */
    boolean canReceive(String net) { return connected && !interrupted && pending.isEmpty() && monitor.contains(net) && !muted.contains(net); }
    /**
     * Sends only a full 640-byte frame for the current, granted generation, and only while every
     * transmit condition still holds.
     */
    byte[] packet(byte[] pcm, long requested) {
        if (pcm.length != 640 || requested <= 0 || requested != granted || requested != generation || pending.isEmpty() || !talk.contains(pending)
            || !connected || interrupted || (!foreground && !backgroundRadio) || !microphoneReady) return null;
        // 4-byte little-endian ticket followed by the 640-byte PCM frame
        return ByteBuffer.allocate(644).order(ByteOrder.LITTLE_ENDIAN).putInt((int) requested).put(pcm).array();
    }
}
