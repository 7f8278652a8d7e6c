/*
 * Walks the onboarding pager page by page as a user would. page waits until the pager shows a
 * position and that page's fragment view is attached, answer ticks yes or no and presses next, and
 * text reads a label. The chosen language is static Translator state, so setUp and tearDown both
 * reset it. One test picks German, denies an own device and ends at LoginActivity. The other
 * starts with a stored language, accepts own device and push, and comes back from registration to
 * login with the new login filled in.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The onboarding pages of the first start (assets/onboarding.json) up to login or registration.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        // Cleared before the test as well, so onboarding starts with no chosen language and shows
        // the language page with English titles.
        Translator.selectedLanguage = null;
        Translator.setCurrentLanguage(null);
    }

    @After
    public void tearDown() throws Exception {
        // the chosen language is the process's; the next test starts as a new process would
        Translator.selectedLanguage = null;
        Translator.setCurrentLanguage(null);
        TestHost.stop();
    }

    @Test
    public void languageSharedDeviceWithoutPushThenLogin() throws Exception {
        OnboardingActivity onboarding = StartLoginTest.open(OnboardingActivity.class);
        View page = page(onboarding, 0);
        assertEquals("Choose your language", text(page, R.id.textTitle));
        Spinner spinner = page.findViewById(R.id.spinnerLanguage);
        // The loop doesn't stop at a match, so a later entry with the same locale would win.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("de".equals(((Language) spinner.getItemAtPosition(i)).getLocale())) {
                spinner.setSelection(i);
            }
        }
        // The titles change to German only after the selection is handled, so the test waits for
        // them; the choice is also saved in SavedData.
        TestHost.waitFor(() -> "Sprache wählen".equals(text(page, R.id.textTitle)));
        assertEquals("de", new SavedData(context).getSelectedLanguage());
        assertEquals("Weiter", text(page, R.id.buttonNext));

        page.findViewById(R.id.buttonNext).performClick();
        page(onboarding, 1).findViewById(R.id.buttonNext).performClick();
        answer(page(onboarding, 2), false);
        // no own device: no push, and the push page is dropped
        assertEquals(4, onboarding.pageIndicator.getChildCount());
        assertFalse(new SavedData(context).getBoolean("ownDevice"));
        assertFalse(new SavedData(context).getBoolean("pushEnabled"));
        // With the push page dropped, position 3 is the login page; answering yes there leads to
        // LoginActivity and marks onboarding as shown.
        View login = page(onboarding, 3);
        assertEquals(Translator.getTranslation("onboarding_login_title"), text(login, R.id.textTitle));
        answer(login, true);
        StartLoginTest.next(LoginActivity.class);
        assertTrue(KeyValueStorage.getBooleanSetting(context, "KEY_ONBOARDING_SHOWN", false));
    }

    @Test
    public void ownDeviceWithPushThenRegistrationReturnsToLogin() throws Exception {
        new SavedData(context).setSelectedLanguage("en");
        OnboardingActivity onboarding = StartLoginTest.open(OnboardingActivity.class);
        // a chosen language drops the language page
        assertEquals(4, onboarding.pageIndicator.getChildCount());
        // Without the language page, the saved flags show that position 1 asks about an own device
        // and position 2 about push; answering no at position 3 chooses registration.
        page(onboarding, 0).findViewById(R.id.buttonNext).performClick();
        answer(page(onboarding, 1), true);
        assertTrue(new SavedData(context).getBoolean("ownDevice"));
        answer(page(onboarding, 2), true);
        assertTrue(new SavedData(context).getBoolean("pushEnabled"));
        answer(page(onboarding, 3), false);

        // (the push answer asked for the notification permission first)
        ShadowActivity.IntentForResult register = shadowOf(onboarding).getNextStartedActivityForResult();
        // Entries without a component are consumed until the first one that names a class; an
        // empty queue would give null and throw here.
        while (register.intent.getComponent() == null) {
            register = shadowOf(onboarding).getNextStartedActivityForResult();
        }
        assertEquals(WebBrowserActivity.class.getName(), register.intent.getComponent().getClassName());
        assertEquals(Translator.getTranslation("registration_url"), register.intent.getStringExtra("PARAM_START_URL"));
        // Returning RESULT_OK with a login finishes onboarding and starts LoginActivity among
        // other starts, which the loop below skips.
        shadowOf(onboarding).receiveResult(register.intent, Activity.RESULT_OK,
                new Intent().putExtra("PARAM_LOGIN", "neu@learners.portal.example"));
        assertTrue(onboarding.isFinishing());
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        while (!LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(onboarding).getNextStartedActivity();
        }
        LoginActivity login = StartLoginTest.open(LoginActivity.class, next);
        // Only the part of the returned login before the @ appears in the login field.
        assertEquals("neu", StartLoginTest.text(login, R.id.activityLogin_textLogin));
    }

    /** The view of the onboarding page shown at that position, once the pager shows it. */
    private static View page(OnboardingActivity onboarding, int position) throws InterruptedException {
        View[] view = new View[1];
        TestHost.waitFor(() -> {
            // The page fragment is looked up under the tag "f" followed by the position.
            Fragment fragment = onboarding.getSupportFragmentManager().findFragmentByTag("f" + position);
            view[0] = fragment == null ? null : fragment.getView();
            // All three must hold: the pager is at that position, the fragment's view exists, and
            // it is attached, so clicks reach a live page.
            return onboarding.viewPager.getCurrentItem() == position && view[0] != null && view[0].isAttachedToWindow();
        });
        return view[0];
    }

    /** Ticks yes or no and goes on. */
    private static void answer(View page, boolean yes) {
        // Yes and no are separate check views, and the next button then submits the answer.
        page.findViewById(yes ? R.id.checkYes : R.id.checkNo).performClick();
        page.findViewById(R.id.buttonNext).performClick();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
