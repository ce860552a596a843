/*
 * Drives video ads end to end under Robolectric. An ad is preloaded from the test ad server and
 * its file cached. The ad is then shown in VideoActivity, whose layout the tests reach into to
 * fire the VideoView's listeners, seek, and click the controls and end card. The server's per-ad
 * click and impression counts and the events list record what the SDK reported. Two tests run the
 * download task against a throwaway HTTP server or a pre-filled cache file.
 */
package com.evvozo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.evvozo.SdkHarness;
import com.evvozo.sdk.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import com.evvozo.server.TaskDownloadVideo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoTest extends SdkHarness {

    /**
     * The activity last started by play; later steps read its orientation, finishing state and
     * next started activity.
     */
    private VideoActivity player;

    /**
     * Starts a session and preloads one video ad, returning once OnVideoLoaded arrives, so the
     * file is already on disk.
     */
    private AddictiveVideo loaded() {
        init(false);
        AddictiveVideo video = new AddictiveVideo();
        video.preLoad(false);
        await("OnVideoLoaded");
        return video;
    }

    /** Starts the activity that the last startActivity asked for; returns its layout. */
    private RelativeLayout play(Intent intent) {
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        // The player's root view wraps the RelativeLayout that holds the VideoView at index 0,
        // followed by its controls.
        return (RelativeLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aLoadedVideoPlaysWithItsControlsThenItsEndCardOpensTheClickUrl() throws Exception {
        AddictiveVideo video = loaded();
        File file = video.getLandscapeVideo();
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertTrue(file.length() > 0);
        video.showLoaded();
        RelativeLayout layout = play(shadowOf(activity).getNextStartedActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        VideoView videoView = (VideoView) layout.getChildAt(0);
        ShadowVideoView shadow = shadowOf(videoView);
        // The VideoView plays the cached file, not the remote URL.
        assertEquals(file.getPath(), shadow.getVideoPath());

        MediaPlayer mediaPlayer = new MediaPlayer();
        // The duration is set before onPrepared fires. After that the layout has a progress bar at
        // index 1 and a sound toggle at index 2.
        shadow.setDuration(8000);
        shadow.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(layout.getChildAt(1) instanceof ProgressBar);
        // Each click flips the prepared player's volume: the first mutes it to 0 and the second
        // restores it to 1.
        layout.getChildAt(2).performClick();
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        layout.getChildAt(2).performClick();
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0);

        // At 4900 ms there are still three children, and from 5000 ms a fourth view appears.
        // Seeking past the 8000 ms duration does not add another.
        videoView.seekTo(4900);
        settle();
        assertEquals(3, layout.getChildCount());
        videoView.seekTo(5000);
        // The fourth view is added asynchronously, so the test waits for it instead of asserting
        // at once.
        waitUntil(() -> layout.getChildCount() == 4);
        settle();
        videoView.seekTo(8001);
        settle();
        assertEquals(4, layout.getChildCount());

        shadow.getOnCompletionListener().onCompletion(mediaPlayer);
        // the progress bar, then the end card with its close and replay buttons
        assertEquals(4, layout.getChildCount());
        // Two clicks on index 1 of the end card open the click URL, yet the count below shows only
        // one click is posted.
        layout.getChildAt(1).performClick();
        layout.getChildAt(1).performClick();
        Intent browser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The server builds clickUrl as landing/<ad id>, so for landing/video-2 the last segment
        // video-2 is the key of the click and impression counts.
        String id = browser.getData().getLastPathSegment();
        waitUntil(() -> server.count("sdk/click", id) == 1);
        // Settling after the first click arrives lets a late second post land before the exact
        // check.
        settle();
        assertEquals(1, server.count("sdk/click", id));
        assertEquals(1, server.count("sdk/impression", id));
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("OnSessionStarted", "OnVideoLoaded", "OnVideoDisplayed", "OnVideoFinished", "OnVideoClicked"), events);
    }

    @Test
    public void theEndCardReplaysTheSameAdAndCloses() {
        AddictiveVideo video = loaded();
        video.showLoaded();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        RelativeLayout layout = play(intent);
        // No MediaPlayer is passed, and since nothing was prepared, index 2 of the end card
        // replays while index 1 closes.
        shadowOf((VideoView) layout.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        layout.getChildAt(2).performClick();
        assertTrue(player.isFinishing());
        // Replay finishes this activity and starts a new player carrying the same extras, checked
        // here through clickUrl.
        Intent replay = shadowOf(player).getNextStartedActivity();
        assertEquals(intent.getStringExtra("clickUrl"), replay.getStringExtra("clickUrl"));

        layout = play(replay);
        shadowOf((VideoView) layout.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        layout.getChildAt(1).performClick();
        assertTrue(player.isFinishing());
        // The replay adds a second OnVideoFinished but no second OnVideoDisplayed, and closing
        // ends the sequence without a click.
        assertEquals(Arrays.asList("OnSessionStarted", "OnVideoLoaded", "OnVideoDisplayed", "OnVideoFinished", "OnVideoFinished", "OnVideoClosed"), events);
    }

    @Test
    public void showLoadedFromTheLoadedEventPlaysAndAPlayerPreparedAgainKeepsItsSoundButton() {
        AddictiveVideo video = new AddictiveVideo();
        // The harness runs showLoaded when OnVideoLoaded arrives, so the player starts from inside
        // the loaded callback.
        reactions.put("OnVideoLoaded", video::showLoaded);
        init(false);
        video.preLoad(false);
        await("OnVideoDisplayed");
        RelativeLayout layout = play(shadowOf(activity).getNextStartedActivity());
        // Back from the background, the VideoView prepares its player again.
        ShadowVideoView shadow = shadowOf((VideoView) layout.getChildAt(0));
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        MediaPlayer again = new MediaPlayer();
        // A second prepare brings a new MediaPlayer. The sound toggle must stay the last child and
        // act on this newest player.
        shadow.getOnPreparedListener().onPrepared(again);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        assertEquals(0f, shadowOf(again).getLeftVolume(), 0);
        assertEquals(Arrays.asList("OnSessionStarted", "OnVideoLoaded", "OnVideoDisplayed"), events);
    }

    @Test
    public void aDownloadCutOffMidwayIsNotKeptAsTheCachedVideo() throws Exception {
        init(false);
        byte[] video = new byte[20000];
        Arrays.fill(video, (byte) 7);
        AtomicInteger gets = new AtomicInteger();
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            // A length of 0 makes the reply chunked, so the client learns of the cut only from the
            // broken stream.
            exchange.sendResponseHeaders(200, 0);
            OutputStream output = exchange.getResponseBody();
            // The first GET sends 5000 of the 20000 bytes and then throws, which drops the
            // connection. Later GETs send everything.
            output.write(video, 0, gets.incrementAndGet() == 1 ? 5000 : video.length);
            output.flush();
            if (gets.get() == 1) {
                throw new IOException("connection lost");
            }
            output.close();
        });
        host.start();
        String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/video/cut.mp4";
        List<Object> files = new ArrayList<>();
        new TaskDownloadVideo((file, id) -> files.add(file), 1).execute(url);
        settle();
        // The failed attempt never called back, so no partial file was handed on.
        assertTrue(files.isEmpty());
        new TaskDownloadVideo((file, id) -> files.add(file), 1).execute(url);
        waitUntil(() -> files.size() == 1);
        host.stop(0);
        // The second download delivers all 20000 bytes, so the 5000-byte fragment was not kept as
        // the cached copy.
        assertEquals(video.length, ((File) files.get(0)).length());
    }

    @Test
    public void aVideoAlreadyInTheCacheIsReused() throws Exception {
        File file = loaded().getLandscapeVideo();
        // Overwriting the cached file with marker text reveals whether the next preload downloads
        // again.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write("cached".getBytes());
        }
        AddictiveVideo video = new AddictiveVideo();
        video.preLoad(false);
        // Waits for a second OnVideoLoaded, the one this preload causes.
        waitUntil(() -> events.lastIndexOf("OnVideoLoaded") > events.indexOf("OnVideoLoaded"));
        assertEquals(file, video.getLandscapeVideo());
        assertEquals("cached", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void nothingLoadedOrAReplyThatIsNotJsonIsReported() {
        init(false);
        AddictiveVideo video = new AddictiveVideo();
        // Showing with nothing preloaded reports OnVideoNotLoaded, and a reply that is not JSON
        // reports OnVideoError.
        video.showLoaded();
        video.onTaskComplete("Service Unavailable", 0);
        assertEquals(Arrays.asList("OnSessionStarted", "OnVideoNotLoaded", "OnVideoError"), events);
    }
}
