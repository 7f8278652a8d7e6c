/*
 * Lists the course sections and, after a tap on one, that section's courselets in the same
 * ListView; a tap on a courselet opens it through the inherited openCourselet. selectedSection
 * decides which list showList builds and which title key onCreateOptionsMenu sets, so every change
 * to it is followed by showList and invalidateOptionsMenu. updateTranslations reloads the sections
 * and their progress and rebuilds the list. A login start also starts the structure check and the
 * progress sync once.
 */
package de.renvino.webweaver;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.adapter.CourseletSelectSectionAdapter;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.fragments.FragmentCourseletResults;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen after login: the sections with their progress. A section shows its courselets,
 * and back returns to the sections.
 */
public class CourseletMenuActivity extends CourseletMasterActivity implements AdapterView.OnItemClickListener {

    ListView listSections;
    TextView textContinue;

    // The section whose courselets are listed, null while the sections are listed
    CourseletSection selectedSection;
    /**
     * Runs parallel to the rows of the courselet adapter, so a tapped position indexes this list;
     * showList clears and refills both together.
     */
    List<Courselet> sectionCourselets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_courselet_menu);

        listSections = findViewById(R.id.listCourseletSections);
        listSections.setOnItemClickListener(this);

        textContinue = findViewById(R.id.textContinue);
        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueLearning();
            }
        });

        updateAppCompat();

        // A sync that stored results redraws the lists, as a language change does
        LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageChangeReceiver,
                new IntentFilter(FragmentCourseletResults.BROADCAST_DELETE_FINISHED));

        // After a login the structure is checked for updates and the progress is synced
        if (getIntent().getBooleanExtra("from_login", false)) {
            StructureLoader.getInstance().start();
            CourseletLoader.getInstance(this).syncProgress();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        // The title key follows the list shown: the courselets menu key for sections, otherwise
        // the section's own title key, which the toolbar translates.
        setToolbarTitleKey(selectedSection == null ? "MENU_COURSELETS" : selectedSection.getTitle());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Also refreshes the lists, as it runs on resume, on language (and structure) changes and
     * after a courselet is closed.
     */
    @Override
    public void updateTranslations() {
        super.updateTranslations();

        // The button says start while no courselet id has been saved (empty string), and continue
        // once one has.
        textContinue.setText(Translator.getTranslation("".equals(new SavedData(this).getLastCourseletId())
                ? "activity_courseletsection_start" : "activity_courseletsection_continue"));

        // The sections are fetched again so that structure updates reach sectionArray, which
        // onItemClick indexes by position.
        sectionArray = StructureLoader.getInstance().getSections();
        StructureLoader.getInstance().updateSectionProgress();

        showList();
    }

    void showList() {
        if (selectedSection == null) {
            // The adapter also receives this activity as its item listener, besides the ListView
            // listener set in onCreate.
            CourseletSelectSectionAdapter sectionAdapter = new CourseletSelectSectionAdapter(this, sectionArray);
            sectionAdapter.setOnItemClickListener(this);
            listSections.setAdapter(sectionAdapter);
            return;
        }

        sectionCourselets.clear();
        // Each courselet of each unit becomes one row in unit order, so units of 2 and 3
        // courselets give rows 0 to 4, with row 2 being the first courselet of the second unit.
        ArrayAdapter<String> courseletAdapter = new ArrayAdapter<>(this, R.layout.list_item_courselet, R.id.textCourseletTitle);
        for (CourseletUnit unit : selectedSection.getUnits()) {
            for (Courselet courselet : unit.getCourselets()) {
                sectionCourselets.add(courselet);
                courseletAdapter.add(Translator.getTranslation(courselet.getTitle()));
            }
        }
        listSections.setAdapter(courseletAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (selectedSection == null) {
            // The first tap picks a section; the position indexes sectionArray, which is the list
            // the section adapter was built from.
            selectedSection = sectionArray.get(position);
            showList();
            invalidateOptionsMenu();
        } else {
            openCourselet(sectionCourselets.get(position).getId(), null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves a section for the section list only while no courselet is open; otherwise
        // the base closes the courselet, pops the back stack or leaves the screen.
        if (courseletView == null && selectedSection != null) {
            selectedSection = null;
            showList();
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }
}
