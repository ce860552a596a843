/*
 * Checks that the advertising ID reaches the server as the gaid field of the device details, and
 * that gaid stays empty when the ID can't be used or the service can't be bound.
 */
package com.evvozo.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.evvozo.SdkHarness;
import com.evvozo.session.AddictiveSession;
import com.evvozo.util.DeviceInfo;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standins.PlayServicesStandIn;

public class AdvertisingIdTest extends SdkHarness {

    private static String gaid() {
        try {
            return DeviceInfo.getInstance().getDeviceInfo().getString("gaid");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clears the events so that await waits for the new session, whose request carries the device
     * details as they are now.
     */
    private String gaidOfTheNextRequest() throws Exception {
        events.clear();
        new AddictiveSession();
        await("OnSessionStarted");
        return lastRequest().body.getJSONObject("device").getString("gaid");
    }

    @Test
    public void theAdvertisingIdIsSentAsGaid() throws Exception {
        init(false);
        // The ID is read in the background after init, so it may still be empty when the first
        // session starts.
        waitUntil(() -> !gaid().isEmpty());
        assertEquals(playServices.advertisingId, gaidOfTheNextRequest());
    }

    @Test
    public void limitedAdTrackingOrNoServiceLeavesGaidEmpty() throws Exception {
        PlayServicesStandIn.register(true);
        init(false);
        // Waits for the client to unbind, which happens only after both reads, then lets the
        // results be handled.
        waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        settle();
        assertEquals("", gaidOfTheNextRequest());

        newHost();
        // Makes bindService return false, which takes the path where the service can't be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayServicesStandIn.ACTION);
        init(false);
        settle();
        assertEquals("", gaidOfTheNextRequest());
    }
}
