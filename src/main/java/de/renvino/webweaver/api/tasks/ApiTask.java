package de.renvino.webweaver.api.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.utility.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base of the tasks: runs the request intent in the background and hands the response intent
 * (a copy of the request with EXTRA_RESULT, EXTRA_RESPONSE and on error EXTRA_ERROR) to the
 * handler on the main thread.
 */
abstract class ApiTask extends AsyncTask<Intent, Void, Intent> {

    static final int TIMEOUT = 30000;

    private final RequestInterface handler;

    ApiTask(RequestInterface handler) {
        this.handler = handler;
    }

    @Override
    protected Intent doInBackground(Intent... intents) {
        Intent response = new Intent(intents[0]);
        try {
            run(response);
        } catch (Exception e) {
            // No answer from the server: an ApiError with code 0.
            e.printStackTrace();
            setError(response, new ApiError());
        }
        return response;
    }

    /**
     * Does the work and puts the result into the response intent.
     */
    abstract void run(Intent response) throws Exception;

    @Override
    protected void onPostExecute(Intent response) {
        handler.requestFinished(response);
    }

    static void setOk(Intent response, String answer) {
        response.putExtra("EXTRA_RESULT", ApiHandler.RETURN_RESULT_OK);
        if (answer != null) {
            response.putExtra("EXTRA_RESPONSE", answer);
        }
    }

    static void setError(Intent response, ApiError error) {
        response.putExtra("EXTRA_RESULT", ApiHandler.RETURN_RESULT_ERROR);
        response.putExtra(ApiHandler.EXTRA_ERROR, error);
    }

    static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * The text of the answer, also of an HTTP error status (the server may explain the error in
     * it).
     */
    static String readAnswer(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtility.copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

}
