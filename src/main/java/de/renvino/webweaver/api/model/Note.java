/*
 * Holds a note that is either parsed from server JSON or created empty for the user to fill
 * through setTitle and setText. The JSON constructor always creates both dates, using 0 when a
 * timestamp is missing.
 */
package de.renvino.webweaver.api.model;

import org.json.JSONObject;

/**
 * A note of the notes service. A new note has no server id, title or text.
 */
public class Note {

    private String serverId;
    private String title;
    private String text;
    private ApiDate created;
    private ApiDate modified;

    /**
     * created and modified stay null here, so getCreated and getModified of a new note return
     * null.
     */
    public Note() {
    }

    public Note(JSONObject json) {
        serverId = json.optString("id");
        title = json.optString("title");
        text = json.optString("text");
        created = new ApiDate(json.optLong("created"));
        modified = new ApiDate(json.optLong("modified"));
    }

    public String getServerId() {
        return serverId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ApiDate getCreated() {
        return created;
    }

    public ApiDate getModified() {
        return modified;
    }
}
