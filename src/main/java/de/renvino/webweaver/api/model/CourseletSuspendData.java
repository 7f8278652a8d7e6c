package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.LoginStore;

/**
 * Suspend data a courselet keeps between two sessions, per current login (user).
 */
public class CourseletSuspendData extends AbstractModelObject {

    private String user;
    private String login;
    private String courseletId;
    private String data;

    public CourseletSuspendData() {
        super();
        this.user = LoginStore.getCurrentLoginString();
    }
}
