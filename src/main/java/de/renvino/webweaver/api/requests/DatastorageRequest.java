/*
 * Builds datastorage requests, with one static factory per operation. Each factory returns a new
 * DatastorageRequest tagged with an action name. Every factory first calls addSetSessionRequest,
 * then addSetFocusRequest, then adds the operation's own sub-request, so session and focus always
 * come before the operation they scope. The focus is "files" with a login, or "session_files" with
 * no login. The private helpers fill a JSONObject with the operation's fields and pass it to
 * addRequest under the server operation name. If any JSONException is thrown, the factory swaps in
 * an empty JSONArray and still returns the object with its action set.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.Group;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatastorageRequest extends ApiRequest {

  /**
   * folderId is kept on the request as extraString and is also sent in get_entries, where a null
   * id just leaves out the folder_id key.
   */
  public static DatastorageRequest getEntriesRequest(String focusedLogin, String folderId) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.extraString = folderId;
    datastorageRequest.setAction("ACTION_DATASTORAGE_GET_ENTRIES");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addGetEntriesRequest(folderId);
    } catch (JSONException e) {
      // The partly filled list is replaced rather than kept, so a caller never gets a half-built
      // batch such as session and focus without get_entries.
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  /**
   * The operation name is built from type, so type "file" sends "delete_file"; the id goes through
   * addIdRequest under that name.
   */
  public static DatastorageRequest deleteDataRequest(String focusedLogin, String type, String id) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_DELETE_DATA");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addIdRequest(id, "delete_" + type);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  /**
   * The focus is "session_files" with no login, unlike the "files" factories, which focus a given
   * login.
   */
  public static DatastorageRequest addFileRequest(String name, String content) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_ADD_FILE");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("session_files");
      datastorageRequest.addAddFileRequest(name, content);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  /**
   * sessionFileId goes out as "id" of append_file under the same session_files focus that
   * addFileRequest uses.
   */
  public static DatastorageRequest appendFileRequest(String sessionFileId, String content) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_APPEND_FILE");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("session_files");
      datastorageRequest.addAppendFileRequest(sessionFileId, content);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  /**
   * A null folderId is sent as an empty folder_id, not left out; see addImportSessionFileRequest.
   */
  public static DatastorageRequest importSessionFileRequest(String focusedLogin, String folderId, String sessionFileId, String description) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_IMPORT_SESSION_FILE");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addImportSessionFileRequest(folderId, sessionFileId, description);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  public static DatastorageRequest setFileRequest(String focusedLogin, String folderId, String id, String name, String description) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_SET_FILE");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addSetFileRequest(folderId, id, name, description);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  public static DatastorageRequest setFolderRequest(String focusedLogin, String id, String name, String description) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_SET_FOLDER");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addSetFolderRequest(id, name, description);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  public static DatastorageRequest addFolderRequest(String focusedLogin, String parentId, String name, String description) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_ADD_FOLDER");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addAddFolderRequest(parentId, name, description);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  /**
   * This reuses addIdRequest with the fixed name get_file_download_url, the same helper
   * deleteDataRequest uses with a computed name.
   */
  public static DatastorageRequest getFileDownloadUrlRequest(String focusedLogin, String id) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_GET_FILE_DOWNLOAD_URL");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addIdRequest(id, "get_file_download_url");
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  /**
   * Parameters come as (id, focusedLogin), the reverse of the login-first order of the other
   * factories here, so callers must not swap them. The second argument to
   * addExportSessionFileRequest is null.
   */
  public static DatastorageRequest exportSessionFileRequest(String id, String focusedLogin) {
    DatastorageRequest datastorageRequest = new DatastorageRequest();
    datastorageRequest.setAction("ACTION_DATASTORAGE_EXPORT_SESSION_FILE");
    try {
      datastorageRequest.addSetSessionRequest();
      datastorageRequest.addSetFocusRequest("files", focusedLogin);
      datastorageRequest.addExportSessionFileRequest(id, null);
    } catch (JSONException e) {
      datastorageRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return datastorageRequest;
  }


  /**
   * get_state carries null data, so only the preceding focus decides which login's state is asked
   * for.
   */
  public static DatastorageRequest getQuotaRequest(String focusedLogin) {
    DatastorageRequest quotaRequest = new DatastorageRequest();
    quotaRequest.setAction("ACTION_GET_QUOTA_DATASTORAGE");
    try {
      quotaRequest.addSetSessionRequest();
      quotaRequest.addSetFocusRequest("files", focusedLogin);
      quotaRequest.addRequest("get_state", null);
    } catch (JSONException e) {
      quotaRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return quotaRequest;
  }


  /**
   * One session request comes first, then a focus and get_state pair per group. For groups A and B
   * the order is session, focus A, get_state, focus B, get_state. An empty list yields only the
   * session request. A null list throws NullPointerException, which the JSONException handler does
   * not catch.
   */
  public static DatastorageRequest getQuotaRequest(List<Group> groups) {
    DatastorageRequest quotaRequest = new DatastorageRequest();
    quotaRequest.setAction("ACTION_GET_QUOTA_DATASTORAGE");
    try {
      quotaRequest.addSetSessionRequest();
      for (int i = 0; i < groups.size(); i++) {
        quotaRequest.addSetFocusRequest("files", groups.get(i).getLogin());
        quotaRequest.addRequest("get_state", null);
      }
    } catch (JSONException e) {
      quotaRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return quotaRequest;
  }


  @Override
  String getObject() {
    return "OBJECT_DATASTORAGE";
  }


  /**
   * Files, folders and the root entry are all asked for, with recursive set to 0. A null folderId
   * sends no folder_id key.
   */
  protected void addGetEntriesRequest(String folderId) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("get_files", 1);
    data.put("get_folders", 1);
    data.put("get_root", 1);
    data.put("recursive", 0);
    if (folderId != null) {
      data.put("folder_id", folderId);
    }
    addRequest("get_entries", data);
  }

  /**
   * The name is trimmed, so "  report.txt " becomes "report.txt", and a null name is left out;
   * content is sent untrimmed.
   */
  private void addAddFileRequest(String name, String content) throws JSONException {
    JSONObject data = new JSONObject();
    if (name != null) {
      data.put("name", name.trim());
    }
    data.put("data", content);
    addRequest("add_file", data);
  }

  private void addAppendFileRequest(String id, String content) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("id", id);
    data.put("data", content);
    addRequest("append_file", data);
  }


  /**
   * The session file id comes from importSessionFileRequest and is sent as "id".
   */
  private void addImportSessionFileRequest(String folderId, String sessionFileId, String description) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("id", sessionFileId);
    // A null folderId becomes an empty string, so folder_id is always present here, unlike in
    // addGetEntriesRequest, which omits the key.
    if (folderId != null) {
      data.put("folder_id", folderId);
    } else {
      data.put("folder_id", "");
    }
    if (description != null) {
      data.put("description", description.trim());
    }
    addRequest("import_session_file", data);
  }


  /**
   * folder_id is always sent, empty when null. Name and description are trimmed and left out when
   * null.
   */
  private void addSetFileRequest(String folderId, String id, String name, String description) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("id", id);
    if (folderId != null) {
      data.put("folder_id", folderId);
    } else {
      data.put("folder_id", "");
    }
    if (name != null) {
      data.put("name", name.trim());
    }
    if (description != null) {
      data.put("description", description.trim());
    }
    addRequest("set_file", data);
  }


  /**
   * There is no folder_id here; only name and description are set, each trimmed and left out when
   * null.
   */
  private void addSetFolderRequest(String id, String name, String description) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("id", id);
    if (name != null) {
      data.put("name", name.trim());
    }
    if (description != null) {
      data.put("description", description.trim());
    }
    addRequest("set_folder", data);
  }


  /**
   * parentId goes into folder_id as given, with no empty-string fallback.
   */
  private void addAddFolderRequest(String parentId, String name, String description) throws JSONException {
    JSONObject data = new JSONObject();
    data.put("folder_id", parentId);
    if (name != null) {
      data.put("name", name.trim());
    }
    if (description != null) {
      data.put("description", description.trim());
    }
    addRequest("add_folder", data);
  }

}
