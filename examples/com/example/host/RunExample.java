package com.example.host;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standins.AdServerStandIn;
import standins.PlayServicesStandIn;

/**
 * Runs ExampleActivity under Robolectric, the Android host here, against the stand-ins in stubs/.
 * It ends once the banner's impression reaches the ad server, or after 20 s.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServerStandIn server = AdServerStandIn.start();
        PlayServicesStandIn.register(false);

        Robolectric.buildActivity(ExampleActivity.class).setup();

        long end = System.currentTimeMillis() + 20000;
        while (!shown(server) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("The ad server stand-in got " + server.requests().size() + " requests.");
        server.stop();
        assertTrue("The banner was not shown within 20 s", shown(server));
    }

    private static boolean shown(AdServerStandIn server) {
        return server.requests().stream().anyMatch(request -> request.path.equals("/sdk/impression"));
    }
}
