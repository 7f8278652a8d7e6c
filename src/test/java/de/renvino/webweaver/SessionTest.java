/*
 * Robolectric tests of logout, the session check on a start, and the renewal of an expired
 * session, built on the StartLoginTest helpers so that screens open as they would from the
 * launcher. setUp prepares an already installed app and tearDown stops the test host. loginAnna
 * first sets the "ownDevice" flag, which decides whether the login keeps a token. The
 * expired-session tests overwrite the stored session id with "expired" and check what the next
 * start or request does. reloadWithExpiredSession captures the reload broadcast and checks that it
 * succeeded with a newly obtained session, which was also sent in the repeated request.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.requests.DatastorageRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logout, the session check of a start and the renewal of an expired session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    Context context;

    @Before
    public void setUp() throws Exception {
        context = StartLoginTest.installed();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    @Test
    public void logoutFromPopupMenuEndsAtLoginScreen() throws Exception {
        // Logout goes through the menu's popup and ends at LoginActivity; afterwards the session
        // id is the empty string and there is no current login.
        logout(loginAnna(false));
        assertEquals(Translator.getTranslation("logout_success_message"), StartLoginTest.toast());
        assertEquals("", LoginStore.getInstance(context).getSessionId());
        assertNull(LoginStore.getInstance(context).getCurrentLogin());
    }

    @Test
    public void loginAfterLogoutSchedulesPollingAgain() throws Exception {
        logout(loginAnna(false));
        loginAnna(false);
        // The second login must schedule the polling job again, looked up here under id 1, after
        // the logout.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void nextStartWithSessionGoesOnThroughVerifySession() throws Exception {
        loginAnna(false);
        String session = LoginStore.getInstance(context).getSessionId();
        // A new launch with a still valid session goes straight on to the menu and keeps the same
        // session id.
        StartLoginTest.launch();
        StartLoginTest.next(CourseletMenuActivity.class);
        assertEquals(session, LoginStore.getInstance(context).getSessionId());
        // a new process knows the signed-in user from the preferences
        StartLoginTest.newProcess();
        // With the singletons dropped, the signed-in user can only come from stored data.
        assertEquals(StartLoginTest.ANNA, LoginStore.getCurrentLoginString());
    }

    @Test
    public void expiredSessionOnSharedDeviceLeadsToLogin() throws Exception {
        loginAnna(false);
        // Without "ownDevice" no token is kept, so the expired session cannot be renewed; the
        // start falls back to the login screen with the expired-session toast and no current
        // login.
        LoginStore.getInstance(context).setSessionId("expired");
        StartLoginTest.launch();
        StartLoginTest.next(LoginActivity.class);
        assertEquals(Translator.getTranslation("error_session_expired"), StartLoginTest.toast());
        assertNull(LoginStore.getInstance(context).getCurrentLogin());
    }

    @Test
    public void expiredSessionIsRenewedByToken() throws Exception {
        loginAnna(true);
        reloadWithExpiredSession();
    }

    @Test
    public void expiredSessionOnOwnDeviceIsRenewedByPassword() throws Exception {
        loginAnna(false);
        // The flag is set after the login, so that login kept no token (checked next), yet the
        // device now counts as its own; renewal then has to use the password.
        new SavedData(context).setBoolean("ownDevice", true);
        assertNull(LoginStore.getInstance(context).getCurrentLogin().token);
        reloadWithExpiredSession();
    }

    @Test
    public void expiredSessionRepeatsBothRequestsThatAskedAtOnce() throws Exception {
        loginAnna(true);
        LoginStore.getInstance(context).setSessionId("expired");
        List<String> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction() + " " + intent.getStringExtra("EXTRA_RESULT"));
                // Sorting after each add makes the final list independent of which broadcast
                // arrives first.
                Collections.sort(results);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ACTION_DATASTORAGE_GET_ENTRIES"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ACTION_GET_QUOTA_DATASTORAGE"));
        // Both requests start before any answer is handled, so both meet the expired session.
        DatastorageRequest.getEntriesRequest(StartLoginTest.ANNA, null).start(context);
        DatastorageRequest.getQuotaRequest(StartLoginTest.ANNA).start(context);
        // both not-logged-in answers are in before the main thread handles the first
        Thread.sleep(500);
        TestHost.waitFor(() -> results.size() == 2);

        // Both must end OK: the request that asked second is repeated with the renewed session as
        // well, not only the first.
        assertEquals(Arrays.asList("ACTION_DATASTORAGE_GET_ENTRIES OK", "ACTION_GET_QUOTA_DATASTORAGE OK"), results);
    }

    /** A request with an expired session waits for the new login and then carries its session. */
    private void reloadWithExpiredSession() throws Exception {
        String before = LoginStore.getInstance(context).getSessionId();
        LoginStore.getInstance(context).setSessionId("expired");
        // A one-element array lets the anonymous receiver hand the intent out to the waiting code.
        Intent[] answer = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer[0] = intent;
            }
        }, new IntentFilter("ACTION_RELOAD"));
        UserRequest.reloadRequest().start(context);
        TestHost.waitFor(() -> answer[0] != null);

        assertEquals(ApiHandler.RETURN_RESULT_OK, answer[0].getStringExtra("EXTRA_RESULT"));
        String session = LoginStore.getInstance(context).getSessionId();
        assertNotEquals(before, session);
        assertNotEquals("expired", session);
        // EXTRA_REQUEST holds the JSON array that was sent; the session_id in its first call's
        // params must equal the new session, proving that the repeat carried it.
        assertEquals(session, new JSONArray(answer[0].getStringExtra("EXTRA_REQUEST"))
                .getJSONObject(0).getJSONObject("params").getString("session_id"));
    }

    private static void logout(CourseletMenuActivity menu) throws Exception {
        // The menu's overflow item may not be set right after the screen opens, so the test waits
        // for it before clicking.
        TestHost.waitFor(() -> menu.overflowMenuItem != null);
        menu.overflowMenuItem.performClick();
        menu.popupWindow.getContentView().findViewById(R.id.action_logout).performClick();
        StartLoginTest.next(LoginActivity.class);
    }

    /** Anna logs in on the login screen (with "keep logged in" on her own device). */
    private CourseletMenuActivity loginAnna(boolean ownDevice) throws Exception {
        // The flag is written before the login screen opens, so the login that follows uses it.
        new SavedData(context).setBoolean("ownDevice", ownDevice);
        StartLoginTest.type(StartLoginTest.open(LoginActivity.class), "anna", "anna123");
        return StartLoginTest.next(CourseletMenuActivity.class);
    }
}
