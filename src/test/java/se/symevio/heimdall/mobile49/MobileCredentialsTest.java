/*
 * Checks MobileCredentials against the SharedPreferences file heimdall-credential, which it
 * writes, so the tests can read and tamper with the stored ciphertext and iv directly. unreadable
 * asserts that read throws.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileCredentialsTest {
    private static final String TOKEN = "alfa-49-0123456789abcdef0123456789abcdef";
    private final Context context = RuntimeEnvironment.getApplication();
    private final MobileCredentials credentials = new MobileCredentials(context);
    private final SharedPreferences stored = context.getSharedPreferences("heimdall-credential", Context.MODE_PRIVATE);

    private void unreadable() {
        try {
            credentials.read();
            fail();
        } catch (Exception expected) { }
    }

    @Test
    public void savesEncryptedAndReadsBack() throws Exception {
        // An empty store reads as an empty string rather than failing.
        assertEquals("", credentials.read());
        credentials.save(TOKEN);
        assertEquals(TOKEN, credentials.read());
        // The plain token must not appear in the stored ciphertext.
        assertEquals(-1, stored.getString("ciphertext", "").indexOf("alfa"));
        try {
            // A token that is too short is refused and the earlier token stays readable, while
            // saving an empty string clears the store.
            credentials.save("short");
            fail();
        } catch (Exception expected) { }
        assertEquals(TOKEN, credentials.read());
        credentials.save("");
        assertEquals("", credentials.read());
    }

    @Test
    public void refusesAlteredOrIncompleteStore() throws Exception {
        credentials.save(TOKEN);
        String ciphertext = stored.getString("ciphertext", "");
        // Only the first character changes, to A or to B, whichever differs from it, so the
        // altered text always differs; reading must then fail, as it must once the iv is removed.
        String altered = (ciphertext.charAt(0) == 'A' ? "B" : "A") + ciphertext.substring(1);
        stored.edit().putString("ciphertext", altered).commit();
        unreadable();
        stored.edit().putString("ciphertext", ciphertext).remove("iv").commit();
        unreadable();
    }
}
