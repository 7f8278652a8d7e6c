package de.renvino.webweaver.api.requests;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API call: an action and a list of commands {"method": m, "params": {...}} that the server
 * runs in order. start() hands the request to the ApiHandler.
 */
public abstract class ApiRequest {

    private String action;
    private JSONArray requests = new JSONArray();
    /**
     * Server for this request; without it ApiHandler uses the host of the login.
     */
    String serverUrl;
    String extraString;
    long extraLong;

    abstract String getObject();

    void setAction(String action) {
        this.action = action;
    }

    void setRequests(JSONArray requests) {
        this.requests = requests;
    }

    /**
     * @param params null sends an empty params object
     */
    void addRequest(String method, JSONObject params) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("method", method);
        request.put("params", params == null ? new JSONObject() : params);
        requests.put(request);
    }

    /**
     * ApiHandler.replaceSessionId relies on this shape when it renews the session of a queued
     * request.
     */
    void addSetSessionRequest() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("session_id", LoginStore.getStaticInstance().getSessionId());
        addRequest("set_session", params);
    }

    void addSetFocusRequest(String object) throws JSONException {
        addSetFocusRequest(object, null);
    }

    /**
     * @param login null focuses the object of the session's user
     */
    void addSetFocusRequest(String object, String login) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("object", object);
        if (login != null) {
            params.put("login", login);
        }
        addRequest("set_focus", params);
    }

    void addIdRequest(String id, String method) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", id);
        addRequest(method, params);
    }

    /**
     * @param fileId null leaves "file_id" out
     */
    void addExportSessionFileRequest(String id, String fileId) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", id);
        params.put("file_id", fileId);
        addRequest("export_session_file", params);
    }

    void addGetInformationRequest() throws JSONException {
        addRequest("get_information", null);
    }

    protected Intent createIntent(Context context) {
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_REQUEST", requests.toString());
        intent.putExtra("EXTRA_OBJECT", getObject());
        if (serverUrl != null) {
            intent.putExtra(ApiHandler.EXTRA_SERVER_URL, serverUrl);
        }
        if (extraString != null) {
            intent.putExtra("EXTRA_STRING", extraString);
        }
        intent.putExtra("EXTRA_LONG", extraLong);
        return intent;
    }

    public void start(Context context) {
        ApiHandler.getInstance(context).requestIntent(createIntent(context));
    }
}
