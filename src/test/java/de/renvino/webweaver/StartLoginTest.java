/*
 * Robolectric tests that walk the start and login flow from the launcher against the stub server,
 * plus helpers shared with other tests. The static controller current tracks the screen opened
 * last: open pauses and stops it, and destroys it if it finished, before building the next screen,
 * as Android would. next waits for the app to start an activity, checks the activity's class and
 * opens it the same way, so a test follows the app screen by screen. installed prepares an app
 * that is past onboarding and data migration, newProcess clears static singletons by reflection to
 * imitate a restart, and type fills in and submits the login form.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.StringCrypto;
import de.renvino.webweaver.utility.Translator;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, login and the next start, from the launcher, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    /**
     * The full login that the short name "anna" typed in the tests resolves to.
     */
    static final String ANNA = "anna@learners.portal.example";
    /**
     * Static, so it outlives a single test; open compares the controller's application with the
     * current one to skip screens left over from an earlier test.
     */
    private static ActivityController<? extends Activity> current;
    Context context;

    @Before
    public void setUp() throws Exception {
        context = installed();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    @Test
    public void launcherOpensLoginAndStudentReachesMenu() throws Exception {
        // With the permission denied, the first login asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        LoginActivity login = next(LoginActivity.class);
        type(login, "anna", "anna123");
        // the first login asks for notifications; the answer goes on with the login
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Drops one pending start, so the next call below waits for the start caused by the
        // permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The permission result is delivered by hand, as a denial with request code 121; the login
        // must go on anyway.
        login.onRequestPermissionsResult(121, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        next(CourseletMenuActivity.class);
        assertEquals(ANNA, LoginStore.getInstance(context).getCurrentUser().getLogin());
        assertEquals("Tina Tutor", KeyValueStorage.getStringSetting(context, "KEY_MODERATOR_NAME"));
        // installed never sets "ownDevice", so this login is not saved.
        assertNull(LoginStore.getInstance(context).getSavedLogin());
    }

    @Test
    public void emptyFieldWrongPasswordAndUnknownDomainShowTheirMessage() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        // An empty password fails at once with a toast, while the wrong password and the unknown
        // domain need the server's answer and are waited for.
        type(login, "anna", "");
        assertEquals(Translator.getTranslation("login_empty_fields"), toast());
        type(login, "anna", "wrong");
        TestHost.waitFor(() -> context.getString(R.string.SOAP_errno108).equals(toast()));
        type(login, "anna@nowhere.example", "anna123");
        TestHost.waitFor(() -> Translator.getTranslation("login_error_not_found").equals(toast()));
        // None of the three attempts may have started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginWithoutTermsTickShowsTermsMessageAndSendsNothing() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.activityLogin_textLogin)).setText("anna");
        ((EditText) login.findViewById(R.id.activityLogin_textPassword)).setText("anna123");
        // The form is filled without type, so the terms box stays unticked.
        login.findViewById(R.id.activityLogin_buttonLogin).performClick();
        assertEquals(Translator.getTranslation("login_error_terms_not_accepted"), toast());
        assertNull(LoginStore.getInstance(context).getCurrentLogin());
        // type ticks the box, and the same login then goes through.
        type(login, "anna", "anna123");
        next(CourseletMenuActivity.class);
    }

    @Test
    public void teacherIsRefused() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, "tina", "tutor123");
        String refused = Translator.getTranslation("alert_only_students_access");
        // The refusal dialog shows up only after the server answers, so the test waits until the
        // latest dialog carries the expected message.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refused teacher login keeps no session.
        assertEquals("", LoginStore.getInstance(context).getSessionId());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void keepLoggedInSavesLoginAndNextStartGoesOnByToken() throws Exception {
        // With "ownDevice" on, the login is saved with its token, which the next start uses.
        new SavedData(context).setBoolean("ownDevice", true);
        type(open(LoginActivity.class), "anna", "anna123");
        next(CourseletMenuActivity.class);
        LoginStore store = LoginStore.getInstance(context);
        assertEquals(ANNA, store.getSavedLogin().username);
        assertEquals(ANNA, store.getStoredLogins().get(0).username);
        String firstSession = store.getSessionId();

        newProcess();
        launch();
        next(CourseletMenuActivity.class);
        // After the simulated restart the launcher start reaches the menu by token under a new
        // session, not the first one.
        assertNotEquals(firstSession, LoginStore.getInstance(context).getSessionId());
        assertEquals(ANNA, LoginStore.getInstance(context).getCurrentUser().getLogin());
    }

    @Test
    public void savedLoginWithUnknownTokenEndsAtLogin() throws Exception {
        // A saved login whose token the server does not know; the start must fall back to the
        // login screen and forget the saved login.
        LoginStore.getInstance(context).saveLogin(ANNA, "no-such-trust", true, true);
        newProcess();
        launch();
        next(LoginActivity.class);
        assertNull(LoginStore.getInstance(context).getSavedLogin());
    }

    @Test
    public void backDuringTheLogoLeavesForHomeOnly() throws Exception {
        launch().onBackPressed();
        // Back during the logo leaves to the home screen, seen as an ACTION_MAIN start.
        assertEquals(Intent.ACTION_MAIN, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        Thread.sleep(2500);
        // Waiting 2.5 seconds and idling the main looper runs any delayed step, and no further
        // screen may then be started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storedLoginPickFillsLoginField() throws Exception {
        new SavedData(context).setBoolean("ownDevice", true);
        LoginStore.getInstance(context).saveLogin(ANNA, "t1", true, false);
        LoginStore.getInstance(context).saveLogin("ben@learners.portal.example", "t2", true, false);
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.activityLogin_buttonSelectLogin).performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both stored logins are offered; picking index 1 puts only "ben" in the field, while
        // getLoginString still yields the full address.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("ben", text(login, R.id.activityLogin_textLogin));
        assertEquals("ben@learners.portal.example", login.getLoginString());
    }

    @Test
    public void registrationReturnsLoginAndLostPasswordOpensItsPage() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.buttonRegister).performClick();
        ShadowActivity.IntentForResult register = shadowOf(login).getNextStartedActivityForResult();
        // Registration opens the in-app browser for a result, under request code 74.
        assertEquals(74, register.requestCode);
        assertEquals(Translator.getTranslation("registration_url"), register.intent.getStringExtra("PARAM_START_URL"));

        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, register.intent).setup().get();
        WebView web = browser.findViewById(R.id.contentWebView);
        assertEquals(Translator.getTranslation("registration_url"), shadowOf(web).getLastLoadedUrl());
        // Navigation to the finish URL is taken over by the client (true) and finishes the
        // browser; the encoded login in its query comes back in the result.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/registrierung-app-finished?login=neu%40learners.portal.example"));
        assertTrue(browser.isFinishing());
        // The browser's result code and intent are passed back to the login screen by hand, and
        // the field then shows "neu".
        shadowOf(login).receiveResult(register.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals("neu", text(login, R.id.activityLogin_textLogin));

        login.findViewById(R.id.buttonLostPassword).performClick();
        // Lost password opens its page outside the app, as an ACTION_VIEW intent for the password
        // URL.
        Intent lost = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lost.getAction());
        assertEquals(Translator.getTranslation("password_url"), lost.getDataString());
    }

    @Test
    public void lostPasswordPageMailsANewPasswordThatLogsIn() throws Exception {
        type(open(LoginActivity.class), "anna", "anna123");
        next(CourseletMenuActivity.class);
        // The page answers an unknown login differently from Anna's, whose new password goes to
        // her mailbox.
        assertTrue(lostPassword("nobody").contains("Login not found."));
        assertTrue(lostPassword("anna").contains("A new password was sent to your mailbox."));

        EmailActivity email = open(EmailActivity.class);
        // The inbox count of 2 includes the new mail, and the opened inbox then lists three rows.
        TestHost.waitFor(() -> MessengerTest.items(email, R.id.listEmail).contains("Inbox (2)"));
        MessengerTest.tap(email, R.id.listEmail, "Inbox");
        TestHost.waitFor(() -> MessengerTest.items(email, R.id.listEmail).size() == 3);
        MessengerTest.tap(email, R.id.listEmail, "New password");
        TestHost.waitFor(() -> text(email, R.id.textEmailBody).startsWith("Your new password: "));
        // The new password is the mail body after its prefix, and logging in with it must reach
        // the menu.
        type(open(LoginActivity.class), "anna", text(email, R.id.textEmailBody).substring("Your new password: ".length()));
        next(CourseletMenuActivity.class);
    }

    @Test
    public void pageThatFailsToLoadShowsAppNotFound() throws Exception {
        String url = Translator.getTranslation("registration_url");
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class,
                new Intent(context, WebBrowserActivity.class).putExtra("PARAM_START_URL", url)).setup().get();
        WebView web = browser.findViewById(R.id.contentWebView);
        // A connection error swaps in the bundled error page, with the failed URL encoded as its
        // link parameter and more parameters after the "&".
        client(web).onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        String errorPage = shadowOf(web).getLastLoadedUrl();
        assertTrue(errorPage.startsWith("file:///android_asset/appnotfound.html?link=" + Uri.encode(url) + "&"));
        // Opening the asset proves the error page exists in the app.
        context.getAssets().open("appnotfound.html").close();
        // a failing error page is not loaded again
        client(web).onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "missing", errorPage);
        assertEquals(errorPage, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void oldDataIsTakenOverAndStartGoesOn() throws Exception {
        KeyValueStorage.storeBooleanSetting(context, "KEY_ONBOARDING_SHOWN", false);
        KeyValueStorage.storeIntSetting(context, "KEY_MIGRATE_VERSION", 0);
        // Old state: onboarding not shown, migration version 0, and a login list stored with the
        // old encryption on both key and value.
        context.getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE).edit()
                .putString("globalSettings", "{}")
                .putString(StringCrypto.encryptOld("KEY_LOGIN_LIST"), StringCrypto.encryptOld("[{\"username\":\"" + ANNA + "\"}]"))
                .commit();
        newProcess();
        launch();
        // The start goes to migration, which returns to the start screen, which then opens
        // onboarding because it was never shown.
        next(MigrateDataActivity.class);
        next(StartAppActivity.class);
        next(OnboardingActivity.class);
        // Migration raises the version to 2 and makes the old login list readable.
        assertEquals(2, KeyValueStorage.getIntSetting(context, "KEY_MIGRATE_VERSION", 0));
        assertEquals(ANNA, LoginStore.getInstance(context).getStoredLogins().get(0).username);
    }

    // ---- helpers (also used by OnboardingTest and SessionTest) ----

    /** An app started once before: onboarding done, data current, notifications allowed. */
    static Context installed() throws Exception {
        Context context = TestHost.start();
        ApiHandler.numberOfRetries = 0;
        // Marks onboarding as shown and data as migrated to version 2, so a launch skips both
        // screens.
        KeyValueStorage.storeBooleanSetting(context, "KEY_ONBOARDING_SHOWN", true);
        KeyValueStorage.storeIntSetting(context, "KEY_MIGRATE_VERSION", 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return context;
    }

    /** Starts the app through its launcher intent. */
    static StartAppActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent makes the start match a tap on the app icon.
        return open(StartAppActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens a screen as Android does: the one shown before stops, or ends when it finished. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // (a screen of an earlier test belongs to another application and is left alone)
        if (current != null && current.get().getApplication() == RuntimeEnvironment.getApplication()) {
            // Pausing and then stopping follows Android's order when another screen covers this
            // one; a screen that finished is then destroyed.
            current.pause().stop();
            if (current.get().isFinishing()) {
                current.destroy();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // The new screen becomes the one that the next open stops.
        current = controller;
        return controller.get();
    }

    /** Waits until a screen is started, checks its type and opens it. */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda keeps it in the
        // array while polling.
        TestHost.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // A different screen than expected fails here, naming both classes.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return open(type, started[0]);
    }

    /** Types login and password, ticks the terms and presses the login button. */
    static void type(LoginActivity login, String name, String password) {
        ((CheckBox) login.findViewById(R.id.checkboxAGB)).setChecked(true);
        ((EditText) login.findViewById(R.id.activityLogin_textLogin)).setText(name);
        ((EditText) login.findViewById(R.id.activityLogin_textPassword)).setText(password);
        login.findViewById(R.id.activityLogin_buttonLogin).performClick();
    }

    /** Forgets the singletons, as a new process of the app would. */
    static void newProcess() throws Exception {
        clear(LoginStore.class, "mInstance");
        clear(LoginStore.class, "urlHostRequest");
        // With these static fields set to null, later calls have to rebuild the instances from
        // stored data.
        clear(ApiHandler.class, "mInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static String toast() {
        // The text of the latest toast, or null if none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends the lost-password page's form as the browser does; returns the answer page. */
    private static String lostPassword(String login) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Translator.getTranslation("password_url")).openConnection();
        // Writing a body makes the request a POST, sending the login field as the page's form
        // would.
        http.setDoOutput(true);
        http.getOutputStream().write(("login=" + login).getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static WebViewClient client(WebView web) {
        // The client the activity set on the web view, so tests can call its callbacks directly.
        return shadowOf(web).getWebViewClient();
    }
}
