/*
 * Uploads a local file as the raw body of a POST. run sizes the request from the file length,
 * streams the file into the connection, and then checks the status. On success it stores the
 * answer text. Errors thrown anywhere become the generic error result in ApiTask.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.utility.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends the file at EXTRA_TARGET_PATH as the body of a POST to EXTRA_SERVER_URL.
 */
public class UploadTask extends ApiTask {

    public UploadTask(RequestInterface handler) {
        super(handler);
    }

    @Override
    void run(Intent response) throws Exception {
        HttpURLConnection connection = open(response.getStringExtra(ApiHandler.EXTRA_SERVER_URL), "POST");
        try {
            connection.setDoOutput(true);
            File file = new File(response.getStringExtra(ApiHandler.EXTRA_TARGET_PATH));
            // Fixed-length mode sends a Content-Length of the file size and streams the body
            // instead of buffering it whole; the bytes written must match that length.
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            try {
                FileUtility.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            setOk(response, readAnswer(connection));
        } finally {
            connection.disconnect();
        }
    }
}
