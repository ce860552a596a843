package com.evvozo.server;

import com.evvozo.sdk.EvvoZo;
import com.evvozo.util.AddictiveLog;

/**
 * Singleton that starts one TaskServer per request, but only when EvvoZo reports a network.
 * Otherwise the request is dropped with a warning and the callback is never called: doPost and
 * doGet throw, so the caller reports its error.
 */
public class AddictiveServer {

    // The setting evvozo.server (a system property) points the SDK at another server.
    private static final String BASE_URL = System.getProperty("evvozo.server", "https://api.ad-sdk.example/");

    public static final String ENDPOINT_SESSION    = BASE_URL + "sdk/session";
    public static final String ENDPOINT_AD         = BASE_URL + "sdk/ad";
    public static final String ENDPOINT_IMPRESSION = BASE_URL + "sdk/impression";
    public static final String ENDPOINT_CLICK      = BASE_URL + "sdk/click";

    private static AddictiveServer _instance;

    private AddictiveServer(){

    }

    public static AddictiveServer getInstance(){
        if(_instance == null){
            _instance = new AddictiveServer();
        }

        return _instance;
    }

    public void doPost(String url, TaskComplete callback, String postDataType, int requestId) {
        // Passes an empty id, so the five-argument form always gets a non-null id.
        doPost(url, callback, postDataType, "", requestId);
    }

    public void doPost(String url, TaskComplete callback, String postDataType, String id, int requestId){

        if (EvvoZo.getInstance().isNetworkAvailable()) {
            new TaskServer(callback, requestId).execute(url, "POST", postDataType, id);
        } else {
            AddictiveLog.Warning("No network available");
            throw new IllegalStateException("No network available");
        }

    }

    public void doGet(String url, TaskComplete callback, int requestId) {
        if (EvvoZo.getInstance().isNetworkAvailable()) {
            // GET sends only the URL and method, with no body and no id.
            new TaskServer(callback, requestId).execute(url, "GET");
        } else {
            AddictiveLog.Warning("No network available");
            throw new IllegalStateException("No network available");
        }
    }
}
