/*
 * Runs the API layer end to end: a request built by UserRequest, MessengerRequest or
 * DatastorageRequest is started, goes through ApiHandler and the stub server, and comes back as a
 * LocalBroadcastManager broadcast to an ApiReceiver. The await helper registers a receiver that
 * records which callbacks fire, starts the request, notes the queue size and polls until
 * onAnyResult. The tests cover host lookup before the first login, failing without a login or
 * host, re-login after an expired session by password or trust token, the shared-device case that
 * leads to the login screen, access denied, and an unreachable port. All share LoginStore state,
 * which TestHost.stop() resets between tests.
 */
package de.renvino.webweaver.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.LoginActivity;
import de.renvino.webweaver.TestHost;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.requests.ApiRequest;
import de.renvino.webweaver.api.requests.DatastorageRequest;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.api.response.ApiResponse;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests of the app's request classes through ApiHandler, the tasks and the stub server back to
 * an ApiReceiver on the LocalBroadcastManager; error handling and re-login.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {

    private static final String ANNA = "anna@learners.portal.example";
    private static final String API = "http://127.0.0.1:8765/api";
    /**
     * Expected callback order: onSuccess or onFailed first, then onAnyResult, as recorded in
     * calls.
     */
    private static final List<String> SUCCESS = Arrays.asList("success", "any");
    private static final List<String> FAILED = Arrays.asList("failed", "any");

    private Context context;
    private LoginStore store;
    /**
     * Callback names in arrival order; await clears this list before each request.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Intent of the last onAnyResult call, read by tests for the request body or the error.
     */
    private Intent received;
    /**
     * Queue size right after start(), checked by the host lookup test.
     */
    private int queuedAtStart;

    @Before
    public void setUp() throws Exception {
        // TestHost.start() alone is enough here, as none of these tests use the CourseletLoader.
        context = TestHost.start();
        store = LoginStore.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    /** Starts the request and returns the broadcast of its action as an ApiReceiver gets it. */
    private Intent await(String action, ApiRequest request) throws Exception {
        calls.clear();
        ApiReceiver receiver = new ApiReceiver() {
            @Override
            public void onSuccess(Intent intent) {
                calls.add("success");
            }

            @Override
            public void onFailed(Intent intent) {
                calls.add("failed");
            }

            @Override
            public void onAnyResult(Intent intent) {
                calls.add("any");
                received = intent;
            }
        };
        // The receiver is registered before start(), so a fast answer cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        request.start(context);
        // Read right after start(): when the host is still unknown, the login waits in the queue
        // for the lookup.
        queuedAtStart = ApiHandler.getInstance(context).requestQueue.size();
        // onAnyResult is the last callback, so once it is recorded the list is complete.
        TestHost.waitFor(() -> calls.contains("any"));
        // Unregistered so a later await does not record this test's broadcasts twice.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return received;
    }

    private void loginAnna() throws Exception {
        // Setting the host URL first skips the host lookup.
        store.setUrlHostRequest(API);
        store.setCurrentLogin(ANNA, "anna123");
        await("ACTION_LOGIN_PASSWORD", UserRequest.loginRequest(ANNA, "anna123"));
        assertEquals(SUCCESS, calls);
    }

    /**
     * Shared check for both re-login tests: success, a session id other than "expired", that id in
     * the repeated request's body, and stored messenger users as proof the answer was handled.
     */
    private void assertRepeatedWithNewSession(Intent result) {
        assertEquals(SUCCESS, calls);
        String session = store.getSessionId();
        assertNotEquals("expired", session);
        // EXTRA_REQUEST holds the JSON that was sent, so the new session id inside it shows the
        // request was repeated after the re-login.
        assertTrue(result.getStringExtra("EXTRA_REQUEST").contains("\"session_id\":\"" + session + "\""));
        // the repeated request's answer is stored: the messenger partners of the user
        assertTrue(DataSource.getCount("User", "user = ?", ANNA) > 0);
    }

    @Test
    public void loginWaitsForHostLookupAndArrivesAsSuccess() throws Exception {
        // No host URL is known yet, so the login must first look one up.
        assertNull(LoginStore.getUrlHostRequest());
        store.setCurrentLogin(ANNA, "anna123");
        Intent result = await("ACTION_LOGIN_PASSWORD", UserRequest.loginRequest(ANNA, "anna123"));

        // One queued request right after start: the login waits there behind the host lookup.
        assertEquals(1, queuedAtStart);
        assertEquals(SUCCESS, calls);
        // The lookup stored the stub server's API URL for the next requests.
        assertEquals(API, LoginStore.getUrlHostRequest());
        JSONObject login = ApiResponse.getResult(result, "login");
        assertEquals(login.getString("session_id"), store.getSessionId());
        assertEquals(ANNA, store.getCurrentUser().getLogin());
        // The login answer also stores the moderator's login as a setting.
        assertEquals("tina@learners.portal.example", KeyValueStorage.getStringSetting(context, "KEY_MODERATOR_LOGIN"));
    }

    @Test
    public void failedHostLookupFailsQueuedRequestAndDropsLoginButNotTheNextOne() throws Exception {
        // An address on another domain, for which the host lookup fails.
        store.setCurrentLogin("eve@elsewhere.example", "pw");
        await("ACTION_LOGIN_PASSWORD", UserRequest.loginRequest("eve@elsewhere.example", "pw"));

        assertEquals(FAILED, calls);
        // 107: login invalid
        assertNull(store.getCurrentLogin());
        // The queue is emptied and no host is kept, so the next login starts a fresh lookup and
        // succeeds.
        assertTrue(ApiHandler.getInstance(context).requestQueue.isEmpty());
        assertNull(LoginStore.getUrlHostRequest());

        store.setCurrentLogin(ANNA, "anna123");
        await("ACTION_LOGIN_PASSWORD", UserRequest.loginRequest(ANNA, "anna123"));
        assertEquals(SUCCESS, calls);
    }

    @Test
    public void requestWithoutLoginFailsAtOnceEachTime() throws Exception {
        // Without a current login the request fails at once, before any host lookup.
        await("ACTION_GET_MESSENGER_USERS", MessengerRequest.getUsersRequest());
        assertEquals(FAILED, calls);
        // A second attempt fails the same way, so the first failure leaves no state behind that
        // changes the outcome.
        await("ACTION_GET_MESSENGER_USERS", MessengerRequest.getUsersRequest());

        assertEquals(FAILED, calls);
        assertNull(LoginStore.getUrlHostRequest());
    }

    @Test
    public void expiredSessionReLogsInWithPasswordAndRepeats() throws Exception {
        store.setUrlHostRequest(API);
        store.setCurrentLogin(ANNA, "anna123");
        // A session the server rejects, so the handler must log in again before repeating the
        // request.
        store.setSessionId("expired");
        // Marks the device as the user's own, which allows the re-login with the stored password;
        // the shared-device test below leaves this unset.
        new SavedData(context).setBoolean("ownDevice", true);

        assertRepeatedWithNewSession(await("ACTION_GET_MESSENGER_USERS", MessengerRequest.getUsersRequest()));
    }

    @Test
    public void expiredSessionReLogsInWithTrustByNonceAndRepeats() throws Exception {
        store.setUrlHostRequest(API);
        // Keeping the username with both flags lets the trust request save a login token.
        store.keepUsername(ANNA, true, true);
        await("ACTION_CREATE_TRUST", UserRequest.createTrustRequest(ANNA, "anna123"));
        assertEquals(SUCCESS, calls);
        assertEquals(ANNA, store.getSavedLogin().username);
        assertFalse(store.getSavedLogin().token.isEmpty());
        // The saved login is the same object as the current one, so the re-login after expiry uses
        // its token.
        assertSame(store.getSavedLogin(), store.getCurrentLogin());

        store.setSessionId("expired");
        assertRepeatedWithNewSession(await("ACTION_GET_MESSENGER_USERS", MessengerRequest.getUsersRequest()));
    }

    @Test
    public void expiredSessionOnSharedDeviceSendsToLoginScreen() throws Exception {
        store.setUrlHostRequest(API);
        store.setCurrentLogin(ANNA, "anna123");
        // ownDevice is not set here, so the expired session is not renewed.
        store.setSessionId("expired");

        await("ACTION_GET_MESSENGER_USERS", MessengerRequest.getUsersRequest());

        assertEquals(FAILED, calls);
        // Error code 100 reaches the receiver, the current login is cleared, and LoginActivity is
        // started from the application.
        assertEquals(100, ((ApiError) received.getParcelableExtra(ApiHandler.EXTRA_ERROR)).getErrorCode());
        assertNull(store.getCurrentLogin());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessDeniedFailsWithoutReLogin() throws Exception {
        loginAnna();
        String session = store.getSessionId();

        // Anna asks for ben's data storage entries, which the server refuses.
        await("ACTION_DATASTORAGE_GET_ENTRIES", DatastorageRequest.getEntriesRequest("ben@learners.portal.example", null));

        assertEquals(FAILED, calls);
        ApiError error = received.getParcelableExtra(ApiHandler.EXTRA_ERROR);
        assertTrue(error.isAccessDenied());
        // Access denied is not a login error, so no re-login follows and the session and login
        // stay unchanged.
        assertFalse(error.isNotLoggedIn() || error.isLoginInvalid());
        assertEquals("Access denied.", error.getErrorString(context));
        assertEquals(session, store.getSessionId());
        assertEquals(ANNA, store.getCurrentLogin().username);
        // a code without its own text gets the general message
        assertEquals("An unknown error occurred.", new ApiError(new JSONObject("{\"code\": 999}")).getErrorString(context));
    }

    @Test
    public void unreachableServerFailsWithCodeZero() throws Exception {
        int port;
        // Binds a free port and closes it again, so nothing should be listening there when the
        // request runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        store.setUrlHostRequest("http://127.0.0.1:" + port + "/api");
        store.setCurrentLogin(ANNA, "anna123");

        await("ACTION_LOGIN_PASSWORD", UserRequest.loginRequest(ANNA, "anna123"));

        assertEquals(FAILED, calls);
        // A connection failure arrives as code 0, and the login is kept since the failure is not
        // about credentials.
        assertEquals(0, ((ApiError) received.getParcelableExtra(ApiHandler.EXTRA_ERROR)).getErrorCode());
        assertEquals(ANNA, store.getCurrentLogin().username);
    }
}
