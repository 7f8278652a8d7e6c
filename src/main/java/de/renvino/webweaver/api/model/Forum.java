/*
 * Holds a forum entry parsed from server JSON, plus a mutable list of session files that callers
 * fill for a new entry. A missing title, text or parent id comes back as an empty string from
 * optString. A missing or null icon stays null.
 */
package de.renvino.webweaver.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A forum entry of a group. apiFiles are the session files attached to a new entry.
 */
public class Forum {

    private String serverId;
    private String title;
    private String text;
    private String parentId;
    private String icon;
    private boolean notifyMe;
    /**
     * getApiFiles returns this list itself, so callers add files in place.
     */
    private List<ApiFile> apiFiles = new ArrayList<>();

    public Forum(JSONObject json) {
        serverId = json.optString("id");
        title = json.optString("title");
        text = json.optString("text");
        parentId = json.optString("parent_id");
        icon = json.isNull("icon") ? null : json.optString("icon");
    }

    public String getServerId() {
        return serverId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getParentId() {
        return parentId;
    }

    public String getIcon() {
        return icon;
    }

    public boolean getNotifyMe() {
        return notifyMe;
    }

    public List<ApiFile> getApiFiles() {
        return apiFiles;
    }
}
