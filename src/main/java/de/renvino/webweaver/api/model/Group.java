package de.renvino.webweaver.api.model;

import org.json.JSONObject;

/**
 * A group the user belongs to, as listed by get_information.
 */
public class Group {

    private String login;
    private String name;

    public Group(JSONObject json) {
        login = json.optString("login");
        name = json.optString("name");
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }
}
