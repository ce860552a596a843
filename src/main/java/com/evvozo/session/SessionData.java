package com.evvozo.session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply to the session request.
 */
public class SessionData {

    private String sessionId = "";

    /**
     * Parses the session reply; a reply that is not JSON, or has no session id, throws.
     */
    public void setData(String data) throws JSONException {
        sessionId = new JSONObject(data).getString("sessionId");
    }
}
