/*
 * Sends a batch of API commands as one JSON POST and checks the answers command by command. run
 * writes the EXTRA_REQUEST text as the UTF-8 body, reads the answer even on an error status, and
 * expects a JSON array. The full answer text is kept as EXTRA_RESPONSE, and the first entry with
 * an error object turns the result into that error.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.api.model.ApiError;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the command array (EXTRA_REQUEST) to EXTRA_SERVER_URL. The answer holds one entry per
 * command up to the first error; that error fails the whole request.
 */
public class JsonApiTask extends ApiTask {

    public JsonApiTask(RequestInterface handler) {
        super(handler);
    }

    @Override
    void run(Intent response) throws Exception {
        HttpURLConnection connection = open(response.getStringExtra(ApiHandler.EXTRA_SERVER_URL), "POST");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(response.getStringExtra("EXTRA_REQUEST").getBytes(StandardCharsets.UTF_8));
            out.close();

            String answer = readAnswer(connection);
            JSONArray results = new JSONArray(answer);

            // OK comes first so the answer text survives; setError only overwrites EXTRA_RESULT
            // and adds EXTRA_ERROR.
            setOk(response, answer);
            // The break keeps the first error: with error objects at indexes 1 and 3, index 1's is
            // reported.
            for (int i = 0; i < results.length(); i++) {
                JSONObject error = results.getJSONObject(i).optJSONObject("error");
                if (error != null) {
                    setError(response, new ApiError(error));
                    break;
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
