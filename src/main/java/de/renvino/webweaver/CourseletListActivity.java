/*
 * Shows the fixed courselet list on the shared courselet base screen: onCreate sets the layout and
 * toolbar and puts the list fragment into frameContent, and the options menu sets the courselets
 * title key.
 */
package de.renvino.webweaver;

import android.os.Bundle;
import android.view.Menu;

import de.renvino.webweaver.fragments.FragmentCourseletPlainList;

/**
 * Hosts the fixed courselet list (FragmentCourseletPlainList).
 */
public class CourseletListActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_courselet_list);

        updateAppCompat();

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.frameContent, new FragmentCourseletPlainList())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("MENU_COURSELETS");

        return super.onCreateOptionsMenu(menu);
    }
}
