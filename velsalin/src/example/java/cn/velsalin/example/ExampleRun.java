package cn.velsalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;

/**
 * Starts the cloud stand-in with one config value, then starts ExampleActivity in Robolectric (the
 * Android host here) and prints what the cloud received of its event. Not a test: it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        CloudServer cloud = new CloudServer("example-app", "example-secret", "wx-example").start(0);
        // The second map gives each column's type code. TTL has "l" because BCConfig casts it to
        // Long. The row's own type "s" is what getStringWithName accepts.
        cloud.addRow("config__", Map.of("name", "greeting", "type", "s", "value", "Hello from the cloud", "TTL", 60000),
                Map.of("name", "s", "type", "s", "value", "s", "TTL", "l"));
        System.out.println("cloud stand-in: " + cloud.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // onCreate reads these static fields, so they have to be assigned before buildActivity.
        ExampleActivity.HOST = cloud.getBaseUrl();
        ExampleActivity.APP_ID = "example-app";
        ExampleActivity.APP_SECRET = "example-secret";
        Robolectric.buildActivity(ExampleActivity.class).setup();

        // Waits at most 100 × 50 ms, about 5 s, for two events. One is the app start from
        // onResume, since inBackground starts true; the other is book_read.
        for (int i = 0; i < 100 && cloud.events().size() < 2; i++) {
            Thread.sleep(50);
        }
        for (Map<String, Object> event : cloud.events()) {
            System.out.println("cloud received event: " + event.get("event") + " " + event.get("entity"));
        }
        cloud.stop();
    }
}
