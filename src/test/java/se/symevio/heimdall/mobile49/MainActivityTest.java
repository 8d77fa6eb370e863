/*
 * Starts the app under Robolectric with an AppHost that discards printed output and checks that
 * both plugins are registered on the bridge and report the expected capabilities. The second test
 * walks the generated R class by reflection and checks each committed id against the linked
 * resources.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.symevio.heimdall.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        AppHost host = new AppHost(line -> { });
        assertNotNull(host.activity().getBridge().getPlugin("MobileTransport"));
        assertNotNull(host.activity().getBridge().getPlugin("HeimdallLocationProbe"));

        // Transport capabilities must report api 2 with background radio, and the probe must
        // report presenceSession 1.
        JSONObject transport = host.call("MobileTransport", "getCapabilities", new JSONObject());
        assertTrue(transport.getBoolean("success"));
        assertEquals(2, transport.getJSONObject("data").getInt("api"));
        assertTrue(transport.getJSONObject("data").getBoolean("backgroundRadio"));

        JSONObject probe = host.call("HeimdallLocationProbe", "getCapabilities", new JSONObject());
        assertTrue(probe.getBoolean("success"));
        assertEquals(1, probe.getJSONObject("data").getInt("presenceSession"));
    }

    @Test
    public void committedIdsNameTheLinkedResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        // Each nested class of R is one resource type, so its simple name must equal the type name
        // the resources give for every id in it.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // Resource entry names can hold dots, which R field names write as underscores, so
                // dots are replaced before the names are compared.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
                count++;
            }
        }
        // Pins the number of committed ids, so adding or removing a resource fails here until this
        // count is changed to match.
        assertEquals(19, count);
    }
}
