package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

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
        CourseletMenuActivity menu = loginAnna(false);
        TestHost.waitFor(() -> menu.overflowMenuItem != null);
        menu.overflowMenuItem.performClick();
        menu.popupWindow.getContentView().findViewById(R.id.action_logout).performClick();
        StartLoginTest.next(LoginActivity.class);
        assertEquals(Translator.getTranslation("logout_success_message"), StartLoginTest.toast());
        assertEquals("", LoginStore.getInstance(context).getSessionId());
        assertNull(LoginStore.getInstance(context).getCurrentLogin());
    }

    @Test
    public void nextStartWithSessionGoesOnThroughVerifySession() throws Exception {
        loginAnna(false);
        String session = LoginStore.getInstance(context).getSessionId();
        StartLoginTest.launch();
        StartLoginTest.next(CourseletMenuActivity.class);
        assertEquals(session, LoginStore.getInstance(context).getSessionId());
    }

    @Test
    public void expiredSessionOnSharedDeviceLeadsToLogin() throws Exception {
        loginAnna(false);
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
        new SavedData(context).setBoolean("ownDevice", true);
        assertNull(LoginStore.getInstance(context).getCurrentLogin().token);
        reloadWithExpiredSession();
    }

    /** A request with an expired session waits for the new login and then carries its session. */
    private void reloadWithExpiredSession() throws Exception {
        String before = LoginStore.getInstance(context).getSessionId();
        LoginStore.getInstance(context).setSessionId("expired");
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
        assertEquals(session, new JSONArray(answer[0].getStringExtra("EXTRA_REQUEST"))
                .getJSONObject(0).getJSONObject("params").getString("session_id"));
    }

    /** Anna logs in on the login screen (with "keep logged in" on her own device). */
    private CourseletMenuActivity loginAnna(boolean ownDevice) throws Exception {
        new SavedData(context).setBoolean("ownDevice", ownDevice);
        StartLoginTest.type(StartLoginTest.open(LoginActivity.class), "anna", "anna123");
        return StartLoginTest.next(CourseletMenuActivity.class);
    }
}
