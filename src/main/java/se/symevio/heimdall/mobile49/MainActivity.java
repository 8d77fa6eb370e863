/*
 * Registers the two bridge plugins with Capacitor and sets the hardware volume keys to control the
 * music stream.
 */
package se.symevio.heimdall.mobile49;

import android.media.AudioManager;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // Capacitor requires plugins to be registered before super.onCreate builds the bridge, so
        // this order has to stay.
        registerPlugin(MobileTransport.class);
        registerPlugin(HeimdallLocationProbe.class);
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
