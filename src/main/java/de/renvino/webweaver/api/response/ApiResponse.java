/*
 * Turns a finished request's response intent into local side effects and a broadcast. handle drops
 * failed results, marking a failed quick message, and then switches on the action. Some steps only
 * store a value for a follow-up and return null. Login actions store the session, user and
 * moderator and start the message service. Messenger and mail actions replace or update rows
 * through DataSource. The returned object holds a copy of the response intent, which handle may
 * enrich with extras before the caller sends it with publishSuccess.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.MailFolder;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the lasting effects of an answer (login data, stored messages and mails) and
 * builds the local broadcast for the ApiReceivers: the request's action with all extras of the
 * response intent.
 */
public class ApiResponse {

    /**
     * Used for publishing and for the LoginStore and KeyValueStorage calls made while handling.
     */
    private final Context context;
    private final Intent broadcast;

    private ApiResponse(Context context, Intent responseIntent) {
        this.context = context;
        // Built before the switch so cases can add extras such as EXTRA_STRING_VAR or
        // EXTRA_RESPONSE_PARCEL to the copy.
        this.broadcast = createBroadcast(responseIntent);
    }

    private static Intent createBroadcast(Intent intent) {
        // Copies the action and whatever extras the intent carries, including EXTRA_RESULT, which
        // ApiReceiver checks.
        Intent broadcast = new Intent(intent.getAction());
        broadcast.putExtras(intent);
        return broadcast;
    }

    /**
     * @return the response to publish, or null for a failed request and for the steps that only
     * lead to another request (host lookup, nonce)
     */
    public static ApiResponse handle(Context context, Intent responseIntent) {
        String action = responseIntent.getAction();

        // Any value other than RETURN_RESULT_OK counts as failure, a missing one included. Of all
        // actions, only a failed quick message leaves a local trace: its row is marked
        // undelivered.
        if (!ApiHandler.RETURN_RESULT_OK.equals(responseIntent.getStringExtra("EXTRA_RESULT"))) {
            if ("ACTION_SEND_QUICK_MESSAGE".equals(action)) {
                markMessageFailed(context, responseIntent);
            }
            return null;
        }

        ApiResponse response = new ApiResponse(context, responseIntent);
        try {
            switch (action) {
                case "ACTION_GET_RESPONSIBLE_HOST": {
                    // Unlike getResult, this action's EXTRA_RESPONSE is parsed as one object with
                    // a "result" key, not as an array of command answers.
                    JSONObject host = new JSONObject(responseIntent.getStringExtra("EXTRA_RESPONSE")).getJSONObject("result");
                    LoginStore.getInstance(context).setUrlHostRequest(host.getString("url"));
                    // The receivers wait for the result of the request that needed the host.
                    return null;
                }
                case "ACTION_GET_NONCE": {
                    JSONObject nonce = getResult(responseIntent, "get_nonce");
                    // The screens wait for ACTION_LOGIN_TOKEN of this follow-up request.
                    UserRequest.loginNonceRequest(nonce.getString("nonce_id"), nonce.getString("nonce")).start(context);
                    return null;
                }
                // All three log-in paths read a login result and a get_information result.
                // storeLogin runs first, so setCurrentUser and the message service act after the
                // session and current login are updated.
                case "ACTION_LOGIN_PASSWORD":
                case "ACTION_CREATE_TRUST":
                case "ACTION_LOGIN_TOKEN":
                    response.storeLogin(responseIntent);
                    response.storeInformation(getResult(responseIntent, "get_information"));
                    ApiHandler.startMessageService(context);
                    break;
                // A verified session only starts the message service; nothing is stored.
                case "ACTION_VERIFY_SESSION":
                    ApiHandler.startMessageService(context);
                    break;
                case "ACTION_RELOAD":
                    // A reload result is read with the same keys, user and moderator, as
                    // get_information.
                    response.storeInformation(getResult(responseIntent, "reload"));
                    break;
                case "ACTION_GET_URL_AUTOLOGIN":
                case "ACTION_GET_URL_AUTOLOGIN_INTERN":
                    // Receivers read the autologin URL from EXTRA_STRING_VAR of the broadcast.
                    response.broadcast.putExtra("EXTRA_STRING_VAR", getResult(responseIntent, "get_url_for_autologin").getString("url"));
                    break;
                // Profile answers are only passed on, as a User under EXTRA_RESPONSE_PARCEL;
                // nothing is stored.
                case "ACTION_GET_PROFILE":
                case "ACTION_GET_MY_PROFILE":
                    response.putProfile(getResult(responseIntent, "get_profile"));
                    break;
                case "ACTION_SET_MY_PROFILE":
                    response.putProfile(getResult(responseIntent, "set_profile"));
                    break;
                case "ACTION_GET_MESSENGER_USERS":
                    storeUsers(getResult(responseIntent, "get_users"));
                    break;
                case "ACTION_READ_QUICK_MESSAGES":
                    // Partners are replaced before the messages are stored, so Message.getPartner
                    // finds them for the new rows.
                    storeUsers(getResult(responseIntent, "get_users"));
                    response.storeMessages(getResult(responseIntent, "read_quick_messages"), false);
                    break;
                case "ACTION_GET_MESSENGER_HISTORY":
                    // With history set to true, new rows are marked as history and never unread.
                    response.storeMessages(getResult(responseIntent, "get_history"), true);
                    break;
                case "ACTION_SEND_QUICK_MESSAGE":
                    // EXTRA_LONG, copied from the request's extraLong, names the local Message row
                    // by its id column.
                    storeSentMessage(responseIntent);
                    break;
                case "ACTION_GET_EMAIL_FOLDERS":
                    storeMailFolders(getResult(responseIntent, "get_folders"));
                    break;
                case "ACTION_GET_EMAILS":
                    // EXTRA_STRING, copied from the request's extraString, carries the folder id
                    // whose mails are replaced.
                    storeEmails(getResult(responseIntent, "get_messages"), responseIntent.getStringExtra("EXTRA_STRING"));
                    break;
                case "ACTION_READ_EMAIL":
                    // The request's read_message params give folder_id and message_id, which match
                    // the answer back to the stored mail.
                    storeEmailBody(getResult(responseIntent, "read_message"), getParams(responseIntent, "read_message"));
                    break;
                default:
                    // Screens read the answer from EXTRA_RESPONSE.
                    break;
            }
        } catch (JSONException e) {
            // A malformed answer ends the case early but still returns the response, so receivers
            // get the success broadcast even when storing stopped partway.
            e.printStackTrace();
        }
        return response;
    }

