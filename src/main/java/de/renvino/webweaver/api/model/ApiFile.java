package de.renvino.webweaver.api.model;

import org.json.JSONObject;

/**
 * A session file: its server id and, from get_file_upload_url, the URL to upload its content to.
 */
public class ApiFile {

    private String serverId;
    private String uploadUrl;

    public ApiFile(JSONObject json) {
        serverId = json.optString("id");
        uploadUrl = json.isNull("url") ? null : json.optString("url");
    }

    public String getServerId() {
        return serverId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
