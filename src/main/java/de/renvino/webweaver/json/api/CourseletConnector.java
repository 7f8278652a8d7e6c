/*
 * Fetches two plain-text resources, the structure hash and the structure definition, from the
 * courselet server and hands each one to the registered ApiCourseletHashInterface. Each call
 * starts its own thread, which runs the blocking GET and then posts the result to the main looper.
 * The listener is read only at delivery time. Nothing is cancelled or queued, so overlapping calls
 * run independently and answer in whatever order they finish.
 */
package de.renvino.webweaver.json.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.renvino.webweaver.R;
import de.renvino.webweaver.json.interfaces.ApiCourseletHashInterface;
import de.renvino.webweaver.utility.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the courselet server for the hash and the definition of the course structure. Requests
 * run on a background thread; the answer comes on the main thread.
 */
public class CourseletConnector {

    private final String baseUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ApiCourseletHashInterface hashInterface;

    public CourseletConnector(Context context) {
        // Paths are appended to this value with no separator, so the resource must already end
        // with whatever the server needs before "hash" or "structure".
        baseUrl = context.getString(R.string.url_courselets);
    }

    public void setCourseletHashInterface(ApiCourseletHashInterface hashInterface) {
        this.hashInterface = hashInterface;
    }

    /**
     * Answers with courseletHashReturned (the trimmed hash, or null).
     */
    public void checkCourseletHash() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hash = get("hash");
                // Trimming drops surrounding whitespace such as a trailing newline, so the hash
                // can be compared as it is.
                final String result = hash == null ? null : hash.trim();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread when the answer arrives, so a listener
                        // cleared or replaced in the meantime decides who, if anyone, gets it.
                        if (hashInterface != null) {
                            hashInterface.courseletHashReturned(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Answers with courseletDefinitionReturned (the structure JSON, or null).
     */
    public void getCourseletStructure() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String definition = get("structure");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hashInterface != null) {
                            hashInterface.courseletDefinitionReturned(definition);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * GET of baseUrl + path as UTF-8 text; null on any failure or a status other than 200.
     */
    private String get(String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Waits up to 15 s to connect and 30 s between reads; a timeout is an IOException and
            // so yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtility.copy(in, out);
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w("CourseletConnector", "GET " + path + " failed", e);
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
