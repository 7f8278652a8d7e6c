/*
 * Keeps a courselet's started and completed flags and its unread count as a persisted row, keyed
 * by user, section login and courselet id. findByCourseletIdAndLogin looks up the current login's
 * row. If there is none, it returns a fresh object that already carries the keys, so callers can
 * set values and save either way. The Boolean and Integer fields stay null until set, and the
 * getters read null as false or 0.
 */
package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;

/**
 * State of one courselet for the current login (user), under the login of its section.
 */
public class CourseletResult extends AbstractModelObject {

    /**
     * Set from LoginStore in the constructor. The finder filters on the current login, so a row is
     * only found again under the login that created it.
     */
    private String user;
    private String login;
    private String courseletId;
    private Boolean started;
    private Boolean completed;
    private Boolean marked;
    private Integer unread;

    public CourseletResult() {
        super();
        this.user = LoginStore.getCurrentLoginString();
    }

    /**
     * The stored row, or a new one that is not saved yet.
     */
    public static CourseletResult findByCourseletIdAndLogin(String login, String courseletId) {
        ArrayList<AbstractModelObject> res = DataSource.readList("CourseletResult", "user = ? AND login = ? AND courseletId = ?",
                LoginStore.getCurrentLoginString(), login, courseletId);
        // If several rows share the three keys, the first one returned wins.
        if (res.size() > 0) {
            return (CourseletResult) res.get(0);
        }
        // The constructor fills in user, so the unsaved object is bound to the current login just
        // like a stored row.
        CourseletResult result = new CourseletResult();
        result.login = login;
        // The unsaved object carries all three keys, so saving it creates exactly the row that
        // later lookups match.
        result.courseletId = courseletId;
        return result;
    }

    public String getUser() {
        return user;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getCourseletId() {
        return courseletId;
    }

    public void setCourseletId(String courseletId) {
        this.courseletId = courseletId;
    }

    public boolean getStarted() {
        return started != null && started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean getCompleted() {
        return completed != null && completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getUnread() {
        return unread == null ? 0 : unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}
