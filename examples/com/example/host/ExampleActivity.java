package com.example.host;

import android.app.Activity;
import android.os.Bundle;

import com.evvozo.banner.AddictiveBanner;
import com.evvozo.sdk.EvvoZo;

/**
 * The host's part: a game's main activity starts the SDK and, once the session has started, shows
 * a banner at the bottom of the screen.
 */
public class ExampleActivity extends Activity {

    private AddictiveBanner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EvvoZo.init(this, "example-app", false, new EvvoZo.Listener() {
            @Override
            public void onEvent(String event) {
                System.out.println("EvvoZo event: " + event);
                if (event.equals("OnSessionStarted")) {
                    banner = new AddictiveBanner();
                    banner.setBannerPosition(EvvoZo.BannerPosition.BOTTOM);
                    banner.preLoad(true);
                }
            }
        });
    }
}
