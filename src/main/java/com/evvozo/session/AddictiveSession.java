/*
 * Starts a session request as soon as it is constructed and stores the server's reply in data.
 * Success or failure is reported to EvvoZo.
 */
package com.evvozo.session;

import com.evvozo.internal.PostDataFactory;
import com.evvozo.sdk.EvvoZo;
import com.evvozo.server.AddictiveServer;
import com.evvozo.server.TaskComplete;
import com.evvozo.util.AddictiveLog;

import org.json.JSONException;

public class AddictiveSession implements TaskComplete {

    public SessionData data = new SessionData();

    public AddictiveSession(){
        start();
    }

    private void start(){

        try {

            // Uses request id 0 and the short overload. Without a network, doPost throws, which
            // lands in the catch below as a session error.
            AddictiveServer.getInstance().doPost(AddictiveServer.ENDPOINT_SESSION, this, PostDataFactory.PostDataType.SESSION.toString(), 0);

        } catch (Exception e) {
            EvvoZo.getInstance().OnSessionError();
            AddictiveLog.Error(e.getMessage());
        }

    }

    @Override
    public void onTaskComplete(Object data, int requestId) {

        try {

            // If SessionData rejects the reply with a JSONException, a session error is reported
            // instead of a started session.
            this.data.setData(data.toString());
            EvvoZo.getInstance().OnSessionStarted();

        } catch (JSONException e){
            EvvoZo.getInstance().OnSessionError();
            AddictiveLog.Error(e.getMessage());
        }

    }


}
