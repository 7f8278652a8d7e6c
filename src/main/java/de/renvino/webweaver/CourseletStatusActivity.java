/*
 * Switches frameContent between the results fragment and the marked-courselets fragment with two
 * tab views. On a fresh start the notification action extra picks the tab, and the refresh action
 * starts a progress sync first. showTab dims the inactive tab, empties the fragment back stack and
 * replaces the content. After that, Back from either tab reaches no older list.
 */
package de.renvino.webweaver;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.fragments.FragmentCourseletMarkedList;
import de.renvino.webweaver.fragments.FragmentCourseletResults;
import de.renvino.webweaver.utility.MyFirebaseMessagingService;

/**
 * Status board: the results and "my courses" (the marked courselets), switched by two tabs.
 * EXTRA_NOTIFICATION_ACTION 3 opens my courses, 4 syncs first, anything else shows the results.
 */
public class CourseletStatusActivity extends CourseletMasterActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_courselet_status);

        findViewById(R.id.tabResults).setOnClickListener(this);
        findViewById(R.id.tabMyCourses).setOnClickListener(this);

        updateBackActivity();

        // Skipped on recreation, so the restored fragment stays and no second sync starts.
        if (savedInstanceState == null) {
            int action = getIntent().getIntExtra("EXTRA_NOTIFICATION_ACTION", 0);

            // Only the refresh action syncs; the tab choice below still reads the same action
            // value, so a refresh shows the results.
            if (action == MyFirebaseMessagingService.NOTIFICATION_COURSELET_STATUS_REFRESH)
                CourseletLoader.getInstance(this).syncProgress();

            showTab(action == MyFirebaseMessagingService.NOTIFICATION_COURSELET_STATUS_MY_COURSES ? R.id.tabMyCourses : R.id.tabResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("MENU_STATUS");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.tabResults, "status_tab_results");
        translateTextView(R.id.tabMyCourses, "status_tab_my_courses");
    }

    @Override
    public void onClick(View v) {
        showTab(v.getId());
    }

    void showTab(int tabId) {
        // Any id other than tabMyCourses, including tabResults, yields the results fragment.
        Fragment fragment = (tabId == R.id.tabMyCourses) ? new FragmentCourseletMarkedList() : new FragmentCourseletResults();

        // The open tab is shown in full, the other one dimmed
        findViewById(R.id.tabResults).setAlpha(tabId == R.id.tabResults ? 1f : 0.5f);
        findViewById(R.id.tabMyCourses).setAlpha(tabId == R.id.tabMyCourses ? 1f : 0.5f);

        // The finished list lies on the back stack above the marked list
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The pop above, with a null name and INCLUSIVE, removes every back stack entry, and
        // replace then leaves only the chosen fragment. Back after a switch therefore leaves the
        // screen, through the base onBackPressed.
        getFragmentManager().beginTransaction()
                .replace(R.id.frameContent, fragment)
                .commit();
    }
}
