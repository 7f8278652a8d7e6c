/*
 * Models one mail as a persisted row of the current login, built from or refreshed by the server's
 * message JSON. fillParams maps server keys onto fields and leaves absent keys untouched. That
 * lets a later read_message answer add body and attachments to a row that was first stored from a
 * folder listing. Boxed fields stay null until filled, and getDate and getUnread read null as 0
 * and false.
 */
package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONObject;

/**
 * A mail of the current login (user). "from" and "to" are kept as sender and recipient, since
 * both words are reserved in SQL. attachments holds the server's JSON array as text.
 */
public class Email extends AbstractModelObject {

    /**
     * Set from LoginStore by the no-arg constructor, which the JSON constructor runs first through
     * this().
     */
    private String user;
    private String serverId;
    private String folder;
    private String sender;
    private String recipient;
    private String subject;
    private Long date;
    private Boolean unread;
    private Long size;
    private String body;
    private String attachments;

    public Email() {
        super();
        this.user = LoginStore.getCurrentLoginString();
    }

    public Email(JSONObject json) {
        this();
        fillParams(json);
    }

    /**
     * Only keys that are present overwrite fields.
     */
    public void fillParams(JSONObject json) {
        if (json.has("id")) {
            serverId = json.optString("id");
        }
        if (json.has("folder")) {
            folder = json.optString("folder");
        }
        if (json.has("from")) {
            sender = json.optString("from");
        }
        if (json.has("to")) {
            recipient = json.optString("to");
        }
        if (json.has("subject")) {
            subject = json.optString("subject");
        }
        if (json.has("date")) {
            date = json.optLong("date");
        }
        if (json.has("unread")) {
            // Accepts true/false as well as 1/0.
            unread = json.optBoolean("unread") || json.optInt("unread") != 0;
        }
        if (json.has("size")) {
            size = json.optLong("size");
        }
        if (json.has("body")) {
            body = json.optString("body");
        }
        if (json.has("attachments")) {
            // A value that is not an array, including JSON null, stores null. An array is kept as
            // its JSON text, so an empty array becomes "[]".
            attachments = json.optJSONArray("attachments") == null ? null : json.optJSONArray("attachments").toString();
        }
    }

    public String getUser() {
        return user;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * storeEmails sets the requested folder id here after the JSON constructor, so the row matches
     * its delete filter and storeEmailBody's lookup.
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Seconds since 1970.
     */
    public long getDate() {
        // A mail whose JSON had no date reads as 0.
        return date == null ? 0 : date;
    }

    public boolean getUnread() {
        return unread != null && unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getBody() {
        return body;
    }

}
