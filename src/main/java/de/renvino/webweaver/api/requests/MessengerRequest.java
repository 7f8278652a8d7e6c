/*
 * Builds messenger requests. Each factory sets an action name, then adds a session request, a
 * focus and the operation sub-request. Most operations focus "messenger", but messages to a group
 * focus "members" on the group login. getHistoryRequest reads the highest stored history message
 * id from the local database and sends the next id as start_id. A JSONException leaves an empty
 * request list.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerRequest extends ApiRequest {

  public static MessengerRequest getUsersRequest() {
    MessengerRequest messengerRequest = new MessengerRequest();
    messengerRequest.setAction("ACTION_GET_MESSENGER_USERS");
    try {
      messengerRequest.addSetSessionRequest();
      messengerRequest.addSetFocusRequest("messenger");
      messengerRequest.addGetUsersRequest();
    } catch (JSONException e) {
      messengerRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return messengerRequest;
  }


  /**
   * With withUsers set, get_users follows read_quick_messages in the same batch.
   */
  public static MessengerRequest readQuickMessagesRequest(boolean withUsers) {
    MessengerRequest messengerRequest = new MessengerRequest();
    messengerRequest.setAction("ACTION_READ_QUICK_MESSAGES");
    try {
      messengerRequest.addSetSessionRequest();
      messengerRequest.addSetFocusRequest("messenger");
      messengerRequest.addReadQuickMessagesRequest();
      if (withUsers) {
        messengerRequest.addGetUsersRequest();
      }
    } catch (JSONException e) {
      messengerRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return messengerRequest;
  }


  public static MessengerRequest getHistoryRequest() {
    MessengerRequest messengerRequest = new MessengerRequest();

    // get highest message ID
    long startId = 0;
    // extraLong keeps the raw maximum, while start_id is one past it, so a maximum of 41 gives
    // start_id 42. A negative result leaves start_id at 0.
    messengerRequest.extraLong = getMaxMessageId();
    if (messengerRequest.extraLong >= 0) {
      startId = messengerRequest.extraLong + 1;
    }

    messengerRequest.setAction("ACTION_GET_MESSENGER_HISTORY");
    try {
      messengerRequest.addSetSessionRequest();
      messengerRequest.addSetFocusRequest("messenger");
      messengerRequest.addGetHistoryRequest(startId);
    } catch (JSONException e) {
      messengerRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return messengerRequest;
  }


  public static MessengerRequest sendQuickMessageRequest(Message message) {
    MessengerRequest messengerRequest = new MessengerRequest();
    // The local message id travels as extraLong.
    messengerRequest.extraLong = message.getId();
    messengerRequest.setAction("ACTION_SEND_QUICK_MESSAGE");
    try {
      messengerRequest.addSetSessionRequest();
      // For a group partner, the login goes into the members focus and is left out of the message
      // data. For a single user, the focus is messenger and the login is sent in the data.
      if (message.getPartner().isGroup()) {
        messengerRequest.addSetFocusRequest("members", message.getPartnerLogin());
        messengerRequest.addSendQuickMessageRequest(message.getText(), null, message.getImportSessionFile());
      } else {
        messengerRequest.addSetFocusRequest("messenger");
        messengerRequest.addSendQuickMessageRequest(message.getText(), message.getPartnerLogin(), message.getImportSessionFile());
      }
    } catch (JSONException e) {
      messengerRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return messengerRequest;
  }


  public static MessengerRequest getProfileRequest(String login) {
    MessengerRequest messengerRequest = new MessengerRequest();
    messengerRequest.setAction("ACTION_GET_PROFILE");
    try {
      messengerRequest.addSetSessionRequest();
      messengerRequest.addSetFocusRequest("messenger");
      messengerRequest.addGetProfileRequest(login);
    } catch (JSONException e) {
      messengerRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return messengerRequest;
  }


  @Override
  String getObject() {
    return "OBJECT_MESSENGER";
  }


  private void addGetUsersRequest() throws JSONException {
    JSONObject data = new JSONObject();
    data.put("only_online", 0);
    data.put("get_miniatures", 1);
    addRequest("get_users", data);
  }


  private void addReadQuickMessagesRequest() throws JSONException {
    JSONObject data = new JSONObject();
    // The flag is sent as the integer 1 here, while get_history sends export_session_file as
    // boolean true.
    data.put("export_session_file", 1);
    addRequest("read_quick_messages", data);
  }


  private void addGetHistoryRequest(long startId) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("start_id", startId);
    data.put("export_session_file", true);
    addRequest("get_history", data);
  }


  private void addSendQuickMessageRequest(String text, String login, String importSessionFile) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("text", text);
    if (login != null) {
      data.put("login", login);
    }
    // import_session_file is sent only when non-null and non-empty, and a null login is likewise
    // left out.
    if (importSessionFile != null && !importSessionFile.isEmpty()) {
      data.put("import_session_file", importSessionFile);
    }
    addRequest("send_quick_message", data);
  }


  private void addGetProfileRequest(String login) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("login", login);
    jsonObject.put("export_image", 1);
    addRequest("get_profile", jsonObject);
  }


  private static long getMaxMessageId() {
    // Returns the highest serverId among Message rows with history = 1 for the current login. The
    // login is placed in the where string in its escaped form from LoginStore.
    return DataSource.getMax("Message", "serverId", "history = 1 AND user = '" + LoginStore.getCurrentLoginEscaped() + "'");
  }

}
