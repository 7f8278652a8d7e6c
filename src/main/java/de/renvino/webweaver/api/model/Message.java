package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A messenger message of the current login (user). partnerLogin is the other side of the
 * conversation: a user or a group.
 */
public class Message extends AbstractModelObject {

    private String user;
    private Long serverId;
    private String partnerLogin;
    private String sender;
    private Boolean fromMe;
    private String text;
    private Long time;
    private String fileName;
    private String importSessionFile;
    private String localFileUrl;
    private Boolean delivered;
    private String errorText;
    private Boolean history;
    private Boolean unread;

    public Message() {
        super();
        this.user = LoginStore.getCurrentLoginString();
    }

    /**
     * Fills the fields from a server message. A message to the current login comes from its
     * partner; any other message (own ones and group messages) belongs to its receiver.
     */
    public void fillParams(JSONObject json) {
        serverId = json.optLong("id");
        sender = json.optString("from");
        String to = json.optString("to");
        fromMe = sender.equals(user);
        partnerLogin = to.equals(user) ? sender : to;
        text = json.optString("text");
        time = json.optLong("time");
        fileName = json.isNull("file_name") ? null : json.optString("file_name");
        importSessionFile = json.isNull("import_session_file") ? null : json.optString("import_session_file");
    }

    /**
     * The partner as stored from the messenger users, or a plain user with the partner's login.
     */
    public User getPartner() {
        ArrayList<AbstractModelObject> users = DataSource.readList("User", "user = ? AND login = ?", user, partnerLogin);
        if (users.size() > 0) {
            return (User) users.get(0);
        }
        User partner = new User();
        partner.setUser(user);
        partner.setLogin(partnerLogin);
        return partner;
    }

    public String getUser() {
        return user;
    }

    public long getServerId() {
        return serverId == null ? 0 : serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getPartnerLogin() {
        return partnerLogin;
    }

    public void setPartnerLogin(String partnerLogin) {
        this.partnerLogin = partnerLogin;
    }

    public String getSender() {
        return sender;
    }

    public boolean getFromMe() {
        return fromMe != null && fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Seconds since 1970.
     */
    public long getTime() {
        return time == null ? 0 : time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The attachment's id, which is also its download URL.
     */
    public String getImportSessionFile() {
        return importSessionFile;
    }

    public void setLocalFileUrl(String localFileUrl) {
        this.localFileUrl = localFileUrl;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public boolean getHistory() {
        return history != null && history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public boolean getUnread() {
        return unread != null && unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
