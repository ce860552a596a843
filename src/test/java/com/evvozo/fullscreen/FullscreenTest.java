/*
 * Tests the fullscreen ad. AddictiveFullscreen loads a card and, when shown, starts
 * FullscreenActivity, whose content holds the ad image at index 0 and a close button at index 1.
 * The tests check which image is shown for the orientation, closing, tapping, and the order of the
 * reported events.
 */
package com.evvozo.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvozo.SdkHarness;
import com.evvozo.sdk.FullscreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class FullscreenTest extends SdkHarness {

    /**
     * Kept so tests can reach the card activity, check whether it is finishing and send it a
     * configuration change.
     */
    private ActivityController<FullscreenActivity> card;

    /** Loads a card, shows it, and starts the activity that show() asked for. */
    private ViewGroup showCard() {
        init(false);
        AddictiveFullscreen fullscreen = new AddictiveFullscreen();
        // Called before any load, so it reports OnFullscreenNotLoaded, which the event lists
        // expect.
        fullscreen.showLoaded();
        fullscreen.preLoad(false);
        await("OnFullscreenLoaded");
        fullscreen.showLoaded();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started Intent; building an activity from that Intent is
        // what actually runs the card.
        card = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        return (ViewGroup) ((ViewGroup) card.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Bitmap image(ViewGroup layout, int index) {
        return ((BitmapDrawable) ((ImageView) layout.getChildAt(index)).getDrawable()).getBitmap();
    }

    @Test
    public void theCardShowsThePortraitImageAndItsCloseButtonCloses() {
        ViewGroup layout = showCard();
        assertEquals(2, layout.getChildCount());
        // In the default portrait configuration the card shows the portrait image.
        assertEquals(470, image(layout, 0).getHeight());
        layout.getChildAt(1).performClick();
        assertTrue(card.get().isFinishing());
        assertEquals(Arrays.asList("OnSessionStarted", "OnFullscreenNotLoaded", "OnFullscreenLoaded", "OnFullscreenDisplayed", "OnFullscreenClosed"), events);
    }

    @Test
    public void aTapOnTheImageOpensTheClickUrlAndPostsTheClick() {
        ViewGroup layout = showCard();
        layout.getChildAt(0).performClick();
        // The browser Intent is started from the card activity, not the host's, so it is read from
        // the card's shadow.
        Intent browser = shadowOf(card.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String id = browser.getData().getLastPathSegment();
        waitUntil(() -> server.count("sdk/click", id) == 1);
        assertEquals(1, server.count("sdk/impression", id));
        assertTrue(card.get().isFinishing());
        assertEquals("OnFullscreenClicked", events.get(events.size() - 1));
    }

    @Test
    public void showLoadedFromTheLoadedEventShowsTheCard() {
        AddictiveFullscreen fullscreen = new AddictiveFullscreen();
        // showLoaded runs inside the listener call for OnFullscreenLoaded, so showing the card
        // from within the load callback must work.
        reactions.put("OnFullscreenLoaded", fullscreen::showLoaded);
        init(false);
        fullscreen.preLoad(false);
        await("OnFullscreenDisplayed");
        assertEquals(Arrays.asList("OnSessionStarted", "OnFullscreenLoaded", "OnFullscreenDisplayed"), events);
    }

    @Test
    public void aTurnOfTheScreenShowsTheLandscapeImageInPlaceOfThePortraitOne() {
        ViewGroup layout = showCard();
        RuntimeEnvironment.setQualifiers("+land");
        // The layout taken before the turn is checked after it, so the card is expected to swap
        // its image inside the same view tree instead of being rebuilt.
        card.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(2, layout.getChildCount());
        Bitmap landscape = image(layout, 0);
        assertTrue(landscape.getWidth() > landscape.getHeight());
    }
}
