/*
 * Downloads a file by HTTP GET into a local path. run makes the target's folder, opens the
 * connection with the shared timeouts and streams the body straight into the file. Any failure is
 * thrown, so ApiTask's doInBackground turns it into an error result; success carries no answer
 * text.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.utility.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Stores the file at EXTRA_SERVER_URL as EXTRA_TARGET_PATH, creating its folder.
 */
public class DownloadTask extends ApiTask {

    public DownloadTask(RequestInterface handler) {
        super(handler);
    }

    @Override
    void run(Intent response) throws Exception {
        File target = new File(response.getStringExtra(ApiHandler.EXTRA_TARGET_PATH));
        target.getParentFile().mkdirs();

        HttpURLConnection connection = open(response.getStringExtra(ApiHandler.EXTRA_SERVER_URL), "GET");
        try {
            // The status is checked before reading, so an error body is never written into the
            // target file; the thrown exception becomes the generic ApiError.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                FileUtility.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            setOk(response, null);
        } finally {
            connection.disconnect();
        }
    }
}
