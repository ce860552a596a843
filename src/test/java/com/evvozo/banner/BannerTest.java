/*
 * Drives AddictiveBanner through a host activity and the ad server. Each test starts a session,
 * loads and shows banners, then checks the views in the activity's content, the Intent a tap
 * starts, the click and impression counts the server holds for each ad, and the exact order of the
 * events. The ad id is the last path segment of the click URL, which ties what was tapped to what
 * the server counted.
 */
package com.evvozo.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvozo.SdkHarness;
import com.evvozo.sdk.EvvoZo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

public class BannerTest extends SdkHarness {

    /**
     * The banner sits in a RelativeLayout inside the content view. A layout with no children
     * counts as absent, so null means no banner is on screen.
     */
    private RelativeLayout bannerLayout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RelativeLayout && ((RelativeLayout) content.getChildAt(i)).getChildCount() > 0) {
                return (RelativeLayout) content.getChildAt(i);
            }
        }
        return null;
    }

    private ImageView bannerView() {
        return (ImageView) bannerLayout().getChildAt(0);
    }

    private AddictiveBanner shown() {
        AddictiveBanner banner = new AddictiveBanner();
        banner.preLoad(true);
        await("OnBannerDisplayed");
        return banner;
    }

    @Test
    public void preLoadShowsTheBannerOnTopWithOneImpressionAndATapOpensTheClickUrl() {
        init(false);
        AddictiveBanner banner = new AddictiveBanner();
        banner.setBannerPosition(EvvoZo.BannerPosition.TOP);
        banner.preLoad(true);
        await("OnBannerDisplayed");
        assertEquals(Gravity.TOP, bannerLayout().getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        // Calling show on a banner that is already displayed reports OnBannerDisplayed a second
        // time, yet the server gets only one impression for the ad.
        banner.show();

        bannerView().performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String id = browser.getData().getLastPathSegment();
        // The click request completes asynchronously, so the test waits for the count instead of
        // checking it at once. The tap also removes the banner.
        waitUntil(() -> server.count("sdk/click", id) == 1);
        assertEquals(1, server.count("sdk/impression", id));
        assertNull(bannerLayout());
        assertEquals(Arrays.asList("OnSessionStarted", "OnBannerDisplayed", "OnBannerDisplayed", "OnBannerClicked"), events);
    }

    @Test
    public void withoutAutoShowTheBannerWaitsForShowLoadedOnceAndHideRemovesIt() {
        init(false);
        AddictiveBanner banner = new AddictiveBanner();
        // Nothing is loaded yet, so this only reports OnBannerNotLoaded.
        banner.showLoaded();
        banner.preLoad(false);
        await("OnBannerLoaded");
        assertNull(bannerLayout());
        banner.showLoaded();
        assertEquals(Gravity.BOTTOM, bannerLayout().getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        banner.hide();
        assertNull(bannerLayout());
        // After hide the loaded ad is used up, and another showLoaded reports OnBannerNotLoaded
        // instead of showing it again.
        banner.showLoaded();
        assertEquals(Arrays.asList("OnSessionStarted", "OnBannerNotLoaded", "OnBannerLoaded", "OnBannerDisplayed", "OnBannerNotLoaded"), events);
    }

    @Test
    public void showLoadedFromTheLoadedEventShowsTheBanner() {
        AddictiveBanner banner = new AddictiveBanner();
        // The listener calls showLoaded while the load event is being delivered, which checks that
        // a banner can be shown from inside its own callback.
        reactions.put("OnBannerLoaded", banner::showLoaded);
        init(false);
        banner.preLoad(false);
        await("OnBannerDisplayed");
        assertEquals(Arrays.asList("OnSessionStarted", "OnBannerLoaded", "OnBannerDisplayed"), events);
    }

    @Test
    public void aSecondPreLoadPostsTheImpressionOfItsNewAd() {
        init(false);
        AddictiveBanner banner = shown();
        banner.preLoad(true);
        waitUntil(() -> Collections.frequency(events, "OnBannerDisplayed") == 2);
        bannerView().performClick();
        String id = shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment();
        // The impression is counted against the second ad's id, taken from the URL the tap opens.
        waitUntil(() -> server.count("sdk/impression", id) == 1);
    }

    @Test
    public void refreshShowsTheImageForTheTurnedScreen() {
        init(false);
        AddictiveBanner banner = shown();
        assertEquals(320, ((BitmapDrawable) bannerView().getDrawable()).getBitmap().getWidth());
        // refresh picks the image for the current orientation: 320 pixels wide in portrait and 480
        // in landscape, and the view is sized to match.
        RuntimeEnvironment.setQualifiers("+land");
        banner.refresh();
        assertEquals(480, ((BitmapDrawable) bannerView().getDrawable()).getBitmap().getWidth());
        assertEquals(480, bannerView().getLayoutParams().width);
    }

    @Test
    public void aBannerUnder90PercentOfTheScreenIsCentredAndAWiderOneStretched() {
        init(false);
        AddictiveBanner banner = shown();
        // 320 is below 90% of 480 (432), so the banner keeps its width and is centred, with (480 −
        // 320) / 2 = 80 on each side.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        banner.refresh();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerView().getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(80, params.leftMargin);

        // 320 is above 90% of 350 (315), so the banner is stretched to the full 350 with no
        // margin, and the test expects a height of 55.
        RuntimeEnvironment.setQualifiers("w350dp-h800dp");
        banner.refresh();
        params = (RelativeLayout.LayoutParams) bannerView().getLayoutParams();
        assertEquals(350, params.width);
        assertEquals(55, params.height);
        assertEquals(0, params.leftMargin);
    }

    @Test
    public void aReplyThatIsNotJsonIsABannerError() {
        init(false);
        // Feeds a reply straight to the callback without any network request. Text that is not
        // JSON must produce only OnBannerError.
        new AddictiveBanner().onTaskComplete("Service Unavailable", 0);
        assertEquals(Arrays.asList("OnSessionStarted", "OnBannerError"), events);
    }

    @Test
    public void testModePostsNoImpressionAndNoClick() {
        init(true);
        shown();
        bannerView().performClick();
        String id = shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment();
        // Runs the looper for 300 ms so that any impression or click request would already have
        // reached the server.
        settle();
        assertEquals(0, server.count("sdk/impression", id) + server.count("sdk/click", id));
        assertNotNull(id);
    }
}
