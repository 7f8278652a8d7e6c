/*
 * Robolectric tests for forum, data-storage and user request factories, each sent through
 * MessengerTest.call while logged in as Anna. The helper ok asserts that the answering broadcast
 * reports OK and pulls out the result of one method, and names flattens an entries array into a
 * semicolon-joined string for compact comparisons. The forum test builds on its own earlier calls:
 * it creates a file, appends to it, attaches it to a reply, lists, exports and counts it, and
 * deletes the reply. The storage test files a folder and a file, then registers a push token,
 * changes the password, logs in with the new one and follows the menu's confirmation link.
 */
package de.renvino.webweaver;

import static de.renvino.webweaver.MessengerTest.ANNA;
import static de.renvino.webweaver.MessengerTest.GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Forum;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.requests.ApiRequest;
import de.renvino.webweaver.api.requests.DatastorageRequest;
import de.renvino.webweaver.api.requests.ForumRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.api.response.ApiResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The request factories that no screen calls reach the server and come back as their broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RequestFactoriesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        MessengerTest.login(context, ANNA, "anna123");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    /** The result of the method, after the request came back as a success. */
    private JSONObject ok(ApiRequest request, String action, String method) throws Exception {
        // Sends the request and waits for the broadcast with this action; the action also serves
        // as the assertion message, so a failing step is named.
        Intent answer = MessengerTest.call(context, request, action);
        assertEquals(action, ApiHandler.RETURN_RESULT_OK, answer.getStringExtra("EXTRA_RESULT"));
        // The method name picks that method's result out of the answer, for example "get_entries"
        // for a listing.
        return ApiResponse.getResult(answer, method);
    }

    private static String names(JSONObject result) throws Exception {
        JSONArray entries = result.getJSONArray("entries");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            // Uses an entry's title and falls back to its name, so entries carrying either field
            // can be listed; each one ends in ';', as in "Welcome;".
            names.append(entries.getJSONObject(i).optString("title", entries.getJSONObject(i).optString("name"))).append(';');
        }
        return names.toString();
    }

    @Test
    public void forumAndSessionFileRequests() throws Exception {
        // A Group holding only its login is enough to address the group's forum.
        Group group = new Group(new JSONObject().put("login", GROUP));
        // A null parent asks for the top-level entries.
        assertEquals("Welcome;", names(ok(ForumRequest.getEntriesRequest(group, null), "ACTION_GET_FORUM_ENTRIES", "get_entries")));

        // The name is sent with surrounding spaces and comes back as "notes.txt" below; "Be" plus
        // the appended " kind" gives "Be kind", 7 characters, which matches the size 7 checked
        // later.
        String file = ok(DatastorageRequest.addFileRequest(" notes.txt ", "Be"), "ACTION_DATASTORAGE_ADD_FILE", "add_file").getString("id");
        ok(DatastorageRequest.appendFileRequest(file, " kind"), "ACTION_DATASTORAGE_APPEND_FILE", "append_file");
        Forum reply = new Forum(new JSONObject().put("title", "Hi").put("text", "Hello").put("parent_id", "1"));
        reply.getApiFiles().add(new ApiFile(new JSONObject().put("id", file)));
        // The reply's id is kept for the session-file export and the final delete.
        String id = ok(ForumRequest.addEntryRequest(reply, group), "ACTION_ADD_FORUM_ENTRY", "add_entry").getString("id");

        // Parent "1" lists the thread under entry 1: its existing reply and then the new one,
        // which is why the attachment is read from index 1.
        JSONObject replies = ok(ForumRequest.getEntriesRequest(group, "1"), "ACTION_GET_FORUM_ENTRIES", "get_entries");
        assertEquals("Re: Welcome;Hi;", names(replies));
        JSONObject attached = replies.getJSONArray("entries").getJSONObject(1).getJSONArray("files").getJSONObject(0);
        assertEquals("notes.txt:7", attached.getString("name") + ":" + attached.getLong("size"));
        ApiFile stored = new ApiFile(attached);
        assertTrue(ok(ForumRequest.exportSessionFileRequest(stored, id, group), "ACTION_EXPORT_SESSION_FILE_FORUM", "export_session_file").has("url"));
        // The 7 added to the expected usage is the size of notes.txt attached above.
        assertEquals(9 + 7, ok(ForumRequest.getQuotaRequest(GROUP), "ACTION_GET_QUOTA_FORUM", "get_state").getJSONObject("quota").getLong("used"));
        // The list overload of getQuotaRequest is only checked for a successful answer.
        ok(ForumRequest.getQuotaRequest(List.of(group)), "ACTION_GET_QUOTA_FORUM", "get_state");

        // A Forum holding only the id is enough to delete; afterwards the thread again shows only
        // its earlier reply.
        ok(ForumRequest.deleteEntryRequest(new Forum(new JSONObject().put("id", id)), group), "ACTION_DELETE_FORUM_ENTRY", "delete_entry");
        assertEquals("Re: Welcome;", names(ok(ForumRequest.getEntriesRequest(group, "1"), "ACTION_GET_FORUM_ENTRIES", "get_entries")));
    }

    @Test
    public void storageAndUserRequests() throws Exception {
        // The folder name is sent with spaces and shows up trimmed as "Tasks" in the top-level
        // listing below.
        ok(DatastorageRequest.setFolderRequest(ANNA, "1", " Tasks ", null), "ACTION_DATASTORAGE_SET_FOLDER", "set_folder");
        // File 3 then appears as words.txt in the listing under parent "1".
        ok(DatastorageRequest.setFileRequest(ANNA, "1", "3", "words.txt", "moved"), "ACTION_DATASTORAGE_SET_FILE", "set_file");
        assertEquals("Tasks;", names(ok(DatastorageRequest.getEntriesRequest(ANNA, null), "ACTION_DATASTORAGE_GET_ENTRIES", "get_entries")));
        assertEquals("essay.txt;words.txt;", names(ok(DatastorageRequest.getEntriesRequest(ANNA, "1"), "ACTION_DATASTORAGE_GET_ENTRIES", "get_entries")));
        assertTrue(ok(DatastorageRequest.exportSessionFileRequest("3", ANNA), "ACTION_DATASTORAGE_EXPORT_SESSION_FILE", "export_session_file").has("url"));
        Group group = new Group(new JSONObject().put("login", GROUP));
        assertEquals(34, ok(DatastorageRequest.getQuotaRequest(List.of(group)), "ACTION_GET_QUOTA_DATASTORAGE", "get_state").getJSONObject("quota").getLong("used"));

        // The app's package name is sent along with the token when registering for pushes.
        ok(UserRequest.registerFirebaseRequest("token-1", context.getPackageName()), "ACTION_REGISTER_SERVICE", "register_service");
        ok(UserRequest.changePasswordRequest(ANNA, "anna123", "anna456"), "ACTION_CHANGE_PASSWORD", "change_password");
        // A fresh login with the new password proves the change took effect and gives the screen
        // below a valid session.
        MessengerTest.login(context, ANNA, "anna456");

        // the confirmation page of the menu opens in the in-app browser
        NotesActivity screen = Robolectric.buildActivity(NotesActivity.class).setup().get();
        screen.displayMenuPopup();
        screen.popupMenu.findViewById(R.id.action_confirmation).performClick();
        Intent browser = MessengerTest.started(WebBrowserActivity.class);
        // The browser's start URL must end in the confirmation target, so the page is reached
        // through the autologin URL.
        assertTrue(browser.getStringExtra("PARAM_START_URL").endsWith("&target=" + UserRequest.AUTOLOGIN_URL_CONFIRMATION));
    }
}
