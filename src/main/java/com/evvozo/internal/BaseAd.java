package com.evvozo.internal;

import com.evvozo.server.TaskComplete;

/**
 * What every ad format offers: load, show, hide, and report a click or an impression. The
 * server's replies come back through onTaskComplete.
 */
public interface BaseAd extends TaskComplete {

    /**
     * Requests a new ad from the server
     * @param autoShow show it as soon as it is loaded
     */
    void preLoad(boolean autoShow);

    void show();

    void showLoaded();

    void hide();

    void click();

    void impression();
}
