package com.evvozo.sdk;

import android.app.Activity;

import com.evvozo.session.AddictiveSession;
import com.evvozo.util.AddictiveLog;
import com.evvozo.util.DeviceInfo;

/**
 * The SDK's start. The host app calls init from its main Activity; every ad and the session report
 * their events here, and each event is handed by name to the host's Listener.
 */
public class EvvoZo {

    public enum BannerPosition { TOP, BOTTOM }

    /**
     * Receives the name of each event, e.g. "OnSessionStarted" or "OnBannerDisplayed".
     */
    public interface Listener {
        void onEvent(String event);
    }

    private static EvvoZo _instance;
    private static Activity mainActivity;
    private static boolean testMode = false;
    private static Listener listener;

    public static EvvoZo getInstance() {
        if (_instance == null) {
            _instance = new EvvoZo();
        }

        return _instance;
    }

    /**
     * Reads the device, then starts the session unless the app ID is invalid. In test mode no
     * impression or click is sent.
     */
    public static void init(Activity mainActivity, String appID, boolean testMode, Listener listener) {
        EvvoZo.mainActivity = mainActivity;
        EvvoZo.testMode = testMode;
        EvvoZo.listener = listener;
        DeviceInfo.init(mainActivity, appID, null, null);

        if (!DeviceInfo.getInstance().isAppIDValid()) {
            AddictiveLog.Error("Invalid app ID");
            getInstance().OnSessionError();
            return;
        }
        if (testMode) {
            DeviceInfo.getInstance().printDebugInfo();
        }
        new AddictiveSession();
    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public boolean isNetworkAvailable() {
        return DeviceInfo.getInstance().isNetworkAvailable(mainActivity);
    }

    private void report(String event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    public void OnSessionStarted() { report("OnSessionStarted"); }
    public void OnSessionError() { report("OnSessionError"); }

    public void OnBannerLoaded() { report("OnBannerLoaded"); }
    public void OnBannerNotLoaded() { report("OnBannerNotLoaded"); }
    public void OnBannerDisplayed() { report("OnBannerDisplayed"); }
    public void OnBannerClicked() { report("OnBannerClicked"); }
    public void OnBannerError() { report("OnBannerError"); }

    public void OnFullscreenLoaded() { report("OnFullscreenLoaded"); }
    public void OnFullscreenNotLoaded() { report("OnFullscreenNotLoaded"); }
    public void OnFullscreenDisplayed() { report("OnFullscreenDisplayed"); }
    public void OnFullscreenClicked() { report("OnFullscreenClicked"); }
    public void OnFullscreenClosed() { report("OnFullscreenClosed"); }
    public void OnFullscreenError() { report("OnFullscreenError"); }

    public void OnVideoLoaded() { report("OnVideoLoaded"); }
    public void OnVideoNotLoaded() { report("OnVideoNotLoaded"); }
    public void OnVideoDisplayed() { report("OnVideoDisplayed"); }
    public void OnVideoFinished() { report("OnVideoFinished"); }
    public void OnVideoClicked() { report("OnVideoClicked"); }
    public void OnVideoClosed() { report("OnVideoClosed"); }
    public void OnVideoError() { report("OnVideoError"); }
}
