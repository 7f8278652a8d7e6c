/*
 * Exercises TutorActivity and the overflow popup of CourseletMenuActivity against the stub
 * server's users: anna has the tutor Tina Tutor, and ben has none until he joins with a course
 * code. Each test calls CourseletTest.start() in setUp and logs in through MessengerTest.login
 * before building an activity. The join, awaitMessage and text helpers handle the form input,
 * dialog waits and label reads. awaitMessage polls the main looper until the newest AlertDialog
 * carries a translated message, so server answers can be checked without knowing their timing.
 * tearDown stops the host so login and broadcast singletons start empty in the next test.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.renvino.webweaver.courselets.CourseletTest;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tutor screen (name, profile, email, joining and leaving a course) and the popup menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorMenuTest {

    Context context;

    @Before
    public void setUp() throws Exception {
        // CourseletTest.start() also drops the CourseletLoader singleton, so the menu activity
        // built in the popup test gets a loader for this application.
        context = CourseletTest.start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    @Test
    public void tutorScreenShowsNameProfileAndWritesEmail() throws Exception {
        MessengerTest.login(context, "anna@learners.portal.example", "anna123");
        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class).setup().get();
        // The tutor's name is read right after setup without a wait, so it comes from data the
        // login has already stored.
        assertEquals("Tina Tutor", text(tutor, R.id.textTutor));
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.layoutLeaveTutor).getVisibility());

        tutor.findViewById(R.id.buttonViewTutor).performClick();
        // The profile is fetched only on the click, so the test polls until textFullname exists
        // before reading it.
        TestHost.waitFor(() -> tutor.findViewById(R.id.textFullname) != null);
        assertEquals("Tina Tutor", text(tutor, R.id.textFullname));
        assertEquals("Volkshochschule Musterstadt", text(tutor, R.id.textCompany));

        tutor.findViewById(R.id.buttonEmail).performClick();
        // getNextStartedActivity returns the Intent the email button queued; it must open
        // EmailActivity in compose mode.
        Intent email = shadowOf(tutor).getNextStartedActivity();
        assertEquals(EmailActivity.class.getName(), email.getComponent().getClassName());
        assertTrue(email.getBooleanExtra(EmailActivity.KEY_START_WITH_COMPOSE, false));
    }

    @Test
    public void courseCodeJoinsTutorAndLeaveRemovesIt() throws Exception {
        MessengerTest.login(context, "ben@learners.portal.example", "ben123");
        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class).setup().get();
        // Ben starts without a tutor, so the join form is shown.
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.layoutJoinTutor).getVisibility());

        join(tutor, "b2kurs");
        awaitMessage("error_tutor_not_found");
        // After the unknown code b2kurs is refused, the join form stays visible for another try.
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.layoutJoinTutor).getVisibility());

        join(tutor, "a1kurs");
        awaitMessage("tutor_assignment_changed_message");
        // The valid code a1kurs links ben to Tina Tutor, and the screen switches to the leave
        // block.
        assertEquals("Tina Tutor", text(tutor, R.id.textTutor));
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.layoutLeaveTutor).getVisibility());

        tutor.findViewById(R.id.buttonLeaveTutor).performClick();
        // Leaving asks for confirmation; the positive button sends the leave request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMessage("course_leave_message");
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.layoutJoinTutor).getVisibility());
        // After leaving, the join form is shown again and the leave block is gone.
        assertEquals(View.GONE, tutor.findViewById(R.id.layoutLeaveTutor).getVisibility());
    }

    @Test
    public void tutorGenderIsTranslatedAndStudentWithoutTutorSeesNoTutorBlock() throws Exception {
        MessengerTest.login(context, "ben@learners.portal.example", "ben123");
        TutorActivity noTutor = Robolectric.buildActivity(TutorActivity.class).setup().get();
        // Without a tutor, the tutor block is hidden and the no-tutor block shown instead.
        assertEquals(View.GONE, noTutor.findViewById(R.id.layoutTutor).getVisibility());
        assertEquals(View.VISIBLE, noTutor.findViewById(R.id.layoutNoTutor).getVisibility());

        // A second login in the same test replaces ben's session, and a new activity reads anna's
        // tutor.
        MessengerTest.login(context, "anna@learners.portal.example", "anna123");
        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class).setup().get();
        tutor.findViewById(R.id.buttonViewTutor).performClick();
        TestHost.waitFor(() -> tutor.findViewById(R.id.textGender) != null);
        // The gender is shown as the translation of gender_female, not as a raw value.
        assertEquals(Translator.getTranslation("gender_female"), text(tutor, R.id.textGender));
    }

    @Test
    public void popupMenuOpensEachScreen() throws Exception {
        MessengerTest.login(context, "anna@learners.portal.example", "anna123");
        CourseletMenuActivity menu = Robolectric.buildActivity(CourseletMenuActivity.class).setup().get();
        // Pairs of a popup item id and the activity class its click must start; the logout item
        // leads to LoginActivity.
        Object[][] items = {
                {R.id.action_courselets, CourseletMenuActivity.class},
                {R.id.action_status, CourseletStatusActivity.class},
                {R.id.action_tutor, TutorActivity.class},
                {R.id.action_messenger, MessengerActivity.class},
                {R.id.action_email, EmailActivity.class},
                {R.id.action_datastorage, DataStorageActivity.class},
                {R.id.action_confirmation, WebBrowserActivity.class},
                {R.id.action_logout, LoginActivity.class}};
        // Drains the Intents queued during setup, so the first item's check cannot pick one of
        // them up.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // the notification permission request of the start
        }
        for (Object[] item : items) {
            // Each round opens the overflow popup anew through the action view; the application
            // shadow keeps the latest PopupWindow.
            menu.toolbar.getMenu().findItem(R.id.action_overflow).getActionView().performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById((int) item[0]).performClick();
            Intent[] started = new Intent[1];
            // A one-element array carries the Intent out of the lambda, because a lambda cannot
            // assign a local variable.
            TestHost.waitFor(() -> (started[0] = shadowOf(menu).getNextStartedActivity()) != null);
            assertEquals(((Class<?>) item[1]).getName(), started[0].getComponent().getClassName());
        }
        // The last item, logout, has emptied the stored session id.
        assertEquals("", LoginStore.getInstance(context).getSessionId());
    }

    /**
     * Types the course code and presses the change button, which sends the join request.
     */
    private static void join(TutorActivity tutor, String code) {
        ((EditText) tutor.findViewById(R.id.editNoTutorCode)).setText(code);
        tutor.findViewById(R.id.buttonNoChangeTutor).performClick();
    }

    /**
     * Returns once the newest AlertDialog's message equals the translation of key; String.valueOf
     * turns a missing message into "null" instead of throwing, and waitFor gives up with an
     * AssertionError after 10 s.
     */
    private static void awaitMessage(String key) throws InterruptedException {
        String message = Translator.getTranslation(key);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    private static String text(TutorActivity tutor, int id) {
        // Reads a label's text as a String for comparison.
        return ((TextView) tutor.findViewById(id)).getText().toString();
    }
}
