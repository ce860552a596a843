/*
 * Downloads a video URL into the app's cache directory on a background thread and passes the
 * resulting File to a TaskComplete callback on the main thread, tagged with the request id given
 * at construction. The cached name comes from the URL's last path segment, so a later request for
 * the same name reuses the stored file. When any step fails, the error is logged at debug level
 * and the callback is not called.
 */
package com.evvozo.server;

import android.os.AsyncTask;

import com.evvozo.sdk.EvvoZo;
import com.evvozo.util.AddictiveLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class TaskDownloadVideo extends AsyncTask<String, Void, File> {

    private TaskComplete callback;
    private int requestId;

    public TaskDownloadVideo(TaskComplete callback, int requestId){
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    protected File doInBackground(String... url) {

        File mediaFile = null;

        String fileName = getFileName(url[0]);

        try (InputStream input = new URL(url[0]).openStream()) {

            File file = new File(EvvoZo.getMainActivity().getApplicationContext().getCacheDir(), fileName);

            // A file already in the cache is returned as-is, without downloading again. The download
            // goes to a ".part" file that takes the cached name only once it is complete.
            if(!file.exists()) {
                // Deleting first drops bytes left by an earlier interrupted download before a
                // fresh empty file is created.
                File part = new File(file.getPath() + ".part");
                part.setReadable(true);
                part.delete();
                part.createNewFile();

                if(part.canWrite()) {
                    try (OutputStream output = new FileOutputStream(part)) {

                        byte data[] = new byte[3*1024];

                        int count;
                        // read returns -1 at end of stream, which ends the copy; chunks of up to 3
                        // KB are written as they arrive.
                        while ((count = input.read(data)) > 0) {
                            output.write(data, 0, count);
                        }
                    }
                }
                part.renameTo(file);
            }

            // Reached only when nothing above threw, so a null return always means failure.
            mediaFile = file;


        } catch (Exception e) {
            AddictiveLog.Debug(e.getMessage());
        }

        return mediaFile;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        // A null file means the download failed, and the callback is skipped, so the caller gets
        // no reply at all.
        if (file != null) {
            callback.onTaskComplete(file, requestId);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private String getFileExtension(String url) {
        String extension = url;

        try {
            extension = (extension == null) ? null : (extension.lastIndexOf(".") >= 0) ? extension.substring(extension.lastIndexOf(".")) : "";
        } catch (Exception e) {
            return null;
        }

        return extension;

    }

    private String getFileName(String url) {
        String fileName = url;

        try {
            fileName = (fileName == null) ? null : (fileName.lastIndexOf("/") >= 0) ? fileName.substring(fileName.lastIndexOf("/")) : "";
        } catch (Exception e) {
            return null;
        }

        return fileName;

    }
}
