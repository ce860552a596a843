package com.evvozo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.evvozo.sdk.EvvoZo;
import com.evvozo.util.DeviceInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standins.AdServerStandIn;
import standins.PlayServicesStandIn;

/** A host app's main activity and the SDK's events, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    protected static AdServerStandIn server;
    protected Activity activity;
    protected PlayServicesStandIn playServices;
    protected final List<String> events = new ArrayList<>();
    /** What the host does when it gets an event, as a listener that calls back into the SDK. */
    protected final Map<String, Runnable> reactions = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdServerStandIn.start();
    }

    @Before
    public void newHost() throws Exception {
        // DeviceInfo reads the device once per process; each test is a new device.
        Field instance = DeviceInfo.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        playServices = PlayServicesStandIn.register(false);
    }

    protected void init(boolean testMode) {
        EvvoZo.init(activity, "app-under-test", testMode, event -> {
            events.add(event);
            reactions.getOrDefault(event, () -> { }).run();
        });
        await("OnSessionStarted");
    }

    protected void await(String event) {
        waitUntil(() -> events.contains(event));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending requests finish, then the main looper handle their replies. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    protected static AdServerStandIn.Request lastRequest() {
        List<AdServerStandIn.Request> requests = server.requests();
        return requests.get(requests.size() - 1);
    }
}
