/*
 * Exercises the messenger through the app's own requests and screens. login and call start a
 * request and wait for the local broadcast that answers it, and params reads back the JSON
 * commands that request sent. items, tap and started drive list views and pick activities out of
 * the started queue. Every test logs in first, then compares list contents, stored Message rows
 * and the scheduled polling job with the expected answers; TestHost is started in setUp and
 * stopped in tearDown.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.ApiJobService;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.requests.ApiRequest;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.CourseletTest;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.messenger.MessengerDataSource;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Messenger screen, its requests and the background polling. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    /**
     * The first two are user logins and the third a group login; partner lists, message lines and
     * request params are compared with these values.
     */
    static final String ANNA = "anna@learners.portal.example";
    static final String TINA = "tina@learners.portal.example";
    static final String GROUP = "a1kurs@groups.learners.portal.example";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    /** Logs in through the app's own request, as the login screen does. */
    public static void login(Context context, String login, String password) throws Exception {
        LoginStore.getInstance(context).setCurrentLogin(login, password);
        // The result extra must equal RETURN_RESULT_OK, or the calling test fails at once.
        Intent answer = call(context, UserRequest.loginRequest(login, password), "ACTION_LOGIN_PASSWORD");
        assertEquals(ApiHandler.RETURN_RESULT_OK, answer.getStringExtra("EXTRA_RESULT"));
    }

    /** Starts the request and returns its broadcast. */
    public static Intent call(Context context, ApiRequest request, String action) throws Exception {
        // A one-element array lets both the anonymous receiver and the waitFor lambda share the
        // answer, since a plain local would have to be effectively final.
        Intent[] answer = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer[0] = intent;
            }
        };
        // The receiver is registered before the request starts, so a broadcast sent right away is
        // not missed. Each broadcast with the action overwrites the slot until unregistration.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        request.start(context);
        TestHost.waitFor(() -> answer[0] != null);
        // Unregistering keeps later calls with the same action from writing into this array.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return answer[0];
    }

    /** The params of the last command with this method in the request of a broadcast. */
    static JSONObject params(Intent answer, String method) throws Exception {
        // EXTRA_REQUEST holds the sent commands as a JSON array text, each entry with a method
        // name and a params object.
        JSONArray commands = new JSONArray(answer.getStringExtra("EXTRA_REQUEST"));
        JSONObject params = null;
        // The loop goes on after a match, so for repeated methods the last command's params win.
        // With no match, null is returned and callers' getString or getLong throw
        // NullPointerException.
        for (int i = 0; i < commands.length(); i++) {
            if (method.equals(commands.getJSONObject(i).getString("method"))) {
                params = commands.getJSONObject(i).getJSONObject("params");
            }
        }
        return params;
    }

    static List<String> items(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf uses each adapter item's toString, so tests compare display lines
            // such as a login, a colon and the text.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /** Taps the first item of the list that starts with the text. */
    static void tap(Activity activity, int listId, String start) {
        List<String> items = items(activity, listId);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).startsWith(start)) {
                ((ListView) activity.findViewById(listId)).performItemClick(null, i, i);
                return;
            }
        }
        // Failing here lists every item, showing what was there instead.
        throw new AssertionError(start + " not in " + items);
    }

    /** The next started activity of that class (others before it are skipped). */
    static Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            Intent next;
            // This drains the shared started-activity queue. Intents for other classes are
            // consumed and lost to later calls, and the loop stops at the first match or an empty
            // queue, after which waitFor checks again.
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Message message(long id) {
        // get(0) throws if no row has that id.
        return (Message) DataSource.readList("Message", "id = ?", String.valueOf(id)).get(0);
    }

    @Test
    public void popupOpensMessengerWhichShowsPartnersConversationAndSends() throws Exception {
        login(context, ANNA, "anna123");
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        notes.displayMenuPopup();
        // The click starts MessengerActivity through the application, and started picks up that
        // intent, so the screen is built with the extras it carries.
        notes.popupMenu.findViewById(R.id.action_messenger).performClick();
        MessengerActivity activity = Robolectric.buildActivity(MessengerActivity.class, started(MessengerActivity.class)).setup().get();

        // Waits until both partners are listed and three messages are stored; the person partner
        // is listed before the group.
        TestHost.waitFor(() -> items(activity, R.id.listPartners).size() == 2 && DataSource.getCount("Message", null) == 3);
        assertTrue(items(activity, R.id.listPartners).get(0).startsWith("Tina Tutor"));
        assertTrue(items(activity, R.id.listPartners).get(1).startsWith("Kurs A1"));

        tap(activity, R.id.listPartners, "Tina Tutor");
        assertEquals("Tina Tutor", ((TextView) activity.findViewById(R.id.textPartner)).getText().toString());
        // The partner's conversation shows the two messages oldest first, each as login, colon,
        // text.
        assertEquals(List.of(TINA + ": Hello Anna, how is lesson 1 going?", ANNA + ": Good, thank you!"),
                items(activity, R.id.listMessages));

        ((EditText) activity.findViewById(R.id.editMessage)).setText("See you on Tuesday");
        activity.findViewById(R.id.buttonSend).performClick();
        // The field is cleared on the click itself, before delivery is confirmed.
        assertEquals("", ((EditText) activity.findViewById(R.id.editMessage)).getText().toString());
        // The row is later marked delivered with server id 4, and the list then shows it as the
        // third line.
        TestHost.waitFor(() -> DataSource.getCount("Message", "text = ? AND delivered = 1 AND serverId = 4", "See you on Tuesday") == 1);
        assertEquals(ANNA + ": See you on Tuesday", items(activity, R.id.listMessages).get(2));
    }

    @Test
    public void attachmentDownloadsOnTap() throws Exception {
        login(context, ANNA, "anna123");
        // Here the screen is opened directly with the from_login extra instead of going through
        // the popup.
        Intent intent = new Intent(context, MessengerActivity.class).putExtra("from_login", true);
        MessengerActivity activity = Robolectric.buildActivity(MessengerActivity.class, intent).setup().get();
        TestHost.waitFor(() -> items(activity, R.id.listPartners).size() == 2 && DataSource.getCount("Message", null) == 3);

        tap(activity, R.id.listPartners, "Kurs A1");
        // A message with a file shows the file name in brackets on a second line.
        assertEquals(List.of(TINA + ": Next lesson is on Tuesday.\n[timetable.txt]"), items(activity, R.id.listMessages));
        tap(activity, R.id.listMessages, TINA);

        // Waits for a toast whose text ends with the file name; the checks below then find the
        // file under files/messages, with its name stored in the row's localFileUrl.
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(" timetable.txt"));
        File[] files = new File(context.getFilesDir(), "messages").listFiles();
        assertEquals(1, files.length);
        assertEquals(1, DataSource.getCount("Message", "localFileUrl = ?", files[0].getName()));
        assertTrue(files[0].getName().endsWith("_timetable.txt"));
        assertEquals("Tuesday 18:00, room 4\n", CourseletTest.read(files[0]));
    }

    @Test
    public void pollingJobStoresNewMessagesUpdatesBadgeAndStopsAfterLogout() throws Exception {
        // A new process: nothing scheduled yet.
        ApiHandler.setRunningBackground(false);
        // A false background flag and a null static scheduler field are the state this test treats
        // as a fresh process. setAccessible is needed because the field is not public.
        Field scheduler = ApiHandler.class.getDeclaredField("mJobScheduler");
        scheduler.setAccessible(true);
        scheduler.set(null, null);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);

        login(context, ANNA, "anna123");
        // After login, job id 1 is pending and targets ApiJobService.
        assertEquals(ApiJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());

        NotesActivity screen = Robolectric.buildActivity(NotesActivity.class).setup().get();
        assertEquals(0, MessengerDataLoader.getTotalMessageCount());
        // All jobs are cancelled first, so a pending job 1 found later can only come from the job
        // run below.
        jobs.cancelAll();
        ApiJobService service = Robolectric.buildService(ApiJobService.class).create().get();
        // Called with null job parameters, it returns false; the stored message count and the
        // screen's openMessages both reach 1 afterwards.
        assertFalse(service.onStartJob(null));
        TestHost.waitFor(() -> MessengerDataLoader.getTotalMessageCount() == 1 && screen.openMessages == 1);
        assertEquals(GROUP, message(1).getPartnerLogin());
        assertNotNull(jobs.getPendingJob(1));

        screen.displayMenuPopup();
        screen.popupMenu.findViewById(R.id.action_logout).performClick();
        // Logout clears the current login asynchronously, so the test waits for it before checking
        // the job.
        TestHost.waitFor(() -> LoginStore.getInstance(context).getCurrentLogin() == null);
        assertNull(jobs.getPendingJob(1));
        // A run after logout schedules nothing again, so polling stops once logged out.
        assertFalse(service.onStartJob(null));
        assertNull(jobs.getPendingJob(1));
    }

    @Test
    public void sendFocusesGroupOrPartnerAndKeepsTheErrorOfAFailedSend() throws Exception {
        login(context, ANNA, "anna123");
        // The messenger user list is loaded once before the sends. The loop then sends to the
        // partner, the group and a login that the expectations treat as unknown.
        call(context, MessengerRequest.getUsersRequest(), "ACTION_GET_MESSENGER_USERS");

        for (String partner : new String[] {TINA, GROUP, "nobody@learners.portal.example"}) {
            Message message = new Message();
            message.setPartnerLogin(partner);
            message.setFromMe(true);
            message.setText("Hallo");
            message.save();
            // The message is saved before sending so it has an id, which the checks below use to
            // find the row.
            Intent answer = call(context, MessengerRequest.sendQuickMessageRequest(message), "ACTION_SEND_QUICK_MESSAGE");

            JSONObject focus = params(answer, "set_focus");
            boolean group = partner.equals(GROUP);
            // For the group, set_focus targets members and carries the login. For anyone else it
            // targets messenger without a login, and send_quick_message carries the login instead.
            assertEquals(group ? "members" : "messenger", focus.getString("object"));
            assertEquals(group ? partner : null, focus.optString("login", null));
            assertEquals(group ? null : partner, params(answer, "send_quick_message").optString("login", null));

            // The unknown login must fail: ERROR result, a row that is not delivered and has no
            // server id, and a non-empty error text.
            boolean ok = !partner.startsWith("nobody");
            assertEquals(ok ? ApiHandler.RETURN_RESULT_OK : ApiHandler.RETURN_RESULT_ERROR, answer.getStringExtra("EXTRA_RESULT"));
            String id = String.valueOf(message.getId());
            assertEquals(ok ? 1 : 0, DataSource.getCount("Message", "id = ? AND delivered = 1 AND serverId > 0", id));
            assertEquals(ok, message(message.getId()).getErrorText().isEmpty());
        }
    }

    @Test
    public void historyStartsAfterTheHighestStoredHistoryIdUntilCleared() throws Exception {
        login(context, ANNA, "anna123");

        Intent first = call(context, MessengerRequest.getHistoryRequest(), "ACTION_GET_MESSENGER_HISTORY");
        // With nothing stored, the first history request starts at id 0 and stores three history
        // rows.
        assertEquals(0, params(first, "get_history").getLong("start_id"));
        assertEquals(3, DataSource.getCount("Message", "history = 1"));

        Intent next = call(context, MessengerRequest.getHistoryRequest(), "ACTION_GET_MESSENGER_HISTORY");
        // The second request starts at 4, after the three stored rows, and adds no rows, so the
        // count stays at 3.
        assertEquals(4, params(next, "get_history").getLong("start_id"));
        assertEquals(3, DataSource.getCount("Message", null));

        MessengerDataSource source = new MessengerDataSource(context);
        source.open();
        // removeContent empties both the Message and User tables, after which the history request
        // starts at 0 again.
        source.removeContent();
        source.close();
        assertEquals(0, DataSource.getCount("Message", null) + DataSource.getCount("User", null));
        Intent again = call(context, MessengerRequest.getHistoryRequest(), "ACTION_GET_MESSENGER_HISTORY");
        assertEquals(0, params(again, "get_history").getLong("start_id"));
    }
}
