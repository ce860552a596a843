/*
 * Performs one HTTP request on a background thread and hands the reply body to the callback on the
 * main thread. doInBackground opens the connection, writes the JSON body for a POST, reads the
 * whole reply as UTF-8 and disconnects any connection it opened. onPostExecute passes on only a
 * non-null reply and tags it with requestId, so one callback can tell its requests apart.
 */
package com.evvozo.server;

import android.os.AsyncTask;

import com.evvozo.internal.PostDataFactory;
import com.evvozo.util.AddictiveLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request, execute(url, method[, postDataType, id]): a POST carries the PostDataFactory
 * body for that type and id, a GET nothing. The reply body goes to the callback as a String with
 * the requestId; a failure is logged and makes no call.
 */
public class TaskServer extends AsyncTask<String, Void, String> {

    private TaskComplete callback;
    private int requestId;

    public TaskServer(TaskComplete callback, int requestId){
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection connection = null;

        try {

            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod(params[1]);

            // params[2] and params[3] are read only for a POST, so a GET may pass just the URL and
            // the method.
            if ("POST".equals(params[1])) {
                byte[] body = PostDataFactory.getPostData(params[2], params[3]).toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream output = connection.getOutputStream();
                output.write(body);
                output.close();
            }

            // An HTTP error status makes getInputStream throw, so such a reply is logged and
            // dropped like a network failure.
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the loop. The bytes are
            // collected before decoding, so a multibyte character split across two 1024-byte
            // chunks still decodes whole.
            while ((count = input.read(data)) > 0) {
                reply.write(data, 0, count);
            }
            input.close();

            return reply.toString("UTF-8");

        } catch (Exception e) {
            AddictiveLog.Error("Request to " + params[0] + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String reply) {
        super.onPostExecute(reply);

        if (reply != null) {
            callback.onTaskComplete(reply, requestId);
        }
    }
}
