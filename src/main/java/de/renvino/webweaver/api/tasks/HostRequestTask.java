/*
 * Looks up an API address for a login. run appends the URL-encoded login as the query parameter
 * "login", reads the answer (also on an error status) and parses it as one JSON object. A
 * non-object answer throws and ends as the generic error.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.api.model.ApiError;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the host lookup (EXTRA_SERVER_URL) for the API URL of the login in EXTRA_STRING.
 */
public class HostRequestTask extends ApiTask {

    public HostRequestTask(RequestInterface handler) {
        super(handler);
    }

    @Override
    void run(Intent response) throws Exception {
        String url = response.getStringExtra(ApiHandler.EXTRA_SERVER_URL)
                + "?login=" + URLEncoder.encode(response.getStringExtra("EXTRA_STRING"), "UTF-8");
        HttpURLConnection connection = open(url, "GET");
        try {
            String answer = readAnswer(connection);
            JSONObject json = new JSONObject(answer);

            // OK is set first, so EXTRA_RESPONSE always holds the answer; an "error" object then
            // overwrites EXTRA_RESULT and adds EXTRA_ERROR.
            setOk(response, answer);
            if (json.optJSONObject("error") != null) {
                setError(response, new ApiError(json.getJSONObject("error")));
            }
        } finally {
            connection.disconnect();
        }
    }
}
