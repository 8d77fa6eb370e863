/*
 * Tests the radio's rules as units under Robolectric, without the hosted app. RadioGate goes
 * through the press, grant, packet and release steps of one transmission. RadioMixer averages
 * frames across nets. MobileRadio reacts to server messages pushed into its non-public receive
 * methods by reflection. Frames are 640 bytes, that is 320 little-endian 16-bit samples, and a
 * gate packet prefixes the int that press returned. Playback is seen through ShadowAudioTrack's
 * data listener, which the check waits on with real sleeps.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RadioRulesTest {
    /**
     * A gate that is connected, has the microphone ready, and may monitor and talk on net a only.
     */
    private static RadioGate ready() {
        RadioGate gate = new RadioGate();
        gate.connected = true;
        gate.microphoneReady = true;
        gate.monitor.add("a");
        gate.talk.add("a");
        return gate;
    }

    /**
     * Passes only when press throws IllegalArgumentException; any other exception propagates, and
     * a normal return reaches fail().
     */
    private static void refused(RadioGate gate, String net) {
        try {
            gate.press(net, "owner");
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void gateGrantsOneTransmissionAtATime() {
        RadioGate gate = ready();
        // Net b is in neither list. Once foreground is false, a is refused as well, until
        // backgroundRadio is set.
        refused(gate, "b");
        gate.foreground = false;
        refused(gate, "a");
        gate.backgroundRadio = true;
        long first = gate.press("a", "owner");
        // While a transmission is pressed, its net cannot receive and a second press is refused.
        assertFalse(gate.canReceive("a"));
        refused(gate, "a");
        // No packet is made before grant, and a grant naming a number other than the one press
        // returned is rejected.
        assertNull(gate.packet(new byte[640], first));
        assertFalse(gate.grant("a", first + 1));
        assertTrue(gate.grant("a", first));
        byte[] packet = gate.packet(new byte[640], first);
        assertEquals(first, ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // 640 audio bytes plus the 4-byte number make 644. A 639-byte frame gives null.
        assertEquals(644, packet.length);
        assertNull(gate.packet(new byte[639], first));
        assertFalse(gate.ownedBy("other"));
        // release returns the number of the transmission it ends. The next press gets a larger
        // number, and the old one can no longer be granted.
        assertEquals(first, gate.release());
        long second = gate.press("a", "owner");
        assertTrue(second > first);
        assertFalse(gate.grant("a", first));
        // After disconnected, the live press yields no packets and the net cannot receive.
        gate.disconnected();
        assertNull(gate.packet(new byte[640], second));
        assertFalse(gate.canReceive("a"));
    }

    /**
     * 320 equal samples written little-endian fill the 640 bytes that the mixer and the gate
     * accept.
     */
    private static byte[] frame(int value) {
        ByteBuffer frame = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 320; i++) frame.putShort((short) value);
        return frame.array();
    }

    @Test
    public void mixerAveragesFreshFramesPerNet() {
        RadioMixer mixer = new RadioMixer();
        mixer.offer("a", frame(20000), 1000);
        mixer.offer("b", frame(10000), 1000);
        mixer.offer("c", new byte[100], 1000);
        mixer.offer("d", frame(-3), 1250);
        // a at 20000 and b at 10000 average to 15000. The 100-byte frame on c is left out, and d,
        // stamped 1250, is not in the mix at 1100. A second mix at 1100 then has nothing.
        assertArrayEquals(frame(15000), mixer.mix(1100));
        assertNull(mixer.mix(1100));
        for (int i = 0; i < 10; i++) mixer.offer("a", frame(i), 2000);
        int mixed = 0;
        while (mixer.mix(2000) != null) mixed++;
        // Ten frames offered on one net at the same time yield only eight mixes.
        assertEquals(8, mixed);
        mixer.offer("a", frame(1), 3000);
        // A frame stamped 3000 is no longer mixed at 3200.
        assertNull(mixer.mix(3200));
        mixer.offer("a", frame(1), 3000);
        // clear drops the queued frame, so nothing is mixed even at its own time.
        mixer.clear();
        assertNull(mixer.mix(3000));
    }

    private static void receive(MobileRadio radio, String text) {
        // receive is not public, so it is called by reflection with the exact parameter type; the
        // byte[] overload is chosen the same way below.
        ReflectionHelpers.callInstanceMethod(radio, "receive", ClassParameter.from(String.class, text));
    }

    @Test
    public void radioChecksWhatTheServerSends() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MobileRadio radio = ReflectionHelpers.callConstructor(MobileRadio.class, ClassParameter.from(Context.class, context));
        radio.open("v1", "wss://radio.example/voice/socket", "alfa-49-0123456789abcdef0123456789abcdef");
        // Four nets are sent, but net c has no permissions and the last has an empty net_id, so
        // only two remain. Net a is reported with monitor and talk though only talk was sent. It
        // is selected as the net that can talk.
        receive(radio, "{\"type\":\"ready\",\"sampleRate\":16000,\"nets\":[{\"net_id\":\"a\",\"permissions\":[\"talk\"]},"
            + "{\"net_id\":\"b\",\"permissions\":[\"monitor\"]},{\"net_id\":\"c\",\"permissions\":[]},{\"net_id\":\"\",\"permissions\":[\"monitor\"]}]}");
        JSONObject state = radio.snapshot();
        assertTrue(state.getBoolean("connected"));
        assertEquals(2, state.getJSONArray("nets").length());
        assertEquals("[\"monitor\",\"talk\"]", state.getJSONArray("nets").getJSONObject(0).getJSONArray("permissions").toString());
        assertEquals("a", radio.selected());
        // Activity on c, which was dropped from the table, is ignored; only b shows as active.
        receive(radio, "{\"type\":\"activity\",\"net\":\"c\",\"active\":true}");
        receive(radio, "{\"type\":\"activity\",\"net\":\"b\",\"active\":true}");
        assertEquals("[\"b\"]", radio.snapshot().getJSONArray("activity").toString());

        // A frame for a monitored net is played; one whose header length does not fit is dropped.
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        byte[] header = "{\"net\":\"b\"}".getBytes(StandardCharsets.UTF_8);
        // Binary layout: a 2-byte little-endian header length, the UTF-8 JSON header naming the
        // net, then the 640-byte frame. The header {"net":"b"} is 11 bytes, so good is 653 bytes.
        ByteBuffer good = ByteBuffer.allocate(2 + header.length + 640).order(ByteOrder.LITTLE_ENDIAN);
        good.putShort((short) header.length).put(header).put(frame(1000));
        byte[] bad = good.array().clone();
        // bad claims 12 header bytes instead of 11, so its header does not fit and the frame must
        // be dropped.
        bad[0] = (byte) (header.length + 1);
        ReflectionHelpers.callInstanceMethod(radio, "receive", ClassParameter.from(byte[].class, bad));
        ReflectionHelpers.callInstanceMethod(radio, "receive", ClassParameter.from(byte[].class, good.array()));
        // Waits up to 2 s for the first write, then 100 ms more so that a second write would be
        // counted. 640 bytes in total means only the good frame played.
        for (int i = 0; i < 100 && written.get() == 0; i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(640, written.get());

        // The net table now drops talk on a; the selection follows. A wrong rate interrupts.
        receive(radio, "{\"type\":\"nets\",\"nets\":[{\"net_id\":\"b\",\"permissions\":[\"talk\"]}]}");
        assertEquals("b", radio.selected());
        // A ready message at 48000 Hz instead of 16000 sets interrupted. It stays set through
        // microphoneReady and an unparsable message.
        receive(radio, "{\"type\":\"ready\",\"sampleRate\":48000,\"nets\":[]}");
        assertTrue(radio.snapshot().getBoolean("interrupted"));
        radio.microphoneReady();
        receive(radio, "not json");
        assertTrue(radio.snapshot().getBoolean("interrupted"));
        // An error message leaves the radio no longer wanted.
        receive(radio, "{\"type\":\"error\"}");
        assertFalse(radio.wanted());
    }
}
