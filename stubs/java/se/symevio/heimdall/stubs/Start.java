/*
 * The start (not app code): hosts the app through AppHost and plays the web page's, the device's
 * and the person's part from a calls file, one JSON line a step, printing one JSON line for each
 * answer and event. Run it with `mvn -q -Pstart test -Dcalls=FILE`; the README lists the lines.
 */
package se.symevio.heimdall.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try (InstanceServer server = new InstanceServer()) {
            AppHost host = new AppHost(line -> System.out.println(line));
            run(host, server);
        }
    }

    private static void run(AppHost host, InstanceServer server) throws Exception {
        RadioMember member = null;
        for (String text : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (text.isBlank() || text.startsWith("#")) continue;
            JSONObject line = new JSONObject(text);
            if (line.has("call")) {
                String[] call = line.getString("call").split("\\.", 2);
                host.call(call[0], call[1], line.has("options") ? line.getJSONObject("options") : new JSONObject());
            } else if (line.has("listen")) {
                String[] listen = line.getString("listen").split("\\.", 2);
                host.listen(listen[0], listen[1]);
            } else if (line.has("grant") || line.has("deny")) {
                JSONArray names = line.has("grant") ? line.getJSONArray("grant") : line.getJSONArray("deny");
                String[] permissions = new String[names.length()];
                for (int i = 0; i < permissions.length; i++) permissions[i] = names.getString(i);
                host.permissions(line.has("grant"), permissions);
            } else if (line.has("app")) {
                if (line.getString("app").equals("background")) host.background(); else host.foreground();
            } else if (line.has("wait")) {
                host.run(line.getLong("wait"));
            } else if (line.has("location")) {
                JSONObject fix = line.getJSONObject("location");
                host.location(fix.getDouble("lat"), fix.getDouble("lon"), (float) fix.getDouble("accuracy"));
            } else if (line.has("rotation")) {
                JSONObject sample = line.getJSONObject("rotation");
                JSONArray values = sample.getJSONArray("values");
                float[] vector = new float[values.length()];
                for (int i = 0; i < vector.length; i++) vector[i] = (float) values.getDouble(i);
                host.rotation(vector, sample.optInt("accuracy", 3), sample.optLong("age", 0));
            } else if (line.has("tap")) {
                host.tap(line.getString("tap"));
            } else if (line.has("click")) {
                host.click(line.getString("click"));
            } else if (line.has("press") || line.has("release")) {
                host.touch(line.has("press") ? line.getString("press") : line.getString("release"), line.has("press"));
            } else if (line.has("restart")) {
                host.restart("se.symevio.heimdall.mobile49." + line.getString("restart"));
            } else if (line.has("notifications")) {
                System.out.println(new JSONObject().put("notifications", host.notifications()));
            } else if (line.has("member")) {
                JSONObject radio = line.getJSONObject("member");
                if (radio.has("token")) {
                    if (member != null) member.close();
                    member = new RadioMember(radio.getString("token"), host::print);
                    host.run(500);
                }
                if (radio.has("talk")) {
                    Thread talker = member.talk(radio.getString("talk"), radio.optInt("frames", 25));
                    while (talker.isAlive()) host.run(20);
                    host.run(300);
                }
            } else if (line.has("drop")) {
                server.radio.drop();
                host.run(100);
            } else if (line.has("screenshot")) {
                host.screenshot(line.getString("screenshot"));
            } else {
                throw new IllegalArgumentException("unknown line " + text);
            }
        }
        if (member != null) member.close();
    }
}