    public void publishSuccess() {
        // Goes through LocalBroadcastManager, so only receivers registered with it in this process
        // see the result.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Reports a request or response intent as failed to the ApiReceivers.
     */
    public static void publishError(Context context, Intent intent) {
        Intent broadcast = createBroadcast(intent);
        // Overwrites any EXTRA_RESULT copied from the intent, so ApiReceiver.onReceive takes its
        // onFailed branch.
        broadcast.putExtra("EXTRA_RESULT", ApiHandler.RETURN_RESULT_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * @return the "result" object of the last command with this method in the batch, or null
     */
    public static JSONObject getResult(Intent responseIntent, String method) {
        String request = responseIntent.getStringExtra("EXTRA_REQUEST");
        String answer = responseIntent.getStringExtra("EXTRA_RESPONSE");
        // Without either extra no command can be matched.
        if (request == null || answer == null) {
            return null;
        }
        JSONObject result = null;
        try {
            JSONArray requests = new JSONArray(request);
            JSONArray results = new JSONArray(answer);
            // The answer has one entry per command, in order, up to the first error.
            for (int i = 0; i < requests.length() && i < results.length(); i++) {
                // A later command with the same method overwrites an earlier match. For example,
                // with methods [set_session, login, get_information] and only two answer entries,
                // get_information is never reached and the result stays null.
                if (method.equals(requests.getJSONObject(i).optString("method"))) {
                    // optJSONObject gives null when the matched entry has no "result" object.
                    result = results.getJSONObject(i).optJSONObject("result");
                }
            }
        } catch (JSONException e) {
            // A malformed request or answer, or an entry that is not an object, leaves whatever
            // was matched before the failure, which is null if nothing was matched yet.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The params of the last command with this method in the request.
     */
    private static JSONObject getParams(Intent intent, String method) throws JSONException {
        // Unlike getResult, this throws on a missing or malformed EXTRA_REQUEST and on a matched
        // command without params. Callers let the JSONException reach handle's catch.
        JSONArray requests = new JSONArray(intent.getStringExtra("EXTRA_REQUEST"));
        JSONObject params = null;
        for (int i = 0; i < requests.length(); i++) {
            if (method.equals(requests.getJSONObject(i).optString("method"))) {
                params = requests.getJSONObject(i).getJSONObject("params");
            }
        }
        return params;
    }

    /**
     * Keeps the session, and the login the session belongs to: with a trust its token (the
     * username was kept by the login screen), with a password the typed login.
     */
    private void storeLogin(Intent responseIntent) throws JSONException {
        LoginStore store = LoginStore.getInstance(context);
        // session_id is stored before the trust or the typed login is handled.
        store.setSessionId(getResult(responseIntent, "login").getString("session_id"));

        // A register_master result marks a trust creation: its token is added and saved, and the
        // saved login, if any, becomes current.
        JSONObject trust = getResult(responseIntent, "register_master");
        if (trust != null) {
            store.addToken(trust.getString("trust")).save();
            if (store.getSavedLogin() != null) {
                store.setCurrentLogin(store.getSavedLogin());
            }
        }
        else if ("ACTION_LOGIN_PASSWORD".equals(responseIntent.getAction())) {
            JSONObject params = getParams(responseIntent, "login");
            LoginStore.UserLogin current = store.getCurrentLogin();
            // The typed login replaces the current one only when the username differs. Logging in
            // again as the same username keeps the current login as it was.
            if (current == null || !params.getString("login").equals(current.username)) {
                store.setCurrentLogin(params.getString("login"), params.getString("password"));
            }
        }
    }

    /**
     * The current user and the tutor (moderator) from get_information or reload.
     */
    private void storeInformation(JSONObject information) throws JSONException {
        // A null result, which getResult returns when the command is missing or unanswered, leaves
        // the stored user and moderator unchanged.
        if (information == null) {
            return;
        }
        // A missing "user" object throws JSONException here, before the moderator keys are
        // written.
        LoginStore.getInstance(context).setCurrentUser(new User(information.getJSONObject("user")));

        // Without a moderator both keys are removed.
        JSONObject moderator = information.optJSONObject("moderator");
        KeyValueStorage.storeStringSetting(context, "KEY_MODERATOR_NAME", moderator == null ? null : moderator.optString("name"));
        KeyValueStorage.storeStringSetting(context, "KEY_MODERATOR_LOGIN", moderator == null ? null : moderator.optString("login"));
    }

    private void putProfile(JSONObject profile) throws JSONException {
        if (profile != null) {
            // Only the "user" object of the profile result is sent; a null profile adds no extra.
            broadcast.putExtra("EXTRA_RESPONSE_PARCEL", new User(profile.getJSONObject("user")));
        }
    }

    /**
     * Replaces the stored messenger partners of the current login.
     */
    private static void storeUsers(JSONObject result) throws JSONException {
        if (result == null) {
            return;
        }
        String login = LoginStore.getCurrentLoginString();
        // Deleting first makes the new list a full replacement, so a partner missing from the
        // answer disappears.
        DataSource.exec("DELETE FROM User WHERE user = ?", login);

        JSONArray users = result.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            User user = new User(users.getJSONObject(i));
            // The JSON constructor leaves user null, so it is set to the current login, matching
            // the delete's filter.
            user.setUser(login);
            user.save();
        }
    }

    /**
     * Stores messages that are new (by server id). Quick messages from others count as unread.
     * A known message that comes again with the history is marked as history.
     */
    private void storeMessages(JSONObject result, boolean history) throws JSONException {
        if (result == null) {
            return;
        }
        String login = LoginStore.getCurrentLoginString();
        JSONArray messages = result.getJSONArray("messages");
        // Counts only newly inserted rows, so MessengerDataLoader is told once per batch, and not
        // at all when every message was already known.
        int added = 0;

        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.getJSONObject(i);
            // Looking up by user and server id keeps a message from being stored twice when it
            // comes with both quick messages and history.
            ArrayList<AbstractModelObject> known = DataSource.readList("Message", "user = ? AND serverId = ?",
                    login, String.valueOf(json.getLong("id")));

            if (known.size() > 0) {
                Message message = (Message) known.get(0);
                // A message first seen as a quick message becomes a history row when the history
                // brings it again; a history row is never turned back.
                if (history && !message.getHistory()) {
                    message.setHistory(true);
                    message.save();
                }
                continue;
            }

            Message message = new Message();
            message.fillParams(json);
            message.setHistory(history);
            // For example, a quick message from a partner is unread, while an own quick message or
            // any history message is not.
            message.setUnread(!history && !message.getFromMe());
            message.setDelivered(true);
            message.save();
            added++;
        }

        if (added > 0) {
            MessengerDataLoader.newMessagesStored(context);
        }
    }

    private static Message findMessage(long id) {
        // Matches the local row id, not the server id; EXTRA_LONG reads as 0 when missing.
        ArrayList<AbstractModelObject> rows = DataSource.readList("Message", "id = ?", String.valueOf(id));
        return rows.size() > 0 ? (Message) rows.get(0) : null;
    }

    /**
     * The local message (EXTRA_LONG) takes the server id and time of the sent message.
     */
    private static void storeSentMessage(Intent responseIntent) throws JSONException {
        Message message = findMessage(responseIntent.getLongExtra("EXTRA_LONG", 0));
        JSONObject result = getResult(responseIntent, "send_quick_message");
        // If either is missing, the local row stays as it was.
        if (message == null || result == null) {
            return;
        }
        JSONObject sent = result.getJSONObject("message");
        message.setServerId(sent.getLong("id"));
        // optLong gives 0 if the server left out the time.
        message.setTime(sent.optLong("time"));
        message.setDelivered(true);
        // Clears the error text of an earlier failed attempt.
        message.setErrorText("");
        message.save();
    }

    private static void markMessageFailed(Context context, Intent responseIntent) {
        Message message = findMessage(responseIntent.getLongExtra("EXTRA_LONG", 0));
        if (message == null) {
            return;
        }
        // Without EXTRA_ERROR, a default ApiError supplies the text shown on the message.
        ApiError error = responseIntent.getParcelableExtra(ApiHandler.EXTRA_ERROR);
        if (error == null) {
            error = new ApiError();
        }
        message.setDelivered(false);
        message.setErrorText(error.getErrorString(context));
        message.save();
    }

    /**
     * Replaces the stored mail folders of the current login.
     */
    private static void storeMailFolders(JSONObject result) throws JSONException {
        if (result == null) {
            return;
        }
        // Deleting first fully replaces the folder list. MailFolder's JSON constructor sets user
        // itself, so the new rows match this filter.
        DataSource.exec("DELETE FROM MailFolder WHERE user = ?", LoginStore.getCurrentLoginString());

        JSONArray folders = result.getJSONArray("folders");
        for (int i = 0; i < folders.length(); i++) {
            new MailFolder(folders.getJSONObject(i)).save();
        }
    }

    /**
     * Replaces the stored mails of one folder (its server id).
     */
    private static void storeEmails(JSONObject result, String folderId) throws JSONException {
        if (result == null) {
            return;
        }
        // Only the requested folder is cleared; mails of other folders stay.
        DataSource.exec("DELETE FROM Email WHERE user = ? AND folder = ?", LoginStore.getCurrentLoginString(), folderId);

        JSONArray messages = result.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            Email email = new Email(messages.getJSONObject(i));
            email.setFolder(folderId);
            email.save();
        }
    }

    /**
     * Adds body and attachments to the stored mail, which now counts as read.
     */
    private static void storeEmailBody(JSONObject result, JSONObject params) throws JSONException {
        if (result == null) {
            return;
        }
        // If no row matches, for example because the folder list was never loaded, the body is
        // dropped.
        ArrayList<AbstractModelObject> rows = DataSource.readList("Email", "user = ? AND folder = ? AND serverId = ?",
                LoginStore.getCurrentLoginString(), params.optString("folder_id"), params.optString("message_id"));
        if (rows.size() > 0) {
            Email email = (Email) rows.get(0);
            // fillParams overwrites only keys present in the message, so fields the answer lacks
            // keep their listed values.
            email.fillParams(result.getJSONObject("message"));
            // Set after fillParams so an unread flag in the answer cannot keep the mail unread.
            email.setUnread(false);
            email.save();
        }
    }
}
