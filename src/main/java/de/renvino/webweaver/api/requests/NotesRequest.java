package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.Note;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent an API request to handle notes.
 */
public class NotesRequest extends ApiRequest {
    /**
     * Create a new NotesRequest to get all entries. The returned collection of ProxyRequests will handle a request
     * to get all entries. The ACTION_GET_NOTE_ENTRIES will be used as action.
     * @return A collection of ProxyRequests which contains all required request to get all notes on the server.
     */
    public static NotesRequest getEntriesRequest() {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_GET_NOTE_ENTRIES");

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            // Added last because it acts on the focus set just before it, and it takes no
            // parameters.
            request.addRequest("get_entries", null);
        } catch (JSONException e) {
            // Discards whatever was already added, leaving an empty sequence instead of a partial
            // one.
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new NotesRequest to add a note on the remote server. The returned collection of ProxyRequests will
     * handle a request to add the note. The ACTION_ADD_NOTE_ENTRY will be used as action.
     * @return A collection of ProxyRequests which contains all required request to add the note on the server.
     */
    public static NotesRequest addEntryRequest(final Note note) {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_ADD_NOTE_ENTRY");

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            request.addAddEntryRequest(note.getTitle(), note.getText());
        } catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new NotesRequest to edit a note on the remote server. The returned collection of ProxyRequests will
     * handle a request to edit this note. The ACTION_SET_NOTE_ENTRY will be used as action.
     * @return A collection of ProxyRequests which contains all required request to edit a note on the server.
     */
    public static NotesRequest setEntryRequest(final Note note) {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_SET_NOTE_ENTRY");
        // The server id is kept on the request itself as well as inside the set_entry parameters.
        request.extraString = note.getServerId();

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            request.addSetEntryRequest(note.getServerId(), note.getTitle(), note.getText());
        } catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new NotesRequest to delete a note on the remote server. The returned collection of ProxyRequests will
     * handle a request to delete this note. The ACTION_DELETE_NOTE_ENTRY will be used as action.
     * @return A collection of ProxyRequests which contains all required request to delete a note on the server.
     */
    public static NotesRequest deleteEntryRequest(final Note note) {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_DELETE_NOTE_ENTRY");
        // The server id is kept on the request itself as well as being passed to the delete_entry
        // command.
        request.extraString = note.getServerId();

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            request.addIdRequest(note.getServerId(), "delete_entry");
        } catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    @Override
    String getObject() {
        return "OBJECT_NOTES";
    }

    /**
     * This method will add a ProxyRequest to add a new note to this NotesRequest collection.
     * It will add a ProxyRequest with the command "add_entry" and the title and text parameter.
     * @param title The title for the new note.
     * @param text The text for the new note.
     */
    private void addAddEntryRequest(final String title, final String text) throws JSONException {
        // No id is sent for a new note, unlike set_entry below.
        JSONObject params = new JSONObject();
        params.put("title", title);
        params.put("text", text);

        addRequest("add_entry", params);
    }

    /**
     * This method will add a ProxyRequest to set a note to this NotesRequest collection.
     * It will add a ProxyRequest with the command "set_entry" and the id, title and text parameter.
     * @param id The id of the note to update.
     * @param title The new title for the note.
     * @param text The new text for the note.
     */
    private void addSetEntryRequest(final String id, final String title, final String text) throws JSONException {
        JSONObject params = new JSONObject();
        // The server id selects which existing note receives the new title and text.
        params.put("id", id);
        params.put("title", title);
        params.put("text", text);

        addRequest("set_entry", params);
    }
}
