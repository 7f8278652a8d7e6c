/*
 * Drives CourseletStatusActivity under Robolectric against the stub server from TestHost, checking
 * four areas: the results tab (test percent and collected badges), badge placement when the badge
 * list is reversed, deleting a completed section's results, and the my-courses and finished lists.
 * setUp must run CourseletTest.start() before the login, because the login talks to the server
 * that start() launches. Each test seeds local rows with the CourseletTest helpers or a sync,
 * builds the activity, and then polls the main looper with TestHost.waitFor until the views it
 * checks exist, since server answers arrive on other threads. tearDown stops the host so that
 * singletons and broadcasts do not carry over into the next test.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.CourseletJavascriptInterface;
import de.renvino.webweaver.courselets.CourseletTest;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The status board: results with badges and tests, deleting a section's results, my courses and
 * the finished list.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBoardTest {

    /**
     * Learner account that setUp logs in before every test in this class, with password anna123.
     */
    static final String ANNA = "anna@learners.portal.example";
    Context context;

    @Before
    public void setUp() throws Exception {
        // Uses CourseletTest.start() rather than TestHost.start(), so the CourseletLoader
        // singleton is also dropped and rebuilt for this test's application.
        context = CourseletTest.start();
        // Must come after start(), since the login request goes to the stub server that start()
        // has just launched.
        MessengerTest.login(context, ANNA, "anna123");
    }

    @After
    public void tearDown() throws Exception {
        // Clears the app singletons and the LocalBroadcastManager and stops the server, so
        // receivers of this test's activities cannot react to the next test's broadcasts.
        TestHost.stop();
    }

    @Test
    public void resultsShowCollectedBadgesAndTestPercent() throws Exception {
        // Page 1 scores 2 of 2 and page 2 scores 1 of 2, both existing; summed that is 3 of 4,
        // which the progress label must show as "75 %".
        CourseletTest.detail("lektion1", "3", "1", 2, 2, true);
        CourseletTest.detail("lektion1", "3", "2", 1, 2, true);
        // A started and completed result for courselet 3 goes with the page rows, so section 1's
        // test row has results and its delete icon is expected to be visible.
        CourseletTest.result("lektion1", "3", true);
        // setup() runs create, start and resume, but the results are filled in asynchronously,
        // hence the wait for textProgress before any assertion.
        CourseletStatusActivity status = Robolectric.buildActivity(CourseletStatusActivity.class).setup().get();
        TestHost.waitFor(() -> status.findViewById(R.id.textProgress) != null);

        // the first test row is that of section 1 (courselet 3)
        assertEquals("75 %", ((TextView) status.findViewById(R.id.textProgress)).getText().toString());
        assertEquals(View.VISIBLE, status.findViewById(R.id.imageDelete).getVisibility());
        ViewGroup lections = status.findViewById(R.id.layoutResults);
        // Badge views are tagged with their courselet id as a string, so findViewWithTag finds the
        // badge of courselet 3 inside the results container.
        View collected = lections.findViewWithTag("3");
        // A collected badge shows the translated text of its key, here badge_l1, instead of a
        // placeholder.
        assertEquals(Translator.getTranslation("badge_l1"), ((TextView) collected.findViewById(R.id.textView)).getText().toString());
        assertTrue(collected.hasOnClickListeners());
        // Courselet 6 has no results here, so its badge must not react to clicks, unlike the
        // collected one above.
        assertFalse(lections.findViewWithTag("6").hasOnClickListeners());
    }

    @Test
    public void lectionBadgesListedAfterASpecialStayInTheirRows() throws Exception {
        // Reverses the badge list of the StructureLoader singleton so that placement must follow
        // each badge's own section rather than list order; the finally block restores the list,
        // since TestHost.stop() does not reset this singleton.
        StructureLoader structure = StructureLoader.getInstance();
        List<Badge> badges = structure.getBadges();
        List<Badge> reversed = new ArrayList<>(badges);
        Collections.reverse(reversed);
        structure.setBadges(reversed);
        try {
            CourseletStatusActivity status = Robolectric.buildActivity(CourseletStatusActivity.class).setup().get();
            // Waits for the special-badge container; then each lection badge is checked in its own
            // row container.
            TestHost.waitFor(() -> status.findViewById(R.id.layoutResultsSpecial) != null);
            ViewGroup lections = status.findViewById(R.id.layoutResults);
            assertNotNull(lections.findViewWithTag("3"));
            assertNotNull(lections.findViewWithTag("6"));
            // Badge 9 belongs to the second row container, layoutResults2, and must be found there
            // despite the reversed order.
            assertNotNull(status.findViewById(R.id.layoutResults2).findViewWithTag("9"));
            // Badge 6 comes after a special badge in the reversed list but must still not end up
            // in the special container.
            assertNull(status.findViewById(R.id.layoutResultsSpecial).findViewWithTag("6"));
        } finally {
            structure.setBadges(badges);
        }
    }

    @Test
    public void deleteOfCompletedSectionRemovesItsResultsHereAndOnServer() throws Exception {
        // Courselet 3 gets local rows under lektion1 and courselet 4 under lektion2; the lektion2
        // row serves as the control that must survive the delete.
        CourseletTest.detail("lektion1", "3", "1", 1, 1, true);
        CourseletTest.result("lektion1", "3", true);
        CourseletTest.detail("lektion2", "4", "1", 1, 1, true);
        CourseletTest.sync(context);  // courselets 1 and 2 come from the server: section 1 is complete
        CourseletStatusActivity status = Robolectric.buildActivity(CourseletStatusActivity.class).setup().get();
        // Waiting for the delete button lets the activity finish loading the rows the sync stored.
        TestHost.waitFor(() -> status.findViewById(R.id.buttonDelete) != null);

        View delete = status.findViewById(R.id.buttonDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The delete first asks for confirmation; only the dialog's positive button sends the
        // delete.
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test treats spinnerDialog going back to null as the end of the delete round trip,
        // including the server's answer.
        TestHost.waitFor(() -> status.spinnerDialog == null);

        // the server's answer after the deletion no longer holds them, else they were stored again
        assertEquals(0, DataSource.getCount("CourseletDetailResult", "login = ?", "lektion1"));
        assertEquals(0, DataSource.getCount("CourseletResult", "login = ?", "lektion1"));
        // The lektion2 row is untouched, so the delete is limited to the chosen section.
        assertEquals(1, DataSource.getCount("CourseletDetailResult", "login = ?", "lektion2"));
        // With no results left to delete, the button is hidden.
        assertEquals(View.GONE, status.findViewById(R.id.buttonDelete).getVisibility());
    }

    @Test
    public void syncedAssignmentIsUnreadInMyCoursesAndNoCollectedBadge() throws Exception {
        CourseletTest.sync(context);  // as after login: the seed assigns anna pool courselet 10
        CourseletStatusActivity status = Robolectric.buildActivity(CourseletStatusActivity.class).setup().get();
        // An assigned pool courselet from the sync does not count as collected: its badge with tag
        // "10" takes no clicks.
        assertFalse(((ViewGroup) status.findViewById(R.id.layoutResultsSpecial)).findViewWithTag("10").hasOnClickListeners());

        // The course list is built only when its tab is opened, hence the wait for courseList.
        status.findViewById(R.id.tabMyCourses).performClick();
        TestHost.waitFor(() -> status.findViewById(R.id.courseList) != null);
        StickyListHeadersListView list = status.findViewById(R.id.courseList);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter with a throwaway FrameLayout parent, which is
        // enough to read the unread marker without a layout pass.
        View row = list.getAdapter().getView(0, null, new FrameLayout(status));
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewUnread).getVisibility());
    }

    @Test
    public void myCoursesClearUnreadOnOpenAndFinishedListsCompleted() throws Exception {
        // Sets the unread flag of the assigned row directly and saves it, so this test needs no
        // sync before opening the screen.
        CourseletResult assigned = CourseletResult.findByCourseletIdAndLogin("pool1", "10");
        assigned.setUnread(1);
        assigned.save();
        // EXTRA_NOTIFICATION_ACTION 3 opens the screen on my courses, since courseList is read
        // below without clicking the tab.
        CourseletStatusActivity status = Robolectric.buildActivity(CourseletStatusActivity.class,
                new Intent().putExtra("EXTRA_NOTIFICATION_ACTION", 3)).setup().get();

        StickyListHeadersListView list = status.findViewById(R.id.courseList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, new FrameLayout(status));
        assertEquals(Translator.getTranslation("courselet_10"), ((TextView) row.findViewById(R.id.textCourseletTitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewUnread).getVisibility());
        // The finished-list label stays hidden while no assigned courselet is finished.
        assertEquals(View.GONE, status.findViewById(R.id.labelStatusActualAssigned).getVisibility());

        row.performClick();
        // Opening the row clears the unread flag synchronously, before the courselet view has
        // appeared.
        assertEquals(0, CourseletResult.findByCourseletIdAndLogin("pool1", "10").getUnread());
        TestHost.waitFor(() -> status.findViewById(R.id.webCourselet) != null);
        // Reporting page 1 with score 1 of 1 through the page's JavaScript interface completes
        // courselet 10.
        WebView web = status.findViewById(R.id.webCourselet);
        ((CourseletJavascriptInterface) shadowOf(web).getJavascriptInterface(CourseletJavascriptInterface.NAME))
                .reportResult("1", 1, 1);
        // Back closes the courselet layer and returns to the tabs, where the lists are rebuilt.
        status.onBackPressed();

        // completed: no longer among my courses, but in the finished list
        status.findViewById(R.id.tabMyCourses).performClick();
        TestHost.waitFor(() -> status.findViewById(R.id.labelStatusActualAssigned) != null);
        assertEquals(0, ((StickyListHeadersListView) status.findViewById(R.id.courseList)).getAdapter().getCount());
        assertEquals(View.VISIBLE, status.findViewById(R.id.labelStatusActualAssigned).getVisibility());
        // The label opens the finished list, whose adapter items are plain title strings.
        status.findViewById(R.id.labelStatusActualAssigned).performClick();
        TestHost.waitFor(() -> status.findViewById(R.id.listFinished) != null);
        ListView finished = status.findViewById(R.id.listFinished);
        assertEquals(1, finished.getAdapter().getCount());
        // The finished entry is the translation of courselet_10, the same title the course row
        // showed.
        assertEquals(Translator.getTranslation("courselet_10"), finished.getAdapter().getItem(0));
    }
}
