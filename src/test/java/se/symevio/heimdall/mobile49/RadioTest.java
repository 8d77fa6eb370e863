/*
 * Exercises the voice radio through the MobileTransport plug-in of the hosted app. It covers audio
 * focus and microphone preparation, opening a session against the radio server, playback of
 * another member, and push-to-talk from the page and from the controls screen. It also covers
 * reconnection and closing. A RadioMember connected with the BRAVO token plays the other person:
 * it waits for ready, talks on a net from its own thread and counts what it hears in heard. The
 * host's microphone delivers a 440 Hz tone at real-time pace and prints a speaker line for each
 * AudioTrack write. Tests therefore wait with host.run while frames flow.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.symevio.heimdall.stubs.RadioMember;

public class RadioTest extends HostedTest {
    private static final String SERVICE = RadioService.class.getName();
    /**
     * openVoice with a socket on another host is refused.
     */
    private static final String RADIO = "wss://radio.example/voice/socket";

    private JSONObject open(String token) throws Exception {
        // Opens the session with id v1; later sendVoice and closeVoice calls only act on that same
        // id.
        return transport("openVoice", "{id:'v1',url:'" + RADIO + "',token:'" + token + "'}");
    }

    private JSONObject state() throws Exception {
        return data(transport("getVoiceState", "{}"));
    }

    /** Audio and microphone prepared, the session open and connected. */
    private RadioMember connected() throws Exception {
        // Notifications and the microphone are granted first, so neither preparation stops on a
        // prompt.
        host.permissions(true, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        data(transport("prepareVoiceAudio", "{}"));
        data(transport("prepareVoiceMicrophone", "{}"));
        data(open(ALFA));
        // Gives the socket 500 ms of looper time to connect before the state is checked; the
        // member then has 2 s to receive ready.
        host.run(500);
        assertTrue(state().getBoolean("connected"));
        RadioMember member = new RadioMember(BRAVO, line -> { });
        assertNotNull(member.await("ready", 2000));
        return member;
    }

    private void talk(RadioMember member, String net, int frames) throws Exception {
        // Keeps the looper turning in 20 ms steps until the member's talker thread ends, then 300
        // ms more so the last frames are played.
        Thread talker = member.talk(net, frames);
        while (talker.isAlive()) host.run(20);
        host.run(300);
    }

    @Test
    public void preparesAudioAndMicrophoneInTheRadioService() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The first focus request fails, so prepareVoiceAudio is refused. After a granted request,
        // the radio service runs and shows its notification.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        host.permissions(true, Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(ok(transport("prepareVoiceAudio", "{}")));
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        data(transport("prepareVoiceAudio", "{}"));
        assertNotNull(host.service(SERVICE));
        assertEquals("Vidvyn radio", host.notifications().getJSONObject(0).getString("title"));

        // Each microphone call stops at the record-audio prompt in settle. Denying answers the
        // first with a failure, and granting answers the second with success.
        String id = host.send("MobileTransport", "prepareVoiceMicrophone", new JSONObject());
        host.settle();
        host.permissions(false, Manifest.permission.RECORD_AUDIO);
        assertFalse(ok(host.answer(id)));
        id = host.send("MobileTransport", "prepareVoiceMicrophone", new JSONObject());
        host.settle();
        host.permissions(true, Manifest.permission.RECORD_AUDIO);
        assertTrue(ok(host.answer(id)));
        assertTrue(state().getBoolean("microphoneReady"));
    }

    @Test
    public void opensTheSessionAndPlaysOtherMembersExceptMutedNets() throws Exception {
        // Another host and a too-short token are both refused before any connection is made.
        assertFalse(ok(transport("openVoice", "{id:'v1',url:'wss://other.example/voice/socket',token:'" + ALFA + "'}")));
        assertFalse(ok(open("short")));
        String listener = host.listen("MobileTransport", "voiceSocket");
        RadioMember member = connected();
        assertTrue(events(listener).stream().anyMatch(event -> event.optJSONObject("state") != null
            && event.optJSONObject("state").optBoolean("connected")));
        assertEquals("ledning", state().getJSONArray("nets").getJSONObject(0).getString("net_id"));

        // After 200 ms of talking, ledning is listed as active. At least 15 of the 20 talked
        // frames must reach the speaker.
        Thread talker = member.talk("ledning", 20);
        host.run(200);
        assertEquals("ledning", state().getJSONArray("activity").getString(0));
        while (talker.isAlive()) host.run(20);
        host.run(300);
        assertTrue(count("speaker") >= 15);

        // Once ledning is muted, 10 more frames add no speaker writes.
        data(transport("setVoiceMuted", "{muted:['ledning']}"));
        int before = count("speaker");
        talk(member, "ledning", 10);
        assertEquals(before, count("speaker"));
        member.close();
    }

    @Test
    public void anUnknownTokenClosesTheSession() throws Exception {
        String listener = host.listen("MobileTransport", "voiceSocket");
        // With an unknown token the session ends with a closed event and wanted goes false, so the
        // radio does not keep reconnecting.
        data(open(UNKNOWN));
        host.run(500);
        assertTrue(events(listener).stream().anyMatch(event -> event.optString("kind").equals("closed")));
        assertFalse(state().getBoolean("wanted"));
    }

    @Test
    public void pushToTalkReachesTheOtherMember() throws Exception {
        RadioMember member = connected();
        // 400 ms of the tone at 640 bytes per 20 ms is about 20 frames; the member must have heard
        // at least 5.
        data(transport("beginPTT", "{net:'ledning',request:'r1'}"));
        host.run(400);
        assertEquals("ledning", state().getString("transmittingNet"));
        // A keepalive passes. A start message, binary data and a message for another session id
        // are each refused.
        data(transport("sendVoice", "{id:'v1',data:'{\"type\":\"keepalive\"}'}"));
        assertFalse(ok(transport("sendVoice", "{id:'v1',data:'{\"type\":\"start\"}'}")));
        assertFalse(ok(transport("sendVoice", "{id:'v1',binary:true,data:'AAAA'}")));
        assertFalse(ok(transport("sendVoice", "{id:'other',data:'{\"type\":\"keepalive\"}'}")));
        assertTrue(member.heard >= 5);
        // Stopping generation 1 clears transmittingNet, and the member hears nothing more in the
        // next 300 ms.
        data(transport("sendVoice", "{id:'v1',data:'{\"type\":\"stop\",\"generation\":1}'}"));
        host.run(200);
        assertEquals("", state().getString("transmittingNet"));
        int heard = member.heard;
        host.run(300);
        assertEquals(heard, member.heard);

        // endPTT with the same request id r2 ends the second transmission.
        data(transport("beginPTT", "{net:'ledning',request:'r2'}"));
        host.run(300);
        data(transport("endPTT", "{request:'r2'}"));
        host.run(200);
        assertEquals("", state().getString("transmittingNet"));
        member.close();
    }

    @Test
    public void lockScreenButtonsFromTheRadioNotification() throws Exception {
        RadioMember member = connected();
        // Selecting sjukvard is refused; joining and selecting ledning sets nativeManaged.
        assertFalse(ok(transport("selectPTT", "{net:'sjukvard'}")));
        data(transport("joinPTT", "{net:'ledning'}"));
        data(transport("selectPTT", "{net:'ledning'}"));
        assertTrue(state().getBoolean("nativeManaged"));
        host.background();
        // Tapping the notification while in the background opens RadioControlsActivity. Holding
        // the Ledning button transmits and lifting it ends the transmission. Stäng radio closes
        // the radio and ends the service.
        host.tap("Vidvyn radio");
        host.run(300);
        assertTrue(host.top() instanceof RadioControlsActivity);
        host.touch("Ledning", true);
        host.run(400);
        assertEquals("ledning", state().getString("transmittingNet"));
        assertTrue(member.heard > 0);
        host.touch("Ledning", false);
        host.run(200);
        assertEquals("", state().getString("transmittingNet"));

        host.click("Stäng radio");
        host.run(200);
        assertFalse(state().getBoolean("wanted"));
        assertNull(host.service(SERVICE));
        member.close();
    }

    @Test
    public void reconnectsAfterTheServerDropsTheSocket() throws Exception {
        // The member is closed at once. After the server drops the socket, the radio is
        // disconnected within 300 ms and connected again after 1500 ms more.
        connected().close();
        server.radio.drop();
        host.run(300);
        assertFalse(state().getBoolean("connected"));
        host.run(1500);
        assertTrue(state().getBoolean("connected"));

        // Audio focus lost: a socket that drops meanwhile comes back once the microphone is ready.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Focus loss is delivered through the listener of the last focus request. A drop while
        // interrupted is not recovered within 1500 ms, only after prepareVoiceMicrophone.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run(20);
        assertTrue(state().getBoolean("interrupted"));
        server.radio.drop();
        host.run(1500);
        assertFalse(state().getBoolean("connected"));
        data(transport("prepareVoiceMicrophone", "{}"));
        host.run(500);
        assertTrue(state().getBoolean("connected"));
    }

    @Test
    public void closeEndsOnlyTheCurrentSession() throws Exception {
        String listener = host.listen("MobileTransport", "voiceSocket");
        connected().close();
        // leavePTT succeeds even with no net joined. closeVoice with a stale id leaves the session
        // wanted, while v1 closes it, emits closed and ends the service. releaseVoiceAudio still
        // succeeds afterwards.
        data(transport("leavePTT", "{}"));
        data(transport("closeVoice", "{id:'stale'}"));
        assertTrue(state().getBoolean("wanted"));
        data(transport("closeVoice", "{id:'v1'}"));
        assertFalse(state().getBoolean("wanted"));
        assertTrue(events(listener).stream().anyMatch(event -> event.optString("kind").equals("closed")));
        assertNull(host.service(SERVICE));
        data(transport("releaseVoiceAudio", "{}"));
    }
}
