/*
 * Builds mailbox requests. Each static factory creates an EmailRequest and sets its action name.
 * It then adds a session request, the "mailbox" focus and one operation sub-request, in that
 * order. The private helpers put the operation's fields into a JSONObject and hand it to
 * addRequest. A JSONException empties the request list, while the returned object keeps its
 * action.
 */
package de.renvino.webweaver.api.requests;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailRequest extends ApiRequest {

  /**
   * get_folders and get_state carry no data object, only the operation name after the focus.
   */
  public static EmailRequest getFoldersRequest() {
    EmailRequest emailRequest = new EmailRequest();
    emailRequest.setAction("ACTION_GET_EMAIL_FOLDERS");
    try {
      emailRequest.addSetSessionRequest();
      emailRequest.addSetFocusRequest("mailbox");
      emailRequest.addRequest("get_folders", null);
    } catch (JSONException e) {
      emailRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return emailRequest;
  }


  public static EmailRequest getStateRequest() {
    EmailRequest emailRequest = new EmailRequest();
    emailRequest.setAction("ACTION_GET_EMAIL_STATE");
    try {
      emailRequest.addSetSessionRequest();
      emailRequest.addSetFocusRequest("mailbox");
      emailRequest.addRequest("get_state", null);
    } catch (JSONException e) {
      emailRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return emailRequest;
  }


  /**
   * The server folder id is also kept on the request as extraString.
   */
  public static EmailRequest getEmailsRequest(String folderId) {
    EmailRequest emailRequest = new EmailRequest();
    emailRequest.extraString = folderId;
    emailRequest.setAction("ACTION_GET_EMAILS");
    try {
      emailRequest.addSetSessionRequest();
      emailRequest.addSetFocusRequest("mailbox");
      emailRequest.addGetEmailsRequest(folderId);
    } catch (JSONException e) {
      emailRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return emailRequest;
  }


  /**
   * Two folder ids are involved: localFolderId is kept as extraLong on the request, while the
   * string folderId goes to the server in read_message.
   */
  public static EmailRequest readEmailRequest(long localFolderId, String folderId, String messageId) {
    EmailRequest emailRequest = new EmailRequest();
    emailRequest.extraLong = localFolderId;
    emailRequest.setAction("ACTION_READ_EMAIL");
    try {
      emailRequest.addSetSessionRequest();
      emailRequest.addSetFocusRequest("mailbox");
      emailRequest.addReadEmailRequest(folderId, messageId);
    } catch (JSONException e) {
      emailRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return emailRequest;
  }


  /**
   * recipients is a single string, passed through unchanged as "to".
   */
  public static EmailRequest sendEmailRequest(String recipients, String subject, String body, List<String> importSessionFiles) {
    EmailRequest emailRequest = new EmailRequest();
    emailRequest.setAction("ACTION_SEND_EMAIL");
    try {
      emailRequest.addSetSessionRequest();
      emailRequest.addSetFocusRequest("mailbox");
      emailRequest.addSendEmailRequest(recipients, subject, body, importSessionFiles);
    } catch (JSONException e) {
      emailRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return emailRequest;
  }


  public static EmailRequest exportSessionFileRequest(String folderId, String messageId, String fileId) {
    EmailRequest emailRequest = new EmailRequest();
    emailRequest.setAction("ACTION_EXPORT_SESSION_FILE_EMAIL");
    try {
      emailRequest.addSetSessionRequest();
      emailRequest.addSetFocusRequest("mailbox");
      emailRequest.addExportSessionFileRequest(folderId, messageId, fileId);
    } catch (JSONException e) {
      emailRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return emailRequest;
  }


  @Override
  String getObject() {
    return "OBJECT_EMAIL";
  }


  /**
   * folder_id is put without a null check.
   */
  private void addGetEmailsRequest(String folderId) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("folder_id", folderId);
    addRequest("get_messages", data);
  }

  private void addReadEmailRequest(String folderId, String messageId) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("folder_id", folderId);
    data.put("message_id", messageId);
    addRequest("read_message", data);
  }


  private void addSendEmailRequest(String recipients, String subject, String body, List<String> importSessionFiles) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("to", recipients);
    data.put("subject", subject);
    data.put("body_plain", body);
    // The key is sent only for a non-empty list; a list of two ids becomes a two-element JSON
    // array in the same order. A null or empty list leaves import_session_files out.
    if (importSessionFiles != null && importSessionFiles.size() > 0) {
      data.put("import_session_files", new JSONArray(importSessionFiles));
    }
    addRequest("send_mail", data);
  }


  /**
   * This helper is protected, unlike the other helpers here, and all three ids are put without
   * null checks.
   */
  protected void addExportSessionFileRequest(String folderId, String messageId, String fileId) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("folder_id", folderId);
    data.put("message_id", messageId);
    data.put("file_id", fileId);
    addRequest("export_session_file", data);
  }

}
