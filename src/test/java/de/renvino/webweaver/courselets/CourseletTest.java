/*
 * Covers the courselet side of the app on top of TestHost. Opening a courselet from
 * CourseletMenuActivity downloads its page to a file, shows it in a WebView and records a result
 * through CourseletJavascriptInterface. Other tests cover CourseletLoader.syncProgress against the
 * stub server, StructureLoader's structure and runtime updates, the progress rules, and the
 * fallback to the bundled definition. The static helpers at the end are shared with the other test
 * classes: start() rebuilds the loader singleton, sync() forces a sync and waits on the last_sync
 * preference, and detail() and result() write local rows. Callers keep the order start, login,
 * seed rows, then build activities or sync.
 */
package de.renvino.webweaver.courselets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.CourseletMenuActivity;
import de.renvino.webweaver.MessengerTest;
import de.renvino.webweaver.R;
import de.renvino.webweaver.TestHost;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.SavedData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Courselets: open one from the menu (download, WebView layer, a result through the page's
 * JavaScript interface), the sync with the courselet server, the structure update, and the
 * progress rules of StructureLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseletTest {

    /**
     * Learner account whose results the stub server holds and sends down in a sync.
     */
    static final String ANNA = "anna@learners.portal.example";
    Context context;

    @Before
    public void setUp() throws Exception {
        // The class's own start() also drops the CourseletLoader singleton, so each test gets a
        // loader for its own application.
        context = start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    @Test
    public void menuDownloadsAndShowsCourseletWhosePageRecordsResult() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        CourseletMenuActivity menu = Robolectric.buildActivity(CourseletMenuActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.listCourseletSections);
        // Clicking section 0 lists its courselets; the assertion expects three.
        click(list, 0);
        assertEquals(3, list.getAdapter().getCount());
        Courselet courselet = StructureLoader.getInstance().getCourselet("3");
        File page = CourseletLoader.getInstance(context).getCourseletFile(courselet);
        // The page file of courselet 3 does not exist before it is opened, so the open must
        // download it.
        assertFalse(page.exists());

        // Position 2 is courselet 3; opening it downloads the page and shows it in a WebView
        // layer, which appears only later.
        click(list, 2);
        TestHost.waitFor(() -> menu.findViewById(R.id.webCourselet) != null);
        WebView web = menu.findViewById(R.id.webCourselet);
        // The WebView loads the downloaded file by its file URI, not a remote address.
        assertEquals(Uri.fromFile(page).toString(), shadowOf(web).getLastLoadedUrl());
        // The downloaded page contains the runtime call that ends in the JavaScript interface.
        assertTrue(read(page).contains("CourseletRuntime.report"));
        // Opening a courselet remembers its id as the last one.
        assertEquals("3", new SavedData(context).getLastCourseletId());

        // what the page's runtime calls when page 1 is answered right
        ((CourseletJavascriptInterface) shadowOf(web).getJavascriptInterface(CourseletJavascriptInterface.NAME))
                .reportResult("1", 1, 1);
        // The reported page is stored with maximum 1 and the unit ident L1E2 taken from the
        // structure.
        CourseletDetailResult detail = CourseletDetailResult.findByCourseletIdLoginAndPage("lektion1", "3", "1");
        assertEquals(1, (int) detail.getScoreMax());
        assertEquals("L1E2", detail.getLerneinheitIdent());
        assertTrue(CourseletResult.findByCourseletIdAndLogin("lektion1", "3").getCompleted());
        // the sync that follows takes the row up
        TestHost.waitFor(() -> Integer.valueOf(0).equals(
                CourseletDetailResult.findByCourseletIdLoginAndPage("lektion1", "3", "1").getTransferState()));
    }

    @Test
    public void syncSendsChangedResultsAndStoresTheServers() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        // A local change for courselet 4, page 1, scoring 2 of 3, which the sync must send up.
        detail("lektion2", "4", "1", 2, 3, true);
        sync(context);

        // down: anna's results on the server
        CourseletDetailResult first = CourseletDetailResult.findByCourseletIdLoginAndPage("lektion1", "1", "1");
        // The server's rows for anna are stored locally, with time 95 and 2 attempts in the next
        // check.
        assertEquals(95, (int) first.getTime());
        assertEquals(2, (int) CourseletDetailResult.findByCourseletIdLoginAndPage("lektion1", "2", "1").getAttempts());
        assertTrue(CourseletResult.findByCourseletIdAndLogin("lektion1", "2").getStarted());
        // The local row that was sent now has transfer state 0.
        assertEquals(0, (int) CourseletDetailResult.findByCourseletIdLoginAndPage("lektion2", "4", "1").getTransferState());

        // up: without the local rows, the next sync brings the sent row back
        DataSource.exec("DELETE FROM CourseletDetailResult");
        sync(context);
        CourseletDetailResult sent = CourseletDetailResult.findByCourseletIdLoginAndPage("lektion2", "4", "1");
        // With all local rows deleted, the sync brings the sent row back as a newly saved row with
        // a positive id.
        assertTrue(sent.getId() > 0);
        assertEquals(2, (int) sent.getScore());
        assertEquals(3, (int) sent.getScoreMax());
    }

    @Test
    public void syncedResultsReachTheOpenMenu() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        CourseletMenuActivity menu = Robolectric.buildActivity(CourseletMenuActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.listCourseletSections);
        // courselets 1 and 2 of section 1, done on another device, come with the sync
        sync(context);
        // Two of three counted courselets complete gives 66.67 %, which the integer ProgressBar
        // holds as 66; the wait ends once the synced rows reach the open list.
        TestHost.waitFor(() -> ((ProgressBar) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.progressSection)).getProgress() == 66);
    }

    @Test
    public void structureUpdateTakesNewDefinitionAndChangedRuntime() throws Exception {
        // One-element array, so the receiver can count structure-loaded broadcasts.
        int[] loaded = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loaded[0]++;
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(counter, new IntentFilter("structure-loaded"));
        // WWC_SETTINGS keeps the structure hash and the runtime hash the loader compares against.
        SharedPreferences settings = context.getSharedPreferences("WWC_SETTINGS", 0);
        File runtime = CourseletLoader.getInstance(context).getCourseletFile(
                StructureLoader.getInstance().getCourselet(StructureLoader.ID_KEY_RUNTIME));

        // Loads the served structure and then the runtime it names; the wait ends when the runtime
        // hash is stored.
        StructureLoader.getInstance().start();
        TestHost.waitFor(() -> "runtime-2".equals(settings.getString("KEY_RUNTIME_HASH", "")));
        // Exactly one structure-loaded broadcast for the new definition.
        assertEquals(1, loaded[0]);
        // the served structure names a newer runtime than the bundled one
        String definition = read(new File(context.getFilesDir(), StructureLoader.DEFINITION_FILENAME));
        // The stored definition equals the bundled asset with only runtime-1 replaced by
        // runtime-2.
        assertEquals(read(new File("src/main/assets/lernweg.json")).replace("runtime-1", "runtime-2"), definition);
        assertEquals("runtime-2", StructureLoader.getInstance().getCourselet(StructureLoader.ID_KEY_RUNTIME).getVersionHash());
        assertFalse(settings.getString("KEY_STRUCTURE_HASH", "").isEmpty());
        assertTrue(runtime.exists());

        // same structure hash, an older runtime: only the runtime is fetched again
        runtime.delete();
        // An older runtime hash with the same structure: the runtime is fetched again, and the
        // count stays 1 because no new structure is loaded.
        settings.edit().putString("KEY_RUNTIME_HASH", "runtime-1").commit();
        StructureLoader.getInstance().start();
        TestHost.waitFor(() -> "runtime-2".equals(settings.getString("KEY_RUNTIME_HASH", "")));
        assertTrue(runtime.exists());
        assertEquals(1, loaded[0]);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(counter);
    }

    @Test
    public void progressCountsListedCompletedCourseletsAndExistingScores() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        StructureLoader structure = StructureLoader.getInstance();
        CourseletSection l1 = structure.getSections().get(0);
        CourseletSection l2 = structure.getSections().get(1);
        result("lektion1", "1", true);
        result("lektion1", "3", true);
        result("lektion1", "2", false);
        result("lektion1", "5", true);  // not in L1's counting list
        result("lektion2", "4", true);
        // Section progress is completed listed courselets over the listed count: L1 has two
        // completed of three listed, giving 2/3, and L2 has one, giving 1/3.
        structure.updateSectionProgress();
        assertEquals(2 / 3f, l1.getProgress(), 0.001);
        assertEquals(1 / 3f, l2.getProgress(), 0.001);
        assertEquals(0f, structure.getSections().get(2).getProgress(), 0);

        // a section without a counting list stays at 0
        Map<String, List<Integer>> counting = structure.getCourseletCountingForIdent();
        // Keeps only L2's counting list; finally puts the singleton's map back for the steps that
        // follow.
        structure.setCourseletCountingForIdent(Collections.singletonMap("L2", counting.get("L2")));
        try {
            structure.updateSectionProgress();
            assertEquals(0f, l1.getProgress(), 0);
            assertEquals(1 / 3f, l2.getProgress(), 0.001);
        } finally {
            structure.setCourseletCountingForIdent(counting);
        }

        // unit: mean over its courselets of summed score / summed maximum of existing rows
        detail("lektion1", "1", "1", 1, 2, true);
        detail("lektion1", "1", "2", 2, 2, true);
        detail("lektion1", "2", "1", 0, 5, true);
        detail("lektion1", "2", "2", 5, 5, false);
        structure.updateUnitProgress(l1);
        assertEquals(0.375f, l1.getUnits().get(0).getProgress(), 0.001);
        // The second unit has no stored rows, so it stays at 0.
        assertEquals(0f, l1.getUnits().get(1).getProgress(), 0);
        // a unit none of whose courselets count stays at 0
        structure.setCourseletCountingForIdent(Collections.singletonMap("L1", Collections.singletonList(99)));
        try {
            structure.updateUnitProgress(l1);
            assertEquals(0f, l1.getUnits().get(0).getProgress(), 0);
        } finally {
            structure.setCourseletCountingForIdent(counting);
        }

        // getPercent sums all stored rows of the courselet
        assertEquals(75.0, CourseletDetailResult.getPercent("lektion1", "1"), 0.001);
        // Courselet 2 sums both rows, the non-existing one included: (0+5)/(5+5) = 50; courselet 3
        // has no rows and gives 0.
        assertEquals(50.0, CourseletDetailResult.getPercent("lektion1", "2"), 0.001);
        assertEquals(0.0, CourseletDetailResult.getPercent("lektion1", "3"), 0);

        // a page finds its own row also when a row without a page is stored before it
        CourseletDetailResult blank = new CourseletDetailResult();
        blank.setLogin("lektion1");
        blank.setCourseletId("7");
        blank.save();
        CourseletDetailResult page = new CourseletDetailResult();
        page.setLogin("lektion1");
        page.setCourseletId("7");
        page.setPageId("2");
        page.save();
        // The lookup by page must skip the page-less row saved first for the same courselet.
        assertEquals(page.getId(), CourseletDetailResult.findByCourseletIdLoginAndPage("lektion1", "7", "2").getId());
    }

    @Test
    public void storedDefinitionThatFailsToParseGivesWayToTheBundledOne() throws Exception {
        File stored = new File(context.getFilesDir(), StructureLoader.DEFINITION_FILENAME);
        // An empty JSON array does not parse as a definition.
        Files.write(stored.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // Loading deletes the unreadable stored file and falls back to the bundled asset, whose
        // runtime hash is runtime-1.
        CourseletJsonReader.getInstance().loadDefinition(true);
        assertFalse(stored.exists());
        assertEquals("runtime-1", StructureLoader.getInstance().getCourselet(StructureLoader.ID_KEY_RUNTIME).getVersionHash());
    }

    // ---- helpers (also used by StatusBoardTest and TutorMenuTest) ----

    /** TestHost.start(), and a new CourseletLoader for the new application, as a new process has. */
    public static Context start() throws Exception {
        Context context = TestHost.start();
        // Clears the singleton by reflection, so the next getInstance builds a loader for the new
        // application.
        Field loader = CourseletLoader.class.getDeclaredField("mInstance");
        loader.setAccessible(true);
        loader.set(null, null);
        return context;
    }

    /** Runs CourseletLoader.syncProgress() and waits until it has finished. */
    public static void sync(Context context) throws InterruptedException {
        // The wait below takes last_sync > 0 as the end of this sync, which relies on
        // resetLastSync having cleared that value first.
        CourseletLoader.getInstance(context).resetLastSync();
        CourseletLoader.getInstance(context).syncProgress();
        SharedPreferences prefs = context.getSharedPreferences("CourseletLoader", Context.MODE_PRIVATE);
        TestHost.waitFor(() -> prefs.getLong("last_sync", 0) > 0);
    }

    /** A changed page result, stored as the JavaScript interface stores one. */
    public static void detail(String login, String id, String page, int score, int max, boolean existing) {
        // Sets score, maximum and the existing flag on the row found for login, id and page; a row
        // with existing false is still summed by getPercent but skipped by unit progress.
        CourseletDetailResult detail = CourseletDetailResult.findByCourseletIdLoginAndPage(login, id, page);
        detail.setScore(score);
        detail.setScoreMax(max);
        detail.setExisting(existing);
        detail.update();
    }

    public static void result(String login, String id, boolean completed) {
        // Marks the result as started and sets completed as given, so false gives a started but
        // unfinished row.
        CourseletResult result = CourseletResult.findByCourseletIdAndLogin(login, id);
        result.setStarted(true);
        result.setCompleted(completed);
        result.save();
    }

    static void click(ListView list, int position) {
        // Performs the item click with a freshly built row view, with the position also passed as
        // the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
