/*
 * Stores a mailbox folder of the current login from the server's folder JSON. The JSON constructor
 * calls this() first so user is set. optInt turns a missing unread count into 0.
 */
package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONObject;

/**
 * A mailbox folder of the current login (user).
 */
public class MailFolder extends AbstractModelObject {

    private String user;
    private String serverId;
    private String name;
    private Integer unread;

    public MailFolder() {
        super();
        this.user = LoginStore.getCurrentLoginString();
    }

    public MailFolder(JSONObject json) {
        this();
        serverId = json.optString("id");
        name = json.optString("name");
        unread = json.optInt("unread");
    }
}
