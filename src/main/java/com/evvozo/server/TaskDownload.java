package com.evvozo.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evvozo.util.AddictiveLog;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at url[0], decodes it and passes the Bitmap to the callback. An image that
 * can't be fetched or decoded is logged and makes no call.
 */
public class TaskDownload extends AsyncTask<String, Void, Bitmap> {

    private TaskComplete callback;
    private int requestId;

    public TaskDownload(TaskComplete callback, int requestId){
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    protected Bitmap doInBackground(String... url) {

        try {

            InputStream input = new URL(url[0]).openStream();
            Bitmap image = BitmapFactory.decodeStream(input);
            input.close();
            return image;

        } catch (Exception e) {
            AddictiveLog.Error("Download of " + url[0] + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        super.onPostExecute(image);

        if (image != null) {
            callback.onTaskComplete(image, requestId);
        }
    }
}
