/*
 * Checks how the SDK starts a session against the test ad server. It covers the body that init
 * posts and the events reported through the callback. It also covers the error paths for an empty
 * app ID, a reply that is not JSON and a missing network, plus the test-mode log line. The last
 * test checks how doGet passes a reply on with its request ID.
 */
package com.evvozo.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evvozo.SdkHarness;
import com.evvozo.banner.AddictiveBanner;
import com.evvozo.sdk.EvvoZo;
import com.evvozo.server.AddictiveServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SessionTest extends SdkHarness {

    @Test
    public void initPostsTheSessionAndReportsItStarted() throws Exception {
        init(false);
        JSONObject body = lastRequest().body;
        // The session request is the newest one the server kept. Its body carries the app ID, the
        // request type and a device block with the screen width.
        assertEquals("/sdk/session", lastRequest().path);
        assertEquals("app-under-test", body.getString("appID"));
        assertEquals("SESSION", body.getString("type"));
        assertEquals(320, body.getJSONObject("device").getInt("width"));
        assertEquals(Arrays.asList("OnSessionStarted"), events);
    }

    @Test
    public void anEmptyAppIdOrAReplyThatIsNotJsonIsASessionError() {
        int before = server.requests().size();
        EvvoZo.init(activity, "", false, events::add);
        settle();
        assertEquals(Arrays.asList("OnSessionError"), events);
        // An empty app ID fails before any request is made, so the server's request count is
        // unchanged.
        assertEquals(before, server.requests().size());

        events.clear();
        // A session fed a reply that does not parse as JSON reports the same error instead of
        // throwing.
        new AddictiveSession().onTaskComplete("<html>busy</html>", 0);
        assertEquals(Arrays.asList("OnSessionError"), events);
    }

    @Test
    public void testModeLogsTheDeviceDetails() {
        ShadowLog.clear();
        init(true);
        assertTrue(ShadowLog.getLogsForTag("EvvoZo").stream().anyMatch(log -> log.msg.equals("Addictive Ads Test:    true")));
    }

    @Test
    public void withoutANetworkNothingIsPostedAndTheSessionAndAnAdReportAnError() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the SDK treats the device as offline, so neither the session nor
        // the banner preload may send anything, and each reports its own error.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        int before = server.requests().size();
        EvvoZo.init(activity, "app-under-test", false, events::add);
        new AddictiveBanner().preLoad(true);
        settle();
        assertEquals(before, server.requests().size());
        assertEquals(Arrays.asList("OnSessionError", "OnBannerError"), events);
    }

    @Test
    public void doGetHandsTheReplyAndItsRequestIdOnAndAFailureNothing() {
        init(false);
        List<Object> replies = new ArrayList<>();
        // Rewriting the ad endpoint to image/4x2.png makes the server answer with a PNG, so the
        // reply handed on for request 7 starts with the PNG header read as text.
        AddictiveServer.getInstance().doGet(AddictiveServer.ENDPOINT_AD.replace("sdk/ad", "image/4x2.png"), (data, id) -> replies.add(id + " " + data), 7);
        // The server answers a GET on the ad endpoint with 404, and the assertion below shows that
        // such a failure never reaches the callback.
        AddictiveServer.getInstance().doGet(AddictiveServer.ENDPOINT_AD, (data, id) -> replies.add(id), 8);
        settle();
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).toString().startsWith("7 \uFFFDPNG"));
    }
}
