/*
 * Builds forum requests for a group. Each factory sets an action name, adds a session request,
 * focuses "forum" on a group login and then adds one operation sub-request. Entries are listed by
 * parent id, added from a Forum object and deleted by server id. Quota is queried for one login or
 * for a list of groups. A JSONException leaves the returned request with an empty request list.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Forum;
import de.renvino.webweaver.api.model.Group;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumRequest extends ApiRequest {

  public static ForumRequest getEntriesRequest(Group focusedGroup, String parentId) {
    // ID of root entry is null or 0
    if (parentId == null || parentId.isEmpty()) {
      parentId = "0";
    }
    ForumRequest forumRequest = new ForumRequest();
    forumRequest.setAction("ACTION_GET_FORUM_ENTRIES");
    try {
      forumRequest.addSetSessionRequest();
      // A null focusedGroup throws NullPointerException here, which the JSONException handler does
      // not catch.
      forumRequest.addSetFocusRequest("forum", focusedGroup.getLogin());
      forumRequest.addGetEntriesRequest(parentId);
    } catch (JSONException e) {
      forumRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return forumRequest;
  }


  public static ForumRequest addEntryRequest(Forum forum, Group focusedGroup) {
    ForumRequest forumRequest = new ForumRequest();
    forumRequest.setAction("ACTION_ADD_FORUM_ENTRY");
    try {
      forumRequest.addSetSessionRequest();
      forumRequest.addSetFocusRequest("forum", focusedGroup.getLogin());
      forumRequest.addAddEntryRequest(forum);
    } catch (JSONException e) {
      forumRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return forumRequest;
  }


  public static ForumRequest deleteEntryRequest(Forum forum, Group focusedGroup) {
    ForumRequest forumRequest = new ForumRequest();
    forumRequest.setAction("ACTION_DELETE_FORUM_ENTRY");
    // The server id is kept as extraString as well as sent in delete_entry.
    forumRequest.extraString = forum.getServerId();
    try {
      forumRequest.addSetSessionRequest();
      forumRequest.addSetFocusRequest("forum", focusedGroup.getLogin());
      forumRequest.addIdRequest(forum.getServerId(), "delete_entry");
    } catch (JSONException e) {
      forumRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return forumRequest;
  }


  public static ForumRequest getQuotaRequest(String focusedLogin) {
    ForumRequest quotaRequest = new ForumRequest();
    quotaRequest.setAction("ACTION_GET_QUOTA_FORUM");
    try {
      quotaRequest.addSetSessionRequest();
      quotaRequest.addSetFocusRequest("forum", focusedLogin);
      quotaRequest.addRequest("get_state", null);
    } catch (JSONException e) {
      quotaRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return quotaRequest;
  }


  /**
   * Session is sent once, then a forum focus and get_state for each group in list order. An empty
   * list sends only the session request.
   */
  public static ForumRequest getQuotaRequest(List<Group> groups) {
    ForumRequest quotaRequest = new ForumRequest();
    quotaRequest.setAction("ACTION_GET_QUOTA_FORUM");
    try {
      quotaRequest.addSetSessionRequest();
      for (int i = 0; i < groups.size(); i++) {
        quotaRequest.addSetFocusRequest("forum", groups.get(i).getLogin());
        quotaRequest.addRequest("get_state", null);
      }
    } catch (JSONException e) {
      quotaRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return quotaRequest;
  }


  public static ForumRequest exportSessionFileRequest(ApiFile apiFile, String id, Group focusedGroup) {
    ForumRequest forumRequest = new ForumRequest();
    forumRequest.setAction("ACTION_EXPORT_SESSION_FILE_FORUM");
    try {
      forumRequest.addSetSessionRequest();
      forumRequest.addSetFocusRequest("forum", focusedGroup.getLogin());
      // The id parameter goes first and the file's server id second.
      forumRequest.addExportSessionFileRequest(id, apiFile.getServerId());
    } catch (JSONException e) {
      forumRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return forumRequest;
  }


  @Override
  String getObject() {
    return "OBJECT_FORUM";
  }


  private void addGetEntriesRequest(String parentId) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("parent_id", parentId);
    addRequest("get_entries", jsonObject);
  }


  /**
   * Null title and text become empty strings, and a null or empty parent id becomes "", whereas
   * getEntriesRequest maps the root to "0". icon is put unchecked, and the notify flag goes out as
   * 1 or 0.
   */
  private void addAddEntryRequest(Forum forum) throws JSONException {
    JSONObject data = new JSONObject();
    if (forum.getTitle() != null) {
      data.put("title", forum.getTitle());
    } else {
      data.put("title", "");
    }
    if (forum.getText() != null) {
      data.put("text", forum.getText());
    } else {
      data.put("text", "");
    }
    if (forum.getParentId() != null && !forum.getParentId().isEmpty()) {
      data.put("parent_id", forum.getParentId());
    } else {
      data.put("parent_id", "");
    }
    data.put("icon", forum.getIcon());
    data.put("reply_notification_me", forum.getNotifyMe() ? 1 : 0);

    // add session files
    if (forum.getApiFiles() != null && forum.getApiFiles().size() > 0) {
      JSONArray serverIds = new JSONArray();
      for (int i = 0; i < forum.getApiFiles().size(); i++) {
        serverIds.put(forum.getApiFiles().get(i).getServerId());
      }
      data.put("import_session_files", serverIds);
    }

    addRequest("add_entry", data);
  }

}
